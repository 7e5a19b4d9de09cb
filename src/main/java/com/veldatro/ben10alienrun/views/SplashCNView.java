/*
 * Shows a logo splash screen on a black background and hands control to the activity through
 * onSplashOneComplete once 2000 ms have passed since the first frame. The logo is drawn centered
 * and grows from nothing to full size between 200 and 400 ms. The first frame records the start
 * time, and the second sets exec and sends one launch analytics event. After that, if the
 * tutorial_1 preference is true, back or a touch release ends the splash early. The indraw and
 * isdestroy flags let destroy defer recycling until onDraw finishes.
 */
package com.veldatro.ben10alienrun.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;

import com.veldatro.ben10alienrun.R;
import com.veldatro.ben10alienrun.activities.MainActivity;
import com.veldatro.ben10alienrun.graphics.Scene;
import com.veldatro.ben10alienrun.parameters.Params;
import com.veldatro.plugins.rga.RGAEvent;
import com.veldatro.plugins.rga.RGAManager;

public class SplashCNView extends XView
{
private MainActivity activity = null;
private long start_time;
private Paint paint = null;
private boolean drawn = false;
private boolean exec = false;
private boolean indraw = false;
private boolean isdestroy = false;
private Bitmap bmp = null;

public SplashCNView(MainActivity activity)
{
	super(activity);
	this.activity = activity;
	
	paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	paint.setStyle(Paint.Style.FILL);
}

// Release all graphics resources.
@Override public void destroy()
{
	// Sleeps 200 ms on the calling thread; onDraw then calls destroy again after clearing indraw,
	// which recycles the bitmap.
	if(indraw) // Let view draw complete.
	{
		isdestroy = true;
		try{Thread.sleep(200);}
		catch(Exception e){}
	}
	else
	{
		// destroy view's resources.
		if(bmp != null) bmp.recycle();
	}
}

// Back key pressed...
@Override public boolean onBack()
{
	// Skip to next scene once the tutorial has been seen.
	if(drawn && exec && activity.getSharedPref().getBoolean("tutorial_1", false)) start_time -= 10000;
	
	// Repaint view...
	invalidate();
	
	// The start_time shift above makes the next onDraw see more than 2000 ms elapsed and complete
	// the splash; false is returned either way.
	return false;
}

@Override public void onDraw(Canvas canvas)
{
	indraw = true;
	
	// View drawing complete event...
	if(drawn && !exec)
	{
		exec = true;
		
		// Game launch event...
		if(activity.getSharedPref().getBoolean("is_first_run", true))
		{
		    RGAManager.sendEvent(new RGAEvent("firstLaunch", "firstLaunch"));
			// Committing the flag makes every later launch send gameLaunch instead.
			activity.getPrefEditor().putBoolean("is_first_run", false);
			activity.getPrefEditor().commit();
		}
		else
		{
			RGAManager.sendEvent(new RGAEvent("gameLaunch", "gameLaunch"));
		}
	}
	
	// Picks the decode subsample from the height ratio: a quotient of 3 gives max(min(2,3),3)=3,
	// and 1.7 gives max(min(2,2),1)=2.
	MainActivity.bfo.inSampleSize = Math.max(1,
			Math.max(Math.min(2, Math.round(Params.BASE_HEIGHT/getHeight()-0.2f)),
					Math.round(Params.BASE_HEIGHT/getHeight()-0.4f)));
	Log.d("dtw", "width="+getWidth()+", height="+getHeight());
	
	// Decoded lazily on the first frame, when the view has a size; Scene.init runs once alongside
	// it.
	if(bmp == null)
	{
		bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.logo_cartoonnetwork,
				MainActivity.bfo);
		
		// Initialize graphics manager.
		Scene.init(activity);
	}
	
	paint.setColor(Color.BLACK);
	canvas.drawPaint(paint);
	
	if(drawn == false)
	{
		drawn = true;
		// Timing starts at the first frame, not at construction.
		start_time = System.currentTimeMillis();
	}
	
	// Draw company logo.
	long delta = System.currentTimeMillis()-start_time;
	canvas.save();
	canvas.translate(getWidth()/2, getHeight()/2);
	// A delta of 300 ms gives 100/200 = 0.5; 200 ms or less gives 0, and 400 ms or more gives 1.
	float scale = Math.min(1, Math.max(0, delta-200)/200f);
	canvas.scale(scale, scale);
	// Fits the logo to 80% of the tighter view side: a 1000x500 view and a 400x400 bitmap give
	// 0.8*min(2.5,1.25) = 1.0.
	canvas.scale(0.8f*Math.min((float)getWidth()/bmp.getWidth(), (float)getHeight()/bmp.getHeight()),
			0.8f*Math.min((float)getWidth()/bmp.getWidth(), (float)getHeight()/bmp.getHeight()));
	canvas.drawBitmap(bmp,
			-bmp.getWidth()/2,
			-bmp.getHeight()/2,
			paint);
	canvas.restore();
	
	invalidate();

	// Timed redraw.
	if(System.currentTimeMillis() > start_time+2000) activity.onSplashOneComplete();
	else
	{
		// Before exec is set, an immediate redraw brings the second frame that fires the launch
		// event.
		if(exec) postInvalidateDelayed(500);
		else invalidate();
	}

	indraw = false;

	// Finishes a destroy requested while this frame was drawing.
	if(isdestroy) destroy();
}

@Override public boolean onTouchEvent(MotionEvent mev)
{
	boolean handled = true;
	
	// Repaint view...
	invalidate();
	
	// Dispatch current event.
	switch(mev.getAction())
	{
	case MotionEvent.ACTION_UP:
		// A release ends the splash at once only after the tutorial was seen; the release itself
		// is reported as unhandled.
		if(drawn && exec && activity.getSharedPref().getBoolean("tutorial_1", false))
			activity.onSplashOneComplete();
		// Release is not consumed.
		handled = false;
		break;
	case MotionEvent.ACTION_CANCEL:
	case MotionEvent.ACTION_POINTER_UP:
	case MotionEvent.ACTION_MOVE:
	case MotionEvent.ACTION_DOWN:
	default:
		break;
	}
	
	return handled;
}

}

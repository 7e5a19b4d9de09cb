/*
 * Shows the title splash: a background scaled to the view height, with one logo in the
 * bottom-right corner and another in the top-right corner. After 2000 ms from the first frame it
 * calls onSplashFourComplete on the activity. All three bitmaps are decoded in the constructor
 * with the activity's shared decode options. The second frame sets exec; after that, redraws come
 * every 500 ms, and if the tutorial_1 preference is true, back or a touch release ends the splash
 * early.
 */
package com.veldatro.ben10alienrun.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.veldatro.ben10alienrun.R;
import com.veldatro.ben10alienrun.activities.MainActivity;

public class SplashGameView extends XView
{
private MainActivity activity = null;
private long start_time;
private Paint paint = null;
private boolean drawn = false;
private boolean exec = false;
private boolean indraw = false;
private boolean isdestroy = false;

private Bitmap bmp = null;
private Bitmap logo = null;
private Bitmap cn = null;

public SplashGameView(MainActivity activity)
{
	super(activity);
	this.activity = activity;
	
	paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	paint.setStyle(Paint.Style.FILL);
	
	bmp = BitmapFactory.decodeResource(getResources(),
			R.drawable.splashbg,
			MainActivity.bfo);
	logo = BitmapFactory.decodeResource(getResources(),
			R.drawable.splash_gamelogo,
			MainActivity.bfo);
	cn = BitmapFactory.decodeResource(getResources(),
			R.drawable.splash_cnlogo,
			MainActivity.bfo);
}

// Release all graphics resources.
@Override public void destroy()
{
	// When called mid-draw, this only flags the request; onDraw calls destroy again at its end to
	// recycle all three bitmaps.
	if(indraw) // Let view draw complete.
	{
		isdestroy = true;
		try{Thread.sleep(200);}
		catch(Exception e){}
	}
	else
	{
		// destroy view's resources.
		bmp.recycle();
		logo.recycle();
		cn.recycle();
	}
}

// Back key pressed...
@Override public boolean onBack()
{
	// Skip to next scene once the tutorial has been seen.
	if(drawn && exec && activity.getSharedPref().getBoolean("tutorial_1", false)) start_time -= 10000;
	
	// Repaint view...
	invalidate();
	
	// Subtracting 10000 ms from start_time makes the next frame exceed the 2000 ms limit.
	return false;
}

@Override public void onDraw(Canvas canvas)
{
	indraw = true;
	
	// View drawing complete event...
	if(drawn && !exec)
		exec = true;
	
	paint.setColor(Color.BLACK);
	canvas.drawPaint(paint);
	
	canvas.save();
	// Fits the background height to the view; width and height are the view size in bitmap pixels,
	// so 1920x1080 over a 540-high bitmap gives scale 2, width 960 and height 540.
	float scale = (float)getHeight() / bmp.getHeight();
	float height = getHeight()/scale, width = getWidth()/scale;
	canvas.scale(scale, scale);
	// Right-aligns the background, so any extra width is cut off on the left.
	canvas.drawBitmap(bmp,
			width-bmp.getWidth(),
			0,
			paint);
	canvas.drawBitmap(logo,
			width-logo.getWidth(),
			height-logo.getHeight(),
			paint);
	canvas.drawBitmap(cn,
			width-cn.getWidth(),
			0,
			paint);
	canvas.restore();
	
	if(drawn == false)
	{
		drawn = true;
		start_time = System.currentTimeMillis();
	}

	// Timed redraw.
	if(System.currentTimeMillis() > start_time+2000) activity.onSplashFourComplete();
	else
	{
		// Before exec is set, the redraw is immediate.
		if(exec) postInvalidateDelayed(500);
		else invalidate();
	}

	indraw = false;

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
		// A release ends the splash only after the tutorial was seen, and is left unconsumed.
		if(drawn && exec && activity.getSharedPref().getBoolean("tutorial_1", false))
			activity.onSplashFourComplete();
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

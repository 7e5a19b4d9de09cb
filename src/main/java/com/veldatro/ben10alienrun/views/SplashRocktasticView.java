/*
 * Displays a logo bitmap on black for roughly two seconds, then calls the activity's
 * onSplashThreeComplete. Timing runs through onDraw: the first frame stores start_time and
 * invalidates at once, so a second frame sets exec. After that, redraws are posted every 500 ms
 * until 2000 ms have passed. onBack and a touch release can end it early only when the
 * "tutorial_1" preference is true. destroy and onDraw share indraw and isdestroy so the bitmap is
 * recycled only outside a draw.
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

public class SplashRocktasticView extends XView {

	private MainActivity activity;
	private long start_time;
	private boolean drawn = false, exec = false, indraw  =false, isdestroy = false;
	private Paint paint;
    private Bitmap bmp;

	public SplashRocktasticView(MainActivity context) {
		super(context);

		activity = context;
		
		paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logo_rocktastic,MainActivity.bfo);
	}
	
	@Override
	public void destroy() {
		if(indraw) {
			// Defer recycling until the current draw pass has finished
			isdestroy = true;

			try {
				Thread.sleep(200);
			} catch (Exception e) {

			}
		} else
			bmp.recycle();
	}

	@Override
	public boolean onBack() {
		if(drawn && exec) {
			if(activity.getSharedPref().getBoolean("tutorial_1", false))
				start_time -= 10000;
		}
		
		invalidate();
		
		return false;
	}

	@Override
	public void onDraw(Canvas canvas) {
		indraw = true;

		if (drawn && !exec)
			exec = true;
		
		paint.setColor(Color.BLACK);
		canvas.drawPaint(paint);

		canvas.save();

		canvas.translate(getWidth() / 2, getHeight() / 2);
		// The 0.95 factor leaves a margin: a 1080x1920 view with a 540x480 bitmap gives min(2.0,
		// 4.0) × 0.95 = 1.9, drawing the logo 1026 px wide.
		canvas.scale(Math.min((float)getWidth() / bmp.getWidth(), (float)getHeight() / bmp.getHeight()) * 0.95f, Math.min((float)getWidth() / bmp.getWidth(), (float)getHeight() / bmp.getHeight()) * 0.95f);
		canvas.drawBitmap(bmp, -bmp.getWidth() / 2, -bmp.getHeight() / 2, paint);

		canvas.restore();
		
		if (!drawn) {
			drawn = true;
			start_time = System.currentTimeMillis();
		}
		
		if (System.currentTimeMillis() > start_time + 2000)
	        activity.onSplashThreeComplete();
	    else if (exec)
	    	postInvalidateDelayed(500);
	    else
	    	invalidate();
	    
	    indraw = false;
	    
	    // A destroy that arrived mid-draw only set isdestroy, so recycling happens here once
	    // indraw is false.
	    if(isdestroy)
	    	destroy();
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
	    int action = e.getAction();
	    
	    invalidate();
	    
	    switch (action) {
            // Returning true for other actions, including ACTION_DOWN, keeps the rest of the
            // gesture coming to this view so that ACTION_UP can arrive.
            case MotionEvent.ACTION_UP:
            {
            	if(drawn && exec) {
	            	if(activity.getSharedPref().getBoolean("tutorial_1", false))
	            		activity.onSplashThreeComplete();
            	}
            	
            	return false;
            }
            default:
        	{
                return true;
        	}
		}
	}
}

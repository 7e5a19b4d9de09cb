/*
 * Base view for screens that must handle Back and release their resources; it counts delayed
 * redraw requests minus immediate invalidations.
 */
package com.veldatro.ben10alienrun.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

public abstract class XView extends View {

	private int delays = 0;

	@SuppressLint("NewApi")
	public XView(Context context) {
		super(context);
	}
	
	@Override
	public void postInvalidateDelayed(long delayMilliseconds) {
		delays++;
		
		super.postInvalidateDelayed(delayMilliseconds);
	}
	
	public void callInvalidate() {
		delays++;
		
		invalidate();
	}
	
	
	@Override
	public void invalidate() {
		// Clamped at zero, so more invalidations than delayed posts never make getDelays negative.
		delays = Math.max(0, delays - 1);
		
		super.invalidate();
	}

	public int getDelays() {
		return delays;
	}
	
	public abstract boolean onBack();	
	public abstract void destroy();
}

/*
 * Contract for items that are drawn at a position above a ground level and carry a time stamp and
 * a smoke-top flag.
 */
package com.veldatro.ben10alienrun.animated;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface ItemRenderable
{

	float getPosition();

	float getHeight();

	boolean renderAtPosition(Canvas canvas, Paint paint, float position, float ground_level);

	void stampTime(long time);

	void smokeTop();

	boolean isSmokeTop();

	long getTimeStamp();

}

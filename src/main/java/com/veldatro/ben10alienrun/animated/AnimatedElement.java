/*
 * Draws one bitmap centred at a fractional position inside a parent surface, with an entry
 * animation that depends on the time elapsed since animate_time. The bitmap is either passed in
 * directly or fetched again from an AssetLoader on every render. render and renderAt call
 * execRender, which saves the canvas, moves it to the element centre, applies the animation
 * transform and reports whether the animation has finished. The caller then draws and calls
 * canvas.restore() to balance that save. animateOut runs the time backwards so the fly animations
 * play in reverse, and findCollision picks the touched element nearest a pixel point.
 */
package com.veldatro.ben10alienrun.animated;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.veldatro.ben10alienrun.R;
import com.veldatro.ben10alienrun.activities.MainActivity;
import com.veldatro.ben10alienrun.graphics.AssetLoader;

import java.util.List;

/*
 *  Class for hand-made animations
 *  - supports multiple animation types
 *  - all sizes and positions are relative (range 1.0)
 */
public class AnimatedElement
{
	/**
	 * Chosen so that a full half-cycle gives the bounce height: 350 * 350 * GRAVITY is about 0.03,
	 * which is BOUNCE_DIST.
	 */
	public static final float GRAVITY = 2.4489796e-07f;

	@Override
	public AnimatedElement clone()
	{
		// The copy uses the bitmap constructor, so it keeps no asset loader, resource, scale,
		// filter or fly-out state.
		return new AnimatedElement( bmp, x, y, parent_width, parent_height, animation, animate_time );
	}


	/* centre-origin coordinates */
	protected float x;
	protected float y;

	/* pixel width and height of container element */
	protected float parent_width;
	protected float parent_height;
	protected Bitmap bmp;
	private int alresource;
	private AssetLoader assetloader;
	private boolean fly_out = false;
	private boolean blink_sound = true;

	private float scale_factor = 1.f;

	public static final long STAMP_BACK_TIME = 150L;
	public static final long STAMP_LARGE_TIME = 300L;
	public static final long STAMP_SMALL_TIME = 150L;
	public static final float STAMP_SMALL = 0.5f;
	public static final float STAMP_LARGE = 2.0f;

	public static final int WIGGLE_DEGREE = 30;
	public static final long WIGGLE_TIME = 600L;

	public static final long BOUNCE_TIME = 700L;
	public static final float BOUNCE_DIST = 0.03f; // fraction of parent width
													// bounced
	public static final long FADE_TIME = 200L;
	public static final long SCALE_TIME = 200;
	public static final long FLY_TIME = 200L;

	/**
	 * Start time of the current animation; while flying out, the moment the reverse run began.
	 */
	private long animate_time;

	public enum Animation
	{
		NONE, STAMP, WIGGLE, FLY_LEFT, FLY_RIGHT, FLY_TOP, FLY_BOTTOM, BOUNCE, FADE, SCALE_UP
	}

	private Animation animation;

	/*
	 * Constructor
	 * 
	 * @param dest_x Fractional X location in range [0.0, 1.0]
	 * @param dest_y Fractional Y location in range [0.0, 1.0]
	 * @param _parent_width Surface width, in pixels
	 * @param _parent_height Surface height, in pixels
	 * @param type The animation type from {@code Animation}
	 * @param delay The time to start animating at
	 */
	public AnimatedElement(float dest_x, float dest_y, float _parent_width, float _parent_height,
			Animation type, long delay)
	{
		x = dest_x;
		y = dest_y;
		parent_width = _parent_width;
		parent_height = _parent_height;
		animation = type;
		animate_time = delay;
	}

	public AnimatedElement(Bitmap bitmap, float dest_x, float dest_y, float _parent_width,
			float _parent_height, Animation type, long delay)
	{
		x = dest_x;
		y = dest_y;
		parent_width = _parent_width;
		parent_height = _parent_height;
		animation = type;
		animate_time = delay;

		bmp = bitmap;
	}

	public AnimatedElement(AssetLoader loader, int resource, float dest_x, float dest_y,
			float _parent_width, float _parent_height, Animation type, long delay)
	{
		x = dest_x;
		y = dest_y;
		parent_width = _parent_width;
		parent_height = _parent_height;
		animation = type;
		animate_time = delay;

		assetloader = loader;

		// A resource of -1 skips loading, and isLoaded or render will then find nothing under that
		// id.
		if (resource != -1)
		{
			assetloader.load(resource, 1);
		}

		alresource = resource;
	}

	/* runs inverse animation, 'fly_time' before end time */
	public long getElapsed(long time)
	{
		// Example: animate_time 1000 and time 1050 give 50 normally, or 200 + 1000 - 1050 = 150
		// while flying out.
		return (fly_out) ? FLY_TIME + animate_time - time : time - animate_time;
	}

	/* get the current animation type being run */
	public Animation getAnimation()
	{
		return animation;
	}

	/* check if bitmap's resource has been loaded into heap */
	public boolean isLoaded()
	{
		// Dereferences assetloader, so only elements built with the loader constructor can use
		// this.
		return assetloader.get(alresource) != null;
	}

	/* removes the resource from bitmap heap */
	public void unload()
	{
		if (assetloader != null)
		{
			assetloader.unload(alresource);
		}
		else if (bmp != null)
		{
			// Recycled bitmaps must not be drawn afterwards.
			bmp.recycle();
		}
	}

	/* checks if the tested coordinates are inside the resource dimensions, and not flying out */
	public boolean inRange(float rx, float ry)
	{
		if (fly_out || bmp == null)
			return false;

		// Converts the pixel point to fractions and compares it with half the bitmap extent.
		// Example: parent 1000, x 0.5 and width 100 give a hit for rx strictly between 450 and
		// 550.
		return Math.abs(x - rx / parent_width) < (getWidth() / parent_width) / 2.f
				&& Math.abs(y - ry / parent_height) < (getHeight() / parent_height) / 2.f;
	}

	/* Relative distance from given pixel coordinates to the element centre */
	public float getDistance(float rx, float ry)
	{
		return (float) Math.sqrt(Math.pow(x - rx / parent_width, 2) + Math.pow(y - ry / parent_height, 2));
	}

	public int getWidth()
	{
		return bmp.getWidth();
	}

	public int getHeight()
	{
		return bmp.getHeight();
	}

	public void setX(float dest_x)
	{
		x = dest_x;
	}

	public void setY(float dest_y)
	{
		y = dest_y;
	}

	/* Current pixel position, including the offset of a running fly animation */
	public float getX(long time)
	{
		// Mirrors the translation in execRender. Example: FLY_LEFT, x 0.5, parent 1000, width 100
		// and t 100 give 500 - 550 * 100 / 200 = 225.
		long t = (fly_out) ? (FLY_TIME + animate_time - time) : (time - animate_time);

		if (t < FLY_TIME)
		{
			if (animation == Animation.FLY_LEFT)
			{
				return x * parent_width - (x * parent_width + getWidth() / 2) * (FLY_TIME - t)
						/ FLY_TIME;
			}
			else if (animation == Animation.FLY_RIGHT)
			{
				return x * parent_width + ((1 - x) * parent_width + getWidth() / 2)
						* (FLY_TIME - t) / FLY_TIME;
			}
		}

		return x * parent_width;
	}

	public float getY(long time)
	{
		long t = (fly_out) ? (FLY_TIME + animate_time - time) : (time - animate_time);

		if (t < FLY_TIME)
		{
			if (animation == Animation.FLY_TOP)
			{
				return y * parent_height - (y * parent_height + getHeight() / 2) * (FLY_TIME - t)
						/ FLY_TIME;
			}
			else if (animation == Animation.FLY_BOTTOM)
			{
				return y * parent_height + ((1 - y) * parent_height + getHeight() / 2)
						* (FLY_TIME - t) / FLY_TIME;
			}
		}

		return y * parent_height;
	}

	public boolean isAnimatingOut()
	{
		return fly_out;
	}

	public void animateOut(long time)
	{
		blink_sound = true;
		// Keeps the current animation type, so a fly type must already be set; the two-argument
		// overload sets it first.
		animate_time = time;
		fly_out = true;
	}

	public void animateOut(Animation type, long time)
	{
		animate(type, time);
		animateOut(time);
	}

	public void animate(Animation type, long time)
	{
		fly_out = false;

		animation = type;
		animate_time = time;
		blink_sound = true;
	}

	public void setPNG(int resource)
	{
		if (resource != -1)
		{
			// The old resource is released before the new one is loaded.
			assetloader.unload(alresource);
			assetloader.load(resource, 1);
			alresource = resource;
		}
	}

	public void setPNG(Bitmap png)
	{
		this.bmp = png;
	}

	private ColorMatrixColorFilter filter;// applied while drawing when set

	public void setFilter(ColorMatrixColorFilter cmcf)
	{
		filter = cmcf;
	}

	public ColorMatrixColorFilter getFilter()
	{
		return filter;
	}

	/* render with global translation */
	public boolean renderAt(Canvas canvas, Paint paint, long time, float translate_x,
			float translate_y, float scale_x, float scale_y, float rotation)
	{
		if (assetloader != null)
		{
			bmp = assetloader.get(alresource);

			if (bmp == null)
				return false;
		}
		boolean val = execRender(canvas, paint, time);

		// These extra transforms are applied after the element-centre and animation transforms, so
		// they act in the element's local frame.
		canvas.translate(translate_x, translate_y);
		canvas.scale(scale_x, scale_y);
		canvas.rotate(rotation);

		if (this.filter != null)
		{
			paint.setColorFilter(this.filter);
			drawTime(canvas, paint, time);
			paint.setColorFilter(null);
		}
		else
		{
			drawTime(canvas, paint, time);
		}

		canvas.restore();

		// FADE changed the alpha on the shared paint, so it is restored for later draws.
		if (animation == Animation.FADE)
			paint.setAlpha(255);

		return val;
	}

	public static AnimatedElement findCollision(List<AnimatedElement> aelist, float rx, float ry)
	{
		// Strict less-than keeps the first of equally distant elements. Nulls and elements out of
		// range are skipped, and the result is null when nothing is hit.
		float dist = Float.MAX_VALUE;
		AnimatedElement closest = null;

		for (AnimatedElement ae : aelist)
		{
			if (ae != null && ae.inRange(rx, ry))
			{
				float aedist = ae.getDistance(rx, ry);

				if (aedist < dist)
				{
					closest = ae;
					dist = aedist;
				}
			}
		}

		return closest;
	}

	public void setScale(float factor)
	{
		scale_factor = factor;
	}

	public float getScale()
	{
		return scale_factor;
	}

	/* returns true if animation complete */
	public boolean render(Canvas canvas, Paint paint, long time)
	{
		// The blink plays once, on the first frame after the start time; animate and animateOut
		// re-arm it.
		if (animation == Animation.SCALE_UP && blink_sound)
		{
			long t = (fly_out) ? SCALE_TIME + animate_time - time : time - animate_time;

			if (t > 0)
			{
				MainActivity.current_activity.getSounds().playEffect(R.raw.blink);
				blink_sound = false;
			}
		}

		if (assetloader != null)
		{
			bmp = assetloader.get(alresource);

			if (bmp == null)
				return false;
		}

		boolean val = execRender(canvas, paint, time);

		// draw bitmap
		if (this.filter != null)
		{
			paint.setColorFilter(this.filter);
			drawTime(canvas, paint, time);
			paint.setColorFilter(null);
		}
		else
		{
			drawTime(canvas, paint, time);
		}

		canvas.restore();

		if (animation == Animation.FADE)
			paint.setAlpha(255);

		return val;
	}

	private boolean execRender(Canvas canvas, Paint paint, long time)
	{
		long t = (fly_out) ? (FLY_TIME + animate_time - time) : (time - animate_time);
		boolean isdone = false;

		// This save is balanced by the restore in render and renderAt, so any new caller must also
		// restore.
		canvas.save();
		canvas.translate(x * parent_width, y * parent_height);
		canvas.scale(scale_factor, scale_factor);

		switch (animation)
		{
			// The element stays hidden with a zero scale until its start time. BOUNCE never sets
			// isdone.
			case NONE:
				if (t < 0)
				{
					canvas.scale((float) 0.0, (float) 0.0);
				}
				else
				{
					isdone = true;
				}
				break;
			case STAMP:
				if (t < 0)
				{
					canvas.scale((float) 0.0, (float) 0.0);
				}
				else
				{
					float scale;

					if (t < STAMP_BACK_TIME)
					{ // initially shrink
						// Example: t 75 gives 0.75, t 300 gives 0.5 + 1.5 * 150 / 300 = 1.25, and
						// from t 600 the scale is 1.
						scale = 1 - (1 - STAMP_SMALL) * t / STAMP_BACK_TIME;
					}
					else if (t < STAMP_BACK_TIME + STAMP_LARGE_TIME)
					{ // then swell to large
						scale = STAMP_SMALL + (STAMP_LARGE - STAMP_SMALL)
								* (t - STAMP_BACK_TIME) / STAMP_LARGE_TIME;
					}
					else if (t < STAMP_BACK_TIME + STAMP_LARGE_TIME + STAMP_SMALL_TIME)
					{ // then shrink back to real-world
						scale = STAMP_LARGE - (STAMP_LARGE - 1) * (t - STAMP_LARGE_TIME - STAMP_BACK_TIME)
								/ STAMP_SMALL_TIME;
					}
					else
					{
						scale = 1;
						isdone = true;
					}

					canvas.scale(scale, scale);
				}
				break;
			case WIGGLE:
				if (t >= WIGGLE_TIME || t < 0)
				{
					if (t >= 0)
						isdone = true;
				}
				else
				{
					// integer arithmetic on purpose
					canvas.rotate(WIGGLE_DEGREE / 2
							- Math.abs(Math.abs(WIGGLE_DEGREE * 4 * t / WIGGLE_TIME
									- WIGGLE_DEGREE / 4) - WIGGLE_DEGREE / 2));
				}
				break;
			case FLY_LEFT:
				if (t < FLY_TIME)
				{
					// At t 0 the centre sits half a bitmap beyond the left edge, so the element
					// starts fully off screen.
					canvas.translate(
							-(x * parent_width + getWidth() / 2) * (FLY_TIME - t)
									/ FLY_TIME, 0);
				}
				else
				{
					if (t >= 0)
						isdone = true;
				}
				break;
			case FLY_RIGHT:
				if (t < FLY_TIME)
				{
					canvas.translate(((1 - x) * parent_width + getWidth() / 2)
							* (FLY_TIME - t) / FLY_TIME, 0);
				}
				else
				{
					if (t >= 0)
						isdone = true;
				}
				break;
			case FLY_TOP:
				if (t < FLY_TIME)
				{
					canvas.translate(0, -(y * parent_height + getHeight() / 2) * (FLY_TIME - t)
							/ FLY_TIME);
				}
				else
				{
					if (t >= 0)
						isdone = true;
				}
				break;
			case FLY_BOTTOM:
				if (t < FLY_TIME)
				{
					canvas.translate(0, ((1 - y) * parent_height + getHeight() / 2)
							* (FLY_TIME - t) / FLY_TIME);
				}
				else
				{
					if (t >= 0)
						isdone = true;
				}
				break;
			case BOUNCE:
				if (t < 0)
				{
				}
				else
				{
					// Folds the time into 0..350 per 700 ms cycle. The offset is then -0.03 of the
					// parent width at mid-cycle and 0 at the cycle edges.
					t = Math.abs(t % BOUNCE_TIME - BOUNCE_TIME / 2);
					canvas.translate(0,
							(t * t * GRAVITY - BOUNCE_DIST)
									* parent_width);
				}
				break;
			case FADE:
				if (t < 0)
				{
					canvas.scale((float) 0.0, (float) 0.0);
				}
				else
				{
					if (t < FADE_TIME)
					{
						// Long arithmetic; t 100 gives alpha 127.
						paint.setAlpha(Math.min(255, (int) (255 * t / FADE_TIME)));
					}
					else
					{
						isdone = true;
					}
				}
				break;
			case SCALE_UP:
				if (t < 0)
				{
					canvas.scale((float) 0.0, (float) 0.0);
				}
				else
				{
					if (t < SCALE_TIME)
					{
						// Only the vertical scale grows, from 0 to 1 over SCALE_TIME.
						canvas.scale(1, Math.min(1, t / (float) SCALE_TIME));
					}
					else
					{
						isdone = true;
					}
				}
				break;
			default:
				break;
		}

		return isdone;
	}

	/**
	 * Hook for time-dependent drawing in subclasses; the default ignores the time.
	 */
	protected void drawTime(Canvas canvas, Paint paint, long time)
	{
		draw(canvas, paint);
	}

	protected void draw(Canvas canvas, Paint paint)
	{
		// Centred on the origin because execRender moved the origin to the element centre.
		canvas.drawBitmap(bmp, -bmp.getWidth() / 2, -bmp.getHeight() / 2, paint);
	}
}

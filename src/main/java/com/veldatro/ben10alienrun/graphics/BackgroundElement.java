/*
 * Holds one scenery bitmap at world position x, y and depth z, and draws it with parallax. load
 * and unload flip a flag, so each element holds at most one reference in the AssetLoader. Both
 * render methods call prepare, which requests the asset and returns false until it is decoded.
 * prepare then saves the canvas and moves it to the element's screen offset, and each render
 * method restores the canvas after drawing, so the save and restore stay paired. The scene tests
 * use one visible band measured in parallax units.
 */
package com.veldatro.ben10alienrun.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.veldatro.ben10alienrun.activities.MainActivity;
import com.veldatro.ben10alienrun.animated.ItemRenderable;
import com.veldatro.ben10alienrun.parameters.Params;

public class BackgroundElement implements ItemRenderable {
	private float x;
	private float y;
	private float z;
	private float width;
	private int blur;
	private int assetid;
	private AssetLoader assetloader;
	/**
	 * True while this element holds a reference in the loader, so repeated load or unload calls do
	 * not change the loader's count.
	 */
	private boolean load = false;
	private boolean repeat;
	private boolean reversed;
	private Bitmap bitmap;

	private long time_internal = 0;
	private boolean isanimation = false;
	
	public BackgroundElement(AssetLoader assetloader, int assetresourceid, float x, float y, float z, int blur, float width, boolean repeat, boolean reversed) {
		this.assetloader = assetloader;
		this.assetid = assetresourceid;
		this.x = x;
		this.y = y;
		this.z = z;
		this.blur = blur;
		this.width = width;
		this.repeat = repeat;
		this.reversed = reversed;
	}
	
	public int getResource() {
		return assetid;
	}
	
	public void setLocation(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	public void makeAnimation() {
		isanimation = true;
	}
	
	public boolean isAnimation() {
		return isanimation;
	}
	
	public boolean isLoaded() {
		return load;
	}

	public void unload() {
		if (load && assetid != -1) {
			load = false;
			assetloader.unload(assetid);
		}
	}

	public void load() {
		if (!load && assetid != -1) {
			load = true;
			assetloader.load(assetid, 1);
		}
	}

	@Override
	public void stampTime(long time) {
		time_internal = time;
	}

	@Override
	public long getTimeStamp() {
		return time_internal;
	}

	public float getSliceWidth() {
		return getSliceWidth(width, blur);
	}
	
	public static float getSliceWidth(float width, int blur) {
		// Rounds the width down to a multiple of blur times the sample size. For example, width
		// 103, blur 2 and sample 2 give 25.75, truncated to 25, so the result is 100. The 0.0001
		// keeps an exact quotient such as 24.99999 from truncating to 24.
		return (int) ((width / blur / MainActivity.bfo.inSampleSize) + 0.0001f) * blur * MainActivity.bfo.inSampleSize;
	}
	
	public float getDepth() {
		return z;
	}
	
	@Override
	public float getPosition() {
		return x;
	}
	
	@Override
	public float getHeight() {
		return y;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public void moveRight(float amt) {
		x += amt;
	}
	
	public boolean inScene(Canvas canvas, float x, float width) {
		// With d = (this.x - x) / z and view width W = canvas width * BASE_HEIGHT / canvas height,
		// this is true when d is between -0.2W and 0.8W, widened on each side by half the
		// sample-scaled element width.
		return Math.abs((this.x - x) / z + (canvas.getWidth() * Params.BASE_HEIGHT / canvas.getHeight()) * -0.3f) < (canvas.getWidth() * Params.BASE_HEIGHT / canvas.getHeight()) / 2.0f + MainActivity.bfo.inSampleSize * width / 2;
	}
	
	public boolean isPastScene(Canvas canvas, float x, float width) {
		// True once d is past the left end of the band used by inScene, -0.2W minus half the
		// scaled width.
		return ((this.x - x) / z < -Params.BASE_HEIGHT * (canvas.getWidth()) / canvas.getHeight() * (0.2f) - MainActivity.bfo.inSampleSize * width / 2);
	} 
	
	public float distanceToScene(Canvas canvas, float x, float width) {
		// Distance from d to the right end of the band, multiplied back by z into world units; it
		// is positive while the element is still ahead of the view.
		return ((this.x - x) / z - Params.BASE_HEIGHT * (canvas.getWidth()) / canvas.getHeight() * (0.8f) - MainActivity.bfo.inSampleSize * width / 2) * z;
	}
	
	public boolean isRepeated() {
		return repeat;
	}
	
	public boolean renderAnimation(Canvas canvas, Paint paint, float cx, float cy, SkeletonAnimation anim, float anim_progress) {
		// The animation draws itself, but it still waits until the element's bitmap is decoded,
		// because prepare fails until then.
		if (!prepare(canvas, paint, cx, cy))
			return false;
		int drawdist = 1;
		if (drawdist > 1) {
			for (int i = 0; i < drawdist; i++) {
				for (int j = 0; j < drawdist; j++) {
					paint.setAlpha((int) (255.0 / Math.sqrt(i * drawdist + j + 1) + 0.99f));
					canvas.save();
					canvas.translate((i + 0) * 2, (j + 0) * 2);
					anim.renderAtFrame(canvas, paint, anim_progress);
					canvas.restore();
				}
			}
			paint.setAlpha(255);
		} else {
			anim.renderAtFrame(canvas, paint, anim_progress);
		}
		canvas.restore();
		return true;
	}

	@Override
	public boolean renderAtPosition(Canvas canvas, Paint paint, float cx, float cy) {
		if (!prepare(canvas, paint, cx, cy))
			return false;
		int drawdist = 1;
		if (drawdist > 1) {
			for (int i = 0; i < drawdist; i++) {
				for (int j = 0; j < drawdist; j++) {
					paint.setAlpha((int) (255.0f / (Math.abs(i + 0) * 2 * drawdist + Math.abs(j + 0) * 2 + 1) + 0.99f));
					canvas.drawBitmap(bitmap, (-bitmap.getWidth() / 2) + (i + 0), -bitmap.getHeight() + (j + 0), paint);
				}
			}
			paint.setAlpha(255);
		} else {
			// Draws the bitmap so that its bottom centre sits on the translated origin.
			canvas.drawBitmap(bitmap, (-bitmap.getWidth() / 2), -bitmap.getHeight(), paint);
		}
		canvas.restore();
		return true;
	}
	
	private boolean prepare(Canvas canvas, Paint paint, float cx, float cy) {
		load();
		
		// Fetches again when the bitmap is recycled, because the loader recycles bitmaps on their
		// last unload.
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = assetloader.get(assetid);
			if (bitmap == null)
				return false;
		}
		canvas.save();
		// Dividing by depth gives the parallax: x 500, cx 300, z 2 and sample 1 move the canvas
		// 100 pixels right. The y offset is cy - y because canvas y grows downward.
		canvas.translate((x - cx) / z / MainActivity.bfo.inSampleSize, (cy - y) / z / MainActivity.bfo.inSampleSize);
		canvas.scale(blur, blur);
		if (reversed)
			canvas.scale(-1.0f, 1.0f);
		return true;
	}

	@Override
	public void smokeTop() {
	}

	@Override
	public boolean isSmokeTop() {
		return false;
	}
}

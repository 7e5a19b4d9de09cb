/*
 * Describes one rectangular region of a sheet bitmap, which is fetched by resource id from an
 * AssetLoader at draw time. setSourceScale must run before drawing, since it creates both rects.
 * renderInRect draws into a rect supplied by the caller, while render uses the sprite's own
 * centered rect; both draw nothing while the bitmap is absent.
 */
package com.veldatro.ben10alienrun.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class Sprite {
	protected Rect src;//frame source coords
	protected RectF dst;//subframe rendering coords  
	protected int img_left;//frame position and size in the sheet
	protected int img_top;
	protected int img_width;
	protected int img_height;
    private int off_x;//offset x,y used to align within Skeleton element
    private int off_y;
    private AssetLoader assetloader;
    private int resource;
    public Sprite(AssetLoader loader, int[] frame, int png){
    	resource = png;
		assetloader = loader;
    	img_left = frame[0];
    	img_top = frame[1];
    	img_width = frame[2];
    	img_height = frame[3];
    	off_x = 0;
    	off_y = 0;
    }
    /**
     * Example: left 10, top 20, width 30, height 40 at scale 0.5 give src (6, 11, 20, 30). dst is
     * centered on the offsets, with widths halved by integer division.
     */
    public void setSourceScale(float x, float y){
    	src = new Rect(
				(int)(img_left*x+1),
				(int)(img_top*y+1), 
				(int)((img_left+img_width)*x),
				(int)((img_top+img_height)*y));
    	dst = new RectF(
				(off_x-(img_width/2))*x,
				(-off_y-(img_height/2))*y,
				(off_x+(img_width/2))*x,
				(-off_y+(img_height/2))*y
				);
    }
    public void renderInRect(Canvas canvas, Paint paint, RectF rectf){
        Bitmap img = assetloader.get(resource);
    	if(img != null)canvas.drawBitmap(img, src, rectf, paint);
    }
    public void render(Canvas canvas, Paint paint){
    	Bitmap img = assetloader.get(resource);
    	if(img != null)canvas.drawBitmap(img, src, dst, paint);
    }
}

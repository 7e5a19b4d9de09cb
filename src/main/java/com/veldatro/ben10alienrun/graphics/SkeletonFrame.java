/*
 * Holds one animation frame of a skeletal sprite: a transform for each part, and draws those parts
 * in render order. The constructor resolves each part name to a Sprite from the owning sheet and
 * sizes parallel arrays to the render order length. addPart fills one slot from three sources: the
 * part's initial values, the running offsets carried between frames, and the attributes of the
 * current element. It also writes new values back into the offset map, so frames built later start
 * from them. render applies the frame scale, then each flagged part's translate, scale and rotate,
 * and draws its sprite into the part's rect.
 */
package com.veldatro.ben10alienrun.graphics;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class SkeletonFrame {//define single frame in animation, track skeleton unique to frame as well as subsprites to be rendered
	private SkeletonSheet sheet;
	public float[] x;//per-part transform values, indexed by render order
	public float[] y;
	public float[] scalex;
	public float[] scaley;
	public float[] skewx;
	public float[] skewy;
	public float[] rotate;
	public float[] alpha;
	public boolean[] torender;
    private float scale;
    private Sprite[] sprites;
    private RectF[] dst;
    private Matrix[] matrix;//built per part but not used for drawing
	
	/**
	 * Names missing from the sheet give null sprites, which render skips; slots never passed to
	 * addPart keep torender false and are not drawn.
	 */
	public SkeletonFrame(SkeletonSheet _sheet, String[] render_order, float _scale){
		sheet = _sheet;
		sprites = new Sprite[render_order.length];
		for(int i = 0; i < render_order.length; i++){//track parent sheet and set render order of assets
			sprites[i] = sheet.getSprite(render_order[i]);
		}
		x = new float[render_order.length];
		y = new float[render_order.length];
		scalex = new float[render_order.length];
		scaley = new float[render_order.length];
		skewx = new float[render_order.length];
		skewy = new float[render_order.length];
		rotate = new float[render_order.length];
		alpha = new float[render_order.length];
		dst = new RectF[render_order.length];
		torender = new boolean[render_order.length];
		scale = _scale;
	}
    public void setAlphaMultiplier(Sprite part, HashMap<String, Float> init, HashMap<String, Float> offset, float _offset){
		int index;
		// Finds the slot by reference, so the Sprite passed in must be the same instance getSprite
		// returned. If even the last slot does not match, it logs and ends the process.
		for(index = 0; sprites[index] != part; index++){
			if(index == sprites.length - 1){
				Log.d("dtw4", "err lng " + sprites.length);
				if(part == null)Log.d("dtw4", "err null " + sprites.length);
				System.exit(0);
			}
		}
		// The frame alpha is the initial multiplier times the factor, e.g. 0.8 * 0.5 = 0.4; the
		// factor is stored as the offset for the frames that follow.
		alpha[index] = init.get("alphaMultiplier")*_offset;
		offset.put("alphaMultiplier", _offset);
    }
	public void addPart(Sprite part, Attributes attributes, HashMap<String, Float> init, HashMap<String, Float> offset){
		int index;
		// Same lookup, but an unmatched part is ignored, so nothing is changed or drawn for it.
		for(index = 0; sprites[index] != part; index++){
			if(index == sprites.length - 1){
				Log.d("dtw4", "err lng " + sprites.length);
				if(part == null)Log.d("dtw4", "err null " + sprites.length);
				return;
			}
		}
		torender[index] = true;
		// Baseline before attributes: positions and skews add their offsets, while scales multiply
		// them. For example, global 20 + init 10 + offset 5 gives x = 35. The alpha baseline
		// ignores the offset.
		x[index] = sheet.getGlobalOffsetX()+init.get("x") + offset.get("x");//start from the previous frame's values
		y[index] = sheet.getGlobalOffsetY()+init.get("y") + offset.get("y");
		scalex[index] = init.get("scaleX") * offset.get("scaleX");
		scaley[index] = init.get("scaleY") * offset.get("scaleY");
		skewx[index] = init.get("skewX") + offset.get("skewX");
		skewy[index] = init.get("skewY") + offset.get("skewY");
		rotate[index] = init.get("rotation")+init.get("skewY") + offset.get("rotation");
		alpha[index] = init.get("alphaMultiplier");
		for(int i=0;i<attributes.getLength();i++){
			String type = attributes.getLocalName(i);
			// After this remap, a skew attribute is handled by the rotation branch and stored as
			// the rotation offset.
			if(type == "skewX" || type == "skewY")type = "rotation";//skews are treated as rotation
			if(type != null)
			{
				if(type == "x")x[index] = sheet.getGlobalOffsetX() + Float.parseFloat(attributes.getValue(i))+init.get("x");
				else if(type == "y")y[index] = sheet.getGlobalOffsetY() + Float.parseFloat(attributes.getValue(i))+init.get("y");
				else if(type == "scaleX")scalex[index] = init.get("scaleX") * Float.parseFloat(attributes.getValue(i));
				else if(type == "scaleY")scaley[index] = init.get("scaleY") * Float.parseFloat(attributes.getValue(i));
				else if(type == "skewX"){skewx[index] = init.get("skewX") + Float.parseFloat(attributes.getValue(i));rotate[index] = init.get("rotation")+init.get("skewX") +Float.parseFloat(attributes.getValue(i));}
				else if(type == "skewY"){skewy[index] = init.get("skewY")+Float.parseFloat(attributes.getValue(i));rotate[index] = init.get("rotation")+init.get("skewY") +Float.parseFloat(attributes.getValue(i));}
				else if(type == "rotation"){ 
					// For example, init rotation 10, skewX 4, skewY 6 and an attribute value 30
					// give 10 + 30 + 2 + 3 = 45.
					rotate[index] = init.get("rotation") + Float.parseFloat(attributes.getValue(i))+init.get("skewX")/2 + init.get("skewY")/2;
					skewx[index] = init.get("skewX"); skewy[index] = init.get("skewY");
				}
				else if(type == "alphaMultiplier")alpha[index] = init.get("alphaMultiplier") * Float.parseFloat(attributes.getValue(i));
			}
			// Only keys present in the initial map are carried forward; a null name is not stored.
			if(init.containsKey(type))offset.put(type, Float.parseFloat(attributes.getValue(i)));//remember value for following frames
		}
		float xtran = init.get("x-transform");
		float ytran = init.get("y-transform");
		float width = init.get("width");
		float height = init.get("height");
		// Places the pivot at the origin, so later translate and rotate act about it. For example,
		// width 100, height 40, x-transform 0.5 and y-transform 0.25 give (-50, -10, 50, 30).
		dst[index] = new RectF(-xtran * width, -ytran * height, (1-xtran) * width, (1-ytran) * height);		
	}
	public String getInfo(){
		// Text of the first part's position only.
		return Float.toString(x[0])+" "+Float.toString(y[0]);
	}
	public void render(Canvas canvas, Paint paint){
		canvas.save();
        if (matrix == null) {
            matrix = new Matrix[sprites.length];
        }
        // Applied once inside the outer save, so part translations are in scaled units and the
        // scale is undone at the end.
        canvas.scale(scale, scale);
		for(int i = 0; i < sprites.length; i ++){//render subsprites
			if(torender[i]){
				int oldalpha = paint.getAlpha();//allow fade effect on specific sprites
				// Scales the paint's current alpha, e.g. 255 * 0.4 rounds to 102; it is restored
				// after each part so the next part starts from the same value.
				paint.setAlpha(Math.round(alpha[i] * oldalpha));			
				if(dst[i] != null){
					if (matrix[i] == null) {
						matrix[i] = new Matrix();
						matrix[i].postTranslate(x[i], y[i]);
						matrix[i].postScale(scalex[i], scaley[i]);
						matrix[i].postRotate(rotate[i]);
					}
					// A per-part save keeps one part's translate, scale and rotate from piling
					// onto the next.
					canvas.save();
					canvas.translate(x[i], y[i]);
					canvas.scale(scalex[i], scaley[i]);
					canvas.rotate(rotate[i]);
					if (sprites[i] != null) {
						sprites[i].renderInRect(canvas, paint, dst[i]);//send transformed bounds to parent sprite
					}
					canvas.restore();
				}
				paint.setAlpha(oldalpha);	
			}
		}
		canvas.restore();
	}
}

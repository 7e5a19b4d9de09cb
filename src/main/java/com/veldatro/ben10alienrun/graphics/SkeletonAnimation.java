/*
 * Loads a skeletal animation from an XML asset into per-frame part transforms and draws it onto an
 * Android Canvas. The constructor parses the asset with SAX, filling the frames array and one
 * pivot-centred rectangle per named part. The render methods then pick frames by a progress value
 * from 0 to 1. renderAtFrame blends two neighbouring frames and records the horizontal extent of
 * what it drew in firstx and lastx; renderWithShadow calls it first, then clips that extent and
 * uses it to size a shadow bitmap. renderFrameAverage blends the last frame of one animation into
 * a frame of another, and getLocationForPart reports one part's horizontal span.
 */
package com.veldatro.ben10alienrun.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.veldatro.ben10alienrun.activities.MainActivity;
import com.veldatro.ben10alienrun.models.GameModel;
import com.veldatro.ben10alienrun.parameters.Params;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SkeletonAnimation {
	/**
	 * Properties read from each Source element; when one is missing, scaleX, scaleY and
	 * alphaMultiplier default to 1 and the rest to 0.
	 */
	public final static String[] INITIAL_PROPERTIES = {"x", "y", "scaleX", "scaleY", "skewX", "skewY", "rotation", "alphaMultiplier"};
	private SkeletonFrame[] frames;
	/**
	 * Part names in draw order; index i here is the same index used in render_rect and in each
	 * frame's per-part arrays.
	 */
	private String[] parts;
	private SkeletonSheet sheet;
	private float scale;
	/**
	 * render_rect[i] is built at parse time around the part's transform point and stays null if
	 * the asset gave no Point and Rectangle for that part; null rects are skipped when drawing.
	 */
	private RectF[] render_rect;
	/**
	 * Sprite of the Source being parsed, read by the handler; it is set back to null once parsing
	 * ends.
	 */
	private Sprite current_reference;
	private float firstx=0, lastx=0; //horizontal extent of the last rendered frame (used for shadows)
	public SkeletonAnimation(SkeletonSheet at_sheet, Context con, String animationName, String[] with_parts, float at_scale) {
		sheet = at_sheet;
		parts = with_parts;
		// For example, at_scale 1 with MainActivity.bfo.inSampleSize 2 gives scale 0.5.
		scale = at_scale / MainActivity.bfo.inSampleSize;
		render_rect = new RectF[parts.length];
		DefaultHandler animation_handler = new DefaultHandler() {
			private HashMap<String,Float> init_hash = new HashMap<String,Float>();
			private HashMap<String,Float> previous_hash = new HashMap<String,Float>();
			private String current_part;
			private int index=0;
			@Override
			public void startElement(String uri, String localname, String qname, Attributes attributes) {
				// The Keyframe index picks the frame slot, so the frames array must already exist,
				// which means a Motion element has to come first. Each Keyframe adds the current
				// Source's part to that frame, passing the defaults and previous values kept in
				// the two hashes.
				if(localname=="Keyframe") {
					index = Integer.parseInt(attributes.getValue("index"));
					if(frames[index]==null) {frames[index] = new SkeletonFrame(sheet, parts, scale);}
					frames[index].addPart(current_reference, attributes, init_hash, previous_hash);
				} else if(localname=="Motion") {
					if(frames==null) {
						// Only the first Motion sizes the array, from its duration; any later
						// Motion reuses it.
						frames = new SkeletonFrame[Integer.parseInt(attributes.getValue("duration"))];
					}
				} else if(localname=="Source") {
					current_part = attributes.getValue("symbolName");
					current_reference = sheet.getSprite(current_part);
					if(current_reference==null) Log.d("dtw4","err bignull "+attributes.getValue("symbolName"));
					// Both hashes are reset per Source, so the transform point, size and previous
					// values never carry over from one part to the next.
					init_hash.clear();
					previous_hash.clear();
					for(String property : INITIAL_PROPERTIES) {
						if(attributes.getValue(property)!=null) {
							init_hash.put(property,Float.parseFloat(attributes.getValue(property)));
						} else if(property=="scaleX" || property=="scaleY" || property=="alphaMultiplier") {
							init_hash.put(property, 1f);
						} else {
							init_hash.put(property, 0f);
						}
						// previous_hash always starts from the defaults, unlike init_hash, which
						// takes the Source's own attributes when present.
						if(property=="scaleX" || property=="scaleY" || property=="alphaMultiplier") {
							previous_hash.put(property, 1f);
						} else {
							previous_hash.put(property, 0f);
						}
					}
				} else if(localname=="Color") {
					for(int i=0;i<attributes.getLength();i++) {
						if(attributes.getLocalName(i).equals("alphaMultiplier")) {
							// Applies to the frame of the most recent Keyframe, since index is
							// only updated there.
							frames[index].setAlphaMultiplier(current_reference, init_hash, previous_hash, Float.parseFloat(attributes.getValue(i)));
						}
					}
				} else if(localname=="Point") {
					// Point and Rectangle may arrive in either order; whichever comes second
					// builds the rect, which is why both branches hold the same code.
					init_hash.put("x-transform", Float.parseFloat(attributes.getValue("x")));
					init_hash.put("y-transform", Float.parseFloat(attributes.getValue("y")));
					if(init_hash.get("width")!=null) {
						float xtrans = init_hash.get("x-transform");
						float ytrans = init_hash.get("y-transform");
						float width = init_hash.get("width");
						float height = init_hash.get("height");
						for(int i=0;i<parts.length;i++) {
							if(parts[i].equals(current_part)) {
								// The transform point is a fraction of the size, so xtrans 0.25
								// and width 100 give left -25 and right 75, putting the pivot at
								// the origin.
								render_rect[i] = new RectF(-xtrans*width, -ytrans*height, (1-xtrans)*width, (1-ytrans)*height);
								break;
							}
						}
					}
				} else if(localname=="Rectangle") {
					init_hash.put("width", Float.parseFloat(attributes.getValue("width")));
					init_hash.put("height", Float.parseFloat(attributes.getValue("height")));
					init_hash.put("top", Float.parseFloat(attributes.getValue("top")));
					init_hash.put("left", Float.parseFloat(attributes.getValue("left")));
					if(init_hash.get("x-transform")!=null) {
						float xtrans = init_hash.get("x-transform");
						float ytrans = init_hash.get("y-transform");
						float width = init_hash.get("width");
						float height = init_hash.get("height");
						for(int i=0;i<parts.length;i++) {
							if(parts[i].equals(current_part)) {
								render_rect[i] = new RectF(-xtrans*width, -ytrans*height, (1-xtrans)*width, (1-ytrans)*height);
								break;
							}
						}
					}
				}
			}
			@Override
			public void endElement(String uri, String localname, String qname) {}
			@Override
			public void characters(char[] ch, int start, int length) {}
        	};
    	    Log.d("dtw6",animationName+"_all.xml");
		// try-with-resources closes the asset stream whether parsing succeeds or fails.
		try (InputStream in = con.getAssets().open(animationName+"_all.xml")) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);//the JDK's parser leaves localName empty otherwise
			SAXParser sax = factory.newSAXParser();
			sax.parse(in, animation_handler);
	        } catch(Exception e) {
	        	Log.d("dtw4","error parsing animation");
        		for(int i=0;i<e.getStackTrace().length;i++) {
        			Log.d("dtw4",e.getStackTrace()[i].toString());
        		}
	        	// Any parse or I/O error ends the process after logging the stack trace, so the
	        	// constructor never returns with a half-built animation.
	        	System.exit(-1);
	        }
		current_reference = null;
	}
	/**
	 * Blends the last frame of first with frame firstframe of second, wrapping by modulo so any
	 * non-negative firstframe is valid. weight_first equals the clamped progress, so progress 0.25
	 * draws a quarter of first and three quarters of second.
	 */
	public static void renderFrameAverage(Canvas c, Paint p, SkeletonAnimation first, SkeletonAnimation second, float progress, int firstframe) {
		float weight_first = Math.max(0.0001f, Math.min(0.99999f, progress));
		int iterator1 = first.frames.length - 1;
		int iterator2 = firstframe % second.frames.length;
		float weight_second = 1 - weight_first;
		int partiterator = 0, subpartiterator;
		c.save();
		// Both animations share one canvas scale, the mean of their two scales.
		c.scale((first.scale+second.scale)/2f, (first.scale+second.scale)/2f);
		for(String part : first.parts) {
			subpartiterator = 0;
			for(String part2 : second.parts) {
				// Parts are matched by name, so the two animations may list them in different
				// orders. A part is drawn only if it has sprites in both sheets, is visible in
				// both frames and has rects in both.
				if(part.equals(part2) && first.sheet.getSprite(part)!=null && second.sheet.getSprite(part)!=null) {
					if(first.frames[iterator1].torender[partiterator] && second.frames[iterator2].torender[subpartiterator]) {
						if(first.render_rect[partiterator]!=null && second.render_rect[subpartiterator]!=null) {
							int mainalpha = p.getAlpha();
							c.save();
							// When one side has zero scale, the other side's values are used
							// unblended, so a part collapsed on one side pops in rather than
							// growing from nothing.
							if(first.frames[iterator1].scalex[partiterator]==0 || first.frames[iterator1].scaley[partiterator]==0) {
								p.setAlpha(Math.round(second.frames[iterator2].alpha[subpartiterator] * mainalpha));
								c.translate(second.frames[iterator2].x[subpartiterator], second.frames[iterator2].y[subpartiterator]);
								c.scale(second.frames[iterator2].scalex[subpartiterator], second.frames[iterator2].scaley[subpartiterator]);
								c.rotate(second.frames[iterator2].rotate[subpartiterator]);
							} else if(second.frames[iterator2].scalex[subpartiterator]==0 || second.frames[iterator2].scaley[subpartiterator]==0) {
								p.setAlpha(Math.round(first.frames[iterator1].alpha[partiterator] * mainalpha));
								c.translate(first.frames[iterator1].x[partiterator], first.frames[iterator1].y[partiterator]);
								c.scale(first.frames[iterator1].scalex[partiterator], first.frames[iterator1].scaley[partiterator]);
								c.rotate(first.frames[iterator1].rotate[partiterator]);
							} else {
								p.setAlpha(Math.round((first.frames[iterator1].alpha[partiterator] * weight_first + second.frames[iterator2].alpha[subpartiterator] * weight_second) * mainalpha));
								c.translate((first.frames[iterator1].x[partiterator] * weight_first + second.frames[iterator2].x[subpartiterator] * weight_second), (first.frames[iterator1].y[partiterator] * weight_first + second.frames[iterator2].y[subpartiterator] * weight_second));
								c.scale((first.frames[iterator1].scalex[partiterator] * weight_first + second.frames[iterator2].scalex[subpartiterator] * weight_second), (first.frames[iterator1].scaley[partiterator] * weight_first + second.frames[iterator2].scaley[subpartiterator] * weight_second));
								// Unlike renderAtFrame, rotation here is blended without the 360
								// degree wrap.
								c.rotate((first.frames[iterator1].rotate[partiterator] * weight_first + second.frames[iterator2].rotate[subpartiterator] * weight_second));
							}
							// Drawn with the first animation's sprite and rect even though the
							// transform is blended.
							first.sheet.getSprite(part).renderInRect(c,p,first.render_rect[partiterator]);
							c.restore();
							// Restores the caller's paint alpha after each part.
							p.setAlpha(mainalpha);
						}
					}
				}
				subpartiterator++;
			}
			partiterator++;
		}
		c.restore();
	}
	public int countParts() {
		return parts.length;
	}
	/**
	 * Returns {minX, maxX} of the part's rotated and scaled rect, multiplied by scale, or {0,0}
	 * when the part is hidden, has no rect or has zero scale. The frame is
	 * floor((frames.length-1)*progress) with no clamping, so progress must lie within 0 to 1.
	 */
	public float[] getLocationForPart(int index, float progress) {
		int firstframe = (int) ((frames.length - 1) * progress);
		if(frames[firstframe].torender[index] && render_rect[index]!=null) {
			if(frames[firstframe].scalex[index]==0 || frames[firstframe].scaley[index]==0) {
				return (new float[]{0,0});
			}
			float cos, sin;
			float rot = (float) (frames[firstframe].rotate[index] * Math.PI / 180.0);
			// cos and sin fold the scales in, so x*cos + y*sin gives a rect point's x after
			// rotation. A linear function over a rectangle is extreme at its corners, so the min
			// and max over the four corners give the span.
			cos = (float) Math.cos(rot) * frames[firstframe].scalex[index];
			sin = -(float) Math.sin(rot) * frames[firstframe].scaley[index];
			return (new float[]{(frames[firstframe].x[index]+Math.min(Math.min(render_rect[index].left*cos+render_rect[index].top*sin,render_rect[index].left*cos+render_rect[index].bottom*sin),Math.min(render_rect[index].right*cos+render_rect[index].top*sin,render_rect[index].right*cos+render_rect[index].bottom*sin)))*scale,(frames[firstframe].x[index]+Math.max(Math.max(render_rect[index].left*cos+render_rect[index].top*sin,render_rect[index].left*cos+render_rect[index].bottom*sin),Math.max(render_rect[index].right*cos+render_rect[index].top*sin,render_rect[index].right*cos+render_rect[index].bottom*sin)))*scale});
		}
		return (new float[]{0,0});
	}
	/**
	 * Renders the frame, then, for the hero only, clips the recorded extent to the next building;
	 * other callers keep the extent as drawn.
	 */
	public void renderWithShadow(Canvas c, Paint p, float progress, Bitmap shadow, GameModel model, boolean hero) {
		renderAtFrame(c, p, progress);
		if(hero) {
			// The building bounds are pulled in by 50 on each side.
			float building_start = model.getNextBuildingStart()[0]+50f, building_end = model.getNextBuildingEnd()[0]-50f;
			if(model.getNextBuildingStart()[0]>model.getNextBuildingEnd()[0]) {
				if(model.getHeight()-model.getNextBuildingEnd()[0]<model.getNextBuildingStart()[0]-model.getHeight()) {// if next start is back to the middle (and higher)
					building_start = building_end - 500f;
				} else {// if going back down to the ground
					building_end = building_start + 500f;
				}
			} else if(model.getNextBuildingStart()[1]!=model.getNextBuildingEnd()[1]) { //if drawing as is in a platformer
				building_start -= 500f;
				building_end += 500f;
			}
			// The span is clamped to the building range relative to model.getPosition(). lastx is
			// computed with the old firstx before firstx is replaced. For example, firstx -40 and
			// lastx 60 with a range of 0..1000 give 0..60. A range starting at 100 gives 60..60,
			// an empty span that draws no shadow.
			float n_firstx = Math.min(lastx, Math.max(firstx, building_start - model.getPosition()));
			lastx = Math.max(firstx, Math.min(lastx, building_end - model.getPosition()));
			firstx = n_firstx;
		}
		// With no shadow bitmap, or with the hero below ground, only the frame is drawn.
		if(shadow==null || (model.getHeightAboveGround() < 0 && hero)) {
			return;	
		}
		int mainalpha = p.getAlpha();
		if(hero) {
			// Alpha falls with height: at height 40 it is the full alpha, and at 40 plus
			// Params.SHADOW_FADE_HEIGHT it is half.
			p.setAlpha((int) (mainalpha / (1 + (model.getHeightAboveGround()-40f) / Params.SHADOW_FADE_HEIGHT)));
		}
		c.save();
		if(hero) {
			c.translate(0,model.getHeightAboveGround()/MainActivity.bfo.inSampleSize);
			// Tilts the shadow to the ground slope between lastx-1 and lastx, converted from
			// radians to degrees.
			c.rotate((float) (-Math.atan(model.getGroundHeight(lastx)-model.getGroundHeight(lastx-1))*180./Math.PI));
		} else {
			c.translate(0,40f/MainActivity.bfo.inSampleSize);
		}
		// Only x is scaled, so the shadow keeps the bitmap's own height while its width follows
		// the animation.
		c.scale(scale,1);
		if(firstx < lastx) {
			c.save();
			c.translate((lastx+firstx)/2f,0);
			// The bitmap is stretched by the span divided by 310, times the sample size, and
			// centred on the span's midpoint.
			c.scale((lastx-firstx) / 310f * MainActivity.bfo.inSampleSize,1);
			c.drawBitmap(shadow, -shadow.getWidth()/2, -shadow.getHeight()/2, p);
			c.restore();
		}
		c.restore();
		p.setAlpha(mainalpha);
	}
	public void renderAtFrame(Canvas c, Paint p, float progress) {
		// Clamping keeps the frame position below frames.length-1, so iterator2 stays in range
		// when there are at least two frames. For example, 11 frames and progress 0.35 give
		// position 3.5, frames 3 and 4, each weighted 0.5.
		float clamped = Math.max(0.0001f, Math.min(0.99999f, progress));
		int iterator1 = (int) ((frames.length - 1) * clamped);
		int iterator2 = (int) ((frames.length - 1) * clamped + 1);
		float weight_first = 1-((frames.length - 1) * clamped % 1);
		float weight_second = (frames.length - 1) * clamped % 1;
		int partiterator = 0;
		c.save();
		c.scale(scale,scale);
		// Sentinel start values: if no part is drawn, firstx stays above lastx and
		// renderWithShadow skips the shadow.
		firstx = 1000f; lastx = -1000f;
		for(String part : parts) {
			// Whether a part is drawn depends on iterator1's frame only.
			if(sheet.getSprite(part)!=null && frames[iterator1].torender[partiterator]) {
				// first render part normally (each part is rendered to its own rectangle)
				if(render_rect[partiterator]!=null) {
					int mainalpha = p.getAlpha();
					c.save();
					// Same zero-scale snapping as in renderFrameAverage: the non-zero frame is
					// used alone.
					if(frames[iterator1].scalex[partiterator]==0 || frames[iterator1].scaley[partiterator]==0) {
						p.setAlpha(Math.round(frames[iterator2].alpha[partiterator] * mainalpha));
						c.translate(frames[iterator2].x[partiterator], frames[iterator2].y[partiterator]);
						c.scale(frames[iterator2].scalex[partiterator], frames[iterator2].scaley[partiterator]);
						c.rotate(frames[iterator2].rotate[partiterator]);
					} else if(frames[iterator2].scalex[partiterator]==0 || frames[iterator2].scaley[partiterator]==0) {
						p.setAlpha(Math.round(frames[iterator1].alpha[partiterator] * mainalpha));
						c.translate(frames[iterator1].x[partiterator], frames[iterator1].y[partiterator]);
						c.scale(frames[iterator1].scalex[partiterator], frames[iterator1].scaley[partiterator]);
						c.rotate(frames[iterator1].rotate[partiterator]);
					} else {
						p.setAlpha(Math.round((frames[iterator1].alpha[partiterator] * weight_first + frames[iterator2].alpha[partiterator] * weight_second) * mainalpha));
						c.translate((frames[iterator1].x[partiterator] * weight_first + frames[iterator2].x[partiterator] * weight_second), (frames[iterator1].y[partiterator] * weight_first + frames[iterator2].y[partiterator] * weight_second));
						c.scale((frames[iterator1].scalex[partiterator] * weight_first + frames[iterator2].scalex[partiterator] * weight_second), (frames[iterator1].scaley[partiterator] * weight_first + frames[iterator2].scaley[partiterator] * weight_second));
						if(frames[iterator2].rotate[partiterator] - 180 > frames[iterator1].rotate[partiterator]) { //if it was animated to rotate counter-clockwise
							// For example, going from -170 to 170 at weight 0.5, -170 becomes 190
							// and the blend is 180, instead of the plain average 0, which would
							// turn the part the long way round.
							c.rotate((frames[iterator1].rotate[partiterator] + 360) * weight_first + frames[iterator2].rotate[partiterator] * weight_second);
						} else if(frames[iterator2].rotate[partiterator] + 180 < frames[iterator1].rotate[partiterator]) { //if it was animated to rotate clockwise
							c.rotate((frames[iterator1].rotate[partiterator] - 360) * weight_first + frames[iterator2].rotate[partiterator] * weight_second);
						} else {
							c.rotate(frames[iterator1].rotate[partiterator] * weight_first + frames[iterator2].rotate[partiterator] * weight_second);
						}
					}
					sheet.getSprite(part).renderInRect(c,p,render_rect[partiterator]);
					c.restore();
					p.setAlpha(mainalpha);
					// then record part's last render coordinates (used for shadows)
					// The same short way round as the rotation drawn above.
					float turn = frames[iterator2].rotate[partiterator] - 180 > frames[iterator1].rotate[partiterator] ? 360 : frames[iterator2].rotate[partiterator] + 180 < frames[iterator1].rotate[partiterator] ? -360 : 0;
					// The extent uses the blended x and scale even where the drawing above snapped
					// to one frame, and it stays in unscaled animation units, unlike
					// getLocationForPart, which multiplies by scale.
					float rot = (float) (((frames[iterator1].rotate[partiterator] + turn) * weight_first + frames[iterator2].rotate[partiterator] * weight_second) * Math.PI / 180.0);
					float cos = (float) Math.cos(rot) * ((frames[iterator1].scalex[partiterator] * weight_first + frames[iterator2].scalex[partiterator] * weight_second));
					float sin = -(float) Math.sin(rot) * ((frames[iterator1].scaley[partiterator] * weight_first + frames[iterator2].scaley[partiterator] * weight_second));
					firstx = Math.min(firstx, (frames[iterator1].x[partiterator] * weight_first + frames[iterator2].x[partiterator] * weight_second)+Math.min(Math.min(render_rect[partiterator].left*cos+render_rect[partiterator].top*sin,render_rect[partiterator].left*cos+render_rect[partiterator].bottom*sin),Math.min(render_rect[partiterator].right*cos+render_rect[partiterator].top*sin,render_rect[partiterator].right*cos+render_rect[partiterator].bottom*sin)));
					lastx = Math.max(lastx, (frames[iterator1].x[partiterator] * weight_first + frames[iterator2].x[partiterator] * weight_second)+Math.max(Math.max(render_rect[partiterator].left*cos+render_rect[partiterator].top*sin,render_rect[partiterator].left*cos+render_rect[partiterator].bottom*sin),Math.max(render_rect[partiterator].right*cos+render_rect[partiterator].top*sin,render_rect[partiterator].right*cos+render_rect[partiterator].bottom*sin)));
				}
			}
			partiterator++;
		}
		c.restore();
	}
}

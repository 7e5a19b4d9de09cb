/*
 * Draws the Plumber's HQ hub screen: three large buttons (omnitrix station, crystals, gadget
 * central), a back button, the crystal and coin totals and a title, and sends taps on to the next
 * screen. The constructor queues the store bitmaps. The first landscape onDraw builds the buttons
 * through loadResources and loadMenu, and each later frame measures time from the moment the asset
 * loader reports current. A touch down picks a focused element, and releasing on it calls
 * closeScreen and sets one destination flag. Once 500 ms have passed since the close, onDraw opens
 * that destination and passes over_data along. Tutorial indexes 18, 19, 20, 23 and 27 limit which
 * button answers and dim the rest of the screen.
 */
package com.veldatro.ben10alienrun.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

import com.veldatro.ben10alienrun.R;
import com.veldatro.ben10alienrun.activities.MainActivity;
import com.veldatro.ben10alienrun.animated.AnimatedElement;
import com.veldatro.ben10alienrun.parameters.Params;
import com.veldatro.plugins.rga.RGAEvent;
import com.veldatro.plugins.rga.RGAManager;

import java.util.LinkedList;
import java.util.List;

/**
 * Apparently it handles the displaying of the Plumber's Base Option/Activity
 */
public class PlumberView extends XView {
	
	/**
	 * Sizes the per-slot touch arrays; a pointer whose action index is at or above this is
	 * ignored.
	 */
	private static final int MAX_TOUCHES = 2;
	/**
	 * Set at the start of onDraw and cleared near the end of a loaded frame; destroy waits 200 ms
	 * while it is set.
	 */
	private boolean indraw = false;
	/**
	 * When set, onDraw and onTouchEvent do nothing; destroyed separately keeps destroy from
	 * unloading twice.
	 */
	private boolean isdestroy = false;
	private MainActivity activity;
	/**
	 * Milliseconds since start_time, refreshed every frame; every animation and the close delay
	 * are timed against it.
	 */
	private long time = 0;
	private long last_time = 0;
	/**
	 * Reset when the asset loader first reports current, so the intro animations start from zero
	 * only after the bitmaps are ready.
	 */
	private long start_time;
	private boolean loaded = false;
	private boolean initialized = false;
	private boolean[] pause_tapped = new boolean[MAX_TOUCHES];
	private float[] mousex = new float[MAX_TOUCHES];
	private float[] mousey = new float[MAX_TOUCHES];
	/**
	 * Cleared per touch slot on down and up.
	 */
	private boolean[] swipe_active = new boolean[MAX_TOUCHES];
	private long swipe_time = -10000;
	/**
	 * Canvas pixels per base unit, recomputed every frame; touch coordinates are divided by it to
	 * match element coordinates.
	 */
	private float scale;
	/**
	 * Maps each touch slot to the pointer id that holds it, with -1 marking a free slot.
	 */
	private int[] touch_ptr = {-1, -1};
	
	private boolean back_tapped = false;
	
	private boolean destroyed = false;
	
	/**
	 * Once close_page is set, touches are ignored and elements animate out; close_time is the
	 * value of time when that happened.
	 */
	private boolean close_page = false;
	private long close_time = 0;
	
	/**
	 * At most one of these is set per close, and onDraw checks them in the order start_menu,
	 * crystals, omnitrix, gadgets.
	 */
	private boolean start_menu = false;
	private boolean to_crystals = false;
	private boolean to_omnitrix = false;
	private boolean to_gadgets = false;
	
	/**
	 * Element pressed on touch down, drawn darkened while held; cleared when the finger moves off
	 * it or lifts.
	 */
	private AnimatedElement focus = null;
	
	private AnimatedElement back;
	private AnimatedElement omnitrix;
	private AnimatedElement crystal;
	private AnimatedElement gadget;
	
	/**
	 * The four buttons in render and hit-test order; empty until the first landscape frame calls
	 * loadMenu.
	 */
	private List<AnimatedElement> aelist;
	
	/**
	 * Passed to the next screen; when non-null, leaving by back opens game over with its first
	 * five entries instead of the menu.
	 */
	private int[] over_data = null;
	
	/**
	 * Loaded in the constructor and unloaded in destroy; the background bitmaps drawn in onDraw
	 * are not in this list.
	 */
	private final static int[] resources = {
		R.drawable.storemenu_bigbutton_base,
		R.drawable.storemenu_sectiontabs,
		R.drawable.storemenu_coinicon,
		R.drawable.storemenu_crystalsicon	
	};
	
	/**
	 * Opens the Plumber's Base screen and queues its assets for loading
	 * @param context
	 */
	public PlumberView(MainActivity context, int[] _over_data){
		super(context);
		over_data = _over_data;
		activity = context;
		// Temporary value; onDraw overwrites it once loading finishes.
		start_time = System.currentTimeMillis();
		
		aelist = new LinkedList<AnimatedElement>();
		
		for(int r: resources)
			activity.getAssetLoader().load(r, 1);
	}
	
	/**
	 * Unloads the screen's assets
	 */
	public void destroy(){
		// Only the first call does any work.
		if(!destroyed){
			isdestroy = true;
			destroyed = true;
			// Gives a frame that is mid-draw time to finish before its bitmaps are unloaded.
			if(indraw)
				try{ Thread.sleep(200); }catch(Exception ex){}
			// back is null until loadMenu has run, and aelist is empty until then as well.
			if(back != null){
				for(AnimatedElement ae: aelist)
					ae.unload();
			}
			for(int r: resources)
				activity.getAssetLoader().unload(r);
		}
	}
	
	/**
	 * Back leaves to the menu, unless a tutorial is running
	 */
	public boolean onBack(){ 
		// Ignored while a tutorial step is active or a close is already under way; it always
		// returns false.
		if(activity.getTutorialIndex() <= 0 && !close_page){ 
			closeScreen();
			start_menu = true;
		}
		return false;
	}

	/**
	 * Load Resources
	 * @param canvas
	 * @param scale
	 */
	public void loadResources(Canvas canvas, float scale){
		float rs = (float)canvas.getWidth() / (float)canvas.getHeight();
		
		loadMenu(canvas, scale, 200);
	}
	
	/** 
	 * Builds the menu buttons
	 * @param canvas
	 * @param scale
	 * @param load_time
	 */
	public void loadMenu(Canvas canvas, float scale, long load_time){
		float rs = (float)canvas.getWidth() / (float)canvas.getHeight();
		// Largest shrink applied to the three big buttons, as a fraction of their size.
		float sdown = .12f;
		// 0 at 16:9, growing as the screen gets narrower
		float scdown = (1.7777778f - rs) / 0.44444442f;
		
		// Horizontal offsets are divided by rs, so they scale with screen height; omnitrix and
		// gadget sit left of centre and crystal right, stepping downwards. Example: rs = 16/9
		// gives scdown 0 and factor 1; rs = 4/3 gives scdown 1 and factor 0.88. The last arguments
		// stagger the pop-in at 100, 200, 300 and 400 ms.
		omnitrix = new AnimatedElement(activity.getAssetLoader(), R.drawable.storemenu_bigbutton_omnitrix, .5f - .14713542f * (1 - sdown*scdown) / rs, 1f/3f + .014322917f * (1 - sdown*scdown), canvas.getWidth() / scale, canvas.getHeight() / scale, AnimatedElement.Animation.SCALE_UP, 100);
		crystal = new AnimatedElement(activity.getAssetLoader(), R.drawable.storemenu_bigbutton_crystals, .5f + .15234375f * (1 - sdown*scdown) / rs, 1f/3f + .1842448f * (1 - sdown*scdown), canvas.getWidth() / scale, canvas.getHeight() / scale, AnimatedElement.Animation.SCALE_UP, 200);	
		gadget = new AnimatedElement(activity.getAssetLoader(), R.drawable.storemenu_bigbutton_gadgetcentral, .5f - .14713542f * (1 - sdown*scdown) / rs, 1f/3f + .35481772f * (1 - sdown*scdown), canvas.getWidth() / scale, canvas.getHeight() / scale, AnimatedElement.Animation.SCALE_UP, 300);	
		back = new AnimatedElement(activity.getAssetLoader(), R.drawable.opening_button_back, .107421875f / rs, .91015625f, canvas.getWidth() / scale, canvas.getHeight() / scale, AnimatedElement.Animation.SCALE_UP, 400);
		// The back button keeps its full size; only the three big buttons shrink on narrower
		// screens.
		for(AnimatedElement ae: new AnimatedElement[]{omnitrix, crystal, gadget}){
			ae.setScale(1 - sdown*scdown);
			aelist.add(ae);
		}
		aelist.add(back);
	}
	
	/**
	 * What it sounds like - you want to close a screen here
	 */
	public void closeScreen(){
		// Uses the time of the last drawn frame, so the exit animations continue smoothly from it.
		close_time = time;
		close_page = true;
		if(activity.getTutorialIndex() > 0)
			activity.unloadDialog();
		// Skipped when the buttons were never built.
		if(back != null){
			for(AnimatedElement ae: aelist)
				ae.animateOut(time);
		}
	}
	
	/**
	 * Draw the Plumber's Base/Workshop that you see
	 * @param canvas
	 */
	public void onDraw(Canvas canvas){
		indraw = true;
		if(!isdestroy){

			// In portrait it only asks for another frame and draws nothing until the view is
			// landscape.
			if(getWidth() < getHeight()){
				invalidate();
			}else{
				boolean animating = false;
				
				Paint paint = activity.getPaint();
				canvas.save();
				scale = canvas.getHeight() * MainActivity.bfo.inSampleSize / Params.BASE_HEIGHT;
				float rs = (float)canvas.getWidth() / (float)canvas.getHeight();
				// sw and sh are the visible width and height in base units after the sample-size
				// division; all layout below uses them.
				float sw = Params.BASE_HEIGHT * rs / MainActivity.bfo.inSampleSize, sh = Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize;
				
				// This is the same narrowness factor as in loadMenu, so 1-.12*scdown below
				// matches the scale given to the buttons.
				float scdown = (1.7777778f - rs) / 0.44444442f;
				
				canvas.scale(scale, scale);
				
				// Builds the buttons on the first landscape frame, since loadMenu needs the canvas
				// size.
				if(!initialized){
					loadResources(canvas, scale);
					initialized = true;
				}
				
				if(!loaded && activity.getAssetLoader().isCurrent()){
					loaded = true;
					start_time = System.currentTimeMillis();
				}
				time = System.currentTimeMillis() - start_time;
				
				// Each tutorial dialog is offered only after the previous step's flag is stored
				// and until its own is stored; dialog 18 sends an analytics event when loadDialog
				// returns true.
				if(!activity.getSharedPref().getBoolean("tutorial_18", false)){
					if(activity.loadDialog(18, Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize * canvas.getWidth() / canvas.getHeight(), Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize, paint))
						RGAManager.sendEvent(new RGAEvent("FTUE", "PlumbersHQ"));
				}else if(activity.getSharedPref().getBoolean("tutorial_19", false) && !activity.getSharedPref().getBoolean("tutorial_20", false)){
					activity.loadDialog(20, Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize * canvas.getWidth() / canvas.getHeight(), Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize, paint);
				}else if(activity.getSharedPref().getBoolean("tutorial_22", false) && !activity.getSharedPref().getBoolean("tutorial_23", false)){
					activity.loadDialog(23, Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize * canvas.getWidth() / canvas.getHeight(), Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize, paint);
				}else if(activity.getSharedPref().getBoolean("tutorial_26", false) && !activity.getSharedPref().getBoolean("tutorial_27", false)){
					activity.loadDialog(27, Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize * canvas.getWidth() / canvas.getHeight(), Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize, paint);
				}
				
				Bitmap bg = activity.getAssetLoader().get(R.drawable.opening_background);
				Bitmap top = activity.getAssetLoader().get(R.drawable.opening_toppattern);
				Bitmap bottom = activity.getAssetLoader().get(R.drawable.opening_bubbles);
				
				// The background is drawn only when all three bitmaps are available.
				if(bg != null && top != null && bottom != null){
					canvas.drawBitmap(bg, 0, 0, paint);
					canvas.drawBitmap(top, sw - top.getWidth(), 0, paint);
					canvas.drawBitmap(bottom, sw - bottom.getWidth(), sh - bottom.getHeight(), paint);
				}
				
				// While assets are still loading, it polls again every 50 ms and draws no buttons.
				if(!loaded){				
					postInvalidateDelayed(50);
				}else{
					
					paint.setColor(Color.BLACK);
					Bitmap base = activity.getAssetLoader().get(R.drawable.storemenu_bigbutton_base);
					Bitmap tag = activity.getAssetLoader().get(R.drawable.storemenu_sectiontabs);
					
					paint.setTypeface(activity.getEarthman());
					paint.setTextAlign(Paint.Align.CENTER);
					
					canvas.save();
					canvas.translate(omnitrix.getX(time), omnitrix.getY(time));
					// The vertical scale grows from 0 to full over the first 200 ms of the
					// element's own elapsed time; at 100 ms the tab and base are drawn at half
					// height.
					canvas.scale(1-.12f*scdown, Math.max(0f, Math.min(1f, omnitrix.getElapsed(time) / 200f)) * (1-.12f*scdown));
					canvas.save();
					// Places the label tab above and left of the base, with its top 197/437 of the
					// base height above the base centre.
					canvas.translate(-base.getWidth() / 8 - tag.getWidth() / 2, -base.getHeight()*197f/437f);
					canvas.drawBitmap(tag, -tag.getWidth() / 2, 0, paint);
					String omni_text_1 = activity.getString(R.string.omnitrix_station_1);
					String omni_text_2 = activity.getString(R.string.omnitrix_station_2);
					paint.setTextSize(120f * sh / 1536f);
					// Only shrinks the text: the size becomes whatever makes the string at most
					// 400*sh/1536 wide. Example: 500 wide against a 400 limit turns size 120 into
					// 96. The next line shrinks it further for the second string, so both lines
					// share the smaller size.
					paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(omni_text_1), 400f * sh / 1536f) / paint.measureText(omni_text_1));
					paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(omni_text_2), 400f * sh / 1536f) / paint.measureText(omni_text_2));
					canvas.drawText(omni_text_1, -tag.getWidth() / 12, tag.getHeight() * .3f + paint.getTextSize() * .25f, paint);
					canvas.drawText(omni_text_2, -tag.getWidth() / 12, tag.getHeight() * .7f + paint.getTextSize() * .25f, paint);
					canvas.restore();
					if(omnitrix == focus)
						paint.setColorFilter(Params.filter_dark);
					// The base is drawn after the tab, so it covers the overlap; the button icons
					// in aelist are rendered on top of it later.
					canvas.drawBitmap(base, -base.getWidth() / 2, -base.getHeight() / 2, paint);
					if(omnitrix == focus)
						paint.setColorFilter(null);
					canvas.restore();
					
					canvas.save();
					canvas.translate(crystal.getX(time), crystal.getY(time));
					canvas.scale(1-.12f*scdown, Math.max(0f, Math.min(1f, crystal.getElapsed(time) / 200f)) * (1-.12f*scdown));
					canvas.save();
					canvas.translate(base.getWidth() / 8 + tag.getWidth() / 2, -base.getHeight()*197f/437f);
					canvas.drawBitmap(tag, -tag.getWidth() / 2, 0, paint);
					String crystals_text = activity.getString(R.string.crystals);
					paint.setTextSize(180f * sh / 1536f);
					paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(crystals_text), 400f * sh / 1536f) / paint.measureText(crystals_text));
					canvas.drawText(crystals_text, tag.getWidth() / 10, tag.getHeight() / 2 + paint.getTextSize() * .25f, paint);
					canvas.restore();
					if(crystal == focus)
						paint.setColorFilter(Params.filter_dark);
					canvas.drawBitmap(base, -base.getWidth() / 2, -base.getHeight() / 2, paint);
					if(crystal == focus)
						paint.setColorFilter(null);
					canvas.restore();
					
					canvas.save();
					canvas.translate(gadget.getX(time), gadget.getY(time));
					canvas.scale(1-.12f*scdown, Math.max(0f, Math.min(1f, gadget.getElapsed(time) / 200f)) * (1-.12f*scdown));
					canvas.save();
					canvas.translate(-base.getWidth() / 8 - tag.getWidth() / 2, base.getHeight()*197f/437f - tag.getHeight());
					canvas.drawBitmap(tag, -tag.getWidth() / 2, 0, paint);
					String gadget_text_1 = activity.getString(R.string.gadget_central_1);
					String gadget_text_2 = activity.getString(R.string.gadget_central_2);
					paint.setTextSize(120f * sh / 1536f);
					paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(gadget_text_1), 400f * sh / 1536f) / paint.measureText(gadget_text_1));
					paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(gadget_text_2), 400f * sh / 1536f) / paint.measureText(gadget_text_2));
					canvas.drawText(gadget_text_1, -tag.getWidth() / 12, tag.getHeight() * .3f + paint.getTextSize() * .25f, paint);
					canvas.drawText(gadget_text_2, -tag.getWidth() / 12, tag.getHeight() * .7f + paint.getTextSize() * .25f, paint);
					canvas.restore();
					if(gadget == focus)
						paint.setColorFilter(Params.filter_dark);
					canvas.drawBitmap(base, -base.getWidth() / 2, -base.getHeight() / 2, paint);
					if(gadget == focus)
						paint.setColorFilter(null);
					canvas.restore();
					
					paint.setColor(Color.WHITE);

					// render returns false while an element is still animating, which keeps frames
					// coming.
					for(AnimatedElement ae: aelist){
						if(ae == focus)
							ae.setFilter(Params.filter_dark);
						if(!ae.render(canvas, paint, time))
							animating = true;
						if(ae == focus)
							ae.setFilter(null);
					}
				
					String crystal_text = activity.formatWithCommas(activity.getSharedPref().getInt("crystals", 0));
					String coin_tot_text = activity.formatWithCommas(activity.getSharedPref().getInt("coins", 0));
					
					paint.setTypeface(activity.getPiekos());
					paint.setTextAlign(Paint.Align.LEFT);
					paint.setTextSize(128f * sh / 1536f);
					paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(crystal_text), 250f * sh / 1536f) / paint.measureText(crystal_text));
					paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(coin_tot_text), 250f * sh / 1536f) / paint.measureText(coin_tot_text));
					
					canvas.save();
						
					// The totals slide in from the right over the first 200 ms and slide out
					// starting 200 ms after close. Example: at time 100 the shift is sh/2.
					if(close_page && time > close_time + 200)
						canvas.translate(sh * (time - close_time - 200) / 200f, 0);
					else if(time < 200)
						canvas.translate(sh * (200 - time) / 200f, 0);
					
					Bitmap crystal_icon = activity.getAssetLoader().get(R.drawable.storemenu_crystalsicon);
					Bitmap coin_icon = activity.getAssetLoader().get(R.drawable.storemenu_coinicon);
					
					// Icons and amounts are anchored to the right edge, since rs*sh is the visible
					// width.
					canvas.drawBitmap(crystal_icon, rs*sh - sh*(770f/1536f) - crystal_icon.getWidth(), sh*(1460f/1536f) - crystal_icon.getHeight() / 2, paint);
					canvas.drawBitmap(coin_icon, rs*sh - sh*(300f/1440f) - coin_icon.getWidth(), sh*(1460f/1536f) - coin_icon.getHeight() / 2, paint);
					
					canvas.drawText(crystal_text, rs*sh - sh*(500f/1024f), sh*(1460f/1536f) + paint.getTextSize()*.28f, paint);
					canvas.drawText(coin_tot_text, rs*sh - sh*(200f/1024f), sh*(1460f/1536f) + paint.getTextSize()*.28f, paint);
					
					canvas.restore();
					
					String results_text = activity.getResources().getString(R.string.plumber_hq);
					
					paint.setTypeface(activity.getPiekos());
					paint.setTextAlign(Paint.Align.CENTER);
					paint.setTextSize(256f * sh / 1536f);
					paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(results_text), 1200f * sh / 1536f) / paint.measureText(results_text));

					canvas.save();
					// The title uses the same timing but slides vertically, by up to sh/4 above
					// its place.
					if(close_page && time > close_time + 200)
						canvas.translate(0, -sh / 4f * (time - close_time - 200) / 200f);
					else if(time < 200)
						canvas.translate(0, -sh / 4f * (200 - time) / 200f);
					canvas.drawText(results_text, rs*sh - sh*(650f/1536f), sh*(65f/1536f) + (paint.getTextSize()*.5f), paint);
					canvas.restore();
					
					// During a tutorial step, a half-transparent black layer covers the screen and
					// only that step's button is drawn again above it.
					if(activity.getTutorialIndex() > 0){
						paint.setColor(0x80000000);
						canvas.drawPaint(paint);
						paint.setColor(Color.WHITE);
						if(activity.getTutorialIndex() == 20){
							if(focus == crystal)
								paint.setColorFilter(Params.filter_dark);
							else
								paint.setAlpha((int)(255L * Math.abs(500L - (System.currentTimeMillis() % 1000)) / 500L));
							crystal.render(canvas, paint, time);
							if(focus == crystal)
								paint.setColorFilter(null);
						}else if(activity.getTutorialIndex() == 23){
							if(focus == omnitrix)
								paint.setColorFilter(Params.filter_dark);
							else
								paint.setAlpha((int)(255L * Math.abs(500L - (System.currentTimeMillis() % 1000)) / 500L));
							omnitrix.render(canvas, paint, time);
							if(focus == omnitrix)
								paint.setColorFilter(null);
						}else if(activity.getTutorialIndex() == 27){
							if(focus == gadget)
								paint.setColorFilter(Params.filter_dark);
							else
								paint.setAlpha((int)(255L * Math.abs(500L - (System.currentTimeMillis() % 1000)) / 500L));
							gadget.render(canvas, paint, time);
							if(focus == gadget)
								paint.setColorFilter(null);
						}
						// Restores full opacity, since paint is shared with later drawing.
						paint.setAlpha(255);
					}
					
					// The dialog is drawn last so it sits above the dimming layer.
					activity.drawDialog(canvas, paint);
					
					canvas.restore();
					
					last_time = time;

					indraw = false;
					
					// 500 ms after the close, it opens the screen chosen by the destination flags.
					if(close_page && close_time + 500 < time){						
						if(start_menu){
							if(over_data == null)
								activity.openMenu();
							else
								activity.openGameOver(over_data[0], over_data[1], over_data[2], over_data[3], over_data[4]);
						}else if(to_crystals){
							activity.openCrystals(over_data);
						}else if(to_omnitrix){
							activity.openOmnitrixStation(over_data);
						}else if(to_gadgets){
							activity.openGadgetCentral(over_data);
						}
					}else if(isdestroy){
						destroy();
					}else if(!animating && !close_page){
						// While idle it keeps polling every 50 ms, but only when getDelays()
						// reports zero.
						if(getDelays() == 0)
							postInvalidateDelayed(50);
					}else{
						callInvalidate();
					}
				}
			
			}
		}
	}
	
	/**
	 * On Touch, both single and multitouch x)
	 * @param event
	 */
	
	public boolean onTouchEvent(MotionEvent event){
		boolean retval = false;
		// Touches are ignored until assets are loaded and the buttons are built, and again once a
		// close has begun.
		if(!isdestroy && loaded && initialized && !close_page){
			int index = MotionEventCompat.getActionIndex(event);
			int ptr = event.getPointerId(index);
			
			if(index >= MAX_TOUCHES)
				return retval;
			
			callInvalidate();
			
			float x = MotionEventCompat.getX(event, index), y = MotionEventCompat.getY(event, index);
			boolean found = false;
			// Reuses the slot already holding this pointer id, or else claims a free one; if none
			// is free, index keeps the action index.
			for(int i = 0; i < touch_ptr.length; i++)
				if(touch_ptr[i] == ptr){
					index = i;
					found = true;
					break;
				}
			if(!found)
				for(int i = 0; i < touch_ptr.length; i++)
					if(touch_ptr[i] == -1){
						index = i;
						touch_ptr[i] = ptr;
						break;
					}
			switch(MotionEventCompat.getActionMasked(event)) {
			    case MotionEvent.ACTION_DOWN:
			    case MotionEvent.ACTION_POINTER_DOWN:
			    	swipe_active[index] = false;
			    	// During tutorial steps 18 and 19 only the dialog button responds.
			    	if(activity.getTutorialIndex() == 18 || activity.getTutorialIndex() == 19){
			    		if(activity.dialogInRange(x/scale, y/scale))
			    			activity.pressDialogButton();
			    	}else if(focus == null && !close_page){
			    		// Hit-tests in base units; the tutorial steps then clear focus unless it
			    		// is the one button that step allows.
			    		focus = AnimatedElement.findCollision(aelist, x / scale, y / scale);
			    		if(activity.getTutorialIndex() == 20)
			    			if(focus != crystal)
			    				focus = null;
			    		if(activity.getTutorialIndex() == 23)
			    			if(focus != omnitrix)
			    				focus = null;
			    		if(activity.getTutorialIndex() == 27)
			    			if(focus != gadget)
			    				focus = null;
				    	if(focus != null)
				    		activity.getSounds().playEffect(R.raw.standard_click);
			        }
			    	retval = true;
			        break;
			    case MotionEvent.ACTION_MOVE:
			    	if(activity.getTutorialIndex() == 18 || activity.getTutorialIndex() == 19){
			    		if(!activity.dialogInRange(x/scale, y/scale))
			    			activity.offDialogButton();
			    	}else if(focus != null){
			    		// Uses the position of the event's first pointer; focus is dropped as soon
			    		// as that point leaves the element.
			    		if(focus != AnimatedElement.findCollision(aelist, event.getX() / scale, event.getY() / scale))
			    			focus = null;
			    	}
			    	retval = true;
			        break;
			    case MotionEvent.ACTION_UP:
			    case MotionEvent.ACTION_POINTER_UP:
			    	// Releasing step 18's dialog button grants the crystal and coin bonus once
			    	// releaseDialogButton returns true, and commit stores it.
			    	if(activity.getTutorialIndex() == 18){
			        	if(activity.releaseDialogButton()){
					    	activity.getPrefEditor().putInt("crystals", activity.getSharedPref().getInt("crystals", 0) + Params.CRYSTAL_BONUS);
					        activity.getPrefEditor().putInt("coins", activity.getSharedPref().getInt("coins", 0) + Params.COIN_BONUS);
					        activity.getPrefEditor().commit();
			        	}
			    	}else if(activity.getTutorialIndex() == 19){
			    		activity.releaseDialogButton();
			    	}else if(focus == back){
			    		closeScreen();
			    		start_menu = true;
			    	}else if(focus == crystal){
			    		closeScreen();
			    		to_crystals = true;
			    	}else if(focus == omnitrix){
			    		closeScreen();
			    		to_omnitrix = true;
			    	}else if(focus == gadget){
			    		closeScreen();
			    		to_gadgets = true;
			    	}
			    	// Frees the slot so a later pointer can claim it.
			    	focus = null;
			    	swipe_active[index] = false;
			    	touch_ptr[index] = -1;
			        break;
			    default: retval = true;
			}
		}
		return retval;
	}
}

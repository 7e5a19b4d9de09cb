/*
 * Shows the mission list screen. The constructor orders missions with completed ones first, then
 * incomplete ones, and three consecutive rows are drawn starting at show_index. The first
 * landscape onDraw builds the scroll and back buttons. Later frames render those buttons, the
 * mission tabs, the completed counter and the title, with slide offsets driven by time. Touches
 * press a button (tracked in focus), page three rows through the arrows, or scroll one row per
 * swipe step; closeScreen starts the exit animation and onDraw opens the main menu once more than
 * 500 ms have passed.
 */
package com.veldatro.ben10alienrun.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

import com.veldatro.ben10alienrun.R;
import com.veldatro.ben10alienrun.activities.MainActivity;
import com.veldatro.ben10alienrun.animated.AnimatedElement;
import com.veldatro.ben10alienrun.animated.AnimatedElement.Animation;
import com.veldatro.ben10alienrun.parameters.Params;

import java.util.LinkedList;
import java.util.List;

public class MissionView extends XView{
	/**
	 * Mission numbers in display order: entries below live_index are completed, the rest are not.
	 */
	private int[] mission_list;
	/**
	 * live_index is the count of completed missions, which is also the position of the first
	 * incomplete one; show_index is the first of the three visible rows.
	 */
	private int live_index, show_index;
	private MainActivity activity;
	/**
	 * start_time is the clock base; time is milliseconds since start_time, refreshed each frame
	 * and used as the animation clock.
	 */
	private long start_time, time;
	private static int [] resources = {R.drawable.missionscreen_missiontab,
		R.drawable.missionscreen_tab_locked,
		R.drawable.missionscreen_tab_checkmark,
		R.drawable.missionscreen_tab_crystals,
		R.drawable.storemenu_crystalsicon,
		R.drawable.storemenu_coinicon};
	/**
	 * Set while onDraw runs, so destroy can wait before unloading bitmaps that a frame may still
	 * use.
	 */
	private boolean indraw = false;
	private boolean isdestroy = false;
	private boolean loaded;
	private float scale;
	private List<AnimatedElement> aelist;
	private boolean initialized = false;
	private boolean[] pause_tapped = new boolean[2],
			swipe_active = new boolean[2];
	private float [] mousex = new float[2], mousey = new float[2];
	/**
	 * last_time holds the time of the last finished frame.
	 */
	private long last_time = 0,swipe_time = -10000;
	/**
	 * focus is the button under the current press, or null; it is dimmed while drawn and acted on
	 * at release.
	 */
	private AnimatedElement upscroll, downscroll, back, focus;
	private static final int MAX_TOUCHES = 2;
	/**
	 * Maps up to two pointer ids to slots in the per-touch arrays; -1 marks a free slot.
	 */
	private int[] touch_ptr = {-1, -1};
	private boolean back_tapped = false;
	/** If true, has been destroyed */
	private boolean destroyed = false;
	/** If true, we are closing this page. */
	private boolean close_page = false;
	/** When close_page was triggered. */
	private long close_time = 0;
	///////////////////////
	public MissionView(MainActivity context) {
		super(context);
		focus = null;
		loaded = false;
		destroyed = false;
		close_page = false;
		close_time = 0;
		initialized = false;
		last_time = time = 0;
		back_tapped = isdestroy = indraw = false;
		activity = context;
		start_time = System.currentTimeMillis();
		aelist = new LinkedList<AnimatedElement>();
		// Loads the tab and icon bitmaps that the mission rows and crystal counts need.
		for (int r : resources) activity.getAssetLoader().load(r,1);
		mission_list = new int[Params.TOTAL_MISSIONS];
		int c = 0;
		live_index = Params.TOTAL_MISSIONS;
		// The first pass collects completed missions and the second pass collects the rest, so
		// each mission appears exactly once.
		for (int i=0;i<Params.TOTAL_MISSIONS;i++) {
			if (activity.getSharedPref().getBoolean("mission_"+i, false)){
				mission_list[c] = i;
				c++;
			}
		}
		live_index = c;
		for (int i=0;i<Params.TOTAL_MISSIONS;i++) {
			if (!activity.getSharedPref().getBoolean("mission_"+i, false)){
				mission_list[c] = i;
				c++;
			}
		}
		// Starts the view at the first incomplete mission but clamps it so three rows always fit:
		// with 100 missions and 99 done, min(99, 97) = 97 shows the last three.
		show_index = Math.min(live_index, Params.TOTAL_MISSIONS-3);
	}
	////////////////////
	@Override
	public void destroy(){
		if (!destroyed){
			isdestroy = true;
			destroyed = true;
			// Waits briefly if a frame is being drawn, so its bitmaps are not unloaded under it.
			if (indraw) try {
				Thread.sleep(200);
			} catch (Exception e){}
			// The elements exist only after loadMenu has run, and it creates back last.
			if (back!=null){
				for (AnimatedElement ae : aelist){
					ae.unload();
				}
			}
			for (int r : resources) activity.getAssetLoader().unload(r);
		}
	}
	@Override
	public boolean onBack(){
		// Ignored while a tutorial is showing or while the screen is already closing.
		if (activity.getTutorialIndex()<=0 && !close_page)
			closeScreen();
		return false;
	}
	/**
	 * Takes a 1-based mission number and returns " (progress/target)" for missions that track a
	 * stored counter, with the target read from MISSION_PARAMS[i-1]; other missions get "". For
	 * example, i == 6 with cum_dist stored as 1200 and a target of 5000 gives " (1200/5000)".
	 */
	public static String getMissionAppendage(MainActivity act, int i){
		return  (i==6 ? " ("+act.getSharedPref().getInt("cum_dist",0)+
						"/"+Params.MISSION_PARAMS[i-1]+")" :
				(i==10 ? " ("+act.getSharedPref().getInt("pl_coins",0)+
						"/"+Params.MISSION_PARAMS[i-1]+")" :
				(i==11 ? " ("+act.getSharedPref().getInt("obs_coll",0)+
						"/"+Params.MISSION_PARAMS[i-1]+")" :
				(i==21 ? " ("+act.getSharedPref().getInt("pl_coins",0)+
						"/"+Params.MISSION_PARAMS[i-1]+")" : 
				(i==23 ? " ("+act.getSharedPref().getInt("cum_dist",0)+
						"/"+Params.MISSION_PARAMS[i-1]+")" :
				(i==24 ? " ("+act.getSharedPref().getInt("obs_coll",0)+
						"/"+Params.MISSION_PARAMS[i-1]+")" :
				(i==29 ? " ("+act.getSharedPref().getInt("pl_coins",0)+
						"/"+Params.MISSION_PARAMS[i-1]+")" :
				(i==36 ? " ("+act.getSharedPref().getInt("mag_uses",0)+
						"/"+Params.MISSION_PARAMS[i-1]+")" :
				(i==42 ? " ("+act.getSharedPref().getInt("pl_coins",0)+
						"/"+Params.MISSION_PARAMS[i-1]+")" : 
				(i==43 ? " ("+act.getSharedPref().getInt("obs_coll",0)+
						"/"+Params.MISSION_PARAMS[i-1]+")" :
				(i==44 ? " ("+act.getSharedPref().getInt("cum_dist",0)+
						"/"+Params.MISSION_PARAMS[i-1]+")" :
				(i==59 ? " ("+act.getSharedPref().getInt("cum_dist",0)+
						"/"+Params.MISSION_PARAMS[i-1]+")" : 	
				(i==61 ? " ("+act.getSharedPref().getInt("pl_coins",0)+
						"/"+Params.MISSION_PARAMS[i-1]+")" : 	
				(i==68 ? " ("+act.getSharedPref().getInt("dup_uses",0)+
						"/"+Params.MISSION_PARAMS[i-1]+")" :
				(i==82 ? " ("+act.getSharedPref().getInt("hov_uses",0)+
						"/"+Params.MISSION_PARAMS[i-1]+")" : 
				(i==88 ? " ("+act.getSharedPref().getInt("pl_coins",0)+
						"/"+Params.MISSION_PARAMS[i-1]+")" : 
				(i==93 ? " ("+act.getSharedPref().getInt("cum_dist",0)+
						"/"+Params.MISSION_PARAMS[i-1]+")" :
				(i==95 ? " ("+act.getSharedPref().getInt("prot_uses",0)+
						"/"+Params.MISSION_PARAMS[i-1]+")" : 	""))))))))))))))))));
	}
	
	public void loadResources(Canvas canvas, float scale) {
		float aspect = (float)canvas.getWidth()/canvas.getHeight();
		loadMenu(canvas,scale,200);
	}

	/**
	 * Builds the up and down arrows and the back button, then adds them to aelist, which drives
	 * rendering, collision and exit animation.
	 */
	public void loadMenu(Canvas canvas, float scale, long load_time) {
		float aspect = (float)canvas.getWidth()/canvas.getHeight();
		upscroll = new AnimatedElement(activity.getAssetLoader(),
				R.drawable.missionscreen_upscroll, 0.5f, 0.24f,
				canvas.getWidth()/scale, canvas.getHeight()/scale,
				Animation.SCALE_UP, 0);
		downscroll = new AnimatedElement(activity.getAssetLoader(),
				R.drawable.missionscreen_downscroll, 0.5f, 0.86f,
				canvas.getWidth()/scale, canvas.getHeight()/scale,
				Animation.SCALE_UP, 0);
		back = new AnimatedElement(activity.getAssetLoader(),
				R.drawable.opening_button_back, 0.107421875f/aspect, 0.91015625f,
				canvas.getWidth()/scale, canvas.getHeight()/scale,
				Animation.SCALE_UP, 400);
		for (AnimatedElement ae : 
			new AnimatedElement[]{upscroll,downscroll}){
			aelist.add(ae);
		}
		// Hides an arrow at once when the list already sits at that end.
		if (show_index == 0) upscroll.animateOut(-10000);
		if (show_index == Params.TOTAL_MISSIONS-3) downscroll.animateOut(-10000);
		aelist.add(back);
	}
	
	/**
	 * Records when closing began so onDraw can time the slide-out and the switch to the menu.
	 */
	public void closeScreen(){
		close_time = time;
		close_page = true;
		if (back!=null){
			for (AnimatedElement ae : aelist){
				if (!ae.isAnimatingOut()) ae.animateOut(time);
			}
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		indraw = true;
		if (!isdestroy){
		// Keeps redrawing without drawing anything until the view is in landscape.
		if (getWidth()<getHeight()) invalidate();
		else {
			boolean animating = false;
			Paint paint = activity.getPaint();
			canvas.save();
			// Everything below is drawn in base units (BASE_HEIGHT divided by inSampleSize tall),
			// and the canvas scale maps them to pixels.
			scale = canvas.getHeight()*MainActivity.bfo.inSampleSize/Params.BASE_HEIGHT;
			float aspect = (float) canvas.getWidth() / (float) canvas.getHeight();
			float width = Params.BASE_HEIGHT * aspect / MainActivity.bfo.inSampleSize;// about 2048
			float height = Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize;
			float display = (1920f/1080f - aspect)/0.44444442f;// 0 if 16:9, -1 if 20:9
			canvas.scale(scale, scale);
			// The buttons are built lazily because their positions need the canvas size.
			if (!initialized) {
				loadResources(canvas,scale);
				initialized = true;
			}
			// Restarts the clock once assets are ready, so entry animations begin at time 0
			// instead of during loading.
			if (!loaded && activity.getAssetLoader().isCurrent()){
				loaded = true;
				start_time = System.currentTimeMillis();
			}
			time = System.currentTimeMillis() - start_time;
			// Prepares tutorial dialog 35 until its preference flag records that it was shown.
			if (!activity.getSharedPref().getBoolean("tutorial_35", false))
				activity.loadDialog(35,Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize * canvas.getWidth() / canvas.getHeight(), 
						Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize, paint);
			Bitmap bg = activity.getAssetLoader().get(R.drawable.opening_background);
			Bitmap topbmp = activity.getAssetLoader().get(R.drawable.opening_toppattern);
			Bitmap bottombmp = activity.getAssetLoader().get(R.drawable.opening_bubbles);
			if (bg!=null && topbmp!=null && bottombmp!=null){
				canvas.drawBitmap(bg,0, 0, paint);
				canvas.drawBitmap(topbmp, width - topbmp.getWidth(), 0, paint);
				canvas.drawBitmap(bottombmp, width-bottombmp.getWidth(), 
						height - bottombmp.getHeight(), paint);
			}
			if (loaded){// wait for loading of important assets:
				paint.setColor( Color.WHITE);
				for (AnimatedElement ae : aelist){
					// The pressed button is dimmed for this render only, and the filter is cleared
					// right after.
					if (ae==focus) ae.setFilter(Params.filter_dark);
					if (!ae.render(canvas, paint, time)) animating = true;
					if (ae==focus) ae.setFilter(null);
				}
				Bitmap missiontab = activity.getAssetLoader().get(R.drawable.missionscreen_missiontab);
				Bitmap missioncrystal = activity.getAssetLoader().get(R.drawable.missionscreen_tab_crystals);
				Bitmap lock = activity.getAssetLoader().get(R.drawable.missionscreen_tab_locked);
				Bitmap check = activity.getAssetLoader().get(R.drawable.missionscreen_tab_checkmark);
				// This is where the missions can go.
				canvas.save();
				// Moves the origin to the horizontal centre, 30% down, where the first tab's top
				// edge is drawn.
				canvas.translate((Params.BASE_HEIGHT*canvas.getWidth()/canvas.getHeight()/MainActivity.bfo.inSampleSize)/
						2f, Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize*0.3f);
				paint.setTypeface(activity.getEarthman());
				paint.setTextSize(missiontab.getHeight()/2);
				// Only ever shrinks the text size, so after three passes one size fits the widest
				// row in 75% of the tab width. For example, a row measuring 1000 at size 50 on a
				// 1000-wide tab becomes size 37.5.
				for (int i=show_index;i<show_index+3;i++){
					String txt = activity.getResources().getString(Params.MISSION_TEXT[mission_list[i]]).replace("X_X", activity.formatWithCommas(Params.MISSION_PARAMS[mission_list[i]])).replace("Y_Y", activity.formatWithCommas(Params.MISSION_PARAMS[mission_list[i]]+100));
					// Must append the same progress text as the drawing loop below, or the
					// measured width would not match what is drawn.
					if (i>=live_index && i<live_index+3) txt += getMissionAppendage(activity,mission_list[i]+1);
					paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(txt), missiontab.getWidth()*0.75f)/paint.measureText(txt));
				}
				float mtextsize = paint.getTextSize(); 
				for (int i=show_index;i<show_index+3;i++){
					paint.setTextAlign(Align.CENTER);
					String txt = activity.getResources().getString(Params.MISSION_TEXT[mission_list[i]]).replace("X_X", activity.formatWithCommas(Params.MISSION_PARAMS[mission_list[i]])).replace("Y_Y", activity.formatWithCommas(Params.MISSION_PARAMS[mission_list[i]]+100));
					canvas.drawBitmap(missiontab, -missiontab.getWidth()/2, 0, paint);
					// Completed rows get a check mark; the next three incomplete rows get a
					// crystal with their bonus and progress; any later row gets a lock.
					if (i<live_index) canvas.drawBitmap(check, missiontab.getWidth()/2 - check.getWidth(), 0, paint);
					else {
						if (i<live_index+3){
							txt += getMissionAppendage(activity,mission_list[i]+1);
							canvas.drawBitmap(missioncrystal, missiontab.getWidth()/2 - missioncrystal.getWidth(), 0, paint);
						} else canvas.drawBitmap(lock, missiontab.getWidth()/2 - lock.getWidth(), 0, paint);
						paint.setTypeface(activity.getPiekos());
						paint.setTextSize(missiontab.getHeight()*0.6f);
						// Fits the bonus number within 60% of the tab height.
						paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(""+Params.MISSION_BONUS[mission_list[i]]), missiontab.getHeight()*0.6f)/paint.measureText(""+Params.MISSION_BONUS[mission_list[i]]));
						canvas.drawText(""+Params.MISSION_BONUS[mission_list[i]], missiontab.getWidth()/2-missioncrystal.getWidth()/2, missiontab.getHeight()/2+paint.getTextSize()*0.28f, paint);
					}
					paint.setTypeface(activity.getEarthman());
					paint.setTextSize(mtextsize);
					canvas.drawText(txt, -missiontab.getWidth()*0.05f, missiontab.getHeight()/2+paint.getTextSize()*0.24f, paint);
					// Steps down one tab height so the three rows stack.
					canvas.translate(0, missiontab.getHeight());
				}
				canvas.restore();
				// Number of missions completed.
				String comptext = ""+live_index+"/"+Params.TOTAL_MISSIONS+" "+
						activity.getResources().getString(R.string.missions_completed);
				paint.setTypeface(activity.getEarthman());
				paint.setTextAlign(Align.RIGHT);
				// Sized in units of a 1536-tall layout, then shrunk to fit 980 of those units.
				paint.setTextSize(128f*height/1536f);
				paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(comptext), 
						(980f)*height/1536f)/paint.measureText(comptext));
				canvas.save();
				// Slides in from the right during the first 200 ms and back out to the right
				// starting 200 ms after closing.
				if (close_page && time > close_time+200){
					canvas.translate((time - close_time-200)*height/200f, 0);
				} else
				if (time < 200){
					canvas.translate((200 - time)*height/200f, 0);
				}
				// Right-aligned 20 layout units (0.013020833 × 1536) in from the right edge.
				float comptextX = (aspect - 0.013020833f) * height;
				canvas.drawText(comptext, comptextX, 1466f*height/1536f+paint.getTextSize()*0.28f, paint);
				canvas.restore();
				// Mission Title
				String results_text = activity.getResources().getString(R.string.missions);
				paint.setTypeface(activity.getPiekos());
				paint.setTextAlign(Align.CENTER);
				paint.setTextSize(256f*height/1536f);
				paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(results_text), 
						1200f*height/1536f)/paint.measureText(results_text));
				canvas.save();
				if (close_page && time > close_time+200){
					// The title slides up out of view on close and down into place at start, over
					// a quarter of the height.
					canvas.translate(0,-height/4f*(time - close_time-200)/200f );
				}else 
				if (time < 200){
					canvas.translate(0,-height/4f*(200 - time)/200f);
				}
				// Centred 650 layout units (0.4231771 × 1536) left of the right edge.
				float resultsTextX = (aspect - 0.4231771f) * height;
				canvas.drawText(results_text, resultsTextX,
						65f*height/1536f+paint.getTextSize()*0.5f, paint);
				canvas.restore();
				// Dims the whole screen with half-transparent black while a tutorial is active.
				if (activity.getTutorialIndex()>0){
					paint.setColor(0x80000000);
					canvas.drawPaint(paint);
					paint.setColor(Color.WHITE);
				}
				activity.drawDialog(canvas, paint);
				canvas.restore();
				last_time = time;
				indraw = false;
				// By this time all slide-outs have ended, so control passes to the menu without
				// scheduling another frame.
				if (close_page && close_time+500 < time){
					activity.openMenu();
					return;
				}
				if (isdestroy) destroy();
				else if (!animating && !close_page){// invalidate when needed
					if (getDelays()==0) postInvalidateDelayed(50);
				} else callInvalidate();
			} else postInvalidateDelayed(50);// wait for loading assets.
		}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;
		// Touches are ignored until assets and buttons exist and once closing has begun.
		if (!isdestroy && loaded && initialized && !close_page){
			int index = MotionEventCompat.getActionIndex(ev);
			int ptr = ev.getPointerId(index);
			// Pointers whose action index is beyond the two tracked slots are ignored.
			if (index<MAX_TOUCHES){
				callInvalidate();
				float x = MotionEventCompat.getX(ev, index);
				float y = MotionEventCompat.getY(ev, index);
				boolean found = false;
				// From here index means a slot in touch_ptr: an existing slot for this pointer id,
				// else the first free one.
				for (int i=0;i<touch_ptr.length;i++){
					if (touch_ptr[i]==ptr){
						index = i;
						found = true;
						break;
					}
				}
				if (!found){
					for (int i=0;i<touch_ptr.length;i++){
						if (touch_ptr[i]==-1){
							index = i;
							touch_ptr[i] = ptr;
							break;
						}
					}
				}
				switch(MotionEventCompat.getActionMasked(ev)){
				case MotionEvent.ACTION_DOWN:
				case MotionEventCompat.ACTION_POINTER_DOWN:
					swipe_active[index] = false;
					// During tutorial dialogs 35 and 36, touches only drive the dialog button.
					if (activity.getTutorialIndex()==35 || activity.getTutorialIndex()==36){
						if (activity.dialogInRange(x/scale,y/scale)) activity.pressDialogButton();
					} else
					if (focus==null && (!close_page)){
						// Find out selected button
						focus = AnimatedElement.findCollision(aelist, 
								x/scale, y/scale);
						if (focus!=null) activity.getSounds().playEffect(R.raw.standard_click);
						else {
							// A press on empty space starts a swipe tracked from this point.
							swipe_time = last_time;
							swipe_active[index] = true;
							mousex[index] = x;
							mousey[index] = y;
						}
					}
					result = true;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEventCompat.ACTION_POINTER_UP:
					if (activity.getTutorialIndex()==35 || activity.getTutorialIndex()==36){
						activity.releaseDialogButton();
					} else
					if (focus == back) closeScreen();
					else if (focus == upscroll){
						// Pages back three rows, clamped at 0, hides the up arrow at the top and
						// brings back the down arrow if it was hidden.
						show_index = Math.max(0,show_index-3);
						if (show_index == 0) upscroll.animateOut(time);
						if (downscroll.isAnimatingOut()) downscroll.animate(Animation.SCALE_UP, time);
					} else if (focus == downscroll){
						show_index = Math.min(Params.TOTAL_MISSIONS-3,show_index+3);
						if (show_index == Params.TOTAL_MISSIONS-3) downscroll.animateOut(time);
						if (upscroll.isAnimatingOut()) upscroll.animate(Animation.SCALE_UP, time);
					}
					focus = null;
					swipe_active[index] = false;
					// Frees the pointer slot for reuse.
					touch_ptr[index] = -1;
					break;
				case MotionEvent.ACTION_MOVE:
					if (activity.getTutorialIndex()==35 || activity.getTutorialIndex()==36){
						if (!activity.dialogInRange(x/scale,y/scale)) activity.offDialogButton();
					} else
					if (focus!=null){
						// Moving off the pressed button cancels it, so the release does nothing.
						if (focus!=AnimatedElement.findCollision(aelist, 
								ev.getX()/scale, ev.getY()/scale)) focus = null;
					} else if (swipe_active[index]){
						// The threshold uses integer pixels: a 1080-pixel-tall view gives 108000 /
						// 1152 = 93. Dragging down scrolls one row toward the top.
						if (y - mousey[index] >getHeight()*100/1152){
							show_index = Math.max(0,show_index-1);
							if (show_index == 0 && (!upscroll.isAnimatingOut()))
								upscroll.animateOut(time);
							if (downscroll.isAnimatingOut()) downscroll.animate(Animation.SCALE_UP, time);
							// Resets the anchor so each further 93-pixel step scrolls one more
							// row.
							mousey[index] = y;
						} else
						if (mousey[index] - y >getHeight()*100/1152){
							// Dragging up scrolls one row toward the end, clamped so three rows
							// stay visible.
							show_index = Math.min(Params.TOTAL_MISSIONS-3,show_index+1);
							if (show_index == Params.TOTAL_MISSIONS-3 && (!downscroll.isAnimatingOut()))
								downscroll.animateOut(time);
							if (upscroll.isAnimatingOut()) upscroll.animate(Animation.SCALE_UP, time);
							mousey[index] = y;
						}
					}
					result = true;
					break;
				default:
					result = true;
					break;
				}
			}
		}
		return result;
	}

	///////////////////////
}

/*
 * Shows the mission-complete screen after a run. It lists up to three flagged missions with their
 * crystal bonuses, then swaps each bonus for a checkmark. It keeps redrawing until the OK button
 * or back starts a close animation, and then hands the run results to the game-over screen. The
 * constructor trims the mission flags and holds back the bonus crystals. onDraw times everything
 * from the moment the assets finish loading, and slides the header and totals in and out. destroy
 * clears the mission flags and unloads the icons.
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
import com.veldatro.ben10alienrun.parameters.Params;

import java.util.LinkedList;
import java.util.List;

public class MissionCompleteView extends XView {	
	
	/**
	 * Owning activity; it supplies the asset loader, preferences, fonts, paint and sounds, and
	 * receives the openGameOver call.
	 */
	private MainActivity activity;

	/**
	 * Reset in onDraw once the asset loader is current, so every animation is timed from the end
	 * of loading, not from construction.
	 */
	private long start_time;
	
	private static final int MAX_TOUCHES = 2;
	
	/**
	 * Loaded in the constructor and unloaded in destroy; onDraw reads these bitmaps without null
	 * checks.
	 */
	private static int[] resources = {R.drawable.storemenu_crystalsicon,R.drawable.storemenu_coinicon,R.drawable.missionscreen_missiontab,R.drawable.missionscreen_tab_checkmark,R.drawable.missionscreen_tab_crystals};
	
	/**
	 * Elements drawn each frame and hit-tested on touch; it holds only ok_btn once loadResources
	 * has run.
	 */
	private List<AnimatedElement> aelist;
	
	//Game parameters
	private int run_distance, run_coins, run_bonus, run_hero, background_type;

	//Rendering related items
	private boolean indraw = false, isdestroy = false;
	/**
	 * time is milliseconds since start_time and is refreshed at the top of each landscape frame;
	 * closeScreen and loadResources read its last value.
	 */
	private long time = 0, last_time = 0;
	/**
	 * initialized guards the one-time loadResources call; loaded gates drawing and touch until
	 * assets are current.
	 */
	private boolean loaded = false, initialized = false;
	/**
	 * Canvas pixels per drawing unit; touch coordinates are divided by it for hit-testing.
	 */
	private float scale;

	//Touch handling
	private boolean[] pause_tapped = new boolean[MAX_TOUCHES];
	/**
	 * Per-slot touch state, indexed by the slot chosen in onTouchEvent rather than by the raw
	 * pointer index.
	 */
	private float[] mousex = new float[MAX_TOUCHES], mousey = new float[MAX_TOUCHES];
	private boolean[] swipe_active = new boolean[MAX_TOUCHES];
	private long swipe_time = -10000L;
	/**
	 * Pointer id held by each of the two slots; -1 marks a free slot.
	 */
	private int[] touch_ptr = {-1, -1};
	
	private boolean back_tapped = false;
	/**
	 * Makes destroy run its cleanup at most once, even though onDraw can call it again.
	 */
	private boolean destroyed = false;
	
	//Close page
	private boolean close_page = false;
	/**
	 * Value of time when closing began; the slide-outs and the hand-off to game over are timed
	 * from it.
	 */
	private long close_time = 0L;
	/**
	 * Milliseconds after start before each mission's crystal badge is replaced by a checkmark and
	 * the bonus joins the crystal total.
	 */
	private static final long DISPLAY_TIME = 1800L;

	/**
	 * focus is the element under a pressed finger and is drawn darkened; it is null when nothing
	 * is pressed.
	 */
	private AnimatedElement focus = null, ok_btn; 
	/**
	 * crystals_to_add holds bonuses not yet shown; crystal_count is the displayed total.
	 */
	private int crystals_to_add = 0, crystal_count;
	

	/**
	 * Stores the run results so they can be forwarded to openGameOver, and queues the icon bitmaps
	 * for loading.
	 */
	public MissionCompleteView(MainActivity a, int dist, int coins, int bonus, int hero, int background) {
		super(a);

		activity = a;
		this.start_time = System.currentTimeMillis();
		
		aelist = new LinkedList<AnimatedElement>();
		
		for (int resource : resources){
			activity.getAssetLoader().load(resource, 1);	
		}
		
		run_distance = dist;
		run_coins = coins;
		run_bonus = bonus;
		run_hero = hero;
		background_type = background;
		
		// The stored crystal total is read, then lowered by each shown mission's bonus, so the
		// display can rise by that amount later.
		crystal_count = activity.getSharedPref().getInt("crystals", 0);
		
		int shown = 0;
		for (int i=0; i<Params.TOTAL_MISSIONS; i++){
			if (activity.getSharedPref().getBoolean("mission_" + i + "_show", false)){
				// Only the first three flagged missions are kept; later ones have their flag
				// cleared and committed, so the draw loops, which re-read the flags, skip them.
				if (shown >= 3){
					activity.getPrefEditor().putBoolean("mission_" + i + "_show", false);
					activity.getPrefEditor().commit();
				}else{
					crystal_count -= Params.MISSION_BONUS[i];
					crystals_to_add += Params.MISSION_BONUS[i];					
					shown ++;
				}
			}
		}
		
	}
	
	/**
	 * Clears every mission's show flag so the missions are not listed again, then releases the
	 * button and the icons.
	 */
	@Override
	public void destroy(){
		if (!destroyed){
			isdestroy = true;

			destroyed = true;

			// When a frame is mid-draw, it waits briefly before unloading bitmaps that onDraw may
			// still be using.
			if (indraw){
				try{
					Thread.sleep(200);
				}catch(Exception e){
					
				}
			}
			//Turn off missions
			for (int i=0; i<Params.TOTAL_MISSIONS; i++){
				if (activity.getSharedPref().getBoolean("mission_" + i + "_show", false)){
					activity.getPrefEditor().putBoolean("mission_" + i + "_show", false);
				}
			}
			
			activity.getPrefEditor().commit();
			
			if (ok_btn != null)
				ok_btn.unload();
			
			for (int resource : resources)
				activity.getAssetLoader().unload(resource);
		}
	}
	
	/**
	 * Back triggers the same close animation as the OK button.
	 */
	@Override
	public boolean onBack(){
		closeScreen();
		return false;
	}

	/**
	 * Builds the OK button at 50% of the width and about 86% of the height, in canvas size divided
	 * by scale. Its scale-up animation starts two seconds after the current time.
	 */
	public void loadResources(Canvas c, float s){
		float aspect_ratio = (c.getWidth()) / (float)(c.getHeight());
		
		ok_btn= new AnimatedElement(activity.getAssetLoader(),R.drawable.buttons_414_blank,0.5f,0.8567708f,getWidth()/s,getHeight()/s,AnimatedElement.Animation.SCALE_UP,time+2000L);
		
		aelist.add(ok_btn);
	}

	/**
	 * Starts the close. Every element animates out only once ok_btn exists, meaning loadResources
	 * has run.
	 */
	public void closeScreen(){
		close_time = time;
		close_page = true;
		
		if (ok_btn != null){
			for (AnimatedElement ae : aelist){
				ae.animateOut(time);
			}
		}
	}
	
	/**
	 * Each frame draws the background, the OK button, the mission tabs, the totals and the header,
	 * then decides how soon to redraw.
	 */
	@Override
	public void onDraw(Canvas c) {
		indraw=true;
		if (!isdestroy){
		// In portrait nothing is drawn; the view just keeps invalidating until it is laid out
		// wider than tall.
		if (this.getWidth() < this.getHeight()){
			this.invalidate();
		}else{
			Paint paint = activity.getPaint();

			c.save();
			
			// After c.scale, one unit is one pixel of a bitmap decoded with inSampleSize. s_height
			// is then the screen height in those units, and s_width = s_height × aspect ratio.
			scale = c.getHeight() * MainActivity.bfo.inSampleSize / Params.BASE_HEIGHT;
			
			float aspect_ratio = (c.getWidth()) / (float)(c.getHeight());
			float s_width = Params.BASE_HEIGHT * aspect_ratio / MainActivity.bfo.inSampleSize;
			float s_height = Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize;
			float s_off = (1280f/720f - aspect_ratio)/((1280f/720f)-(960f/720f));
			
			c.scale(scale,scale);
			
			if (!initialized){
				loadResources(c,scale);
				initialized = true;
			}

			if (!loaded){
				if (activity.getAssetLoader().isCurrent()){
					loaded = true;
					start_time = System.currentTimeMillis();
				}
			}
			
			time = System.currentTimeMillis() - start_time;

			// The background is drawn only when all three bitmaps are available; the top pattern
			// and the bubbles are anchored to the right edge.
			Bitmap backgroundbmp = activity.getAssetLoader().get(R.drawable.opening_background);
			Bitmap topbmp = activity.getAssetLoader().get(R.drawable.opening_toppattern);
			Bitmap bottombmp = activity.getAssetLoader().get(R.drawable.opening_bubbles);
			
			if (backgroundbmp != null && topbmp != null && bottombmp != null){
				c.drawBitmap(backgroundbmp,0,0,paint);
				c.drawBitmap(topbmp,s_width - topbmp.getWidth(),0,paint);
				c.drawBitmap(bottombmp,s_width- bottombmp.getWidth(), s_height - bottombmp.getHeight(),paint);
			}
			
				if (loaded){
					boolean all_loaded = true;
					
					paint.setColor(Color.WHITE);
					
					// The focused element gets the dark filter only for its own render call.
					// all_loaded becomes false if any render returns false, which keeps fast
					// redraws going.
					for (AnimatedElement ae : aelist){
						if (ae == focus)
							ae.setFilter(Params.filter_dark);
						if (!ae.render(c,paint,time))
							all_loaded = false;
						if (ae == focus)
							ae.setFilter(null);
					}
					
					if (ok_btn != null){
						if (focus == ok_btn){
							ok_btn.setFilter(Params.filter_dark);
						}	
						
						ok_btn.render(c, paint, time);

						String ok_str = activity.getString(R.string.ok);

						c.save();
						
						c.translate(ok_btn.getX(time),ok_btn.getY(time));
						// The label grows vertically from zero to full height over the button's
						// first 200 ms of elapsed time.
						c.scale(1,(float)(Math.max(0,Math.min(ok_btn.getElapsed(time),200)))/200.0f);
						
						paint.setTypeface(activity.getPiekos());
						paint.setTextAlign(Align.CENTER);
						paint.setTextSize(180.0f * s_height / 1536.0f);
						// Shrink-to-fit: size × min(width, limit) / width only ever shrinks. For
						// example, a 200-unit-wide label with a 170 limit is scaled by 0.85.
						paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(ok_str),170.0f * s_height / 1536.0f)/paint.measureText(ok_str));
						c.drawText(ok_str, 0,  paint.getTextSize()*0.28f,paint);
						c.restore();
						if (focus == ok_btn){
							ok_btn.setFilter(null);
						}	
					}	

						Bitmap missiontab = activity.getAssetLoader().get(R.drawable.missionscreen_missiontab);
						Bitmap missioncrystal = activity.getAssetLoader().get(R.drawable.missionscreen_tab_crystals);
						Bitmap check = activity.getAssetLoader().get(R.drawable.missionscreen_tab_checkmark);
						
						c.save();
						// The origin moves to the horizontal centre, 30% down the screen, where
						// the mission tabs are stacked.
						c.translate(Params.BASE_HEIGHT * c.getWidth() / c.getHeight() / MainActivity.bfo.inSampleSize / 2.0f,Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize * 0.3f);
						
						paint.setTypeface(activity.getEarthman());
						
						// The text starts at half a tab's height and shrinks for each shown
						// mission so its text fits 75% of the tab width. All tabs then share the
						// smallest size, mtextsize.
						paint.setTextSize(missiontab.getHeight()/2);
						for (int i=0; i<Params.TOTAL_MISSIONS; i++){
							if (activity.getSharedPref().getBoolean("mission_" + i + "_show", false)){
								String txt = activity.getResources().getString(Params.MISSION_TEXT[i]).replace("X_X", activity.formatWithCommas(Params.MISSION_PARAMS[i])).replace("Y_Y", activity.formatWithCommas(Params.MISSION_PARAMS[i] + 100));
								paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(txt),missiontab.getWidth()*0.75f)/paint.measureText(txt));
							}
						}
						float mtextsize = paint.getTextSize();
						
						for (int i=0; i<Params.TOTAL_MISSIONS; i++){
							if (activity.getSharedPref().getBoolean("mission_" + i + "_show", false)){
								paint.setTextAlign(Align.CENTER);
								String txt = activity.getResources().getString(Params.MISSION_TEXT[i]).replace("X_X", activity.formatWithCommas(Params.MISSION_PARAMS[i])).replace("Y_Y", activity.formatWithCommas(Params.MISSION_PARAMS[i] + 100));

								c.drawBitmap(missiontab, -missiontab.getWidth() / 2, 0.0f, paint);
								
								// A closing page keeps its checkmark in place.
								if (close_page)
									c.drawBitmap(check, missiontab.getWidth()/2 - check.getWidth(), 0.0f, paint);
								
								// After DISPLAY_TIME the checkmark opens vertically from its
								// centre over 200 ms; the translate by half its height and the
								// draw at minus half keep it centred.
								if (time >= DISPLAY_TIME && ! close_page){
									c.save();
									c.translate(0,check.getHeight()/2);
									c.scale(1,Math.max(0.0f,Math.min(1.0f,(float)(time - DISPLAY_TIME)/200.0f)));
									c.drawBitmap(check, missiontab.getWidth()/2 - check.getWidth(), -check.getHeight()/2, paint);
									c.restore();
								}else{
									c.save();
									
									// df is 1 until 200 ms before DISPLAY_TIME, then falls to 0.
									// At time 1700, df is 0.5, so the badge shifts left by an
									// eighth of the tab width and down two tab heights.
									float df = (float)Math.min((DISPLAY_TIME - time),200)/200.0f;
									c.translate(-missiontab.getWidth()/4*(1.0f-df),missiontab.getHeight() * 4*(1.0f-df));
									
									c.drawBitmap(missioncrystal, missiontab.getWidth()/2 - missioncrystal.getWidth(), 0.0f, paint);
									
									paint.setTypeface(activity.getPiekos());
									paint.setTextSize(missiontab.getHeight()*0.6f);
									c.drawText("" + Params.MISSION_BONUS[i], missiontab.getWidth()/2 - missioncrystal.getWidth()/2, 
											missiontab.getHeight()/2+paint.getTextSize()*0.28f,paint);
									c.restore();
								}								

								paint.setTypeface(activity.getEarthman());
								paint.setTextSize(mtextsize);
								c.drawText(txt, -missiontab.getWidth() * 0.05f,  
										missiontab.getHeight()/2+paint.getTextSize()*0.24f,paint);
								
								// Each tab is drawn one tab height below the previous one.
								c.translate(0,missiontab.getHeight());
							}
						}
						// The held-back bonus joins the displayed total once, either after
						// DISPLAY_TIME or as soon as closing begins.
						if ((time > DISPLAY_TIME || close_page) && crystals_to_add > 0){
							crystal_count += crystals_to_add;
							crystals_to_add = 0;
						}
						c.restore();
						
						String crystal_text = activity.formatWithCommas(crystal_count);
						String coin_tot_text = activity.formatWithCommas(activity.getSharedPref().getInt("coins", 0));
						
						paint.setTypeface(activity.getPiekos());
						paint.setTextAlign(Align.LEFT);

						// One size is shrunk to fit both numbers within 250 units each, so the
						// crystal and coin totals match.
						paint.setTextSize(128.0f * s_height / 1536.0f);
						paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(crystal_text),250.0f * s_height / 1536.0f)/paint.measureText(crystal_text));
						paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(coin_tot_text),250.0f * s_height / 1536.0f)/paint.measureText(coin_tot_text));
						
						c.save();
						// The totals slide right by one screen height per 200 ms, starting 200 ms
						// into the close. During the first 200 ms they slide in: at time 100 the
						// offset is half a screen height.
						if (close_page  && time > close_time + 200L){
							c.translate(s_height*(time - close_time - 200L)/200.0f,0.0f);
						}else if (time < 200L){
							c.translate(s_height*(200L - time)/200.0f,0.0f);
						}
						
						Bitmap crystal_icon = activity.getAssetLoader().get(R.drawable.storemenu_crystalsicon);
						Bitmap coin_icon = activity.getAssetLoader().get(R.drawable.storemenu_coinicon);
						
						// x = (aspect − k) × s_height equals s_width − k × s_height, so the icons
						// and numbers stay anchored to the right edge at any aspect ratio.
						c.drawBitmap(crystal_icon, (aspect_ratio - 0.50130206f) * s_height - crystal_icon.getWidth(), 1460.0f * s_height / 1536.0f - crystal_icon.getHeight()/2, paint);
						c.drawBitmap(coin_icon, (aspect_ratio - 0.20833333f) * s_height - coin_icon.getWidth(), 1460.0f * s_height / 1536.0f - coin_icon.getHeight()/2, paint);
						
						c.drawText(crystal_text,(aspect_ratio - 625.0f/1280.0f) * s_height, 1460.0f * s_height / 1536.0f + paint.getTextSize()*0.28f,paint);
						c.drawText(coin_tot_text,(aspect_ratio - 250.0f/1280.0f) * s_height, 1460.0f * s_height / 1536.0f + paint.getTextSize()*0.28f,paint);
						c.restore();		
						
						String results_text = activity.getResources().getString(R.string.mission_completed);
						
						
						
						paint.setTypeface(activity.getPiekos());
						paint.setTextAlign(Align.CENTER);

						paint.setTextSize(256.0f * s_height / 1536.0f);
						paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(results_text),1200.0f * s_height / 1536.0f)/paint.measureText(results_text));
						
						c.save();
						// The header slides up a quarter of the screen height per 200 ms, both in
						// on entry and out on close.
						if (close_page  && time > close_time + 200L){
							c.translate(0,-s_height/4.0f*(time - close_time - 200L)/200.0f);
						}else if (time < 200L){
							c.translate(0,-s_height/4.0f*(200L - time)/200.0f);
						}
						
						c.drawText(results_text,(aspect_ratio - 0.4231771f) * s_height, 65.0f * s_height / 1536.0f + paint.getTextSize()*0.5f,paint);
						
						c.restore();


						c.restore();
						
						last_time = time;

						indraw = false;
						//Open the game over screen once the close animation is done
						
						if (close_page && close_time + 500L < time){
							activity.openGameOver(run_distance, run_coins, run_bonus, run_hero, background_type);
							return;
						}
						if (isdestroy){
							destroy();
							return;
						}

						// Once all elements report rendered, the page is not closing and two
						// seconds have passed, it drops to a redraw every 50 ms, and only when
						// getDelays reports none pending; before that it calls callInvalidate.
						if (all_loaded && !close_page && time >= 2000L){
							if (this.getDelays() == 0){
								this.postInvalidateDelayed(50);
							}
						}else{
							callInvalidate();
						}
				}else{
					// While assets are still loading, it polls every 50 ms.
					this.postInvalidateDelayed(50);
				}
		}
		}
		return;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		boolean retval = false;
		
		// Touches are ignored until the first frame has initialized and loaded the screen, and all
		// input stops once closing begins.
		if (!isdestroy && loaded && initialized){
			if (!close_page){
				int action_idx = MotionEventCompat.getActionIndex(e);
				int action_ptr = e.getPointerId(action_idx);
				
				// Only the first two pointer indexes are handled. action_idx is then remapped to
				// the slot holding this pointer id, or to the first free slot.
				if (action_idx < MAX_TOUCHES){
					callInvalidate();
					float x = MotionEventCompat.getX(e,action_idx);
					float y = MotionEventCompat.getY(e,action_idx);
					
					boolean found = false;
					for (int i=0; i<touch_ptr.length; i++){
						if (touch_ptr[i] == action_ptr){
							action_idx = i;
							found = true;
							break;
						}
					}
					if (!found){
						for (int i=0; i<touch_ptr.length; i++){
							if (touch_ptr[i] == -1){
								action_idx = i;
								touch_ptr[i] = action_ptr;
								break;
							}
						}
					}
					
					switch (MotionEventCompat.getActionMasked(e)) {
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_POINTER_DOWN:
							swipe_active[action_idx] = false;
							if (focus == null && !close_page){
								// Hit-testing uses the pressing pointer's canvas coordinates divided
								// by scale, matching the space the elements are drawn in.
								focus = AnimatedElement.findCollision(aelist,x/scale,y/scale);
								
								//Click sound here
								if (focus != null)
									activity.getSounds().playEffect(R.raw.standard_click);
								
							}
							retval = true;
							break;
						case MotionEvent.ACTION_POINTER_UP:
						case MotionEvent.ACTION_UP:
							// Lifting the finger while the OK button still has focus starts the
							// close; any lift clears focus.
							if (focus != null && focus == ok_btn){
									closeScreen();
							}
							
							focus = null;
							
							swipe_active[action_idx] = false;
							touch_ptr[action_idx] = -1;
							break;
						case MotionEvent.ACTION_MOVE:
							if (focus != null){
								// Focus is dropped when the first pointer's position no longer
								// hits the focused element, so sliding off the button cancels the
								// press.
								if (focus != AnimatedElement.findCollision(aelist,e.getX()/scale,e.getY()/scale)){
									focus = null;
								}
								
							}
							
							retval = true;
							break;
						default:
							retval = true;
							break;
					}
				}
			}
		}
		return retval;
	}

}

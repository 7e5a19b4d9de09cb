/*
 * Shows the results page after a run: the run's distance, coins and bonus, the hero's picture, the
 * player's stored coin and crystal totals, and three buttons (main menu, retry, shop). The
 * constructor requests the bitmaps and sends the run event, and destroy() releases the same
 * bitmaps. onDraw builds the buttons on its first landscape frame, then starts the clock once the
 * asset loader is current and runs the enter animations. A button press sets closeScreen() and a
 * start flag. onDraw then plays the exit animations and, 500 ms after close_time, opens the menu,
 * the level or the shop. onTouchEvent tracks up to two fingers, and only the finger that pressed a
 * button can complete the click.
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
 * Page view that draws itself on the canvas in page units and handles its own touch and back
 * input.
 */
public class OverView extends XView {
        private MainActivity activity;

        /**
         * True while onDraw runs; destroy() waits 200 ms when it finds this set.
         */
        private boolean indraw = false;
        /**
         * Once set, onDraw draws nothing and onTouchEvent ignores every event.
         */
        private boolean isdestroy = false;

        /**
         * Milliseconds since start_time, updated on each loaded frame; every animation is timed
         * against it.
         */
        private long time = 0;
        private long last_time = 0;

        /**
         * Becomes true on the first frame where the asset loader reports current; until then only
         * the background is drawn and touches are ignored.
         */
        private boolean loaded = false;
        /**
         * Set after the buttons are built, which needs a canvas, so it happens inside the first
         * landscape onDraw.
         */
        private boolean initialized = false;
        /**
         * Bitmaps this page loads in the constructor and unloads in destroy(); both loops walk
         * this same array so loads and unloads match.
         */
        private static int resources[] = { 
        	R.drawable.continue_canvas,
        	R.drawable.gameover_coinicon,
        	R.drawable.gameplay_distancetag_marker,
        	R.drawable.storemenu_coinicon,
        	R.drawable.storemenu_crystalsicon,
        };
        
        /**
         * Results picture for each hero, indexed by run_hero, so run_hero must lie in 0..5.
         */
        private static int aliens[] = {
    		R.drawable.gameover_ben10,
    		R.drawable.gameover_fourarms,
    		R.drawable.gameover_crashhopper,
    		R.drawable.gameover_stinkfly,
    		R.drawable.gameover_heatblast,
    		R.drawable.gameover_bloxx,
        };
        
        private boolean[] pause_tapped = new boolean[MAX_TOUCHES];
        private float[] mousex = new float[MAX_TOUCHES];
        private float[] mousey = new float[MAX_TOUCHES];
        private boolean[] swipe_active = new boolean[MAX_TOUCHES];
        private long swipe_time = -10000;
        private static final int MAX_TOUCHES = 2;
        /**
         * Maps each of the two touch slots to the pointer id holding it, with -1 meaning free.
         */
        private int touch_ptr[] = {-1, -1};		
        /** The touch slot of the finger that pressed focus. */
        private int focus_index = -1;
        
        private AnimatedElement replay;
        private AnimatedElement shop;
        private AnimatedElement back;
        
        /**
         * Reset when loading finishes, so time starts at zero exactly when the enter animations
         * can be seen.
         */
        private long start_time;
        
        private boolean back_tapped = false;
        
        /**
         * Makes destroy() run its release once even if called again.
         */
        private boolean destroyed = false;

        /**
         * Set by closeScreen(); from then on touches are ignored and onDraw plays the exit
         * animations.
         */
        private boolean close_page = false;
        /**
         * Value of time when closing began; exit offsets are measured from it.
         */
        private long close_time = 0;
        /**
         * Exactly one of these three picks the page opened after the exit animation; onDraw checks
         * them in this order.
         */
        private boolean start_menu = false;
        private boolean start_game = false;
        private boolean start_shop = false;
        
        private int run_distance;
        private int run_coins;
        private int run_bonus;
        private int run_hero;
        
        /**
         * Copied from the show_over_events preference, which the constructor then clears, so run
         * events are sent only for the run that set it.
         */
        private boolean show_events;
        
        /**
         * Canvas scale factor from the latest onDraw; onTouchEvent divides screen coordinates by
         * it to get page units.
         */
        private float scale;
        
        /* Sets up the run results page and reports the finished run */
        public OverView(MainActivity a, int dist, int coins, int bonus, int hero, int last_background) {
                // Loads the page's bitmaps, stores the run figures and, if show_over_events is
                // set, sends one run event. Both events carry the level name with spaces replaced
                // by underscores, the last run time, the distance, the mystery award and the
                // bonus. The first event (achievement_completion_count of 0) adds this run's coins
                // and the coin total. The other adds the count, the crystals earned and the
                // crystal total.
                super(a);
                activity = a;
                background_type = last_background;
                start_time = System.currentTimeMillis();
                
                aelist = new LinkedList<AnimatedElement>();
                
                /* Request the page's bitmaps; destroy() unloads them again */
                for(int r : resources) {
                	activity.getAssetLoader().load(r,1);
                }
                run_distance = dist;
                run_coins = coins;
                run_bonus = bonus;
                run_hero = hero;
                // Loaded apart from the shared list because which picture is needed depends on the
                // hero of this run.
                activity.getAssetLoader().load(aliens[run_hero],1);
                
                int run_num = activity.getSharedPref().getInt("achievement_completion_count",0);
                int run_cry = activity.getSharedPref().getInt("level_crystals_earned",0);
                
                show_events = activity.getSharedPref().getBoolean("show_over_events",false);
                if (run_num == 0 && show_events) {
                	RGAManager.sendEvent(new RGAEvent("Run_Result",activity.getString(SelectView.LEVEL_STR[background_type]).replace(' ','_')+";"+activity.getSharedPref().getInt("last_run_time",0)+";"+dist+";"+activity.getSharedPref().getString("mystery_awarded","").replace(' ', '_')+";"+bonus,"1",""+coins,""+activity.getSharedPref().getInt("coins",0),""));
                } else if (show_events) {
                	RGAManager.sendEvent(new RGAEvent("Run_Result_1",activity.getString(SelectView.LEVEL_STR[background_type]).replace(' ','_')+";"+activity.getSharedPref().getInt("last_run_time",0)+";"+dist+";"+activity.getSharedPref().getString("mystery_awarded","").replace(' ', '_')+";"+bonus+";"+run_num,"3",""+run_cry,""+activity.getSharedPref().getInt("crystals",0),""));
                }
                
                // The mystery award has already been copied into the event above, so it is cleared
                // for the next run; commit writes both changes.
                activity.getPrefEditor().putString("mystery_awarded","");
                activity.getPrefEditor().putBoolean("show_over_events", false);
                activity.getPrefEditor().commit();
        }       

        private List<AnimatedElement> aelist;
        
        
        /**
         * Releases the button bitmaps, the page bitmaps and the hero picture. The 200 ms sleep
         * gives a running onDraw time to finish before its bitmaps are unloaded.
         */
        @Override
        public void destroy() {
                // Disable the display, release the resources
                if (!destroyed) {
                    isdestroy = true;
                        destroyed = true;
                        
                        if(indraw) {
                        	try {
                        		Thread.sleep(200);
                        	} catch(Exception e) {}
                        }
                        // back is null when onDraw never reached a landscape frame; then no
                        // buttons exist to unload.
                        if(back != null) {
                        	for(AnimatedElement ae : new AnimatedElement[] {back, shop, replay}) {
                        		ae.unload();
                        	}
                        }
                        for(int r : resources) {
                        	activity.getAssetLoader().unload(r);
                        }
                        activity.getAssetLoader().unload(aliens[run_hero]);

                }
        }

        /* Back closes the page and returns to the main menu, unless a tutorial is showing */
        @Override
        public boolean onBack() {
                // While a tutorial is showing (index above 0), back does nothing. It also does
                // nothing once closing has begun, so a second press cannot restart the exit. The
                // method always returns false.
                if (activity.getTutorialIndex() <= 0 && !close_page) {
                	closeScreen();
                	start_menu = true;
                }
                return false;
        }

        public void loadResources(Canvas canvas, float scale) {
        	float aspect = (float)canvas.getWidth()/canvas.getHeight();
        	final long dtime = 200;
        	loadMenu(canvas, scale, dtime);

        }
        
        /**
         * Builds the three buttons in page units. Each x is a height-based offset divided by
         * aspect. With aspect 16/9, 231/1536/aspect is about 0.0846 and 268/1536/aspect about
         * 0.0981. So retry gets x about 0.5135 and shop about 0.6827, both on a row at 1155/1536
         * of the height. Main menu sits low at the left, at 1426/1536.
         */
        public void loadMenu(Canvas canvas, float scale, long dtime) {
        	float aspect = (float)canvas.getWidth()/canvas.getHeight();
        	long delay = 200;
            // delay staggers the scale-up: main menu starts at 100 ms, retry at 200 ms, shop at
            // 300 ms.
            replay = new AnimatedElement(activity.getAssetLoader(), R.drawable.button_414_retry, 0.5f - 231/1536f/aspect + 268/1536f/aspect, 1155/1536f, canvas.getWidth()/scale, canvas.getHeight()/scale, AnimatedElement.Animation.SCALE_UP, delay);
            delay += 100;
            shop = new AnimatedElement(activity.getAssetLoader(), R.drawable.button_414_shop, 0.5f + 231/1536f/aspect + 268/1536f/aspect, 1155/1536f, canvas.getWidth()/scale, canvas.getHeight()/scale, AnimatedElement.Animation.SCALE_UP, delay);
            delay = 100;
            back = new AnimatedElement(activity.getAssetLoader(), R.drawable.button_414_mainmenu, 210/1536f/aspect, 1426/1536f, canvas.getWidth()/scale, canvas.getHeight()/scale, AnimatedElement.Animation.SCALE_UP, delay);
    		// List order back, shop, replay is the order they are hit-tested and drawn in.
    		for(AnimatedElement ae : new AnimatedElement[] {back, shop, replay})
    			aelist.add(ae);
		}
        
        /**
         * Starts the exit: close_time marks the moment, any open tutorial dialog is removed, and
         * every button begins its out animation at the current time.
         */
        public void closeScreen() {
        	close_time = time;
        	close_page = true;
        	if(activity.getTutorialIndex() > 0) {
        		activity.unloadDialog();
        	}
        	if(back != null) {
        		for(AnimatedElement ae : aelist) {
        			ae.animateOut(time);
        		}
        	}
        }
        
        /* This method will draw the page */
        @Override
        public void onDraw(Canvas canvas) {
                // indraw is cleared only at the end of a loaded frame, so destroy() may see it
                // still set and wait.
                indraw = true;
                if (!isdestroy) {
                		boolean animating = false;
                		final long dtime = 200;
                	   Paint paint = activity.getPaint();
                	   // Portrait frames draw nothing and ask for another frame, so layout always
                	   // uses a landscape width.
                	   if(getWidth() < getHeight()) {
                		   invalidate();
                		   return;
                	   } else {     
	                       canvas.save();

	                       /* Scale the canvas so that it is 1152 units high, the width follows from the aspect ratio */
	                       scale = ((float)(canvas.getHeight()))*MainActivity.bfo.inSampleSize/Params.BASE_HEIGHT;
	                       // After scaling, the canvas in page units is rt wide and rt_h high;
	                       // rt_h equals BASE_HEIGHT/inSampleSize, and rt is rt_h times the aspect
	                       // ratio.
	                       float aspect = (float)canvas.getWidth()/canvas.getHeight();
	                       float rt = (Params.BASE_HEIGHT*aspect)/MainActivity.bfo.inSampleSize;
	                       float rt_h = Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize;
	                       float aspect_diff1 = (16/9f - aspect)/(16/9f-4/3f);
	                       
	                       canvas.scale(scale, scale);
	
	                       // Buttons are placed from the real canvas size, so they are built here
	                       // on the first landscape frame and never again.
	                       if(!initialized) {
	                    	   loadResources(canvas, scale);
	                    	   initialized = true;
	                       }
	                       
	                       // Once all requested bitmaps are ready, restarting start_time makes
	                       // time 0 on the first fully drawn frame.
	                       if (!loaded && activity.getAssetLoader().isCurrent()) {
	                                loaded = true;
	                                start_time = System.currentTimeMillis();
	                       } 
	
	                       time = System.currentTimeMillis() - start_time;
	                       
         				  // Until the tutorial_17 preference is set, the tutorial 17 dialog is
         				  // loaded each frame with the page size.
         				  if (!activity.getSharedPref().getBoolean("tutorial_17", false)) { 
         					  activity.loadDialog(17, Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize * canvas.getWidth()/canvas.getHeight(), Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize, paint);
         				  }                       
	                           Bitmap backgroundb = activity.getAssetLoader().get(R.drawable.opening_background);
	                           Bitmap toppatternb = activity.getAssetLoader().get(R.drawable.opening_toppattern);
	                           Bitmap bottompatternb = activity.getAssetLoader().get(R.drawable.opening_bubbles);
	                           // Background layers are drawn only when all three are available:
	                           // background at the origin, top pattern against the top-right
	                           // corner, bubbles against the bottom-right corner.
	                           if (backgroundb != null && toppatternb != null && bottompatternb != null) {
	                        		   canvas.drawBitmap(backgroundb, 0, 0, paint);
	                        		   canvas.drawBitmap(toppatternb, rt - toppatternb.getWidth(), 0, paint);
	                        		   canvas.drawBitmap(bottompatternb, rt - bottompatternb.getWidth(), rt_h - bottompatternb.getHeight(), paint);
	                           }
	                        
	                           if(loaded) {
	                        	   Bitmap bmap = null;
	   	                        
	                        	   bmap = activity.getAssetLoader().get(R.drawable.continue_canvas);
		                           final Bitmap distance_sbmp = activity.getAssetLoader().get(R.drawable.gameplay_distancetag_marker);
		                           final Bitmap coin_simage = activity.getAssetLoader().get(R.drawable.gameover_coinicon);
		                           final Bitmap hero_image = activity.getAssetLoader().get(aliens[run_hero]);
		                           canvas.save();
		                           // Origin moves to the results panel center: half the width plus
		                           // 268/1536 of the height across, 0.544 of the height down
		                           // (536/2 is integer math, 268).
		                           canvas.translate(rt/2 + 536/2/1536f*rt_h, 0.544f*rt_h);
		                           // Vertical squash of the panel. It opens over the first 200 ms,
		                           // for example 0.5 at time 100. It closes over the 200 ms after
		                           // close_time+200, for example (close_time+400-time)/200 = 0.5
		                           // at close_time+300, and Math.max holds it at 0 after that.
		                           if(close_page && time > close_time + dtime) {
		                        	   canvas.scale(1, Math.max(close_time + dtime*2 - time,0)/(float)dtime);
		                           } else if(time < dtime) {
		                        	   canvas.scale(1, time/(float)dtime);
		                           }
		                           // Bitmap centered on the translated origin, so the squash
		                           // shrinks it toward its middle row.
		                           canvas.drawBitmap(bmap, -bmap.getWidth()/2, -bmap.getHeight()/2, paint);
		                           String tp = activity.getString(R.string.this_run) + " " + activity.formatWithCommas(run_distance) + "m";
		                           String bp = activity.getString(R.string.best) + " " + activity.formatWithCommas(activity.getSharedPref().getInt("max_dist", 0)) + "m";
		                           String ct = activity.formatWithCommas(run_coins) + " " + activity.getString(R.string.collected);
		                           String bt = activity.formatWithCommas(run_bonus) + " " + activity.getString(R.string.bonus);
		                           
		                           paint.setTypeface(activity.getEarthman());
		                           paint.setTextAlign(Paint.Align.LEFT);
		                           // Text size is 112/1536 of the page height, so the panel text
		                           // keeps its proportion on any screen.
		                           paint.setTextSize(112.0f*rt_h/1536f);
		                           
	                               // Two rows, distance near -0.1254 of the height and coins near
	                               // 0: icon centered at -321/1536, two text lines to its right,
	                               // lifted by 0.07 and dropped by 0.63 of the text size.
	                               canvas.drawBitmap(distance_sbmp, -321/1536f*rt_h - distance_sbmp.getWidth()/2, -0.12538025f*rt_h - distance_sbmp.getHeight()/2 , paint);
	                               canvas.drawBitmap(coin_simage, -321/1536f*rt_h - coin_simage.getWidth()/2, -0.00038021803f*rt_h - coin_simage.getHeight()/2 , paint);
	                               canvas.drawText(tp, -250/1536f*rt_h , -0.12538025f*rt_h + paint.getTextSize()*-0.06999999f, paint);
	                               canvas.drawText(bp, -250/1536f*rt_h , -0.12538025f*rt_h + paint.getTextSize()*0.63f, paint);	                           
	                               canvas.drawText(ct, -250/1536f*rt_h , -0.00038021803f*rt_h + paint.getTextSize()*-0.06999999f, paint);
	                               canvas.drawText(bt, -250/1536f*rt_h , -0.00038021803f*rt_h + paint.getTextSize()*0.63f, paint);
	                               
	                               // Hero slides left by one page width per 200 ms once closing
	                               // begins. While opening it comes in from the left, at -rt/2
	                               // when time is 100. It is still inside the panel transform, so
	                               // it also gets the panel's squash.
	                               if(close_page && time > close_time) {
	                            	   canvas.translate(-rt*(time - close_time)/(float)dtime, 0);
	                               } else if(time < dtime) {
	                            	   canvas.translate(-rt*(dtime - time)/(float)dtime, 0);
	                               }
	                               canvas.drawBitmap(hero_image, -832/1536f*rt_h - hero_image.getWidth()/2, 0.45599997f*rt_h - hero_image.getHeight(), paint);
	                           
		                       // Drops the panel and hero transforms so the buttons draw in plain
		                       // page units.
		                       canvas.restore();
	                           paint.setColor(Color.WHITE);
	                           
	                           // The pressed button is drawn darkened, and the filter is removed
	                           // at once so other drawing is unaffected. A render that returns
	                           // false marks the frame as animating.
	                           for(AnimatedElement ae : aelist) {
   	                    		if(ae == focus)
        	                    		ae.setFilter(Params.filter_dark);
       	                    	if(ae.render(canvas, paint, time) == false)
       	                    		animating = true;
	                    		if(ae == focus)
	    	                    		ae.setFilter(null);	                           		   
	                           }
		                       
	                           final String crystal_text = activity.formatWithCommas(activity.getSharedPref().getInt("crystals", 0));
	                           final String coin_tot_text = activity.formatWithCommas(activity.getSharedPref().getInt("coins", 0));
	                           
	                           paint.setTypeface(activity.getPiekos());
	                           paint.setTextAlign(Paint.Align.LEFT);
	                           paint.setTextSize(128.0f*rt_h/1536f);	                      

	                           // Each line scales the size by min(width, limit)/width, with limit
	                           // 250/1536 of the height. At rt_h 1536, text 500 wide shrinks the
	                           // size by half. The second fit starts from the first, so both
	                           // totals fit within the limit at one shared size.
	                           paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(crystal_text), 250.0f*rt_h/1536f)/paint.measureText(crystal_text));
	                           paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(coin_tot_text), 250.0f*rt_h/1536f)/paint.measureText(coin_tot_text));
	                           canvas.save();
	                           // Totals slide in from the right by rt_h over the first 200 ms and
	                           // back out to the right after close_time+200.
	                           if(close_page && time > close_time + dtime) {
		                        	canvas.translate(rt_h*(time - close_time - dtime)/dtime, 0);	                        	   
		                       } else if(time < dtime) {
		                        	canvas.translate(rt_h*(dtime - time)/dtime, 0);
		                       }                       
		                       bmap = activity.getAssetLoader().get(R.drawable.storemenu_crystalsicon);
		                       final Bitmap bmapc = activity.getAssetLoader().get(R.drawable.storemenu_coinicon);	                      
	                    	   // Icons are right-aligned to points measured back from the right
	                    	   // edge (rt_h*aspect), on a row centered at 1460/1536 of the height,
	                    	   // with each total drawn just right of its icon.
	                    	   canvas.drawBitmap(bmap, rt_h*(aspect-0.50130208333f) - bmap.getWidth(), 1460/1536f*rt_h - bmap.getHeight()/2, paint);
	                    	   canvas.drawBitmap(bmapc, rt_h*(aspect-0.208333333f) - bmapc.getWidth(), 1460/1536f*rt_h - bmapc.getHeight()/2, paint);
	                    	   canvas.drawText(crystal_text, rt_h*(aspect-0.48828125f), 1460/1536f*rt_h + paint.getTextSize()*0.28f, paint);
	                    	   canvas.drawText(coin_tot_text, rt_h*(aspect-0.1953125f), 1460/1536f*rt_h + paint.getTextSize()*0.28f, paint);
	                           canvas.restore();
		                       
	                           
	                           String results_text = activity.getResources().getString(R.string.run_results);
	                    		paint.setTypeface(activity.getPiekos());
	                    		paint.setTextAlign(Paint.Align.CENTER);
	                    		paint.setTextSize(256.0f*rt_h/1536f);
	                    		// Same width fit as the totals: the centered title keeps 256/1536
	                    		// of the height unless that would be wider than 1200/1536 of it.
	                    		paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(results_text), 1200.0f*rt_h/1536f) / paint.measureText(results_text));
	                    								      
	                           // Title drops in from a quarter page above and leaves upward on the
	                           // same schedule as the totals.
	                           canvas.save();
	                           if(close_page && time > close_time + dtime) {
		                        	canvas.translate(0, -rt_h/4*(time - close_time - dtime)/dtime);	                        	   
		                       } else if(time < dtime) {
		                        	canvas.translate(0, -rt_h/4*(dtime - time)/dtime);
		                       }
	                           canvas.drawText(results_text, rt_h*(aspect-0.42317708333f), 65/1536f*rt_h+ paint.getTextSize()*.5f, paint);
	                           canvas.restore();

	                           // During tutorial 17 the page is dimmed with half-transparent black
	                           // and only the shop button is drawn above it. It is darkened while
	                           // pressed. Otherwise its alpha pulses once per second: 255 at 0 ms,
	                           // 0 at 500 ms, 127 at 750 ms.
	                           if(activity.getTutorialIndex() == 17) {
	                  		    	paint.setColor(0x80000000);
	                  		    	canvas.drawPaint(paint);	                            		   
	                  		    	paint.setColor(Color.WHITE);
	                  		    	if(focus == shop)
	                  		    		paint.setColorFilter(Params.filter_dark);
	                  		    	else
	                  		    		paint.setAlpha((int)(255*Math.abs(500-System.currentTimeMillis()%1000)/500));
	                  		    	shop.render(canvas, paint, time);
	                  		    	if(focus == shop)
	                  		    		paint.setColorFilter(null);
	                  		    	// Resets the alpha so the dialog and later frames draw opaque.
	                  		    	paint.setAlpha(255);
	                           }
		                       
		               		   // Dialog is drawn last so it sits above everything, in page units
		               		   // before the outer restore.
		               		   activity.drawDialog(canvas, paint);	                           	                           

	                           canvas.restore();
	
	                           last_time = time;
			                   indraw = false;
			                   // Leaves the page 500 ms after close_time (200 + 300), after every
			                   // exit animation has finished. The shop receives the run figures
			                   // and level so it can return to this page.
			                   if (close_page == true && close_time + dtime + 300 < time) {
		                    	   if(start_menu)			                    	   
				       			   activity.openMenu();
			                    	else if(start_game)			                    	   
							        activity.startLevel(background_type);
			                    	else if(start_shop)
			                    		activity.openShop(new int[]{run_distance, run_coins, run_bonus, run_hero, background_type});			                    	
	                       } else if(isdestroy)
	                    	   destroy();
	                       else if(!animating && !close_page) {
	                    	   // Idle frames redraw every 50 ms when no delays are pending.
	                    	   // Animating or closing frames redraw at once through
	                    	   // callInvalidate, and before loading they poll every 50 ms.
	                    	   if(getDelays() == 0)
	                    		   postInvalidateDelayed(50);
	                       } else
	                    	   callInvalidate();
	                      } else
	                    	  postInvalidateDelayed(50);
                       }
                }
        }
        
        /**
         * Button under the finger that pressed it; a click completes only while it stays set.
         */
        private AnimatedElement focus = null;
        /**
         * Level index of the run, used for the level name in events, for replay and for the data
         * passed to the shop.
         */
        private int background_type;

        /**
         * Works only after loading, before closing, and while not destroyed; otherwise returns
         * false. Presses pick a button, moves can cancel the press and releases perform it.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
        	AnimatedElement clicked;
                // If we've destroyed this page don't do anything with events
                if (!isdestroy && loaded && initialized) {
                	if(close_page == false) {
	                        int i;
	                        
	                    	// Multitouch
	                        int index = MotionEventCompat.getActionIndex(event);
	                        // Action indexes of 2 or more are refused before any slot is touched.
	                        final int ptr_id = event.getPointerId(index);
	                        boolean found = false;
	                       	if(index < MAX_TOUCHES) {
		                        // Since we're able to touch we want to make sure we can get back here to draw the next screen eventually
		               		    callInvalidate();
	                       	} else
                       			return false;
	                        
	               		   	// Coordinates come from the action index, read before index is reused
	               		   	// as a slot number below.
	               		   	float x = MotionEventCompat.getX(event, index);
	        				float y = MotionEventCompat.getY(event, index);
	                       	// From here on index is the slot. A known pointer id finds its slot; a
	                       	// new one takes the first free slot; with both slots taken, index
	                       	// keeps the action index.
	                       	for(i=0;i<touch_ptr.length;i++) {
	                       		if(touch_ptr[i] == ptr_id) { // Check for existing ptr id (for drags and ups)
	                       			index = i;
	                       			found = true;
	                       			break;
	                       		}
	                       	}
                       		if (!found) { // Assign new ptr id to first available slot
	                       		for(i=0;i<touch_ptr.length;i++) {
	                    	        if(touch_ptr[i] == -1) {
		                       			index = i;
		                       			touch_ptr[i] = ptr_id;
		                       			break;
	                       			}
	                       		}
	                       	}
	
	                       	int mask = MotionEventCompat.getActionMasked(event);
	                       	switch (mask) {
	                       	// Touch down picks the element under the finger
	                       	case MotionEvent.ACTION_DOWN:
	                       	case MotionEvent.ACTION_POINTER_DOWN:
	                               	// A press while a button is held changes nothing, so the first
	                               	// finger keeps control.
	                               	swipe_active[index] = false;
			    				 		if (focus == null && close_page == false) {
			                       		  	// The pressing pointer's position is divided by scale
			                       		  	// to get page units, the same space the buttons use.
			                       		  	clicked = AnimatedElement.findCollision(aelist, x/scale, y/scale);
			                       		  	// While tutorial 17 shows, any press other than on the
			                       		  	// shop is treated as a miss.
			                       		  	if(activity.getTutorialIndex() == 17 && clicked != shop)
			                       		  		clicked = null;
					    				 	if(clicked == replay) 
					    				 		activity.getSounds().playEffect(R.raw.startbutton);
					    				 	else if(clicked != null)
					    				 		activity.getSounds().playEffect(R.raw.standard_click);
					    				 	focus = clicked;
					    				 	// focus_index is recorded even when the press misses,
					    				 	// but with focus null a release just frees the slot.
					    				 	focus_index = index;
			    				 		}
	                               	return true;
	
	                       	// Dragging off the focused element drops the focus
	                    	case MotionEvent.ACTION_MOVE:
	                    		// Focus is dropped when the pressing finger leaves the pressed
	                    		// element, so a later up does nothing.
	                    		if(focus != null && focus != AnimatedElement.findCollision(aelist, event.getX(event.findPointerIndex(touch_ptr[focus_index]))/scale, event.getY(event.findPointerIndex(touch_ptr[focus_index]))/scale))
	                    			focus = null;
	                    		return true;
	                       	// Up completes a click on the focused element
	                           case MotionEvent.ACTION_UP:
	                        	case MotionEvent.ACTION_POINTER_UP:
	                        		// Another finger's release leaves the pressed element held.
	                        		if (focus != null && index != focus_index) {
	                        			// Freeing the slot lets a new finger take it while the
	                        			// press stays held.
	                        			touch_ptr[index] = -1;
	                        			return false;
	                        		}
	        						// Each button starts the exit, restarts the menu music and
	        						// sets the flag onDraw reads at the end of the exit. Retry and
	        						// shop also report the choice when run events are on.
	        						if (focus == back) {
	        							closeScreen();
	        							activity.getSounds().playMusic(R.raw.opening_menus);
	        							start_menu = true;
	        							if(show_events) {
	        								RGAManager.sendEvent(new RGAEvent("Run_Finish_Response",activity.getString(SelectView.LEVEL_STR[background_type]).replace(' ', '_')+";Main_Menu"));
	        							}
	        						} else if (focus == replay) {
	        							closeScreen();
	        							activity.getSounds().playMusic(R.raw.opening_menus);
	        							start_game = true;
	        							if(show_events) {
	        								RGAManager.sendEvent(new RGAEvent("Run_Finish_Response",activity.getString(SelectView.LEVEL_STR[background_type]).replace(' ', '_')+";Restart"));
	        							}
	        						} else if (focus == shop) {
	        							closeScreen();
	        							activity.getSounds().playMusic(R.raw.opening_menus);
	        							start_shop = true;
	        							if(show_events) {
	        								RGAManager.sendEvent(new RGAEvent("Run_Finish_Response",activity.getString(SelectView.LEVEL_STR[background_type]).replace(' ', '_')+";Store"));
	        							}
	        						}
	        						// Focus is cleared whether or not a button was hit, so each
	        						// press gives at most one click.
	        						focus = null;
	        				        swipe_active[index] = false;
				        			touch_ptr[index] = -1;
				        			return false;
	                       	case MotionEvent.ACTION_CANCEL:
	                       		// A cancelled gesture presses nothing and frees both slots.
	                       		focus = null;
	                       		// Clears both slots, since a cancel can come with no matching up
	                       		// for each finger.
	                       		touch_ptr[0] = touch_ptr[1] = -1;
	                       		return false;
	                       	// Other actions are accepted without any change.
	                       	default:
	                       		return true;
	                       	}
                   		} else return false;
           }
           // Reached while not loaded, before the buttons exist, or after destroy.
           return false;
        }	
}

/*
 * Shows a world-select screen: a horizontally scrollable row of level cards with Start and Back
 * buttons, leading either to the menu or into a chosen level. onDraw builds the elements on the
 * first landscape frame and waits for the asset loader to report current. Each frame it then runs
 * setPositions to place cards from the scroll offset ref_x, renders, and chooses when to redraw
 * next. onTouchEvent maps up to two pointers to slots, tracks which button or centred card is
 * pressed, and drags ref_x. Releasing a button calls closeScreen, whose exit animation onDraw
 * finishes before calling openMenu or startLevel.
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
import com.veldatro.plugins.rga.RGAEvent;
import com.veldatro.plugins.rga.RGAManager;

import java.util.LinkedList;
import java.util.List;

public class SelectView extends XView {
	/**
	 * Indexed in step with level_res and levels: index 0 is marathon, 1 to 5 are worlds. onDraw
	 * reads LEVEL_STR[i] for every card, so both arrays must keep the same length.
	 */
	public static int[] LEVEL_STR = {R.string.marathon_mode, R.string.world_1, R.string.world_2, R.string.world_3, R.string.world_4, R.string.world_5};
	
	/**
	 * Sizes the per-pointer arrays; touch_ptr is written out with two entries, so it must change
	 * together with this value.
	 */
	private static final int MAX_TOUCHES = 2;
	
	private MainActivity activity;
	/**
	 * indraw is raised while onDraw runs so destroy can wait for the frame; isdestroy stops
	 * drawing and touch handling.
	 */
	private boolean indraw = false;
	private boolean isdestroy = false;
	/**
	 * time is milliseconds since start_time, which is reset once assets finish loading; last_time
	 * holds the previous frame's time.
	 */
	private long time = 0;
	private long last_time = 0;
	private long start_time;
	
	private boolean loaded = false;
	private boolean initialized = false;
	
	private boolean[] pause_tapped = new boolean[MAX_TOUCHES];
	private float[] mousex = new float[MAX_TOUCHES];
	private float[] mousey = new float[MAX_TOUCHES];
	private boolean swipe_active[] = new boolean[MAX_TOUCHES];
	private long swipe_time = -10000;
	/**
	 * Maps each touch slot to a MotionEvent pointer id; -1 marks a free slot.
	 */
	private int[] touch_ptr = {-1, -1};
	private boolean back_tapped = false;
	private boolean destroyed = false;
	/**
	 * closeScreen sets close_page and close_time; start_menu or to_level then picks where onDraw
	 * goes once the exit animation ends.
	 */
	private boolean close_page = false;
	private long close_time = 0;
	private boolean start_menu = false;
	private boolean to_level = false;
	private boolean to_omnitrix = false;
	private boolean to_gadgets = false;
	
	/**
	 * Element currently pressed. Pressing the centred level card also sets this to start, so a tap
	 * on that card acts like the Start button.
	 */
	private AnimatedElement focus = null;
	private List<AnimatedElement> aelist;
	private List<AnimatedElement> level_list;
	private int max_world;
	
    /**
     * ref_x is the scroll offset in reference units, where card i is centred when ref_x equals i
     * times the scaled spacing. vel_x is units per millisecond from the last drag step.
     */
    private float ref_x = 0;
    private float vel_x = 0;
    private float prev_x = 0;
    private long prev_time = System.currentTimeMillis();  
	private AnimatedElement start;
    private AnimatedElement back;
    private AnimatedElement[] levels;
    
    private float scale;
    /**
     * Card spacing for a 1536-unit-high reference, rescaled by height/1536 in setPositions.
     */
    private float spacing = 700;
    /**
     * -1 means a finger is dragging and no snap target has been chosen yet.
     */
    private int level_target = 0;
    private float snap_pos;
    private long snap_time  = 0;
    
    /**
     * True when the centred card's index is at most max_world, which decides whether Start is
     * drawn as enabled.
     */
    boolean start_active = true;
    
	private static int[] resources = new int[] {
	};
	
	private static int[] level_res = new int[] {
		R.drawable.levelselect_bgmarathon,
		R.drawable.levelselect_bg1,
		R.drawable.levelselect_bg2,
		R.drawable.levelselect_bg3,
		R.drawable.levelselect_bg4,
		R.drawable.levelselect_bg5,
	};
	
    /**
     * Reads the highest unlocked world from preferences. If the tutorial_16 flag is not set,
     * tutorial flags 1 to 16 and max_world are cleared. The field was read before that reset, so
     * this instance keeps the earlier value.
     */
    public SelectView(MainActivity context) {
        super(context);
        this.activity = context;
        this.start_time = System.currentTimeMillis(); 
        
        aelist = new LinkedList<AnimatedElement>();
		level_list = new LinkedList<AnimatedElement>();
        
		for(int r: resources)
			activity.getAssetLoader().load(r, 1);
    	
		max_world = activity.getSharedPref().getInt("max_world", 0);
    	if (!activity.getSharedPref().getBoolean("tutorial_"+16, false)) {
	    	for(int i=1;i<=16;i++)
    			activity.getPrefEditor().putBoolean("tutorial_"+i, false);
    		
    	    activity.getPrefEditor().putInt("max_world", 0);          
	    	activity.getPrefEditor().commit();
    	}
    }

    /**
     * Runs only once because of the destroyed flag. It raises isdestroy so drawing and touch stop,
     * and sleeps 200 ms if a frame is still drawing. It unloads the button elements only when
     * loadMenu has created them.
     */
    @Override
    public void destroy() {
    	if (!destroyed) {
    		isdestroy = true;
    		destroyed = true;
    		
    		if (indraw)
	    		try {
	    			Thread.sleep(200);
	    		} catch (Exception ex) {}
	    		
    		if (back != null) {
	    		for(AnimatedElement ae: aelist)
	    			ae.unload();
    		}
    		
    		for(int r: resources)
    			activity.getAssetLoader().unload(r);
    		
    		if (levels != null)
	    		for(AnimatedElement ae: levels)
	    			ae.unload();
    	}
    }
    
    /**
     * Ignored while a tutorial dialog is active or the screen is already closing; otherwise the
     * exit animation leads to the menu.
     */
    @Override
    public boolean onBack() {
    	if (activity.getTutorialIndex() <= 0 && !close_page) {
    		closeScreen();
    		start_menu = true;
    	}
    	return false;
    }
    
    public void loadResources(Canvas canvas, float scale) {
    	float aspect = (float)canvas.getWidth()/(float)canvas.getHeight();

    	loadMenu(canvas, scale, 200);
    }
    
    /**
     * Element positions are fractions of the screen. Back's x is divided by aspect, so its offset
     * tracks screen height rather than width. Cards start at the origin because setPositions sets
     * their x every frame. Elements are appended to the lists, so this must run only once.
     */
    public void loadMenu(Canvas canvas, float scale, long load_time) {
    	float aspect = (float)canvas.getWidth()/(float)canvas.getHeight();
    	float ratio = (1.7777778f - aspect)/0.44444442f;
    	start = new AnimatedElement(activity.getAssetLoader(), R.drawable.button_641_blank, 0.5f, 0.8098958f, canvas.getWidth()/scale, canvas.getHeight()/scale, AnimatedElement.Animation.SCALE_UP, 200);
    	back = new AnimatedElement(activity.getAssetLoader(), R.drawable.opening_button_back, 0.107421875f/aspect, 0.91015625f, canvas.getWidth()/scale, canvas.getHeight()/scale, AnimatedElement.Animation.SCALE_UP, 300);
    	
    	levels = new AnimatedElement[level_res.length];
    	for(int i=0;i<levels.length;i++) {
    		levels[i] = new AnimatedElement(activity.getAssetLoader(), level_res[i], 0.0f, 0.0f, canvas.getWidth()/scale, canvas.getHeight()/scale, AnimatedElement.Animation.FLY_TOP, 0);
    		level_list.add(levels[i]);
    	}
    	
    	aelist.add(back);
    	aelist.add(start);
    }
    
    /**
     * With height 1152, space is 700*1152/1536 = 525, so with six cards ref_x is clamped to
     * [-262.5, 2887.5]. While any slot is swiping, snap_time follows time, so easing restarts from
     * zero on release. On the first ungripped frame the target projects 250 ms of velocity: ref_x
     * 600 with vel_x 1 gives round(850/525) = 2.
     */
    public void setPositions(float width, float height) {
    	float space = spacing*height/1536.0f;
    	
    	long diff = time - last_time;
    	long sdiff = time - snap_time;
    	if (sdiff < 0)
    		sdiff = 0;

    	if (ref_x < -space/2)
    		ref_x = -space/2;
    	else if (ref_x > levels.length*space - space/2)
    		ref_x = levels.length*space - space/2;
    	
    	boolean gripped = false;
    	for(int i=0;i<swipe_active.length;i++)
    		if (swipe_active[i])
    			gripped = true;
    	
    	if (!gripped) {
    		if (level_target == -1) {
    	    	snap_pos = ref_x;
    			
    			level_target = Math.round((ref_x + vel_x*250)/space);
    			
    			if (level_target < 0)
    				level_target = 0;
    			else if (level_target >= levels.length)
    				level_target = levels.length-1;
    		}
    		
    		// Quadratic ease-out over 500 ms from snap_pos to the target slot; at 250 ms prog is 1
    		// - 0.5^2 = 0.75.
    		float prog = 1.0f - (float)Math.pow(1.0f - Math.min(sdiff/500.0f, 1.0f), 2.0);
    		ref_x = level_target*space*prog + snap_pos*(1-prog);
    		
    		if (prog < 0.999f)
    			callInvalidate();
    	} else {
    		snap_time = time;
    		level_target = -1;
    	}

    	for(int i=0;i<levels.length;i++) {
    		// Each card's x is its distance from the scroll position over width, so the current
    		// card lands at exactly 0. Once prog is 1, snap_pos is multiplied by 0, and the
    		// equality checks on getX(time) in onDraw and onTouchEvent can match.
    		levels[i].setX((i*space - ref_x)/width);
    	}
    	
    }
    
    /**
     * When to_level is set, the chosen card at level_target stays on screen while the others
     * animate out. Callers must set to_level and level_target before calling this.
     */
    public void closeScreen() {
    	close_time = time;
    	close_page = true;
    	
    	if (back != null) {
    		for(AnimatedElement ae: aelist) {
    			ae.animateOut(time);
    		}
    		
    		for(int i=0;i<levels.length;i++)
    			if (to_level) {
    				if (i != level_target)
    					levels[i].animateOut(AnimatedElement.Animation.SCALE_UP, time);
    			} else
    				levels[i].animateOut(AnimatedElement.Animation.SCALE_UP, time);
    	}
    }
    
    @Override
    public void onDraw(Canvas canvas) {
    	indraw = true;
    	
		if (!isdestroy) {
	    	// In portrait the frame only invalidates and waits for a landscape size.
	    	if (getWidth() < getHeight()) {
	    		invalidate();
	    	} else {
	    		// Reset things
	    		boolean animating = false;
	        	Paint paint = activity.getPaint();
	    		canvas.save();
	    		// Scale: canvas height relative to a 1152 unit high layout
	    		scale = ((float)canvas.getHeight()*(float)MainActivity.bfo.inSampleSize/Params.BASE_HEIGHT);
	    		float aspect = (float)canvas.getWidth()/(float)canvas.getHeight();
	       		float width = Params.BASE_HEIGHT * aspect/MainActivity.bfo.inSampleSize;
	       		float height = Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize;
	
	       		float ratio = (1.7777778f - aspect)/0.44444442f;
	
	    		canvas.scale(scale, scale);
	       		
	    		if (!initialized) {
	    			loadResources(canvas, scale);
	    			initialized = true;
	    		}
	    		
	    		// Restarting the clock here makes entry animations begin once assets are ready,
	    		// not when the view was built.
	    		if (!loaded && activity.getAssetLoader().isCurrent()) {
	    			loaded = true;
	    			start_time = System.currentTimeMillis();
	    		}
	    		
	    		time = System.currentTimeMillis() - start_time;
	    		
	    	// Dialog 33 keeps being requested until its preference flag is set.
	    	if (!activity.getSharedPref().getBoolean("tutorial_33", false)) {
	    		activity.loadDialog(33, Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize * canvas.getWidth() / canvas.getHeight(), Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize, paint);
	    	}
	    		
	    		setPositions(width, height);

	    		Bitmap bg = activity.getAssetLoader().get(R.drawable.opening_background);
	    		Bitmap topbmp = activity.getAssetLoader().get(R.drawable.opening_toppattern);
	    		Bitmap bottombmp = activity.getAssetLoader().get(R.drawable.opening_bubbles);
	    		
				if (bg != null && topbmp != null && bottombmp != null) {
					canvas.drawBitmap(bg, 0, 0, paint);
					canvas.drawBitmap(topbmp, width-topbmp.getWidth(), 0, paint);
					canvas.drawBitmap(bottombmp, width-bottombmp.getWidth(), height-bottombmp.getHeight(), paint);
				}
					
		    	if (loaded) {
		    		// Render elements
		    		paint.setColor(Color.WHITE);

					canvas.save();
					// Cards are drawn around the screen centre. scf is twice a factor that falls
					// with distance: 2 at the centre, 1.7 at height/2, and 1.4 from height onward.
					// The card hit tests in onTouchEvent divide by 2 to match.
					canvas.translate(width/2, height/2);
		    		for(int i=0;i<levels.length;i++) {
		    			if (levels[i].getX(time) == 0) {
		    				start_active = (max_world >= i);
		    			}
		    			
		    			canvas.save();

		    			float scf = 2*Math.max(0.7f, 1.0f - 0.3f*Math.abs(levels[i].getX(time))/height);
		    			canvas.scale(scf, scf);
						// Locked worlds (index above max_world) keep the dark filter; only the
						// pressed centred card has it cleared after rendering.
						if ((focus == start && levels[i].getX(time) == 0) || max_world < i) {
			    			levels[i].setFilter(Params.filter_dark);
			    			paint.setColor(0xFF808080);
		    			} else {
			    			paint.setColor(Color.WHITE);
		    			}
			    		levels[i].render(canvas, paint, time);
						if (focus == start && levels[i].getX(time) == 0)
							levels[i].setFilter(null);
						
						canvas.translate(levels[i].getX(time), levels[i].getY(time));
						
						if (levels[i].getElapsed(time) > 0) {
					    	String btn_text = activity.getResources().getString(LEVEL_STR[i]);
					    	paint.setTypeface(activity.getEarthman());
					    	paint.setTextAlign(Align.CENTER);
					    	paint.setTextSize(124*height/1536.0f);
					    	// Shrinks the label to fit 656 reference units: with a width of 800 at
					    	// size 124 and a limit of 656, the size becomes 124*656/800 ≈ 101.7.
					    	paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(btn_text),656*height/1536.0f)/paint.measureText(btn_text));
						
							// The 0.5 cancels the doubled card scale, and the label grows
							// vertically over the card's first 200 ms.
							canvas.scale(0.5f, Math.min(1.0f, levels[i].getElapsed(time)/200f)/2);
					    	canvas.drawText(btn_text, 0, 294*height/1536.0f + paint.getTextSize()*0.28f, paint);
						}
						
		    			canvas.restore();
		    		}
					canvas.restore();

					paint.setColor(Color.WHITE);
					
		    		for(AnimatedElement ae: aelist) {
		    			if (ae == focus || (ae == start && !start_active))
		    				ae.setFilter(Params.filter_dark);
		    			// render returns false while an element is still animating, which keeps
		    			// frames coming.
		    			if (!ae.render(canvas, paint, time)) animating = true;
		    			if (ae == focus || (ae == start && !start_active))
							ae.setFilter(null);
		    		}

		    		if (start.getElapsed(time) > 0) {
			    		if (start_active) {
			    			paint.setColor(Color.WHITE);
			    		} else {
			    			paint.setColor(0xFF808080);
			    		}
				    	String btn_text = activity.getResources().getString(R.string.start);
				    	paint.setTypeface(activity.getPiekos());
				    	paint.setTextAlign(Align.CENTER);
				    	paint.setTextSize(start.getHeight()*0.8f);
				    	paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(btn_text),start.getWidth()*0.65f)/paint.measureText(btn_text));
				    	canvas.save();
				    	canvas.translate(start.getX(time), start.getY(time));
						canvas.scale(1, Math.min(1.0f, start.getElapsed(time)/200f));
			    		canvas.drawText(btn_text, 0, paint.getTextSize()*0.28f, paint);
				    	canvas.restore();
		    		}

		    	    paint.setColor(Color.WHITE);
		    	    
		    		String results_text = activity.getResources().getString(R.string.select_starting_location);
			    	paint.setTypeface(activity.getPiekos());
			    	paint.setTextAlign(Align.CENTER);
			    	paint.setTextSize(256*height/1536.0f);
			    	paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(results_text),1200*height/1536.0f)/paint.measureText(results_text));

			    	canvas.save();
			    	// The title slides down over the first 200 ms and slides up after the close
			    	// animation has run 200 ms.
			    	if (close_page && time > close_time + 200)
			    		canvas.translate(0, -height/4.0f*(time - close_time - 200)/200);
			    	else if (time < 200)
			    		canvas.translate(0, -height/4.0f*(200 - time)/200);

			    	float textX = (aspect - 0.4231771f)*height;
		    		canvas.drawText(results_text, textX, 65*height/1536.0f + paint.getTextSize()*0.5f, paint);
			    	canvas.restore();
		    		

					// While a tutorial step is active the whole screen is dimmed behind the
					// dialog.
					if (activity.getTutorialIndex() > 0) {
						paint.setColor(0x80000000);
						canvas.drawPaint(paint);
						paint.setColor(Color.WHITE);
					}
					
		    		activity.drawDialog(canvas, paint);
					
			    	canvas.restore();
			    	
			    	last_time = time;
	        	    indraw = false;
	        	    // The screen leaves 500 ms after closeScreen. Until then frames keep coming
	        	    // while anything animates or the page is closing; otherwise the view is
	        	    // redrawn after 50 ms when getDelays returns 0.
	        	    if (close_page && close_time + 500 < time) {
	        	    	if (start_menu)
	        	    		activity.openMenu();
	        	    	else if (to_level) {
	        	    		activity.startLevel(level_target);
	        	    	}
	        	    } else if (isdestroy) {
	        	    	destroy();
	        	    } else if (animating || close_page) {
	        	    	callInvalidate();
	        	    } else if (getDelays() == 0) {
	        	    	postInvalidateDelayed(50);
	        	    }
		    	} else {
					// Until assets are loaded, the view polls every 50 ms.
					postInvalidateDelayed(50);
		    	}
	    	}
		}
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Touches are ignored until loaded and initialized, and once the screen is closing.
    	if (!isdestroy && loaded && initialized && !close_page) {
        	boolean handled = false;
        	
        	int index = MotionEventCompat.getActionIndex(event);
        	int ptr = event.getPointerId(index);
        	float x, y;
        	
        	// Pointers with an action index of 2 or more are ignored. Below, a known pointer id
        	// reuses its slot and a new one takes the first free slot.
        	if (index < MAX_TOUCHES) {
				callInvalidate();

				x = MotionEventCompat.getX(event, index);
				y = MotionEventCompat.getY(event, index);
				
				boolean found_index = false;
				for(int i=0;i<touch_ptr.length;i++) {
					if (touch_ptr[i] == ptr) {
						index = i;
						found_index = true;
						break;
					}
				}
				if (!found_index)
					for(int i=0;i<touch_ptr.length;i++) {
						if (touch_ptr[i] == -1) {
							index = i;
							touch_ptr[i] = ptr;
							break;
						}
					}
				
				switch(MotionEventCompat.getActionMasked(event)) {    	

					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN:
						swipe_active[index] = false;
						
						// During tutorial steps 33 and 34, presses go only to the dialog.
						if (activity.getTutorialIndex() == 33 || activity.getTutorialIndex() == 34) {
							if (activity.dialogInRange(x/scale, y/scale)) {
								activity.pressDialogButton();
							}
							
							handled = true;
							break;
						}

						if (focus == null && !close_page) {
							// Buttons are hit-tested in layout units. Failing that, cards are
							// tested in carousel coordinates: centre origin, halved for the
							// doubled scale. Only the centred card counts.
							focus = AnimatedElement.findCollision(aelist, x/scale, y/scale);

							if (focus == null) {
								AnimatedElement collision = AnimatedElement.findCollision(level_list, (x - getWidth()/2)/scale/2, (y - getHeight()/2)/scale/2);
								if (collision != null && collision.getX(time) == 0) {
									focus = start;
									mousex[index] = x;
									mousey[index] = y;
								}
							}
								
							// Back always stays focused. Start, or a press on the centred card, is
							// dropped unless the centred world is unlocked.
							boolean world_found = false;
							
							if (focus != start)
								world_found = true;
							
							for(int i=0;i<levels.length;i++) {
								if ((focus == start && levels[i].getX(time) == 0) && (max_world >= i)) {
									world_found = true;
									break;
								}
								
							}
							
							if (!world_found)
								focus = null;
							
							if (focus == start) {
					    		activity.getSounds().playEffect(R.raw.startbutton);
							} else if (focus != null) {
					    		activity.getSounds().playEffect(R.raw.standard_click);
							}
							
							// A press on nothing starts a swipe from this point.
							if (focus == null) {
								swipe_time = last_time;
								swipe_active[index] = true;
								mousex[index] = x;
								mousey[index] = y;
							}
						}
						handled = true;
						break;
						
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
						if (activity.getTutorialIndex() == 33 || activity.getTutorialIndex() == 34) {
							activity.releaseDialogButton(); 
						} else if (focus == back) {
							closeScreen();
							start_menu = true;
						} else if (focus == start) {
							for(int i=0;i<levels.length;i++) {
								if (levels[i].getX(time) == 0) {
									if (!activity.getSharedPref().getBoolean("tutorial_28", false)) {
										RGAManager.sendEvent(new RGAEvent("FTUE", "SelectStoryMode"));
									}

									level_target = i;
									to_level = true;
									closeScreen();
									break;
								}
							}
						}
						focus = null;
						swipe_active[index] = false;
						if (index == 0 || index == 1)
							touch_ptr[index] = -1;
						break;
						
					case MotionEvent.ACTION_MOVE:
						if (activity.getTutorialIndex() == 33 || activity.getTutorialIndex() == 34) {
							if (!activity.dialogInRange(x/scale, y/scale)) {
								activity.offDialogButton();
							}
							
							handled = true;
							break;
						}

						if (focus != null) {
							if (focus != AnimatedElement.findCollision(aelist, event.getX()/scale, event.getY()/scale)) {
								// A press that began on the centred card becomes a swipe once the
								// finger leaves it or moves more than width/20 sideways, which is
								// 96 px on a 1920-px-wide screen.
								if (focus == start) {
									AnimatedElement collision = AnimatedElement.findCollision(level_list, (event.getX() - getWidth()/2)/scale/2, (event.getY() - getHeight()/2)/scale/2);
									if (collision == null || collision.getX(time) != 0 || Math.abs(mousex[index] - x) > getWidth()/20) {
										focus = null;
										swipe_time = last_time;
										swipe_active[index] = true;
										mousex[index] = x;
										mousey[index] = y;
									}
								} else
									focus = null;
								}
						} else if (swipe_active[index]) {
							prev_x = ref_x;
							// Converts finger movement to reference units, so dragging left (x
							// falling) increases ref_x and slides the cards left.
							ref_x += 1536.0f*(mousex[index] - x)/getHeight()/scale;
							// Math.max(1, ...) avoids dividing by zero when two moves arrive in
							// the same millisecond.
							vel_x = (ref_x - prev_x)/Math.max(1, System.currentTimeMillis() - prev_time);
							prev_time = System.currentTimeMillis();
							mousex[index] = x;
						}
						
						handled = true;
						break;

					default:
						handled = true;
						break;
				}
        	}
        	
        	return handled;
    	}
		return false;
        		
    }
    
}

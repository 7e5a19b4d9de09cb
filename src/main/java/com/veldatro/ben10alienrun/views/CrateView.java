/*
 * Shows a three-crate prize screen after a run. The player picks a crate, a weighted random draw
 * chooses a reward, the reward is written to shared preferences, and the screen then opens either
 * the mission-complete or the game-over screen with the run's stats. The constructor queues
 * bitmaps and loads the break-effect sprite sheet, and the first onDraw builds the crates, because
 * their placement needs the canvas aspect ratio. onDraw drives every animation from `time` and
 * schedules its own redraws. onTouchEvent and onBack share focus, crates, aelist and the reward
 * fields with it, and destroy releases what was loaded.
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
import com.veldatro.ben10alienrun.graphics.SkeletonSheet;
import com.veldatro.ben10alienrun.parameters.Params;

import java.util.LinkedList;
import java.util.List;

public class CrateView extends XView
{
	/**
	 * Number of pointers tracked at once; it sizes every per-pointer array and the slots in
	 * touch_ptr.
	 */
	private static final int MAX_TOUCHES = 2;

	private MainActivity activity;
	/**
	 * indraw is true while onDraw is running; isdestroy, set by destroy, stops drawing and makes
	 * touches be ignored.
	 */
	private boolean indraw=false, isdestroy=false;
	/**
	 * Pixels per logical unit, recomputed on each draw; touch coordinates are divided by it before
	 * hit-testing.
	 */
	private float scale;
	/**
	 * Milliseconds since start_time, updated in onDraw; touch and back handlers read this last
	 * drawn value as the current animation clock.
	 */
	private long time;
	private long start_time;
	private long last_time = 0;
	/**
	 * Becomes true once the asset loader reports it is current; start_time is reset at that moment
	 * so the intro animations start from zero.
	 */
	private boolean loaded = false;
	private boolean initialized=false;
	private boolean[] pause_tapped=new boolean[MAX_TOUCHES];
	private float[] mousex = new float[MAX_TOUCHES];
	private float[] mousey = new float[MAX_TOUCHES];

	private boolean[] swipe_active=new boolean[MAX_TOUCHES];
	private long swipe_time = -10000;

	/**
	 * Maps each slot to a pointer id, with -1 meaning free; a pointer takes a slot on its first
	 * event and frees it on release.
	 */
	private int[] touch_ptr = {-1, -1};
	private boolean back_tapped=false;

	private boolean destroyed=false;

	private boolean close_page=false;
	private long close_time=0;

	/**
	 * The three crates created by loadMenu; null until the first draw.
	 */
	private AnimatedElement[] crates;
	/**
	 * Elements rendered and hit-tested each frame; the crates are removed from it once one is
	 * chosen, and ok_btn is added.
	 */
	private List<AnimatedElement> aelist;

	/**
	 * Element under the pressed pointer, drawn darkened; cleared on release, when the pointer
	 * moves off it, and at the end of onBack.
	 */
	private AnimatedElement focus = null;
	private AnimatedElement ok_btn;
	private boolean crate_selected=false;
	/**
	 * Index of the chosen crate, -1 before a choice; reward_item indexes rewards and reward_names
	 * and is -1 until a reward is drawn.
	 */
	private int broken_crate=-1;
	private long crate_break_time=0;
	private int reward_item=-1;
	/**
	 * Highest crate index whose drop sound has played, -1 for none; set to 3 once the prize sound
	 * plays, which also blocks any further crate sounds.
	 */
	private int drop_done=-1;

	//assets contained within r.drawable, r.raw, or elsewhere
	private static int[] resources =
	{
		R.drawable.cratebash_ben10,
		R.drawable.cratebash_wordstrip,
		R.drawable.storemenu_crystalsicon,
		R.drawable.storemenu_coinicon
	};
	
	/**
	 * Bitmap per reward index; index 6 reuses the coins image and is the fixed coin grant of
	 * Params.COIN_CRATE_REWARD.
	 */
	private static int[] rewards = 
	{
		R.drawable.cratebash_magnet,  //magnet
		R.drawable.cratebash_revive,  //revive
		R.drawable.cratebash_prototruk,  //prototruk
		R.drawable.cratebash_hoverboard,  //hoverboard
		R.drawable.cratebash_coins,  //coins
		R.drawable.cratebash_duplicator,  //duplicator
		R.drawable.cratebash_coins   //will have to special treat this one
	};

	/**
	 * Parallel to rewards; the chosen name is also saved under mystery_awarded with spaces and
	 * hyphens turned into underscores.
	 */
	private static int[] reward_names =
		{
			R.string.magnet,
			R.string.instant_revive,
			R.string.proto_truk,
			R.string.hoverboard,
			R.string.extra_coins,
			R.string.duplicator,
			R.string.extra_coins   //will have to special treat this one
		};	

	/**
	 * Break effect played over the chosen crate for its first 500 ms after the break.
	 */
	private SkeletonSheet boxbreaksheet;
	
	/**
	 * Run results passed unchanged to whichever screen opens next.
	 */
	private int run_distance, run_coins, run_bonus, run_hero, background_type;

	/**
	 * Crates are not built here because their layout depends on the canvas size, which is only
	 * known in onDraw.
	 */
	public CrateView(MainActivity context, int distance, int coins, int bonus, int hero, int background)
	{
		super(context);

		activity=context;
		start_time = System.currentTimeMillis(); 

		aelist = new LinkedList<AnimatedElement>();
		
		//load all assets needed
		for (int r : resources)
			activity.getAssetLoader().load(r, 1);

		run_distance = distance;
		run_coins = coins;
		run_bonus = bonus;
		run_hero = hero;
		background_type = background;
		
		boxbreaksheet = new SkeletonSheet(activity, "boxbreak", R.drawable.boxbreak_effect_spritesheet, R.drawable.boxbreak_effect_plist,
				new String[]{ "effect" },
				new String[]{ "p1","p2","p3","p4","p5","p6","p7","p8","p9","p10" },
				-50, -55, 6.0f);
		
		boxbreaksheet.load();
	}

	/**
	 * The destroyed flag makes repeat calls do nothing. A draw in progress gets 200 ms before
	 * assets are unloaded, and the reward bitmap is unloaded only if a selection loaded one.
	 */
	@Override
	public void destroy()
	{
		if(!destroyed)
		{
			isdestroy = true;
			destroyed = true;
			if(indraw)
				try { Thread.sleep(200); } catch(Exception e) { }
			
			if (crates != null)
				for (int i = 0; i < crates.length; i++)
					crates[i].unload();
			if (ok_btn != null)
				ok_btn.unload();

			//dump everything
			for (int r : resources)
				activity.getAssetLoader().unload(r);

			boxbreaksheet.unload();
			if (reward_item != -1)
				activity.getAssetLoader().unload(rewards[reward_item]);
		}
	}

	/**
	 * Before a choice, picks the middle crate, running the same animation and reward steps as
	 * releasing a touch on a crate; after a choice, acts like pressing OK. Always returns false.
	 */
	@Override
	public boolean onBack()
	{
	
		//actually select the currently highlighted crate (or which one was last clicked on)
		if (crate_selected)
		{
			closeScreen();
		}
		else if (crates != null && crates[1] != null)
		{
			focus = crates[1];
			for (int i = 0; i < crates.length; i++) //handle crates click
			{
				if (focus == crates[i])
				{
					//need to fade out the two other crates, fade-in the clicked one, and pop up the ok button
					for (int j = 0; j < crates.length; j++)
					{
						if (j < i)
							crates[j].animateOut(AnimatedElement.Animation.FLY_LEFT, time);
						else if (j > i)
							crates[j].animateOut(AnimatedElement.Animation.FLY_RIGHT, time);
						else
							crates[j].animateOut(AnimatedElement.Animation.NONE, time);
						// The crates leave aelist so they can no longer be hit-tested, but onDraw
						// still renders them from the crates array while they animate out.
						aelist.remove(crates[j]);
					}

					crate_selected = true;
					broken_crate = i;

					// Placed at 0.5 and 0.857 of the logical screen's width and height, and it
					// scales up from the current time.
					ok_btn = new AnimatedElement(activity.getAssetLoader(), R.drawable.buttons_414_blank, 0.5f, 0.8567708f, getWidth()/scale, getHeight()/scale, AnimatedElement.Animation.SCALE_UP, time);
					aelist.add(ok_btn); 
					crate_break_time = time;
					//check if they win anything
					activity.getSounds().playEffect(R.raw.destroyobstacle1);

					//handle where the crate breaks open
					float rnd = (float) Math.random();
					float c_prob = 0.0f;
					// Cumulative weighted draw: with weights {0.5, 0.3, 0.2} and rnd 0.6, the
					// running sums are 0.5 and then 0.8, so index 1 is chosen.
					for (int g = 0; g < Params.CRATE_CONTENTS_PROBABILITY.length; g++)
					{
						c_prob += Params.CRATE_CONTENTS_PROBABILITY[g];
						if (rnd < c_prob)
						{
							reward_item = g;
							activity.getAssetLoader().load(rewards[reward_item], 1);
							// Indices below the gadget count each increment their own
							// "gadgets_<index>" counter; index 6 adds the coin reward to the saved
							// coin total instead.
							if (reward_item < Params.GADGET_PRICE.length)
							{
								activity.getPrefEditor().putInt("gadgets_" + reward_item, activity.getSharedPref().getInt("gadgets_" + reward_item, 0) + 1);
							}
							else if (reward_item == 6)
							{
								activity.getPrefEditor().putInt("coins", activity.getSharedPref().getInt("coins", 0) + Params.COIN_CRATE_REWARD);
							}
							String reward_txt = activity.getString(reward_names[reward_item]).replace(' ', '_').replace('-', '_');
							activity.getPrefEditor().putString("mystery_awarded", reward_txt);
							// Commits the counter change and the awarded name together before
							// leaving the loop.
							activity.getPrefEditor().commit();
							break;
						}
					}
				}
			}
		}

		focus = null;
		return false;
	}

	/**
	 * Runs on the first draw, after canvas.scale, so the crates get the real canvas size.
	 */
	public void loadResources(Canvas canvas, float scale) //need to run this on initial draw because we want to know the canvas size
	{
		float aspect = (float)canvas.getWidth()/canvas.getHeight();

		loadMenu(canvas, scale, 200);
	}

	/**
	 * The three crates sit at x = 0.5 + (i-1)*463/1536/aspect; at 16:9 that is about 0.330, 0.5
	 * and 0.670. The last argument staggers their drops at 200, 300 and 400.
	 */
	public void loadMenu(Canvas canvas, float scale, long load_time)
	{
		float aspect = (float)canvas.getWidth()/canvas.getHeight();

		//initialize all visible boxes
		crates = new AnimatedElement[3];

		for (int i = 0; i < crates.length; i++) //create the crates, dropping in one after another
		{
			crates[i] = new AnimatedElement(activity.getAssetLoader(), R.drawable.cratebash_crate, 
					0.5f + ((i-1)*463.0f/1536.0f / aspect), 0.45f, canvas.getWidth()/scale, canvas.getHeight()/scale, AnimatedElement.Animation.FLY_TOP, (i)*100 + 200);
			aelist.add(crates[i]); 
		}

	}

	/**
	 * onDraw uses close_time to time the exit animations and opens the next screen 500 ms later;
	 * elements are animated out only once ok_btn exists.
	 */
	public void closeScreen()
	{
		close_time = time;
		close_page = true;

		if (ok_btn != null)
		{
			for (AnimatedElement ae : aelist)
			{
				ae.animateOut(time);  //animate all the elements out
			}
		}
	}	

	@Override
	public void onDraw(Canvas canvas)
	{
		indraw=true;
		if (!isdestroy)
		{
			// In portrait, asks for another draw and returns without drawing anything.
			if(getWidth() < getHeight())   //handle the case where portrait mode casues drawing issues
			{
				invalidate();
				return;
			}

			boolean animating = false;
			Paint paint = activity.getPaint();
			canvas.save();

			//Note on resolution-independence:
			//the canvas is scaled so that its height is 1152 units, and the width takes the rest of the aspect ratio

			scale = canvas.getHeight()*MainActivity.bfo.inSampleSize/Params.BASE_HEIGHT;
			float aspect = (float)canvas.getWidth()/canvas.getHeight();
			// Logical width follows the aspect ratio, so at 16:9 it is
			// BASE_HEIGHT*1.778/inSampleSize.
			float width = Params.BASE_HEIGHT*aspect/MainActivity.bfo.inSampleSize; //width of this canvas (in scaled units)
			float height = Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize;  //height of canvas (in scaled units)
			// Equals 0 at 16:9 and 1 at 4:3.
			float ratio = (16.0f/9-aspect)/(16.0f/9-4.0f/3);

			if (crates != null)
			{
				for (AnimatedElement ae : crates)
					if (ae != null)
					{
						// Crate pulse with a 700 ms period: time%700 of 0 gives 1.1 and 350 gives
						// 1.0. It uses the previous frame's time, because time is updated further
						// down.
						ae.setScale((1.0f + (0.1f*Math.abs(350-time%700)/350.0f)));
						if (!ae.isAnimatingOut())
							animating = true;
					}
			}

			canvas.scale(scale, scale);

			// The crates are created only once, and only after the canvas scale has been applied.
			if (!initialized)
			{
				loadResources(canvas,scale);
				initialized = true;
			}

			if (!loaded && activity.getAssetLoader().isCurrent())
			{
				loaded = true;
				start_time = System.currentTimeMillis(); //reset the time
			}

			time = System.currentTimeMillis()-start_time;

			///////////// draw background

			Bitmap bg = activity.getAssetLoader().get(R.drawable.opening_background);
			Bitmap topbmp = activity.getAssetLoader().get(R.drawable.opening_toppattern);
			Bitmap bottombmp = activity.getAssetLoader().get(R.drawable.opening_bubbles);
			
			// The background is drawn only when all three bitmaps are available.
			if (bg != null && topbmp != null && bottombmp != null)
			{
				canvas.drawBitmap(bg, 0.0f, 0.0f, paint);
				canvas.drawBitmap(topbmp, width-topbmp.getWidth(), 0, paint);
				canvas.drawBitmap(bottombmp, width-bottombmp.getWidth(), height-bottombmp.getHeight(), paint);
			}

			if(!loaded)   //if not loaded yet, wait and draw again
			{
				postInvalidateDelayed(50);  //schedule another draw
			}
			else  //sprites loaded, draw the screen
			{
				paint.setColor(Color.WHITE);

				//////////////// paint ben10 ///////////////
				Bitmap ben10 = activity.getAssetLoader().get(R.drawable.cratebash_ben10);
				canvas.save();
				// Ben slides in from the left for the first 800 ms (at time 600 he is offset by
				// -height) and slides back out after closing.
				if (close_page && time > close_time)
					canvas.translate(-height*((float)(time - close_time))/200, 0); //animate moving left
				else if (time < 800)
					canvas.translate(-height*((float)(800 - time))/200, 0); //animate moving left
				canvas.drawBitmap(ben10, 0.0f, height-ben10.getHeight(), paint);
				canvas.restore();
	
				/////////////// paint ~crate name (or initial instructions)
				Bitmap strip = activity.getAssetLoader().get(R.drawable.cratebash_wordstrip);
				String msg;
				if (crate_selected)
				{
					msg = activity.getString(reward_names[reward_item]);
					if (reward_item == 6)
						 msg = msg.replace("XXX", String.valueOf(Params.COIN_CRATE_REWARD));
				}
				else
					msg = activity.getString(R.string.choose_prize);
				
				canvas.save();
				canvas.translate(width/2.0f, 0.6901041666f*height);
				// The strip stays folded until 1000 ms, opens fully by 1200, and folds shut within
				// 200 ms after closing.
				if (close_page && time > close_time)
					canvas.scale(1, (Math.max(close_time + 200 - time, 0))/200.0f); //animate the strip folding shut
				else if (time < 1200)
					canvas.scale(1, Math.max(0, (time-1000)/200.0f)); //animate the strip unfolding
				canvas.drawBitmap(strip, -strip.getWidth()/2, -strip.getHeight()/2, paint);
				paint.setTypeface(activity.getEarthman());
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setTextSize(180 * height/1536.0f);

				// Only shrinks text: the size is multiplied by min(width, limit)/width, so a
				// 3000-unit message with a 1500-unit limit is drawn at half size, and shorter ones
				// keep their size.
				paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(msg), 1500 * height/1536.0f)/paint.measureText(msg));
				canvas.drawText(msg, 0, paint.getTextSize()* 0.21f, paint);	
				canvas.restore();

				paint.setColor(Color.WHITE);

				// The darkening filter is removed after each render so it shows only on the
				// focused element this frame.
				for(AnimatedElement ae:aelist)
				{
					if (ae == focus)
						ae.setFilter(Params.filter_dark);
					if(!ae.render(canvas, paint, time))
						animating = true;
					if (ae == focus)
						ae.setFilter(null);
				}

				// A true result from render counts as the crate having landed; drop_done only
				// rises, so each crate's drop sound plays once, in index order.
				for (int i = 0; i < crates.length; i++) //render crates, playing the drop sound once each lands
				{
					if (focus == crates[i])
						crates[i].setFilter(Params.filter_dark);
					if (crates[i].render(canvas, paint, time))
					{
						if (i > drop_done)
						{
							drop_done = i;
							activity.getSounds().playEffect(R.raw.crate_drop);
						}
					}
					else
						animating = true;
					if (focus == crates[i])
						crates[i].setFilter(null);
				}

				if (ok_btn != null)
				{
					if (focus == ok_btn)
						ok_btn.setFilter(Params.filter_dark);
					ok_btn.render(canvas, paint, time);
					
					String ok_str = activity.getString(R.string.ok);
					
					canvas.save();
				    canvas.translate(ok_btn.getX(time), ok_btn.getY(time));
				    // The OK label unfolds vertically over the button's first 200 ms.
				    canvas.scale(1, Math.max(0, Math.min(ok_btn.getElapsed(time),200)/200.0f));
				
					paint.setTypeface(activity.getPiekos());
					paint.setTextAlign(Paint.Align.CENTER);
					paint.setTextSize(180 * height/1536.0f);
				
					paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(ok_str), 170 * height/1536.0f)/paint.measureText(ok_str));
					canvas.drawText(ok_str, 0, paint.getTextSize()* 0.28f, paint);
				
					canvas.restore();
					
					if (focus == ok_btn)
						ok_btn.setFilter(null);
				}
				
				/////////////// crystal and coin totals
				
				String crystal_text = activity.formatWithCommas(activity.getSharedPref().getInt("crystals", 0));
				String coin_tot_text = activity.formatWithCommas(activity.getSharedPref().getInt("coins", 0));
				

				paint.setTypeface(activity.getPiekos());
				paint.setTextAlign(Paint.Align.LEFT);
				paint.setTextSize(128 * height/1536.0f);
				paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(crystal_text), 250 * height/1536.0f)/paint.measureText(crystal_text));
				// The second rescale applies to the size already fitted for crystals, so both
				// totals share one size that keeps each within 250*height/1536.
				paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(coin_tot_text), 250 * height/1536.0f)/paint.measureText(coin_tot_text));

				canvas.save();
				// The totals slide in from the right during the first 200 ms and slide back out
				// starting 200 ms after closing.
				if (close_page && time > close_time + 200)
					canvas.translate((time - close_time - 200) * height/200, 0);
				else if (time < 200)
					canvas.translate((200 - time) * height/200, 0);

				Bitmap crystal_icon = activity.getAssetLoader().get(R.drawable.storemenu_crystalsicon); 
				Bitmap coin_icon = activity.getAssetLoader().get(R.drawable.storemenu_coinicon); 

				canvas.drawBitmap(crystal_icon, (aspect - 0.50130206f)*height - crystal_icon.getWidth(), 1460*height/1536.0f-crystal_icon.getHeight()/2, paint);
				canvas.drawBitmap(coin_icon, (aspect - 320.0f/1536)*height - coin_icon.getWidth(), 1460*height/1536.0f-coin_icon.getHeight()/2, paint);


				canvas.drawText(crystal_text, (aspect - 500.0f/1024)*height, 1460*height/1536.0f + paint.getTextSize()* 0.28f, paint);
				canvas.drawText(coin_tot_text, (aspect - 200.0f/1024)*height, 1460*height/1536.0f + paint.getTextSize()* 0.28f, paint);
				canvas.restore();


				//display results
				///////////////// RESULTS BAR					
				String results_text = activity.getResources().getString(R.string.mystery_prize);
				
				paint.setTypeface(activity.getPiekos());
			
				paint.setTextAlign(Paint.Align.CENTER);
			
				paint.setTextSize(256 * height/1536.0f);
				paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(results_text), 1200 * height/1536.0f)/paint.measureText(results_text));
			
				canvas.save();

				// The title drops in from a quarter-screen above and rises back out after closing.
				if (close_page && time > close_time + 200)
					canvas.translate(0, -height/4*(time - close_time - 200)/200);
				else if (time < 200)
					canvas.translate(0, -height/4*(200 - time)/200);

				canvas.drawText(results_text, (aspect - 0.4231771f)*height, 65*height/1536.0f + paint.getTextSize()* 0.5f, paint);
				
				canvas.restore();
				
				
				/////////////// and figure out what was won
				//draw what we just got
				if (crate_selected)
				{
					Bitmap rewardimg = activity.getAssetLoader().get(rewards[reward_item]);
					if (rewardimg != null)
					{
						canvas.save();
						// prog runs from 0 to 1 over 500 ms and moves the prize in a straight line
						// from the broken crate to (width/2, 0.45*height); at 250 ms it is
						// halfway.
						float prog = Math.min(1, (float)(time - crate_break_time)/500);
						canvas.translate(crates[broken_crate].getX(time)*(1-prog) + prog*(width/2),
								crates[broken_crate].getY(time)*(1-prog) + prog*(height*0.45f));
						canvas.drawBitmap(rewardimg, -rewardimg.getWidth()/2, -rewardimg.getHeight()/2, paint);
						canvas.restore();
						// Plays the prize sound once, at the moment the prize reaches its end
						// position.
						if (prog>0.999f && drop_done != 3)
						{
							activity.getSounds().playEffect(R.raw.prize_appear);
							drop_done = 3;
						}
					}
					// Keeps the fast redraw running for a second after the break.
					if (time - crate_break_time < 1000)
						animating = true;
				}
				
				if (crate_selected && (time - crate_break_time < 500))
				{
					canvas.save();
					canvas.translate(crates[broken_crate].getX(time), crates[broken_crate].getY(time));
					// Frame progress is elapsed/500, running from 0 to 1 across the effect's 500
					// ms.
					boxbreaksheet.getAnimation("effect").renderAtFrame(canvas, paint, ((time - crate_break_time)/0.5f)/1000.0f);
					canvas.restore();
					animating = true;
				}

				canvas.restore();

				last_time = time;
				indraw=false;  //it's free to be modified again
				
				// Opens the next screen 500 ms after closing: mission complete if any
				// mission_<i>_show flag is set, otherwise game over.
				if (close_page && close_time + 500 < time) //when the results screen is finished animating out
				{
					boolean show_mission = false;
					for (int i = 0; i < Params.TOTAL_MISSIONS; i++)
						if (activity.getSharedPref().getBoolean("mission_" + i + "_show", false))
							show_mission = true;
					
					if (show_mission)
						activity.openMissionComplete(run_distance, run_coins, run_bonus, run_hero, background_type);
					else
						activity.openGameOver(run_distance, run_coins, run_bonus, run_hero, background_type);
				}
				else if(isdestroy)
				{
					destroy();
				}
				else if(animating || close_page || time < 2000)
				{
					callInvalidate();  //we want high framerate now, so we're going to call invalidate more often
				}
				else
				{
					if(getDelays()==0)
						postInvalidateDelayed(50);  //schedule another draw
				}
			}
		}
	}

	/**
	 * Touches are ignored until assets are loaded and the crates exist, and again once closing or
	 * destroyed.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		if(isdestroy||!loaded||!initialized||close_page)
			return false;

		int action, ptr=0;
		// Pointers at index 2 or higher are dropped; action is then reused to hold the slot
		// number.
		action=MotionEventCompat.getActionIndex(event);
		ptr = event.getPointerId(action);
		if(action>=MAX_TOUCHES)
			return false;
		callInvalidate();

		float x,y;

		x=MotionEventCompat.getX(event,action);
		y=MotionEventCompat.getY(event,action);

		boolean known_ptr = false;
		// A known pointer keeps its slot and a new one takes the first free slot; if neither
		// applies, action stays as the pointer index.
		for(int t=0;t<touch_ptr.length;t++)
			if(touch_ptr[t]==ptr)
			{
				action=t;   //assign the right action number
				known_ptr = true;
				break;
			}

		if(!known_ptr)
		{
			for(int t=0;t<touch_ptr.length;t++)
			{
				if(touch_ptr[t]==-1)
				{
					action=t;
					touch_ptr[t]=ptr;
					break;
				}
			}
		}

		switch (MotionEventCompat.getActionMasked(event)) 
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				swipe_active[action]=false;

				//if we didn't just close a page
				if (focus == null && !close_page)
				{
					// Hit-testing converts the pressing pointer's position into logical units by
					// dividing by scale.
					focus = AnimatedElement.findCollision(aelist, x/scale, y/scale);

					if (focus != null)
						activity.getSounds().playEffect(R.raw.standard_click);

				}
				break;
			}

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// Releasing any pointer completes the focused element's action, because moving off
				// it would already have cleared focus.
				if (focus != null)
				{
					if (focus == ok_btn)
					{
						closeScreen();
					}
					else
					{
						for (int i = 0; i < crates.length; i++) //handle crates click
						{
							if (focus == crates[i])
							{
								//need to fade out the two other crates, fade-in the clicked one, and pop up the ok button
								for (int j = 0; j < crates.length; j++)
								{
									if (j < i)
										crates[j].animateOut(AnimatedElement.Animation.FLY_LEFT, time);
									else if (j > i)
										crates[j].animateOut(AnimatedElement.Animation.FLY_RIGHT, time);
									else
										crates[j].animateOut(AnimatedElement.Animation.NONE, time);
									aelist.remove(crates[j]);
								}

								crate_selected = true;
								broken_crate = i;

								ok_btn = new AnimatedElement(activity.getAssetLoader(), R.drawable.buttons_414_blank, 0.5f, 0.8567708f, getWidth()/scale, getHeight()/scale, AnimatedElement.Animation.SCALE_UP, time);
								aelist.add(ok_btn); 
								crate_break_time = time;
								//check if they win anything
								activity.getSounds().playEffect(R.raw.destroyobstacle1);

								//handle where the crate breaks open
								float rnd = (float) Math.random();
								float c_prob = 0.0f;
								for (int g = 0; g < Params.CRATE_CONTENTS_PROBABILITY.length; g++)
								{
									c_prob += Params.CRATE_CONTENTS_PROBABILITY[g];
									if (rnd < c_prob)
									{
										reward_item = g;
										activity.getAssetLoader().load(rewards[reward_item], 1);
										if (reward_item < Params.GADGET_PRICE.length)
										{
											activity.getPrefEditor().putInt("gadgets_" + reward_item, activity.getSharedPref().getInt("gadgets_" + reward_item, 0) + 1);
										}
										else if (reward_item == 6)
										{
											activity.getPrefEditor().putInt("coins", activity.getSharedPref().getInt("coins", 0) + Params.COIN_CRATE_REWARD);
										}
										String reward_txt = activity.getString(reward_names[reward_item]).replace(' ', '_').replace('-', '_');
										activity.getPrefEditor().putString("mystery_awarded", reward_txt);
										activity.getPrefEditor().commit();
										break;
									}
								}
							}
						}
					}

				}

				// Clears focus and frees this pointer's slot for the next touch.
				focus = null;
				swipe_active[action]=false;
				touch_ptr[action]=-1;
				return false;

			case MotionEvent.ACTION_MOVE:

				//if any aelements were selected, but no longer pressed, unselect them
				if (focus != null && focus != AnimatedElement.findCollision(aelist, event.getX()/scale, event.getY()/scale))
					focus = null;


				return true;
		}

		return true;
	}
}

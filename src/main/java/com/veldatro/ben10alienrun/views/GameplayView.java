/*
 * Draws one run of the game and turns touches into actions on the GameModel. Each onDraw refreshes
 * the model, lets the Scene draw the world (or a loading screen until its launch transition ends),
 * then layers the HUD, the OMNI button and alien wheel, the gadget picks, tutorial dialogs and the
 * pause, continue and quit screens, and schedules the next frame with postInvalidateDelayed.
 * onTouchEvent shares state with drawing: the focus element, the per-slot tap flags, on_alien and
 * the screen flags. A press sets that state, the frame renders it, and a release or a later frame
 * acts on it. The HUD is built on the first frame because it needs the canvas size, and touches
 * are ignored until that frame and the launch transition have happened. Resources loaded here are
 * unloaded when their screen closes or in destroy.
 */
package com.veldatro.ben10alienrun.views;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

import com.app.pokktsdk.PokktManager;
import com.veldatro.ben10alienrun.R;
import com.veldatro.ben10alienrun.activities.MainActivity;
import com.veldatro.ben10alienrun.animated.AnimatedElement;
import com.veldatro.ben10alienrun.animated.AnimatedElement.Animation;
import com.veldatro.ben10alienrun.graphics.Scene;
import com.veldatro.ben10alienrun.models.GameModel;
import com.veldatro.ben10alienrun.parameters.Params;
import com.veldatro.plugins.rga.RGAEvent;
import com.veldatro.plugins.rga.RGAManager;

import java.util.LinkedList;
import java.util.List;

/**
 * A custom view representing the gameplay. Contains a simulation 
 * and handles touch input.
 * @see XView, GameModel
 *
 */
public class GameplayView extends XView 
{
	/**
	 * Source of the asset loader, shared preferences, sounds, fonts, paint and tutorial dialogs
	 * that the drawing and touch paths go through.
	 */
	private MainActivity activity; //A pointer to the main activity
	
	/**
	 * Replaced in onDraw when the scene's transitionOut hands back a model for the next
	 * background, so it must not be held in a local across frames.
	 */
	private GameModel model; //The internal game model
	
	private Scene scene; //The internal scene
	
	/**
	 * Set at the top of onDraw and cleared only on its last line; the early returns leave it set
	 * until a later frame runs to the end. destroy reads it to decide whether to wait before
	 * unloading.
	 */
	private boolean indraw = false; //A boolean denoting if ondraw is being called
	
	private boolean isdestroy = false; //A boolean denoting if the view is to be destroyed
	
	/**
	 * Copied from model.getTime() each frame; the in-play animations, pulses and easing below are
	 * keyed to it.
	 */
	private long time = 0; //The simulation time in milliseconds
	
	/**
	 * Together with time, gives the per-frame step used to ease the charge ring, cover and popout
	 * and to pace the next redraw.
	 */
	private long last_time = 0; //The simulation time of the previous frame in milliseconds
	
	/**
	 * Set when the scene first reports its launch transition done, and cleared again on a
	 * background teleport; touches are ignored while it is false.
	 */
	private boolean loaded = false; //A boolean denoting if the Gameplay object has started
	
	/**
	 * Guards the one-time call to loadResources from the first frame that has a canvas; touches
	 * are ignored until then because the HUD elements do not exist yet.
	 */
	private boolean initialized = false; //A boolean denoting if the elements have been initialized
	
	/**
	 * Indexed by touch slot (0 or 1, from touch_ptr), not by pointer id, so two fingers are
	 * tracked apart; onDraw darkens the button while any slot is set.
	 */
	private boolean[] pause_tapped = new boolean[MAX_TOUCHES]; //A boolean denoting if a touch corresponding to the pause button has occured
	
	private boolean[] omnitrix_tapped = new boolean[MAX_TOUCHES]; //A boolean denoting if a touch corresponding to the OMNI button has occured
	
	private boolean omnitrix_open = false; //A boolean denoting if the OMNI transparent cover is being opened
	
	private boolean omnitrix_closing = false; //A boolean denoting if the OMNI transparent cover is closing
	
	/**
	 * Starts far in the past, so the timing sums that use it see a long-finished opening until the
	 * first tap sets it.
	 */
	private long omnitrix_open_time = -10000; //The simulation time at which it started to open
	
	private AnimatedElement pause; //The pause button
	
	private AnimatedElement omnitrix; //The OMNI button
	
	private AnimatedElement cover; //The transparent cover of the OMNI button, which fades away to reveal the heads
	
	private AnimatedElement popout; //The glass that pops out
	
	private AnimatedElement wheel; //The heads wheel of the OMNI button
	
	private AnimatedElement head; //The head that rests above the OMNI button
	
	private AnimatedElement headglow; //The glow surrounding the head
	
	private AnimatedElement health; //The health bar
	
	private AnimatedElement distance; //The distance bar
	
	private AnimatedElement coins; //The coins bar
	
	private AnimatedElement[] gadgets; //The gadget list, displayed at the beginning
	
	private float scale; //The ratio of the height of the current render target to the default
	
	private float display_charge = 0; //The omnitrix charge that is currently displayed
	
	private float old_charge = 0; //The last computed charge
	
	/**
	 * -1 means no selection and the head hidden; 0 means the wheel was opened but no head is
	 * chosen yet; 1 to 5 index alien_face, alien_face_glow and alien_heads as the value minus one.
	 */
	private int on_alien = -1; //The currently displayed head
	
	private float[] mousex = new float[MAX_TOUCHES]; //The last recorded x position of the mouse button press
	
	private float[] mousey = new float[MAX_TOUCHES]; //The last recorded y position of the mouse button press
	
	/**
	 * Armed on a press away from the OMNI button and disarmed on release or once a rightward drag
	 * triggers model.swipe, so one drag swipes at most once.
	 */
	private boolean[] swipe_active = new boolean[MAX_TOUCHES]; //A boolean denoting if a swipe has not been registered
	
	private long swipe_time = -10000; //The simulation time of the last potential swipe
	
	/**
	 * Each slot holds an Android pointer id, or -1 when free; its length matches MAX_TOUCHES.
	 */
	private int[] touch_ptr = {-1, -1}; //A list of touch pointers that are currently registered
	
	/**
	 * Slot whose release calls model.endJump, so lifting a second finger does not cut short a jump
	 * started by the first.
	 */
	private int jump_index = 0; //The index of the touch that corresponds to the jump
	
	private boolean pause_loaded = false; //A boolean denoting if the pause resources have been loaded
	
	/**
	 * Origin of ptime, the wall-clock timeline of the pause, continue and quit screens, which runs
	 * independently of the model time.
	 */
	private long pause_time; //The system time at which the pause/quit/continue screen was opened
	
	/**
	 * Loaded when the pause screen opens and unloaded when it closes or in destroy; the continue
	 * screen loads resources_continue instead, and on_continue says which set is in memory.
	 */
	static private int[] pause_resources = //The pause resources to be loaded
		{
			R.drawable.opening_toppattern, R.drawable.continue_canvas, 
			R.drawable.icon_music, R.drawable.icon_sound,
			R.drawable.soundmusic_slider
		};

	/**
	 * Buttons of whichever pause or continue screen is up; hit-tested with findCollision and
	 * emptied when the close animation ends.
	 */
	private List<AnimatedElement> aelist; //The list of elements used in the pause/quit/continue screen
	
	private boolean close_page = false; //A boolean denoting if the pause/quit/continue screen is closing
	
	/**
	 * On the ptime clock, so the close animations compare ptime against it.
	 */
	private long close_time = 0; //The time at which the pause/quit/continue screen started to close
	
	private AnimatedElement to_menu; //The button to go back to the menu
	
	private AnimatedElement to_play; //The button to continue the game
	
	private AnimatedElement to_restart; //The button to restart the game
	
	private AnimatedElement sound; //The button to turn the sound on/off
	
	private AnimatedElement music; //The button to turn the music on/off
	
	private AnimatedElement quitcanv; //The quit confirmation canvas
	
	private AnimatedElement quityes; //The quit yes button
	
	private AnimatedElement quitno; //The quit no button
	
	/**
	 * Holds quitcanv, quityes and quitno only while a quit or restart confirmation is up.
	 */
	private List<AnimatedElement> quitlist; //The list of all the quit confirmation elements
	
	/**
	 * Element under the finger since the press. Moves off it clear it and every release resets it
	 * to null, so a released action fires only if the finger stayed on the element.
	 */
	private AnimatedElement focus = null; //The currently focused element
	
	/**
	 * Read only when the close animation finishes in onDraw, which then stops the level and opens
	 * the menu.
	 */
	private boolean start_menu = false; //A boolean denoting if the menu must be launched on exit
	
	/**
	 * Read when the close animation finishes: on the continue screen it ends the game, on the
	 * pause screen it restarts the level.
	 */
	private boolean restart_game = false; //A boolean denoting if the game must be restarted on exit
	
	/**
	 * Makes destroy run its body once; isdestroy is set at the same moment so onDraw and
	 * onTouchEvent bail out.
	 */
	private boolean destroyed = false; //A boolean denoting if the GameplayView has been destroyed
	
	private boolean is_continue = false; //A boolean denoting if a continue scren should be shown
	
	/**
	 * Loaded instead of pause_resources when the model needs a continue; on_continue records that
	 * they are loaded.
	 */
	static private int[] resources_continue = //The continue resources to be loaded
		{
			R.drawable.opening_toppattern, R.drawable.continue_canvas, 
			R.drawable.continue_screen_revive, R.drawable.continue_timebar_empty, R.drawable.continue_timebar_full
		};
	
	/**
	 * Slot i pairs with preference gadgets_i and model.activateGadget(i); -1 marks a slot with no
	 * gadget, which stays null in gadgets.
	 */
	private int[] gadget_img = //The gadget icon list
		{
			R.drawable.gameplay_gadgetselect_magnet,-1,R.drawable.gameplay_gadgetselect_prototruk
	        ,R.drawable.gameplay_gadgetselect_hoverboard,-1,R.drawable.gameplay_gadgetselect_duplicator
	    };
	
	/**
	 * A compile-time constant, so the array fields above can use it even though they are declared
	 * first.
	 */
	static private final int MAX_TOUCHES = 2; //The max number of touches being registered
	
	/**
	 * One-based hero number; loadOmnitrix reads alien_face[last_hero-1], and loadHead updates it
	 * so the last chosen head is shown when the wheel is built again.
	 */
	private int last_hero = 1; //The hero originally displayed in the OMNI button
	
	/**
	 * An array containing all the hero head icons
	 */
	final static public int[] alien_face = 
	{
		R.drawable.gameplay_alienface_fourarms,
		R.drawable.gameplay_alienface_crashhopper,
		R.drawable.gameplay_alienface_stinkfly,
		R.drawable.gameplay_alienface_heatblast,
		R.drawable.gameplay_alienface_bloxx
	};
	
	/**
	 * An array containing all the glow images of the hero head icons
	 */
	final static public int[] alien_face_glow = 
	{
		R.drawable.gameplay_alienface_fourarms_glow,
		R.drawable.gameplay_alienface_crashhopper_glow,
		R.drawable.gameplay_alienface_stinkfly_glow,
		R.drawable.gameplay_alienface_heatblast_glow,
		R.drawable.gameplay_alienface_bloxx_glow,
	};
	
	/**
	 * A double array containing all the locked, regular, and hover images for the hero head icons
	 */
	final static public int[][] alien_heads = 
	{
		{
			R.drawable.alienwheel_locked_fourarms, 
			R.drawable.alienwheel_locked_crashhopper, 
			R.drawable.alienwheel_locked_stinkfly,
			R.drawable.alienwheel_locked_heatblast,
			R.drawable.alienwheel_locked_bloxx
		},
		{
			R.drawable.alienwheel_regular_fourarms, 
			R.drawable.alienwheel_regular_crashhopper, 
			R.drawable.alienwheel_regular_stinkfly,
			R.drawable.alienwheel_regular_heatblast,
			R.drawable.alienwheel_regular_bloxx
		},
		{
			R.drawable.alienwheel_hover_fourarms, 
			R.drawable.alienwheel_hover_crashhopper, 
			R.drawable.alienwheel_hover_stinkfly,
			R.drawable.alienwheel_hover_heatblast,
			R.drawable.alienwheel_hover_bloxx
		},
	};
			
	/**
	 * Refreshed each frame from drawDialog; while true, touches go to the tutorial branches and
	 * the model is paused, except during tutorial 16.
	 */
	private boolean tutorial_shown = false; //A boolean denoting if a tutorial is being shown
	
	/**
	 * True while resources_continue are loaded, which tells destroy and the close teardown in
	 * onDraw which set to unload.
	 */
	private boolean on_continue = false; //A boolean denoting if the prerequisites for a continue screen is satisfied
	
	/**
	 * Rebuilt in renderOmnitrix only when the displayed charge changes, then drawn every frame.
	 */
	private Path[] charge_path; //The path used to contain the omnitrix charge
	
	/**
	 * is_quit and is_restart are never both true: loadQuit sets exactly one of them and unloadQuit
	 * clears both.
	 */
	private boolean is_quit = false; //A boolean denoting if a quit confirmation screen is being shown
	
	private boolean is_restart = false; //A boolean denoting if a restart confirmation screen is being shown
	
	/**
	 * The constructor of the Gameplay View
	 * @param context the initial main activity
	 * @param gamemodel the initial game model
	 */
	public GameplayView(MainActivity context, GameModel gamemodel) {
		
		// Only prepares state here; the HUD elements need the canvas size, so they are built on
		// the first onDraw.
		super(context);
		activity = context;
		
		model = gamemodel;
		
		//Initialize the paths
		charge_path = new Path[3];
        for (int i=0; i < charge_path.length; i++)
        {
        	charge_path[i] = new Path();
        }
        
        //Load the numbers in case they have not been loaded yet
        for(int i=0;i<Params.NUMBERS.length;i++){
            // Digit and comma images for the distance and coin counters, plus the life unit;
            // destroy unloads these same ids.
            activity.getAssetLoader().load(Params.NUMBERS[i],1);
        }
        activity.getAssetLoader().load(R.drawable.comma,1);
        activity.getAssetLoader().load(R.drawable.gameplay_lifeunit_full,1);
        
        aelist = new LinkedList<AnimatedElement>();
        quitlist = new LinkedList<AnimatedElement>();
		
        model.getBackgroundType();
		// The scene is built from the model and is drawn each frame beneath the HUD.
		scene = Scene.create(gamemodel);
		
		// Six slots to line up with gadget_img; loadResources fills them, or leaves them all null
		// until tutorial 5 has been seen.
		gadgets = new AnimatedElement[6];

		//Determine if it is the first run
		first_run = !activity.getSharedPref().getBoolean("tutorial_12", false);
		
		//Preload necessary resources
		activity.getAssetLoader().preload(R.drawable.gameplay_alienwheel,1);
	}
	
	/**
	 * A public method to destroy this Gameplay View, unloading images
	 */
	@Override
	public void destroy(){
		
		// destroyed makes repeated calls do nothing; isdestroy makes any onDraw or onTouchEvent
		// that starts afterwards return at once.
		if(!destroyed){
			isdestroy = true;
			destroyed = true;
			// If a frame is being drawn, give it 200 ms before its bitmaps are unloaded.
			if(indraw){
				try{
					Thread.sleep(200);
				}
				catch(Exception e){
					
				}
			}
			// Tells the model the run ended unfinished before its resources go.
			model.endGameIncomplete();
			
			// Elements are created on the first draw, so a view never drawn has none to unload.
			// Any exception ends the cleanup here quietly.
			try{
				//Unload resources
				if(on_continue){
			        // Only one of the continue and pause resource sets is loaded at a time, so the
			        // two branches are exclusive.
			        for(int r : resources_continue){
			            activity.getAssetLoader().unload(r);
			        }
			        
			        on_continue = false;
				}
				else if(pause_loaded){
					for(int r : pause_resources){
						activity.getAssetLoader().unload(r);
					}
				}
				// The open pause or continue screen's buttons.
				for(AnimatedElement ae : aelist){
					ae.unload();
				}
				// The seven HUD elements are created together in loadResources, so a non-null
				// omnitrix means all of them exist.
				if(omnitrix != null){
			        omnitrix.unload();
			        cover.unload();
			        pause.unload();
			        popout.unload();
			        health.unload();
			        distance.unload();
			        coins.unload();
				}
		        // Both check their own fields for null, so they run whether or not the wheel or
		        // head was ever built.
		        unloadOmnitrix();
		        revertToBen();
		        
		        for(int i=0;i<Params.NUMBERS.length;i++){
		            activity.getAssetLoader().unload(Params.NUMBERS[i]);
		        }
		        activity.getAssetLoader().unload(R.drawable.comma);
		        activity.getAssetLoader().unload(R.drawable.gameplay_lifeunit_full);
		    	
		    	unloadGadgets();
		    	// The scene is dropped after its background is unloaded; getScene returns null
		    	// from then on.
		    	scene.unloadBackground();
		        scene = null;
		    	System.gc();
		    	
			}
	        catch(Exception e){
          
	        }
		}

	}
	
	/**
	 * A method to load the quit screen
	 * @param restart a boolean specifying if it is a restart confirmation
	 */
	public void loadQuit(boolean restart){
		// Positions are fractions of the view; dividing horizontal offsets by the aspect keeps
		// them a fixed distance measured in heights.
		float aspect = (float)getWidth()/(float)getHeight();
		
		// Start times are on the ptime clock, so the canvas begins scaling up now and the two
		// buttons 200 ms later.
		quitcanv = new AnimatedElement(
        		activity.getAssetLoader(),
        		R.drawable.continue_canvas, 
        		0.5f, 
        		0.5442708f,
        		getWidth()/scale, 
        		getHeight()/scale, 
        		Animation.SCALE_UP, 
        		System.currentTimeMillis() - pause_time);
        
        // At 16:9 the offset 0.1985677/1.7778 is about 0.1117, putting yes near x 0.388 and no
        // near x 0.612.
        quityes = new AnimatedElement(activity.getAssetLoader(), 
        		R.drawable.button_414_ok, 
        		0.5f - 0.1985677f/aspect,
        		0.74609375f,
        		getWidth()/scale, getHeight()/scale, Animation.SCALE_UP, System.currentTimeMillis() - pause_time + 200);
        
        quitno = new AnimatedElement(activity.getAssetLoader(), 
        		R.drawable.button_414_continue_no, 
        		0.5f + 0.1985677f/aspect,
        		0.74609375f,
        		getWidth()/scale, getHeight()/scale, Animation.SCALE_UP, System.currentTimeMillis() - pause_time + 200);
        
        // onDraw renders quitlist over the pause screen, while touches test quityes and quitno
        // directly.
        for(AnimatedElement ae:new AnimatedElement[]{quitcanv,quityes,quitno}){
        	quitlist.add(ae);
        }
    	
    	// The flag picks the title string and what a yes release sets: start_menu for quit,
    	// restart_game for restart.
    	is_quit = !restart;
    	is_restart = restart;
	}
	
	/**
	 * A method to unload the quit screen
	 */
	public void unloadQuit(){
		// Expects loadQuit to have run; each element is unloaded and removed from quitlist by
		// identity.
		for(AnimatedElement ae:new AnimatedElement[]{quitcanv,quityes,quitno}){
			ae.unload();
			quitlist.remove(ae);
		}
		
    	is_quit = false;
    	is_restart = false;
	}
	
	@Override
	public boolean onBack(){
		// Back does nothing until the launch transition has finished.
		if(loaded){
			// Back dismisses a quit dialog first, then closes the pause screen once it is up, but
			// never the continue screen. During play it pauses.
			if(model.isPaused() && model.hasStarted()){
				if(is_quit || is_restart){
					unloadQuit();
				}
				else{
					if(!is_continue && pause_loaded){
						closeScreen();
					}
				}
			}
			else{
				// Once the model reports paused and started, the next frame builds the pause or
				// continue screen.
				model.pause();
			}
		}
		// Returns false whichever branch ran.
		return false;
	}
	
	/**
	 * A method that retrieves the current scene of the gameplay view
	 * @return the current scene of the gameplay view
	 */
	public Scene getScene(){
		return scene;
	}
	
	/**
	 * A method to load all the initial resources used by the GameplayView
	 * @param canvas the current rendering canvas, used to determine scale and overall coordinates
	 * @param scale the scale of the rendering canvas
	 */
	public void loadResources(Canvas canvas, float scale){
		// Sizes come from the canvas of the first onDraw, already transformed by scale.
		float aspect = (float)canvas.getWidth()/(float)canvas.getHeight();
		pause = new AnimatedElement(activity.getAssetLoader(),
                R.drawable.gameplay_button_pause, 
                0.5f,
                0.07f,
                canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.NONE, 0);
		// Multiplying by 16/9/aspect keeps x times aspect at 0.16, a fixed distance from the left
		// edge measured in heights: x is 0.09 at 16:9 and 0.12 at 4:3. health, distance and coins
		// use the same rule from their own edge.
		omnitrix = new AnimatedElement(activity.getAssetLoader(),
				R.drawable.omnitrix_empty, 
				0.09f*(16f/9f/aspect), 
				0.85f,
				canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.NONE, 0);
		cover = new AnimatedElement(activity.getAssetLoader(),
				R.drawable.omnitrix_cover, 
				0.09f*(16f/9f/aspect), 
				0.85f,
				canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.NONE, 0);
		popout = new AnimatedElement(activity.getAssetLoader(),
				R.drawable.omnitrix_popout, 
				0.09f*(16f/9f/aspect), 
				0.85f,
				canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.NONE, 0);
		// Starts at 0.2, the smallest scale renderOmnitrix eases it back to.
		popout.setScale(0.2f);
		health = new AnimatedElement(activity.getAssetLoader(),
				R.drawable.gameplay_lifebar, 
				0.145f*(16f/9f/aspect), 
				0.08f, 
				canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.NONE, 0);
		distance = new AnimatedElement(activity.getAssetLoader(),
				R.drawable.gameplay_distancetag, 
				1f - 0.11f*(16f/9f/aspect),
				0.08f, 
				canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.NONE, 0);
		coins = new AnimatedElement(activity.getAssetLoader(),
				R.drawable.gameplay_coinstag, 
				1f - 0.087f*(16f/9f/aspect),
				0.195f, 
				canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.NONE, 0);
		// gadget_loc starts half a step s right of centre and moves back half a step per real
		// gadget, then advances a full step per placed icon. With four gadgets it starts at
		// 0.5-1.5s, placing them at 0.5-1.5s, 0.5-0.5s, 0.5+0.5s and 0.5+1.5s, centred on 0.5.
		float gadget_loc = 0.5f+0.29166666f/aspect/2;
		for(int i = 0;i < gadgets.length; i++){
			if(gadget_img[i] != -1){
				gadget_loc -= 0.29166666f/aspect/2;
			}
		}
		// Until tutorial 5 has been seen no gadget elements are made, leaving every slot null so
		// nothing is drawn or hit-tested.
		if(activity.getSharedPref().getBoolean("tutorial_5", false)){
			for(int i=0;i<gadgets.length;i++){
				if(gadget_img[i] != -1){
					gadgets[i] = new AnimatedElement(
							activity.getAssetLoader(), 
							gadget_img[i], 
							gadget_loc, 
							0.4f,
							canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.SCALE_UP, 0);
					gadget_loc += 0.29166666f/aspect;
				}
				else{
					gadgets[i] = null;
				}
			}
		}
		
	}
	
	/**
	 * A method to load the OMNI button asset
	 * @param canvas the current rendering canvas, used to determine scale and overall coordinates
	 * @param scale the scale of the rendering canvas
	 */
	public void loadOmnitrix(Canvas canvas, float scale){
		// Called again each time the wheel is rebuilt, so any previous wheel, head and glow are
		// released first.
		if(wheel != null){
			wheel.unload();
		}
		if(head != null){
			head.unload();
		}
		if(headglow != null){
			headglow.unload();
		}
		
		// Its x as a fraction of the width works out to 0.22569445 heights from the left edge on
		// any aspect.
		wheel = new AnimatedElement(activity.getAssetLoader(),
				R.drawable.gameplay_alienwheel, 
				0.22569445f * canvas.getHeight()/canvas.getWidth(),
                0.7743056f, 
                canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.NONE, 0);
		
		// last_hero must be 1 to 5 to index the face arrays.
		head = new AnimatedElement(activity.getAssetLoader(),
				alien_face[last_hero-1], 
				0.5f, 
				0.88f,
				canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.NONE, 0);
		
		headglow = new AnimatedElement(activity.getAssetLoader(),
				alien_face_glow[last_hero-1], 
				0.5f, 
				0.88f,
				canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.NONE, 0);
        
		// Head 1 is always unlocked. Any other head n is locked while preference upgrade_n is at
		// most 0; then only its locked image loads, otherwise its regular and hover images do. For
		// example upgrade_3 = 0 loads alien_heads[0][2] alone.
		for(int i=0;i<alien_heads[0].length;i++){
        	if(i+1 != 1 && activity.getSharedPref().getInt("upgrade_"+(i+1), 0) <= 0){
        		activity.getAssetLoader().load(alien_heads[0][i],1);
        	}
        	else{
        		activity.getAssetLoader().load(alien_heads[1][i],1);
        		activity.getAssetLoader().load(alien_heads[2][i],1);
        	}
        }
	}
	
	/**
	 * A method to unload the OMNI button asset
	 */
	public void unloadOmnitrix(){
		// Acts only when a wheel exists, and frees the head images by the same upgrade rule
		// loadOmnitrix used.
		if(wheel != null){
			wheel.unload();
			// A null wheel is what onDraw checks to build the wheel again when the omnitrix is
			// ready.
			wheel = null;
			
			
			for(int i=0;i<alien_heads[0].length;i++){
	        	if(i+1 != 1 && activity.getSharedPref().getInt("upgrade_"+(i+1), 0) <= 0){
	        		activity.getAssetLoader().unload(alien_heads[0][i]);
	        	}
	        	else{
	        		activity.getAssetLoader().unload(alien_heads[1][i]);
	        		activity.getAssetLoader().unload(alien_heads[2][i]);
	        	}
	        }
		}
	}
	
	/**
	 * A method to unload the initial gadget selection
	 */
	public void unloadGadgets(){
		// A null gadgets array stops the selection from being drawn or hit-tested, and makes later
		// calls do nothing.
		if(gadgets != null){
			for(int i = 0;i<gadgets.length;i++){
				if(gadgets[i] != null){
					gadgets[i].unload();
				}
			}
			gadgets = null;
		}
	}
	
	/**
	 * A method to load a head icon asset
	 * @param alien the head number that should be loaded
	 */
	public void loadHead(int alien){
		// Needs head and headglow to exist. Reselecting the current head is skipped, so dragging
		// within one band does not swap its images again.
		if(alien != on_alien){
			head.setPNG(alien_face[alien-1]);
			headglow.setPNG(alien_face_glow[alien-1]);
			on_alien = alien;
			// Remembered so the next loadOmnitrix shows the same head.
			last_hero = on_alien;
		}
	}
	
	/**
	 * A method to revert the current head back to Ben, and unloading the currect head asset
	 */
	public void revertToBen(){
		// Clears the selection and drops the head images; loadOmnitrix recreates them from
		// last_hero.
		on_alien = -1;
		if(head != null){
			head.unload();
			headglow.unload();
			head = null;
			headglow = null;
		}
	}
	
	/**
	 * A method to close off the pause/quit/continue screen
	 */
	public void closeScreen(){
		// close_time is on the ptime clock; onDraw slides and squashes the screen from it and
		// tears everything down once ptime passes close_time+500.
		close_time = System.currentTimeMillis()-pause_time;
		close_page = true;
		// to_play exists only while a pause or continue screen is built; without it there are no
		// buttons to animate out.
		if(to_play != null){
			for(AnimatedElement ae:aelist){
				ae.animateOut(close_time);
			}
		}
		
	}
	
	/**
	 * Field initialisers run before the constructor body, so the value the constructor reads from
	 * tutorial_12 is what onDraw sees; it selects the first-run tutorial set over the alien and
	 * magnet tips.
	 */
	private boolean first_run = false;
	
	/**
	 * Draws the OMNI button, its charge ring, the cover and popout, the alien wheel and the chosen
	 * head with its glow. onDraw calls it once per frame and again above the dim layer for
	 * tutorials 8, 9, 10 and 12; omnitap darkens the parts under the finger.
	 */
	private void renderOmnitrix(Canvas canvas, Paint paint, boolean omnitap){
		
		// A pressed button is darkened; otherwise a ready omnitrix with no selection pulses.
		if(omnitap){
			paint.setColorFilter(Params.filter_dark);
		}
		else if(model.omnitrixReady() && on_alien == -1){
			//Fade it according to the time, at a rate of 500 ms a pulse
			float tparam = (Math.abs(250f-time%500f)*2f/500f);
			// During tutorial 9 the pulse follows the wall clock instead of the model time.
			if(activity.getTutorialIndex() == 9){
				tparam = (Math.abs(250f-System.currentTimeMillis()%500f)*2f/500f);
			}
            // tparam is |250 - t mod 500|*2/500, a triangle going from 1 to 0 and back every 500
            // ms: 1 at t 0, 0 at 250. Red and blue scale by it while green gets (1 - tparam) of
            // the alpha added, so opaque pixels swing to full green at the trough.
            paint.setColorFilter(new ColorMatrixColorFilter(
            		new float[] {
            				tparam, 0, 0, 0, 0, 
            				0, tparam, 0, 1-tparam, 0, 
            				0, 0, tparam, 0, 0, 
            				0, 0, 0, 1, 0}));
		}
		omnitrix.render(canvas, paint, time);
		
		// display_charge moves toward the model charge by at most 0.001 per ms, a full charge in
		// one second. From 0.2 toward 0.8 with 50 ms elapsed it becomes min(0.8, 0.25) = 0.25;
		// toward 0.1 it becomes max(0.1, 0.15) = 0.15.
		display_charge = Math.max(Math.min(model.getOmnitrixCharge(), display_charge + (float)(time - last_time)*0.001f), display_charge - (float)(time - last_time)*0.001f);
		
		//Load the charge path if the charge has changed
		if(omnitrix.isLoaded() && display_charge != old_charge){
			
			// The ring lies between ovals at 0.325 and 0.4 of the button's width and height from
			// its centre; the path is rebuilt only when the bitmap is loaded, so its size is
			// known, and the shown charge has changed.
			float insize = 0.325f;
			float outsize = 0.4f;
			
			// The sweep is capped just below 360 so a full charge still yields a ring, since
			// Path.arcTo treats sweep angles modulo 360.
			float[] secsize = new float[]{0f,359.99f};

			//Create an inset and outset oval
			RectF inrect = new RectF(
					omnitrix.getX(time) - omnitrix.getWidth()*insize, 
					omnitrix.getY(time) - omnitrix.getHeight()*insize, 
					omnitrix.getX(time) + omnitrix.getWidth()*insize, 
					omnitrix.getY(time) + omnitrix.getHeight()*insize);
			RectF outrect = new RectF(
					omnitrix.getX(time) - omnitrix.getWidth()*outsize, 
					omnitrix.getY(time) - omnitrix.getHeight()*outsize, 
					omnitrix.getX(time) + omnitrix.getWidth()*outsize, 
					omnitrix.getY(time) + omnitrix.getHeight()*outsize);
			
			for(int i=0;i<1;i++){
				// The inner arc starts at 90 degrees, straight down on screen, and sweeps
				// clockwise by display_charge*360; the outer arc runs back by the same sweep, and
				// close joins them into a slice. A charge of 0.5 sweeps from 90 to 270, filling
				// the left half.
				charge_path[i].reset();
				//Draw out an arc out to where the charge is up to
				charge_path[i].arcTo(inrect, 
						90f + secsize[i], 
						Math.max(0f,Math.min(secsize[i+1], display_charge*360f - secsize[i])));
				//Finish off the shape to make it a slice
				charge_path[i].arcTo(outrect, 
						90f + secsize[i] + Math.max(0f,Math.min(secsize[i+1], display_charge*360f - secsize[i])), 
						-Math.max(0f,Math.min(secsize[i+1], display_charge*360f - secsize[i])));
				charge_path[i].close();
			}
			
			old_charge = display_charge;
		}
		// While an alien is active with under a quarter charge, the ring blinks. The period is
		// 500*(display_charge+1) ms, 500 at empty and 625 at 0.25; doubling tparam and capping it
		// at 1 holds full brightness for half of each cycle and fades out and back in the other
		// half, alpha included.
		if(model.omnitrixActive() && model.getOmnitrixCharge() < 0.25f){
			//Fade it according to the time, at a rate of 500 ms a pulse
			float tparam = (Math.abs(250*(display_charge+1)-time%(500*(display_charge+1)))*2f/(display_charge+1)/500f);
        	tparam = Math.min(2*tparam,1);
            paint.setColorFilter(new ColorMatrixColorFilter(
            		new float[] {
            				tparam, 0, 0, 0, 0, 
            				0, tparam, 0, 0, 0, 
            				0, 0, tparam, 0, 0, 
            				0, 0, 0, tparam, 0}));
		}
		// When the blink does not apply, whatever filter was set for the button also colours the
		// ring.
		paint.setColor(Color.GREEN);
		canvas.drawPath(charge_path[0], paint);
		
		//Move the 'glass' to reveal the wheel head
		if(on_alien >= 0 && model.omnitrixReady()){
			// The cover's y is turned back into a fraction of the height, moved up 0.0001 per ms
			// and held at 0.77, so it rises from 0.85 in about 800 ms, while the popout grows
			// 0.001 per ms from 0.2 to 1 over the same 800 ms.
			cover.setY(Math.max(cover.getY(time)/canvas.getHeight()*scale - (float)(time-last_time)*0.0001f, 0.77f));
			
			popout.setScale(Math.min(popout.getScale() + (float)(time-last_time)*0.001f, 1f));
		}
		else{
			// Otherwise both ease back at the same rates, to 0.85 and 0.2.
			cover.setY(Math.min(cover.getY(time)/canvas.getHeight()*scale + (float)(time-last_time)*0.0001f, 0.85f));
			
			popout.setScale(Math.max(popout.getScale() - (float)(time-last_time)*0.001f, 0.2f));
		}
		if(omnitap){
			paint.setColorFilter(Params.filter_dark);
		}
		else if(model.omnitrixReady() && head == null){
			//Fade it according to the time, at a rate of 500 ms a pulse
            float tparam = (Math.abs(250f-time%500f)*2f/500f);
            // Same 500 ms pulse as the button, here gated on head being null rather than on
            // on_alien.
            paint.setColorFilter(new ColorMatrixColorFilter(
            		new float[] {
            				tparam, 0, 0, 0, 0, 
            				0, tparam, 0, 1-tparam, 0, 
            				0, 0, tparam, 0, 0, 
            				0, 0, 0, 1, 0}));
		}
		else{
			paint.setColorFilter(null);
		}
		
		popout.render(canvas, paint, last_time);
		cover.render(canvas, paint, time);
		
		// Clears the filter so the wheel and heads start undarkened.
		paint.setColorFilter(null);
		
		//Ease the head item size out or in
		float factor = 1;
		// factor is only 0 or 1; at 0 the wheel and head are drawn at zero scale and offset by
		// 0.15 heights, which hides them.
		if(on_alien == -1){
			factor = 0;
		}
		
		// The wheel shows only while choosing: a selection state of 0 or more, and no alien
		// active.
		if(wheel != null && wheel.isLoaded() && on_alien != -1 && !model.omnitrixActive()){
			wheel.renderAt(canvas, paint, time, -canvas.getHeight()*0.15f*(1-factor), canvas.getHeight()*0.15f*(1-factor), factor, factor, 0f);
		}
		
		canvas.save();
		
		//Move to the center of the heads wheel
		canvas.translate(0.15625f*canvas.getHeight()/scale, 0.84375f*canvas.getHeight()/scale);
		
		// Each head is drawn 0.22569445 heights above the wheel centre after a rotation: 45
		// degrees for head 1, 8 for 2, -29.2 for 3, 125.7 for 4 and 84.6 for 5. Each of these
		// angles lies in the band onTouchEvent uses to pick that head.
		for(int i=0;i<alien_heads[0].length;i++){
			Bitmap alien;
        	// Same locking rule as loadOmnitrix; the chosen unlocked head uses its hover image.
        	if(i+1 != 1 && activity.getSharedPref().getInt("upgrade_"+(i+1), 0) <= 0){
        		alien = activity.getAssetLoader().get(alien_heads[0][i]);
        	}
        	else{
        		if(on_alien == i+1){
        			alien = activity.getAssetLoader().get(alien_heads[2][i]);
        		}
        		else{
        			alien = activity.getAssetLoader().get(alien_heads[1][i]);
        		}
        	}
        	// A bitmap not yet available from the loader is skipped for this frame.
        	if(alien != null && on_alien != -1 && !model.omnitrixActive()){
    			canvas.save();
    			if(i+1 == 5){
    				canvas.rotate(84.6f);
    			}
    			else if(i+1 == 4){
    				canvas.rotate(125.7f);
    			}
    			else if(i+1 == 3){
					canvas.rotate(-29.2f);
				}
    			else if(i+1 == 2){
    				canvas.rotate(8.0f);	
    			}
    			else{
    				canvas.rotate(45.0f);
    			}
	        	canvas.drawBitmap(
	        			alien, 
	        			-alien.getWidth()/2, 
	        			-0.22569445f*canvas.getHeight()/scale - alien.getHeight()/2, 
	        			paint);
	        	canvas.restore();
        	}
        }
		canvas.restore();
		
		//Render the head
		if(head != null && head.isLoaded() && on_alien != 0){
			// on_alien 0, the opened-but-unchosen state, keeps the head hidden; factor scales it
			// from nothing to full size.
			head.renderAt(canvas, paint, time, 0f, canvas.getHeight()*0.15f*(1-factor), factor, factor, 0f);
		}
		
		if(omnitap){
			paint.setColorFilter(null);
		}
		
		//Render the head glow
		if(headglow != null && headglow.isLoaded() && on_alien != 0){
			int oldalpha = paint.getAlpha();
			// Glow alpha is a 1000 ms triangle, |500 - t mod 1000|/500 of the current alpha: full
			// at 0, gone at 500. The old alpha is restored afterwards.
			paint.setAlpha((int)(oldalpha*Math.abs(500-time%1000)/500));
			headglow.renderAt(canvas, paint, time, 0f, canvas.getHeight()*0.15f*(1-factor), factor, factor, 0f);
			paint.setAlpha(oldalpha);
		}
	}
	
	/**
	 * A method to render this GameplayView
	 * @param canvas the current rendering canvas
	 */
	@Override
	public void onDraw(Canvas canvas){
		// One frame: refresh the model, handle background teleports, draw the scene or the loading
		// screen, then the HUD, tutorials and the pause, continue or quit screens, and schedule
		// the next frame.
		indraw = true;
    	
		// A portrait size, a pending destroy or model.refresh returning false ends the frame at
		// once.
		if(getWidth() < getHeight() || isdestroy || !model.refresh(time)){
    		return;
    	}
		
		//If the model has reached a background transition, teleport
		if(model.getBackgroundType() == 0 && 
				(model.getDistance() > Params.BACKGROUND_TRANSITION_DISTANCES[Params.BACKGROUND_TRANSITION_DISTANCES.length-1] && 
				(model.getDistance()-Params.BACKGROUND_TRANSITION_DISTANCES[Params.BACKGROUND_TRANSITION_DISTANCES.length-1])/Params.BACKGROUND_REPEAT_DISTANCE%Params.BACKGROUND_TRANSITION_DISTANCES.length != model.getCurrentBackground()-1 ||
				model.getDistance() < Params.BACKGROUND_TRANSITION_DISTANCES[Params.BACKGROUND_TRANSITION_DISTANCES.length-1] && 
				model.getDistance() > Params.BACKGROUND_TRANSITION_DISTANCES[model.getCurrentBackground()-1]))
		{
			// Ease the transition out
			activity.getSounds().playEffect(R.raw.start_teleport);
			// The condition above fires when type 0 backgrounds must change. Past the last
			// threshold T[n-1], the background index is (distance - T[n-1]) /
			// BACKGROUND_REPEAT_DISTANCE mod n, so with three or more thresholds, T[n-1] plus 2.5
			// repeat lengths gives 2; before that, passing the current background's own threshold
			// counts. transitionOut returns the model to use from now on, and clearing loaded
			// makes the scene run its transition before play resumes.
			model = scene.transitionOut(time);
			loaded = false;
		}
		
		Paint paint = activity.getPaint();
		// Read after refresh so all drawing in this frame uses one time.
		time = model.getTime(); //Update the time
		// The gadget selection animates out once the run has moved, and is unloaded entirely past
		// distance 10.
		if(gadgets != null && model.getDistance() > 0){
			for(int i=0;i<gadgets.length;i++){
				if(gadgets[i] != null && !gadgets[i].isAnimatingOut()){
					gadgets[i].animateOut(time);
				}
			}
			if(model.getDistance() > 10){
				unloadGadgets();
			}
		}
    	
    	// This save covers the scene transform. It is popped once the scene is drawn, or earlier on the
    	// loading screen.
    	canvas.save();
    	
    	//Translate the scene to fit the spectrum
    	canvas.translate(canvas.getWidth()*0.2f, canvas.getHeight());
		// Pixels per base unit: canvas height over BASE_HEIGHT, times
		// MainActivity.bfo.inSampleSize, the divisor applied to base-unit sizes throughout this
		// view.
		scale = canvas.getHeight()*MainActivity.bfo.inSampleSize/Params.BASE_HEIGHT;
		
		//Scale to the default resolution
		canvas.scale(scale, scale);
		
		// The first frame with a canvas builds the HUD; touches wait for this.
		if(!initialized){
			loadResources(canvas, scale);
			initialized = true;
		}
    	
    	//Render the scene
    	if(scene.render(canvas, paint)){
    		// The first time the scene reports its transition done, the model starts and the
    		// loading-screen images are released.
    		if(!loaded){
    			loaded = true;
    			// The analytics start event is sent only until tutorial 28 is recorded.
    			if(!activity.getSharedPref().getBoolean("tutorial_28", false)){
    				RGAManager.sendEvent(new RGAEvent("FTUE", "MissionStart"));
    			}
    			model.start(); //The model starts at the end of the scene transition
    			activity.getAssetLoader().unload(R.drawable.loadingimage_empty);
    			activity.getAssetLoader().unload(R.drawable.loadingimage_full);
    			activity.getAssetLoader().unload(R.drawable.missionscreen_missiontab);
    			activity.getAssetLoader().unload(R.drawable.missionscreen_tab_crystals);
        	}
    	}
    	
    	// Until loaded: at the start of a run the loading screen is drawn and retried every 50 ms;
    	// after a teleport the canvas is covered in white and the frame continues.
    	if(!loaded){
    		if(model.getDistance() <= 0){
		    	// Pops the scene transform before the full-screen fill and the screen-centred
		    	// layout.
		    	canvas.restore();
		    	paint.setColor(Color.BLACK);
		    	canvas.drawPaint(paint);
		    	
		    	Bitmap ebmp = activity.getAssetLoader().get(R.drawable.loadingimage_empty);
		    	Bitmap fbmp = activity.getAssetLoader().get(R.drawable.loadingimage_full);
		    	Bitmap missiontab = activity.getAssetLoader().get(R.drawable.missionscreen_missiontab);
		    	Bitmap missioncrystal = activity.getAssetLoader().get(R.drawable.missionscreen_tab_crystals);
		    	
		    	// The screen waits for all four bitmaps; until then it is plain black.
		    	if(ebmp != null && fbmp != null && missiontab != null && missioncrystal != null){
			    	canvas.save();
			    	canvas.scale(scale, scale);
			    	
			    	// The full image is revealed from the bottom up: at launch progress 0.25,
			    	// remain is 0.75, so only the bottom quarter of fbmp is copied onto the bottom
			    	// quarter of the empty image.
			    	float remain = 1f - scene.getLaunchProgress();
			    	
			    	// Moves to the horizontal centre and a fifth of the height, in base units.
			    	canvas.translate(
			    			Params.BASE_HEIGHT*canvas.getWidth()/canvas.getHeight()/MainActivity.bfo.inSampleSize/2, 
			    			Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize/5);
			    	
			    	canvas.drawBitmap(ebmp, -ebmp.getWidth()/2, -ebmp.getHeight()/2, paint);
			    	canvas.drawBitmap(
			    			fbmp, 
			    			new Rect(0, (int)(fbmp.getHeight()*remain), fbmp.getWidth(), fbmp.getHeight()), 
			    			new RectF(
			    					-fbmp.getWidth()/2, 
			    					-fbmp.getHeight()/2 + fbmp.getHeight()*remain, 
			    					fbmp.getWidth()/2, 
			    					fbmp.getHeight()/2), 
			    			paint);
			    	
			    	paint.setColor(Color.WHITE);
			    	
			    	//Prepare the paint
			    	String loading_text = activity.getResources().getString(R.string.loading);
		            paint.setTypeface(activity.getPiekos());
		            paint.setTextAlign(Align.CENTER);
		            // Base-unit sizes are divided by inSampleSize, matching scale above.
		            paint.setTextSize(115.2f/MainActivity.bfo.inSampleSize);
		            
		            canvas.drawText(loading_text, 0, paint.getTextSize()*2.48f, paint);
		            
		            canvas.restore();
		            
		            canvas.save();
		            canvas.scale(scale, scale);
		            
		            canvas.translate(
		            		Params.BASE_HEIGHT*canvas.getWidth()/canvas.getHeight()/MainActivity.bfo.inSampleSize/2, 
			            	Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize/2);
		            
		            // The first pass shrinks one text size so the widest of the first three
		            // unfinished missions fits 75% of the tab; each step multiplies by min(w,
		            // limit)/w and never grows. A 1000 px line against a 600 px limit cuts the
		            // size to 0.6 of itself.
		            int missions_shown = 0;
		            
		            paint.setTypeface(activity.getEarthman());
		            paint.setTextSize(missiontab.getHeight()/2);
		            
		            //Compute an appropriate text size
		            for(int i=0;i<Params.TOTAL_MISSIONS && missions_shown < 3; i++){
	                		
		            	// A mission is unfinished while its mission_i preference is unset; both
		            	// passes pick the same first three.
		            	if(!activity.getSharedPref().getBoolean("mission_"+i, false)){
	                		String txt = activity.getResources().getString(Params.MISSION_TEXT[i]).
			                		replace("X_X", activity.formatWithCommas(Params.MISSION_PARAMS[i])).
			                		replace("Y_Y", activity.formatWithCommas(Params.MISSION_PARAMS[i]+100)) +
	                				MissionView.getMissionAppendage(activity, i+1);
			                
	                		paint.setTextSize(
	                				paint.getTextSize()*
	                				Math.min(paint.measureText(txt),missiontab.getWidth()*0.75f)
	                				/paint.measureText(txt));
	                		
	                		missions_shown++;
	                	}
	                }
		            
		            float mission_size = paint.getTextSize();
		            
		            // The second pass draws those missions, each one tab height lower, in the
		            // shared size.
		            missions_shown = 0;
		            
		            //Draw out each mission's text
		            for(int i=0;i<Params.TOTAL_MISSIONS && missions_shown < 3; i++){
		                
		                if(!activity.getSharedPref().getBoolean("mission_"+i, false)){
		                	
		                	canvas.drawBitmap(missiontab, -missiontab.getWidth()/2, 0, paint);
		                	canvas.drawBitmap(missioncrystal, 
		                			missiontab.getWidth()/2 - missioncrystal.getWidth(), 0, paint);
		                	
		                	String txt = activity.getResources().getString(Params.MISSION_TEXT[i]).
			                		replace("X_X", activity.formatWithCommas(Params.MISSION_PARAMS[i])).
			                		replace("Y_Y", activity.formatWithCommas(Params.MISSION_PARAMS[i]+100)) +
	                				MissionView.getMissionAppendage(activity, i+1);
			                
			                //Prepare the paint
		                	paint.setTypeface(activity.getPiekos());
			                paint.setTextAlign(Align.CENTER);
			                paint.setTextSize(missiontab.getHeight()*0.6f);
		                	// The crystal reward is centred on the crystal icon at the tab's right
		                	// end.
		                	canvas.drawText(
		                			""+Params.MISSION_BONUS[i], 
		                			missiontab.getWidth()/2 - missioncrystal.getWidth()/2, 
		                			missiontab.getHeight()/2 + paint.getTextSize()*0.28f, 
		                			paint);
		                	
			                paint.setTypeface(activity.getEarthman());
			                paint.setTextSize(mission_size);
			                
		                	canvas.drawText(
		                			txt, 
		                			-missiontab.getWidth()*0.05f, 
		                			missiontab.getHeight()/2 + paint.getTextSize()*0.24f, 
		                			paint);
			                
		                	canvas.translate(0f, missiontab.getHeight());
		                	
		                	missions_shown++;
		                }
		            }
		            
			    	canvas.restore();
		    	}
		    	
		    	// Polls for the launch to finish; returning here skips the HUD and the final
		    	// restore, whose matching save was already popped above.
		    	postInvalidateDelayed(50);
		    	
		    	
		    	return;
	    	}
	    	// After a teleport, white covers the canvas until the scene's transition completes.
	    	paint.setColor(Color.WHITE);
	    	
	    	canvas.drawPaint(paint);
    	}
    	
    	// Ends the scene transform pushed before scene.render.
    	canvas.restore();
    	
    	// For type 0 backgrounds a white band sweeps across as a threshold nears and back as it is
    	// left, with the hero drawn on top. prog = (1 - gap/5)^2 runs from 0 five distance units
    	// away to 1 at the threshold, and the band spans (1-prog)*0.15w to (0.2+0.85*prog)w. With
    	// 2.5 units left prog is 0.25, giving 0.1125w to 0.4125w; at 1 it covers the screen.
    	if(model.getBackgroundType() == 0){
        	float cone_size = 0.05f;
        	if(
        			model.getDistance() < Params.BACKGROUND_TRANSITION_DISTANCES[Params.BACKGROUND_TRANSITION_DISTANCES.length-1] && 
        			model.getDistance() > Params.BACKGROUND_TRANSITION_DISTANCES[model.getCurrentBackground()-1]-5){
        		
        		// Approaching the current background's threshold, before the final one.
        		paint.setColor(Color.WHITE);
            	float prog = (float)Math.pow(1f-((float)Params.BACKGROUND_TRANSITION_DISTANCES[model.getCurrentBackground()-1]-model.getDistanceFractional())/5f,2);
            	canvas.drawRect(
            			new RectF((1f-prog)*(0.2f-cone_size)*canvas.getWidth(), 0, (0.2f+(0.8f+cone_size)*prog)*canvas.getWidth(), canvas.getHeight()), 
            			paint);
            	
            	scene.drawHero(canvas, paint, time, true);
            	
        	}
        	else if(
        			model.getDistance() < Params.BACKGROUND_TRANSITION_DISTANCES[Params.BACKGROUND_TRANSITION_DISTANCES.length-1] && 
        			model.getDistanceFractional() > 5 && model.getCurrentBackground() != 1 &&
        			model.getDistanceFractional() < Params.BACKGROUND_TRANSITION_DISTANCES[model.getCurrentBackground()-2]+5){
        		
        		// The first five units past the previous threshold, with prog falling back from 1;
        		// background 1 has no previous threshold.
        		paint.setColor(Color.WHITE);
            	float prog = (float)Math.pow(1f-(-(float)Params.BACKGROUND_TRANSITION_DISTANCES[model.getCurrentBackground()-2]+model.getDistanceFractional())/5f,2);
            	canvas.drawRect(
            			new RectF((1f-prog)*(0.2f-cone_size)*canvas.getWidth(), 0, (0.2f+(0.8f+cone_size)*prog)*canvas.getWidth(), canvas.getHeight()), 
            			paint);
            	
            	scene.drawHero(canvas, paint, time, true);
            	
        	}
        	else if(
        			model.getDistance() >= Params.BACKGROUND_TRANSITION_DISTANCES[Params.BACKGROUND_TRANSITION_DISTANCES.length-1] && 
        			(model.getDistance()-Params.BACKGROUND_TRANSITION_DISTANCES[Params.BACKGROUND_TRANSITION_DISTANCES.length-1]+5)/Params.BACKGROUND_REPEAT_DISTANCE%Params.BACKGROUND_TRANSITION_DISTANCES.length != model.getCurrentBackground()-1){
        		
        		// Past the final threshold, within five units of the next repeat boundary; reps
        		// counts which boundary is next.
        		paint.setColor(Color.WHITE);
        		int reps = (model.getDistance()-Params.BACKGROUND_TRANSITION_DISTANCES[Params.BACKGROUND_TRANSITION_DISTANCES.length-1])/Params.BACKGROUND_REPEAT_DISTANCE+1;
            	float prog = (float)Math.pow(1f-((float)Params.BACKGROUND_TRANSITION_DISTANCES[Params.BACKGROUND_TRANSITION_DISTANCES.length-1]+Params.BACKGROUND_REPEAT_DISTANCE*reps-model.getDistanceFractional())/5f,2);
            	canvas.drawRect(
            			new RectF((1f-prog)*(0.2f-cone_size)*canvas.getWidth(), 0, (0.2f+(0.8f+cone_size)*prog)*canvas.getWidth(), canvas.getHeight()), 
            			paint);
            	
            	scene.drawHero(canvas, paint, time, true);
            	
        	}
        	else if(
        			model.getDistance() >= Params.BACKGROUND_TRANSITION_DISTANCES[Params.BACKGROUND_TRANSITION_DISTANCES.length-1] && 
        			(model.getDistance()-Params.BACKGROUND_TRANSITION_DISTANCES[Params.BACKGROUND_TRANSITION_DISTANCES.length-1]-5+Params.BACKGROUND_TRANSITION_DISTANCES.length*Params.BACKGROUND_REPEAT_DISTANCE)/Params.BACKGROUND_REPEAT_DISTANCE%Params.BACKGROUND_TRANSITION_DISTANCES.length != model.getCurrentBackground()-1){
        		
        		// Within five units after the last repeat boundary crossed.
        		paint.setColor(Color.WHITE);
        		int reps = (model.getDistance()-Params.BACKGROUND_TRANSITION_DISTANCES[Params.BACKGROUND_TRANSITION_DISTANCES.length-1])/Params.BACKGROUND_REPEAT_DISTANCE;
            	float prog = (float)Math.pow(1f-(-(float)Params.BACKGROUND_TRANSITION_DISTANCES[Params.BACKGROUND_TRANSITION_DISTANCES.length-1]+model.getDistanceFractional()-Params.BACKGROUND_REPEAT_DISTANCE*reps)/5f,2);
            	canvas.drawRect(
            			new RectF((1f-prog)*(0.2f-cone_size)*canvas.getWidth(), 0, (0.2f+(0.8f+cone_size)*prog)*canvas.getWidth(), canvas.getHeight()), 
            			paint);
            	
            	scene.drawHero(canvas, paint, time, true);
            	
        	}
        }
    	
    	// HUD save in base units; popped by the restore near the end of the frame, or before an
    	// early return to the menu or a restart.
    	canvas.save();
    	canvas.scale(scale, scale);
    	boolean omnitap = false;
    	// A button shows pressed if either touch slot holds it.
    	for(boolean b:omnitrix_tapped){
    		if(b){
    			omnitap = true;
    			break;
    		}
    	}
    	boolean pausetap = false;
    	for(boolean b:pause_tapped){
    		if(b){
    			pausetap = true;
    			break;
    		}
    	}
    	
    	if(pausetap){
    		paint.setColorFilter(Params.filter_dark);
    	}
    	pause.render(canvas, paint, time);
		if(pausetap){
    		paint.setColorFilter(null);
    	}
        
        // render reports whether the bar was drawn, and the life units are drawn only then.
        if(health.render(canvas, paint, time)){
        	Bitmap hbmp = activity.getAssetLoader().get(R.drawable.gameplay_lifeunit_full);
        	if(hbmp != null){
        		canvas.save();
        		canvas.translate(
        				health.getX(time) - health.getWidth()*0.135f, 
        				health.getY(time) + health.getHeight()*0.015f);
        		// Six units left to right, those at or beyond the life count darkened: with 4
        		// lives, units 0 to 3 are bright and 4 and 5 dark.
        		for(int i=0;i<6;i++){
        			if(i >= model.getLives()){
                		paint.setColorFilter(Params.filter_dark);
                	}
            		canvas.drawBitmap(hbmp, -hbmp.getWidth()/2, -hbmp.getHeight()/2, paint);
            		paint.setColorFilter(null);
            		
            		canvas.translate(hbmp.getWidth(), 0f);
            	}
        		canvas.restore();
        	}
        }
        if(distance.render(canvas, paint, time)){
        	canvas.save();
        	
        	canvas.translate(
        			distance.getX(time) + distance.getWidth()*0.38f, 
        			distance.getY(time));
    		// Larger distances get smaller digits so they fit the tag.
    		if(model.getDistance() < 1000){
    			canvas.scale(0.8f, 0.8f);
    		}
    		else if(model.getDistance() < 10000){
    			canvas.scale(0.67f, 0.67f);
    		}
    		else if(model.getDistance() < 100000){
    			canvas.scale(0.55f, 0.55f);
    		}
    		else if(model.getDistance() < 1000000){
    			canvas.scale(0.47f, 0.47f);
    		}
    		else{
    			canvas.scale(0.43f, 0.43f);
    		}
        	// Digits are drawn right to left from the tag's anchor: i steps through powers of ten,
        	// the digit is distance/i mod 10, and each is drawn after moving left by its width,
        	// with a comma to the right of the thousands, millions and billions digits. 12345
        	// draws 5, 4, 3, a comma, 2, 1, reading 12,345; the i == 1 case lets 0 draw a single
        	// zero.
        	for(int i=1;i<=model.getDistance() || i==1;i*=10){
        		Bitmap num = activity.getAssetLoader().get(Params.NUMBERS[model.getDistance()/i%10]);
        		if(i == 1000 || i == 1000000 || i == 1000000000){
        			Bitmap comma = activity.getAssetLoader().get(R.drawable.comma);
        			if(comma != null){
        				canvas.translate(-comma.getWidth(), 0f);
                    	canvas.drawBitmap(comma, 0, -comma.getHeight()/2, paint);
        			}
                }
        		if(num != null){
	        		canvas.translate(-num.getWidth(), 0f);
	            	canvas.drawBitmap(num, 0, -num.getHeight()/2, paint);
        		}
        	}
    		canvas.restore();
    	}
        // While model.getCoinsTime(time) is under 500, each colour channel gets (1-tparam) of the
        // alpha added, and that brightening shrinks as tparam grows from 0.
        if(model.getCoinsTime(time) < 500){
    		float tparam = (float)model.getCoinsTime(time)/Params.COINS_CTR_GLOW_TIME/1000;
        	paint.setColorFilter(new ColorMatrixColorFilter(
        		new float[] {
        				tparam, 0, 0, 1-tparam, 0, 
        				0, tparam, 0, 1-tparam, 0, 
        				0, 0, tparam, 1-tparam, 0, 
        				0, 0, 0, 1, 0}));
    	}
        if(coins.render(canvas, paint, time)){
        	canvas.save();
        	canvas.translate(
        			coins.getX(time) + coins.getWidth()*0.38f, 
        			coins.getY(time));
    		if(model.getCoinTotal() < 1000){
    			canvas.scale(0.8f, 0.8f);
    		}
    		else if(model.getCoinTotal() < 10000){
    			canvas.scale(0.55f, 0.55f);
    		}
    		else{
    			canvas.scale(0.42f, 0.42f);
    		}
    		// The counter is also enlarged, by COINS_CTR_MAX_SCALE minus the same fraction.
    		if(model.getCoinsTime(time) < 500){
        		canvas.scale(
        				Params.COINS_CTR_MAX_SCALE-1*(float)model.getCoinsTime(time)/Params.COINS_CTR_GLOW_TIME/1000, 
        				Params.COINS_CTR_MAX_SCALE-1*(float)model.getCoinsTime(time)/Params.COINS_CTR_GLOW_TIME/1000);
        	}
        	for(int i=1;i<=model.getCoinTotal() || i==1;i*=10){
        		Bitmap num = activity.getAssetLoader().get(Params.NUMBERS[model.getCoinTotal()/i%10]);
        		if(i == 1000 || i == 1000000 || i == 1000000000){
        			Bitmap comma = activity.getAssetLoader().get(R.drawable.comma);
        			if(comma != null){
        				canvas.translate(-comma.getWidth(), 0f);
                    	canvas.drawBitmap(comma, 0, -comma.getHeight()/2, paint);
        			}
                }
        		if(num != null){
	        		canvas.translate(-num.getWidth(), 0f);
	            	canvas.drawBitmap(num, 0, -num.getHeight()/2, paint);
        		}
        	}
    		canvas.restore();
    	}
    	// Clears the coin filter before the OMNI button.
    	paint.setColorFilter(null);
    	
    	//Render the OMNI button
    	renderOmnitrix(canvas, paint, omnitap);
    	
    	float open_progress = (float)(time-omnitrix_open_time)/Params.OMNITRIX_EXPAND_TIME/1000;
    	float factor = 0;
    	// When the omnitrix is not ready: the first such frame marks closing and restarts the
    	// timer, frames more than 100 ms later release the wheel, and with no alien active the
    	// head reverts to Ben.
    	if(factor > 1 && !omnitrix_open || !model.omnitrixReady()){
    		if(!omnitrix_closing){
        		omnitrix_closing = true;
        		//Restart the opening process
        		omnitrix_open_time = time;
        	}
        	else if(time - omnitrix_open_time > 100){
        		unloadOmnitrix();
        	}
    		if(!model.omnitrixActive() && !model.omnitrixReady()){
    			revertToBen();
    		}
    	}
    	else if(wheel == null && !model.omnitrixActive() && !model.isActivating(time)){
    		// A ready omnitrix with no wheel, no alien active and no activation running gets its
    		// wheel built.
    		loadOmnitrix(canvas, scale);
    		omnitrix_closing = false;
    	}
    	
    	//Update the simulation speed, slowing it down while the wheel is open
    	if(!model.isActivating(time)){
    		// Once the opening time has passed with the wheel open, the run slows: speed is
    		// ALIEN_SELECTION_SPEED_FACTOR plus a ramp that stays 0 until the elapsed time over
    		// that factor reaches 5000, climbs over the next 2000 and caps at 0.95. Outside
    		// activation, any other state runs at speed 1.
    		if((float)(time-omnitrix_open_time)/Params.OMNITRIX_EXPAND_TIME/1000 >= 1f && wheel != null && !omnitrix_closing){
        		model.setSimSpeed(Params.ALIEN_SELECTION_SPEED_FACTOR + Math.max(0,Math.min(0.95f,(((float)(time-omnitrix_open_time)/Params.ALIEN_SELECTION_SPEED_FACTOR-5000f)/2000f))));
        	}
    		else{
        		model.setSimSpeed(1f);
        	}
    	}
    	
    	Math.min(1, factor);
    	
    	// A pressed OMNI button also darkens the gadget selection drawn next.
    	if(omnitap){
    		paint.setColorFilter(Params.filter_dark);
    	}
    	
    	//Draw the initial gadget selection
    	if(gadgets != null){
    		// Each gadget shows its count from preference gadgets_i as xN.
    		paint.setColor(Color.WHITE);
    		String txt;
    		for(int i = 0;i<gadgets.length;i++){
    			paint.setTypeface(activity.getEarthman());
	            paint.setTextAlign(Align.CENTER);
    			if(gadgets[i] != null){
    				if(focus == gadgets[i]){
    		    		paint.setColorFilter(Params.filter_dark);
    		    	}
    				gadgets[i].render(canvas, paint, time);
    				canvas.save();
		            
		            float height = Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize;
		            
		            txt = "x"+activity.getSharedPref().getInt("gadgets_"+i,0);
		            // Starts at 100/1536 of the height and shrinks so the text fits in 150/1536 of
		            // it.
		            paint.setTextSize(height*1f/1536f*100f);
		            paint.setTextSize(paint.getTextSize()*
		            		Math.min(paint.measureText(txt),150f*height/1536f)
		            		/paint.measureText(txt));
		            canvas.translate(gadgets[i].getX(time), gadgets[i].getY(time));
		            // The text's height grows over the icon's first 200 ms, from 0 at its start to
		            // full at 200.
		            canvas.scale(1, Math.min(1,Math.max(0,(float)gadgets[i].getElapsed(time)/200f)));
	            	canvas.drawText(txt, 0, gadgets[i].getHeight()*0.44f, paint);
	            	
	            	canvas.restore();
	            	if(focus == gadgets[i]){
	            		paint.setColorFilter(null);
	            	}
    			}
    		}
    	}
    	
    	//Manage the tutorials
    	if(first_run){
	    	// First-run tips are requested while their preference is unset: 1 and 2 wait for the
	    	// hero to be on the ground, 7 and 5 also need height, and 4 needs tip 2 seen.
	    	if(model.getDistance() >= 5 && model.isOnGround() && !activity.getSharedPref().getBoolean("tutorial_1", false)){
	    		activity.loadDialog(1,
	    				Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize*canvas.getWidth()/canvas.getHeight(),
	    				Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize,
	    				paint);
	    	}
	    	if(model.getDistance() >= 20 && model.isOnGround() && !activity.getSharedPref().getBoolean("tutorial_2", false)){
	    		activity.loadDialog(2,
	    				Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize*canvas.getWidth()/canvas.getHeight(),
	    				Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize,
	    				paint);
	    	}
	    	if(model.getDistance() >= 23 && !activity.getSharedPref().getBoolean("tutorial_4", false) && activity.getSharedPref().getBoolean("tutorial_2", false)){
	    		activity.loadDialog(4,
	    				Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize*canvas.getWidth()/canvas.getHeight(),
	    				Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize,
	    				paint);
	    	}
	    	if(model.getHeight() >= 1400 && model.getDistance() >= 28 && !activity.getSharedPref().getBoolean("tutorial_7", false)){
	    		activity.loadDialog(7,
	    				Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize*canvas.getWidth()/canvas.getHeight(),
	    				Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize,
	    				paint);
	    	}
	    	if(model.getHeight() >= 1900 && model.getDistance() >= 30 && !activity.getSharedPref().getBoolean("tutorial_5", false)){
	    		activity.loadDialog(5,
	    				Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize*canvas.getWidth()/canvas.getHeight(),
	    				Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize,
	    				paint);
	    	}
	    	// Uses display_charge, not the model charge, so the tip waits until the ring looks
	    	// full.
	    	if(display_charge >= 0.9999f && !activity.getSharedPref().getBoolean("tutorial_8", false)){
	    		activity.loadDialog(8,
	    				Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize*canvas.getWidth()/canvas.getHeight(),
	    				Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize,
	    				paint);
	    	}
	    	if(model.omnitrixActive() && model.getOmnitrixCharge() < 0.9999f && !activity.getSharedPref().getBoolean("tutorial_11", false)){
	    		activity.loadDialog(11,
	    				Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize*canvas.getWidth()/canvas.getHeight(),
	    				Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize,
	    				paint);
	    	}
	    	if(model.needsContinue() && !activity.getSharedPref().getBoolean("tutorial_16", false)){
	    		activity.loadDialog(16,
	    				Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize*canvas.getWidth()/canvas.getHeight(),
	    				Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize,
	    				paint);
	    	}
    	}
    	else{
	    	// Later runs: the first unseen active-alien tip for heads 5, 2, 3 or 4, otherwise the
	    	// magnet tip.
	    	if(model.omnitrixActive() && on_alien == 5 && model.getOmnitrixCharge() < 0.9999f && !activity.getSharedPref().getBoolean("tutorial_13", false)){
	    		activity.loadDialog(13,
	    				Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize*canvas.getWidth()/canvas.getHeight(),
	    				Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize,
	    				paint);
	    	}
	    	else if(model.omnitrixActive() && on_alien == 2 && model.getOmnitrixCharge() < 0.9999f && !activity.getSharedPref().getBoolean("tutorial_39", false)){
	    		activity.loadDialog(39,
	    				Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize*canvas.getWidth()/canvas.getHeight(),
	    				Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize,
	    				paint);
	    	}
	    	else if(model.omnitrixActive() && on_alien == 3 && model.getOmnitrixCharge() < 0.9999f && !activity.getSharedPref().getBoolean("tutorial_14", false)){
	    		activity.loadDialog(14,
	    				Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize*canvas.getWidth()/canvas.getHeight(),
	    				Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize,
	    				paint);
	    	}
	    	else if(model.omnitrixActive() && on_alien == 4 && model.getOmnitrixCharge() < 0.9999f && !activity.getSharedPref().getBoolean("tutorial_15", false)){
	    		activity.loadDialog(15,
	    				Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize*canvas.getWidth()/canvas.getHeight(),
	    				Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize,
	    				paint);
	    	}
	    	//Activating magnet
	    	else if(model.getPosition() <= 1500 && model.getPosition() >= 500 && !model.isMagnet() && !activity.getSharedPref().getBoolean("tutorial_32", false) && activity.getSharedPref().getInt("gadgets_0",0) > 0){
	    		// The magnet tip needs a position from 500 to 1500, no magnet running, and at
	    		// least one owned in slot 0.
	    		activity.loadDialog(32,
	    				Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize*canvas.getWidth()/canvas.getHeight(),
	    				Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize,
	    				paint);
	    	}
    	}
    	
    	// These tutorials dim the view to half-black and redraw the part they point at above it.
    	if(activity.getTutorialIndex() == 8 || activity.getTutorialIndex() == 9 || activity.getTutorialIndex() == 10
    			|| activity.getTutorialIndex() == 12 || activity.getTutorialIndex() == 32){
    		paint.setColor(0x80000000);
    		canvas.drawPaint(paint);
    		paint.setColor(Color.WHITE);
    		if(activity.getTutorialIndex() == 32){
    			paint.setTypeface(activity.getEarthman());
	            paint.setTextAlign(Align.CENTER);
    			if(gadgets[0] != null){
    				if(focus == gadgets[0]){
    		    		paint.setColorFilter(Params.filter_dark);
    		    	}
    				gadgets[0].render(canvas, paint, time);
    				canvas.save();
		            
		            float height = Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize;
		            
		            String txt = "x"+activity.getSharedPref().getInt("gadgets_0",0);
		            paint.setTextSize(height*1f/1536f*100f);
		            paint.setTextSize(paint.getTextSize()*
		            		Math.min(paint.measureText(txt),150f*height/1536f)
		            		/paint.measureText(txt));
		            canvas.translate(gadgets[0].getX(time), gadgets[0].getY(time));
		            canvas.scale(1, Math.min(1,Math.max(0,(float)gadgets[0].getElapsed(time)/200f)));
	            	canvas.drawText(txt, 0, gadgets[0].getHeight()*0.44f, paint);
	            	
	            	canvas.restore();
	            	if(focus == gadgets[0]){
	            		paint.setColorFilter(null);
	            	}
    			}
    		}
    		else{
	    		// The OMNI button is redrawn with alpha following a 1000 ms triangle, so it blinks
	    		// through the dim.
	    		paint.setAlpha((int) (255*Math.abs(500-System.currentTimeMillis()%1000)/500));
	    		renderOmnitrix(canvas, paint, omnitap);
	    		paint.setAlpha(255);
    		}
    	}
    	
    	// Reports whether a dialog is showing; it is drawn above the HUD but below the pause
    	// screen.
    	tutorial_shown = activity.drawDialog(canvas, paint);
    	
    	// Dialogs pause the model, except tutorial 16, which sits on the continue screen.
    	if(tutorial_shown && activity.getTutorialIndex() != 16){
    		model.pause();
    	}
    	else if(model.isPaused() && model.hasStarted()){
    		
	    	// Otherwise a paused, started model gets the pause or continue screen.
	    	float aspect = (float)canvas.getWidth()/(float)canvas.getHeight();
	    	
	    	// Screen size in base units divided by inSampleSize.
	    	float width = Params.BASE_HEIGHT*aspect/MainActivity.bfo.inSampleSize;
	    	float height = Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize;
    		
	    	paint.setColor(0x80000000);
    		canvas.drawPaint(paint);
    		paint.setColor(Color.WHITE);
    		
    		//Load the opening and quit resources if they are not loaded
    		if(!pause_loaded){
    			// First paused frame: starts the ptime clock, chooses continue or pause through
    			// needsContinue, loads that resource set and builds its buttons.
    			pause_time = System.currentTimeMillis();
    			// scdown is 0 at 16:9 and rises as the screen narrows, reaching 1 at 4:3; buttons
    			// scale by 1-0.12*scdown, which is 0.88 at 4:3.
    			float scdown = (16f/9f-aspect)/0.44444442f;
    			
    			is_continue = model.needsContinue();
    			
    			if(is_continue){
    				for(int r : resources_continue){
    		            activity.getAssetLoader().load(r,1);
    		        }
    				on_continue = true;
    			}
	    		else{
	    			
	    			// Once tutorial 28 is recorded, the activity's pause hook runs too.
	    			if(activity.getSharedPref().getBoolean("tutorial_28", false)){
	    				activity.startPlayhaven("pause");
	    			}
	    			
	    			for(int r : pause_resources){
	    				activity.getAssetLoader().load(r,1);
	    			}
	    		}
    			
    			if(is_continue){
    				// Continue screen: yes and no buttons, each starting 200 ms into ptime.
    				to_play = new AnimatedElement(activity.getAssetLoader(), R.drawable.button_414_continue_yes, 
                    		0.5f - 0.19791667f/aspect, 
                    		0.7519531f,
                    		canvas.getWidth()/scale, 
                    		canvas.getHeight()/scale, Animation.SCALE_UP, 200);
                    to_restart = new AnimatedElement(activity.getAssetLoader(), 
                    		R.drawable.button_414_continue_no, 
                    		0.5f + 0.19791667f/aspect,
                    		0.7519531f,
                    		canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.SCALE_UP, 200);
                    
                    for(AnimatedElement ae:new AnimatedElement[]{to_play,to_restart}){
                    	ae.setScale(1f-0.12f*scdown);
                    	aelist.add(ae);
                    }
	    		}
    			else{
                    
                    // Pause screen: play in the middle, retry on the right, menu on the left, and
                    // the sound and music sliders.
                    to_play = new AnimatedElement(activity.getAssetLoader(), R.drawable.buttons_414_play, 
                    		0.5f, 
                    		0.7519531f,
                    		canvas.getWidth()/scale, 
                    		canvas.getHeight()/scale, Animation.SCALE_UP, 200);
                    to_restart = new AnimatedElement(activity.getAssetLoader(), 
                    		R.drawable.button_414_retry, 
                    		0.5f + 0.30143228f/aspect,
                    		0.7519531f,
                    		canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.SCALE_UP, 200);
                    to_menu = new AnimatedElement(activity.getAssetLoader(), R.drawable.button_414_mainmenu, 
                    		0.5f - 0.30143228f/aspect,
                    		0.7519531f,
                    		canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.SCALE_UP, 200);
                    sound = new AnimatedElement(activity.getAssetLoader(), R.drawable.soundmusic_sliderbase, 
                    		0.5f + 0.068359375f/aspect,
                    		0.41861978f,
                    		canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.NONE, 200);
                    music = new AnimatedElement(activity.getAssetLoader(), R.drawable.soundmusic_sliderbase, 
                    		0.5f + 0.068359375f/aspect,
                    		0.55403644f,
                    		canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.NONE, 200);
                    
                    for(AnimatedElement ae:new AnimatedElement[]{to_play,to_restart,to_menu,sound,music}){
                    	ae.setScale(1f-0.12f*scdown);
                    	aelist.add(ae);
                    }
                    
                    
	    		}
    			
    			pause_loaded = true;
    		}
    		// Until the loader reports its loads current, pause_time is reset each frame so the
    		// opening animation starts only once everything is ready; polls every 50 ms.
    		if(!activity.getAssetLoader().isCurrent() && !is_quit && !is_restart){
    			pause_time = System.currentTimeMillis();
    			postInvalidateDelayed(50);
    			return;
    		}
    		
    		//The current time
    		long ptime = System.currentTimeMillis()-pause_time;
    		
    		// The top pattern slides down from a quarter height up over the first 200 ms, so at
    		// ptime 100 it is an eighth up. On close it waits 200 ms, then slides back up over
    		// 200.
    		Bitmap topbmp = activity.getAssetLoader().get(R.drawable.opening_toppattern);
    		canvas.save();
    		
    		if(close_page && ptime > close_time+200){
    			canvas.translate(0f, -height/4f*((float)(ptime-close_time-200))/200);
    		}
    		else if(ptime < 200){
    			canvas.translate(0f, -height/4f*((float)(200-ptime))/200);
    		}
    		
    		canvas.drawBitmap(topbmp, width-topbmp.getWidth(), 0, paint);
    		canvas.restore();
    		
    		
    		
    		Bitmap menu = activity.getAssetLoader().get(R.drawable.continue_canvas);
    		canvas.save();
    		// The panel's vertical scale opens from 0 to 1 over 200 ms, closes between
    		// close_time+200 and +400, then stays flat.
    		canvas.translate(width/2f, 0.544f*height);
    		if(close_page && ptime > close_time+200){
    			if(ptime > close_time+400){
    				canvas.scale(1,0);
    			}
    			else{
    				canvas.scale(1,(float)Math.max(close_time+400-ptime,0)/200f);
    			}
    		}
    		else if(ptime < 200){
    			canvas.scale(1,(float)ptime/200f);
    		}
    		canvas.drawBitmap(menu, -menu.getWidth()/2, -menu.getHeight()/2, paint);
    		
    		if(is_continue){
        		Bitmap timebar_empty = activity.getAssetLoader().get(R.drawable.continue_timebar_empty);
        		Bitmap timebar_full = activity.getAssetLoader().get(R.drawable.continue_timebar_full);
        		Bitmap icon_r = activity.getAssetLoader().get(R.drawable.continue_screen_revive);
        		float c_prog = model.getContinueProgress();
        		
        		// The full time bar is clipped to c_prog of its width: 0.4 shows its left 40%.
        		canvas.drawBitmap(timebar_empty, -timebar_empty.getWidth()/2, 21f*height/1536f, paint);
        		canvas.drawBitmap(
        				timebar_full, 
        				new Rect(0,0,(int)(timebar_full.getWidth()*c_prog), timebar_full.getHeight()),
        				new RectF(-timebar_full.getWidth()/2, 21f*height/1536f, -timebar_full.getWidth()/2+timebar_full.getWidth()*c_prog, 21f*height/1536f+timebar_full.getHeight()), 
        				paint);
        		
        		//Prepare the paint
            	String c_text = activity.getResources().getString(R.string.continue_text);
                paint.setTypeface(activity.getPiekos());
                paint.setTextAlign(Align.CENTER);
                paint.setTextSize(128f/1536f*height);
                // Same fit rule: shrink only if wider than 800/1536 of the height.
                paint.setTextSize(paint.getTextSize()*
                		Math.min(paint.measureText(c_text),800f*height/1536f)
                		/paint.measureText(c_text));
                
                canvas.drawText(c_text, 0, -timebar_empty.getHeight()*0.3f, paint);
                
                canvas.save();
                paint.setTypeface(activity.getPiekos());
                paint.setTextAlign(Align.LEFT);
                
                canvas.translate(-menu.getWidth()/2+188f/1536f*width, -menu.getHeight()/2+52f/1536f*height);
                
                canvas.drawBitmap(icon_r, -icon_r.getWidth(), 0f, paint);
                paint.setTextSize(160f/1536f*height);
                paint.setTextSize(paint.getTextSize()*
                		Math.min(paint.measureText(c_text),400f*height/1536f)
                		/paint.measureText(c_text));
                // Continues left, drawn after the revive icon.
                canvas.drawText("x "+model.countContinues(), 
                		5f/1536f*height, icon_r.getHeight()/2 + paint.getTextSize()*0.28f, 
                		paint);
                
                canvas.restore();
        	}
    		else{
        		// Pause screen: the sound and music icons beside their sliders.
        		Bitmap icon_s = activity.getAssetLoader().get(R.drawable.icon_sound);
        		Bitmap icon_m = activity.getAssetLoader().get(R.drawable.icon_music);
        		
        		canvas.drawBitmap(icon_s, 
        				-0.23632812f*height - icon_s.getWidth()/2, 
        				-0.12538025f*height - icon_s.getHeight()/2, 
        				paint);
        		canvas.drawBitmap(icon_m, 
        				-0.23632812f*height - icon_m.getWidth()/2, 
        				-0.00038021803f*height - icon_m.getHeight()/2, 
        				paint);
    		}
    		canvas.restore();
    		
    		paint.setColor(Color.WHITE);
    		
    		for(AnimatedElement ae:aelist){
    			// Focused buttons are darkened; during tutorial 16 retry is darkened as well.
    			if(ae == focus || (activity.getTutorialIndex() == 16 && ae == to_restart)){
    				ae.setFilter(Params.filter_dark);
    			}
    			ae.render(canvas, paint, ptime);
    			if(ae == focus){
    				ae.setFilter(null);
    			}
    		}
    		
    		// Knobs wait until the sliders start; a setting that is off shifts its knob right by
    		// one knob width.
    		if(!is_continue && sound.getElapsed(ptime) > 0){
    			Bitmap slider = activity.getAssetLoader().get(R.drawable.soundmusic_slider);
    			canvas.save();
    			if(!activity.getSharedPref().getBoolean("sound_on", true)){
    				canvas.translate(slider.getWidth(), 0f);
    			}
    			canvas.drawBitmap(slider, sound.getX(ptime)-sound.getWidth()/2, sound.getY(ptime)-slider.getHeight()/2, paint);
    			canvas.restore();
    			canvas.save();
    			if(!activity.getSharedPref().getBoolean("music_on", true)){
    				canvas.translate(slider.getWidth(), 0f);
    			}
    			canvas.drawBitmap(slider, music.getX(ptime)-music.getWidth()/2, music.getY(ptime)-slider.getHeight()/2, paint);
    			canvas.restore();
    		}
    		else if(is_continue && to_play.getElapsed(ptime) > 200){
    			//Prepare the paint
            	String c_text = ""+Math.round(model.getContinueCost());
                // The continue cost goes on the yes button once it has run 200 ms.
                paint.setTypeface(activity.getPiekos());
                paint.setTextAlign(Align.CENTER);
                paint.setTextSize(128f/1536f*height);
                paint.setTextSize(paint.getTextSize()*
                		Math.min(paint.measureText(c_text),90f*height/1536f)
                		/paint.measureText(c_text));
    			
    			canvas.drawText(c_text, to_play.getX(ptime)+to_play.getWidth()/5, to_play.getY(ptime) + paint.getTextSize()*0.28f, paint);
    		}
    		
    		//Prepare the paint
    		String options_text = activity.getResources().getString(R.string.paused);
    		// The title is the game-over text on the continue screen or the paused text, sliding
    		// with the top pattern.
    		if(is_continue){
    			options_text = activity.getResources().getString(R.string.game_over);
    		}
            paint.setTypeface(activity.getPiekos());
            paint.setTextAlign(Align.CENTER);
            paint.setTextSize(256f/1536f*height);
            paint.setTextSize(paint.getTextSize()*
            		Math.min(paint.measureText(options_text),1200f*height/1536f)
            		/paint.measureText(options_text));
    		
            canvas.save();
            if(close_page && ptime > close_time+200){
    			canvas.translate(0f, -height/4f*((float)(ptime-close_time-200))/200);
    		}
    		else if(ptime < 200){
    			canvas.translate(0f, -height/4f*((float)(200-ptime))/200);
    		}
            canvas.drawText(options_text, (aspect-0.4231771f)*height, 65f/1536f*height+paint.getTextSize()*0.5f, paint);
            canvas.restore();
            
            // On and Off labels flank the sliders from 500 ms until the close animation passes 200
            // ms. Two shrinks give one size that fits both words in 140/1536 of the height.
            if(!is_continue && ptime > 500){
    			if(!close_page || ptime < close_time+200){
    		    	//Prepare the paint
    		        String on_text = activity.getResources().getString(R.string.On);
    		        String off_text = activity.getResources().getString(R.string.Off);
    		        paint.setTypeface(activity.getEarthman());
    		        paint.setTextSize(180f/1536f*height);
    		        paint.setTextSize(paint.getTextSize()*
    		        		Math.min(paint.measureText(on_text),140f*height/1536f)
    		        		/paint.measureText(on_text));
    		        paint.setTextSize(paint.getTextSize()*
    		        		Math.min(paint.measureText(off_text),140f*height/1536f)
    		        		/paint.measureText(off_text));
    		        
    		        canvas.save();
    		        paint.setTextAlign(Align.RIGHT);
    		        canvas.drawText(on_text, sound.getX(ptime)-sound.getWidth()/2, sound.getY(ptime) + paint.getTextSize()*0.28f, paint);
    		        canvas.drawText(on_text, music.getX(ptime)-music.getWidth()/2, music.getY(ptime) + paint.getTextSize()*0.28f, paint);
    		        paint.setTextAlign(Align.LEFT);
    		        canvas.drawText(off_text, sound.getX(ptime)+sound.getWidth()/2, sound.getY(ptime) + paint.getTextSize()*0.28f, paint);
    		        canvas.drawText(off_text, music.getX(ptime)+music.getWidth()/2, music.getY(ptime) + paint.getTextSize()*0.28f, paint);
    		        canvas.restore();
    			}
    		}
    		
    		//If the animation has reached its end, unload it
    		if(close_page && close_time+500 < ptime){
    			// 500 ms after close began, the screen is torn down and its outcome applied: on
    			// continue, endGame if restarting and useContinue otherwise; on pause, the menu or
    			// a level restart, leaving the frame early, or togglePause to resume.
    			aelist.clear();
	    		if(on_continue){
	    			for(int r : resources_continue){
	    	            activity.getAssetLoader().unload(r);
	    	        }
	    			
	    			on_continue = false;
	    		}
	    		else{
			    	for(int r : pause_resources){
			            activity.getAssetLoader().unload(r);
			        }
	    		}
		        
		        close_page = false;
		        pause_loaded = false;
		        to_play.unload();
		        to_restart.unload();
		        // Continue screens build only to_play and to_restart.
		        if(!is_continue){
			        to_menu.unload();
			        sound.unload();
			        music.unload();
		        }
		        
		        to_play = null;
		        to_restart = null;
		        to_menu = null;
		        sound = null;
		        music = null;
		        
		        if(is_continue){
		            if(restart_game){
		            	model.endGame();
		            }
		            else{
		            	model.useContinue();
		            }
	            }
		        else{
		        	if(start_menu){
		            	activity.stopLevel();
		            	activity.openMenu();
		    	    	
		    	    	// Balances the save made for the overlays before leaving the frame early.
		    	    	canvas.restore();
		            	return;
		            }
		        	else if(restart_game){
		        		activity.restartLevel();
		        		
		        		canvas.restore();
		            	return;
		        	}
		        	model.togglePause();
		        }
		        pause_loaded = false;
    		}
    		//Render the quit/restart screen
    		if((is_quit || is_restart) && activity.getAssetLoader().isCurrent()){
    			// Quit or restart confirmation over the pause screen, drawn once its assets are
    			// current, with a second half-black dim.
    			paint.setColor(0x80000000);
        		canvas.drawPaint(paint);
        		paint.setColor(Color.WHITE);
    			for(AnimatedElement ae:quitlist){
        			if(ae == focus){
    					ae.setFilter(Params.filter_dark);
    				}
        			ae.render(canvas, paint, ptime);
        			if(ae == focus){
        				ae.setFilter(null);
        			}
        		}
    			
    			paint.setColor(Color.WHITE);
        		
    			String quit;
    			if(is_quit){
    				quit = activity.getResources().getString(R.string.end_level);
    			}
    			else{
    				quit = activity.getResources().getString(R.string.restart_level);
    			}
    			paint.setTypeface(activity.getPiekos());
                paint.setTextAlign(Align.CENTER);
                // Title and subtitle start from fractions of the canvas height and shrink to fit
                // 70% of its width; the restart subtitle starts smaller. Both grow vertically over
                // the canvas's first 200 ms.
                paint.setTextSize(quitcanv.getHeight()*462f/743f*0.6f);
                paint.setTextSize(paint.getTextSize()*
                		Math.min(paint.measureText(quit),quitcanv.getWidth()*0.7f)
                		/paint.measureText(quit));
                canvas.save();
                canvas.translate(quitcanv.getX(ptime), quitcanv.getY(ptime));
                canvas.scale(1, Math.min(1,(float)quitcanv.getElapsed(ptime)/200f));
                canvas.drawText(quit, 0, paint.getTextSize()*0.28f-quitcanv.getHeight()*0.2f, paint);
    			String sub = activity.getResources().getString(R.string.are_you_sure);
    			paint.setTypeface(activity.getPiekos());
                paint.setTextAlign(Align.CENTER);
                if(is_quit){
                	paint.setTextSize(quitcanv.getHeight()*462f/743f*0.4f);
                }
                else{
                	paint.setTextSize(quitcanv.getHeight()*462f/743f*0.3f);
                }
                paint.setTextSize(paint.getTextSize()*
                		Math.min(paint.measureText(sub),quitcanv.getWidth()*0.7f)
                		/paint.measureText(sub));
                canvas.drawText(sub, 0, paint.getTextSize()*0.28f+quitcanv.getHeight()*0.1f, paint);
    			
                canvas.restore();
    			
    		}
    	}
    	
    	// Tutorial 16 is drawn again so it sits above the continue screen just drawn.
    	if(activity.getTutorialIndex() == 16){
    		activity.drawDialog(canvas, paint);
    	}
    	
    	canvas.restore();
    	last_time = time;
    	// Re-read so the delay counts the model time used by this frame.
    	time = model.getTime(); //Record the new time
    	// Aims at 20 ms of model time per frame: the delay is 20 minus the advance, at least 3. An
    	// advance of 12 waits 8 ms; 25 waits 3.
    	postInvalidateDelayed(Math.max(3, 20-time+last_time));
    	indraw = false;
    	// A destroy requested during this frame is handled now that drawing has finished.
    	if(isdestroy){
    		destroy();
    	}
	}

    /**
     * Routes touches by state in a fixed order: tutorial dialog first, then the pause or quit
     * screens, then play (pause button, OMNI wheel, gadgets, jump and swipe). Press and move cases
     * return true; releases return false after freeing their slot.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
    	// No touches until the first frame has built the HUD and the launch has finished, and none
    	// after destroy.
    	if(isdestroy || !loaded || !initialized){
    		return false;
    	}
        int index = MotionEventCompat.getActionIndex(event);
        int ptr = event.getPointerId(index);
        
        // Only the first two action indexes are handled; further fingers are dropped.
        if(index >= MAX_TOUCHES){
        	return false;
        }
        
        //Retrieve a pointer to record the touch event coordinates
        float x = MotionEventCompat.getX(event, index);
        // Touch slots map pointer ids: a slot already holding this id is reused, else the first
        // free one is taken. A finger with id 5 landing on slots {-1,-1} gets slot 0, which stores
        // 5. If neither matches, index keeps the action index.
        float y = MotionEventCompat.getY(event, index);
        boolean alreadyhas = false;
        for(int i=0;i<touch_ptr.length;i++){
        	if(touch_ptr[i] == ptr){
        		index = i;
        		alreadyhas = true;
        		break;
        	}
        }
        if(!alreadyhas){
        	for(int i=0;i<touch_ptr.length;i++){
        		if(touch_ptr[i] == -1){
        			index = i;
        			touch_ptr[i] = ptr;
        			break;
        		}
        	}
        }

        switch (MotionEventCompat.getActionMasked(event)){
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
    			//If the mouse was pressed down
    			swipe_active[index] = false;
    			// While a dialog shows, presses go to the tutorial's own handling.
    			if(tutorial_shown){
    				if(activity.getTutorialIndex() == 1 || activity.getTutorialIndex() == 3 || activity.getTutorialIndex() == 4){
    					//If on the first, third or fourth tutorial, activate the model jump
    					if(activity.getTutorialIndex() == 1){
    						// Tutorials 1, 3 and 4 close on any press and turn it into a jump,
    						// logging analytics for 1 and 4.
    						RGAManager.sendEvent(new RGAEvent("FTUE", "Tap_Hold"));
    					}
    					else if(activity.getTutorialIndex() == 4){
    						RGAManager.sendEvent(new RGAEvent("FTUE", "DoubleJump"));
    					}
	    				activity.unloadDialog();
	    				model.jump();
	    				jump_index = index;
    				}
    				else if(activity.getTutorialIndex() == 9){
    					//If on the omnitrix tutorial, check for any omni hits
    					if(omnitrix.isLoaded() && omnitrix.inRange(x/scale, y/scale)){
    						// Tutorial 9 presses on the OMNI button press and release the dialog
    						// button and start the wheel opening with on_alien 0.
    						omnitrix_tapped[index] = true;
    						activity.pressDialogButton();
    						activity.releaseDialogButton();
    			    		if(!omnitrix_open && on_alien == -1){
    			    			omnitrix_open = false;
    			    			//Restart the opening process
    			    			omnitrix_open_time = model.getTime();
    			    			on_alien = 0; //Cancel, unless warranted
    			    			mousex[index] = x; //Log the x and y positions
    			    			mousey[index] = y;
    			    			activity.getSounds().playEffect(R.raw.choosealienstart);
    			    		}
    					}
    				}
    				else if(activity.getTutorialIndex() == 12){
    					//If on the smash tutorial, swipe the model when the omni button is hit
    					if(omnitrix.inRange(x/scale, y/scale)){
    						// Tutorial 12 turns a press on the OMNI button into a swipe.
    						activity.unloadDialog();
    						model.swipe();
    						RGAManager.sendEvent(new RGAEvent("FTUE", "Smash"));
    					}
    				}
    				else if(activity.getTutorialIndex() == 16){
    					//If on the continue screen, focus the play button
						if(to_play != null && to_play.inRange(x/scale, y/scale)){
							// Tutorial 16 lets only the play button take focus; tutorial 32 only
							// gadget 0.
							focus = to_play;
						}
    				}
    				else if(activity.getTutorialIndex() == 32){
    					//If on the gadget tutorial, focus the first gadget
    					if(gadgets[0] != null && gadgets[0].inRange(x/scale, y/scale)){
    						focus = gadgets[0];
		    			}
    				}
    				else if(activity.dialogInRange(x/scale, y/scale)){
    	    			activity.pressDialogButton();
    	    		}
		    		else if(activity.cancelInRange(x/scale, y/scale)){
		    			activity.pressDialogCancel();
		    		}
    			}
    			else if(model.isPaused()){
    				// Paused: a press takes focus on the button under it and plays its sound,
    				// unless focus is already held or the screen is closing. Continuing with none
    				// left plays the no-money sound.
    				if(!is_quit && !is_restart){
    					if(focus == null && !close_page){
    						focus = AnimatedElement.findCollision(aelist, x/scale, y/scale);
	        				if(focus == to_play && is_continue && !model.hasContinue()){
	        					activity.getSounds().playEffect(R.raw.nomoney);
	        				}
	        				else if(focus == to_play || focus == to_restart){
	        					activity.getSounds().playEffect(R.raw.startbutton);
	        				}
	        				else if(focus == sound || focus == music){
	        					activity.getSounds().forcePlayEffect(R.raw.standard_click);
	        				}
	        				else if(focus != null){
	        					activity.getSounds().playEffect(R.raw.standard_click);
	        				}
	        			}
    				}
    				else{
    					// Quit or restart confirmation: only yes or no can take focus.
    					if(focus == null){
	        				if(quityes.inRange(x/scale, y/scale)){
	        					focus = quityes;
	        				}
	        				else if(quitno.inRange(x/scale, y/scale)){
	        					focus = quitno;
	        				}
	        			}
    				}
    			}
				else if(pause.isLoaded() && pause.inRange(x/scale, y/scale)){
    				//If on pause button, register a hit
    	    		pause_tapped[index] = true;
    	    	}
    	    	else if(model.getHero() != 1 && model.getHero() != 4 || !omnitrix.inRange(x/scale, y/scale)){
    	    		// Reached when the hero is not 1 or 4, or the press is off the OMNI button;
    	    		// with hero 1 or 4 on the button the press becomes a swipe once tutorial 12
    	    		// has been seen. A press on the pause button was already taken above.
    	    		if(omnitrix.isLoaded() && omnitrix.inRange(x/scale, y/scale)){
    	    			//If on the omni button, start opening the wheel
	    				if(model.omnitrixReady()){
			    			// A ready omnitrix starts opening on press: on_alien 0, the timer
			    			// restarted and the press point kept.
			    			omnitrix_tapped[index] = true;
				    		if(!omnitrix_open && on_alien == -1){
				    			omnitrix_open = false;
				    			//Restart the opening process
				    			omnitrix_open_time = model.getTime();
				    			on_alien = 0; //Cancel, unless warranted
				    			mousex[index] = x; //Log the x and y positions
				    			mousey[index] = y;
				    			activity.getSounds().playEffect(R.raw.choosealienstart);
				    		}
	    				}
    	    		}
    	    		else{
	    	    		// Gadget presses count once tutorial 32 is seen or running; the sound says
	    	    		// whether any of that gadget is left.
	    	    		if(gadgets != null && 
	    	    				(activity.getSharedPref().getBoolean("tutorial_32", false) ||
	    	    				activity.getTutorialIndex() == 32)){
	
	    	    			for(int i = 0;i<gadgets.length;i++){
	    	    				if(gadgets[i] != null && gadgets[i].inRange(x/scale, y/scale)){
	    	    					focus = gadgets[i];
	    	    					if(activity.getSharedPref().getInt("gadgets_"+i,0) > 0){
	    	    						activity.getSounds().playEffect(R.raw.activate);
	    	    					}
	    	    					else{
	    	    						activity.getSounds().playEffect(R.raw.nomoney);
	    	    					}
	    	    				}
	    	    			}
	    	    		}
	    	    		//If off omni button, log a potential swipe
	    				swipe_time = last_time;
	    				// Every press off the OMNI button also arms a swipe and tries a jump,
	    				// whether or not a gadget was hit.
	    				swipe_active[index] = true;
			    		mousex[index] = x;
			    		mousey[index] = y;
	    	    		if(model.jump()){
		    				jump_index = index;
		    			}
    	    		}
    	    	}
    	    	else if(activity.getSharedPref().getBoolean("tutorial_12", false)){
    	    		//If on omni button as an upgraded alien, swipe
    	    		model.swipe();
    	    	}
				// Returning true keeps the move and release events coming.
				return true;
    	    case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_POINTER_UP:
    			//If the mouse was released
    			swipe_active[index] = false;
	    		// Releasing on the focused gadget uses it by slot index; if the model activates
	    		// it, the other gadgets animate out.
	    		if(gadgets != null && focus != null){
    				for(int i = 0;i<gadgets.length;i++){
	    				if(gadgets[i] == focus){
	    					if(activity.getTutorialIndex() == 32){
	    						activity.unloadDialog();
	    					}
	    					if(model.activateGadget(i)){
		    					for(int j = 0;j<gadgets.length;j++){
		    						if(i != j && gadgets[j] != null){
		    							gadgets[j].animateOut(time);
		    						}
		    					}
		    					break;
	    					}
	    				}
	    			}
	    		}
				if(tutorial_shown){
					if(activity.getTutorialIndex() == 10 && on_alien >= 0){
	    				//If a head is selected, start the omnitrix
	    				if(on_alien > 0){
	    					// Tutorial 10: releasing on a chosen head transforms and logs;
	    					// releasing with none chosen presses the dialog button and cancels.
	    					activity.unloadDialog();
	    					model.activateOmnitrix(on_alien);
	    					omnitrix_open = false;
			    			unloadOmnitrix();
			    			RGAManager.sendEvent(new RGAEvent("FTUE", "AlienTransform"));
	    				}
	    				else{
	    					//Go to dialog button
	    					activity.pressDialogButton();
	    					activity.releaseDialogButton();
	    					
	    					on_alien = -1;
	    					omnitrix_open = false;
			    			unloadOmnitrix();
	    					
	    				}
	    				omnitrix_tapped[index] = false;
	    			}
					else if(activity.getTutorialIndex() == 16){
						// Tutorial 16: releasing on play closes the continue screen.
						if(focus == to_play){
							activity.unloadDialog();
							closeScreen();
						}
					}
					else if(activity.getTutorialIndex() == 32){
						
					}
					else if(activity.getTutorialIndex() == 43){
						// Tutorial 43: a released dialog button reloads dialog 43, and on the
						// continue screen with no continues left asks PokktManager for coins at
						// the continue cost and registers the activity's pokkt receiver, printing
						// any failure.
						if(activity.releaseDialogButton()){
							activity.loadDialog(43,
					    			Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize*getWidth()/getHeight(),
					    			Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize,
					    			activity.getPaint());
							if(is_continue && !model.hasContinue()){
								PokktManager.getInstance(activity).getCoins(activity, ""+model.getContinueCost(), false);
								
								try{
									IntentFilter filter=new IntentFilter("pokkt_receiver");
									activity.registerReceiver(activity.pokkt, filter);
								}
								catch(Exception e){
									e.printStackTrace();
								}
							}
						}
						else{
							activity.releaseDialogCancel();
						}
					}
					else if(activity.getTutorialIndex() == 45){
						// Tutorial 45 only releases its button; other tutorials release theirs,
						// logging analytics for 7, 5 and 8.
						activity.releaseDialogButton();
					}
					else{
						if(activity.getTutorialIndex() == 7){
							RGAManager.sendEvent(new RGAEvent("FTUE", "Smoothies"));
						}
						else if(activity.getTutorialIndex() == 5){
							RGAManager.sendEvent(new RGAEvent("FTUE", "OmnitrixCharges"));
						}
						else if(activity.getTutorialIndex() == 8){
							RGAManager.sendEvent(new RGAEvent("FTUE", "FullCharge"));
						}
						activity.releaseDialogButton();
					}
				}
				else if(model.isPaused()){
					// Paused releases act on the focused element; yes, and no on the continue
					// screen, set flags that the close teardown in onDraw acts on.
					if(focus != null){
						if(focus == quityes){
							if(is_restart){
								restart_game = true;
							}
							else{
								start_menu = true;
							}
							unloadQuit();
							closeScreen();
						}
						else if(focus == quitno){
							unloadQuit();
						}
						else if(focus == to_menu){
							// Menu, and retry on the pause screen, open a confirmation first.
							loadQuit(false);
						}
						else if(focus == to_play){
							if(is_continue && !model.hasContinue()){
								// Play with no continue left shows dialog 45 instead of closing.
								activity.loadDialog(45,
						    			Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize*getWidth()/getHeight(),
						    			Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize,
						    			activity.getPaint());
							}
							else{
								closeScreen();
							}
						}
						else if(focus == to_restart){
							if(is_continue){
								restart_game = true;
								closeScreen();
							}
							else{
								loadQuit(true);
							}
						}
						else if(focus == sound){
							// Toggles are saved at once, and music starts or stops to match.
							activity.getPrefEditor().putBoolean("sound_on", !activity.getSharedPref().getBoolean("sound_on", true));
		                	activity.getPrefEditor().commit();
						}
						else if(focus == music){
							activity.getPrefEditor().putBoolean("music_on", !activity.getSharedPref().getBoolean("music_on", true));
		                	activity.getPrefEditor().commit();
		                	if(activity.getSharedPref().getBoolean("music_on", true)){
		                		activity.getSounds().startMusic();
		                	}
		                	else{
		                		activity.getSounds().stopMusic();
		                	}
						}
					}
				}
				else if(pause_tapped[index] && model.isHeroAlive()){
	    			// Pause, OMNI and jump releases need a living hero.
	    			model.togglePause();
	    			pause_tapped[index] = false;
	    		}
	    		else if(omnitrix_tapped[index] && model.isHeroAlive()){
	    			
	    			//If a head is selected, start the omnitrix
    				if(on_alien > 0){
    					// A chosen head transforms; otherwise the selection clears. The wheel is
    					// released either way.
    					model.activateOmnitrix(on_alien);
    					omnitrix_open = false;
		    			unloadOmnitrix();
    				}
    				else{
    					on_alien = -1;
    					omnitrix_open = false;
		    			unloadOmnitrix();
    				}

	    			omnitrix_tapped[index] = false;
	    		}
	    		else if(jump_index == index && model.isHeroAlive()){
	    			// Only the slot that started the jump can end it.
	    			model.endJump(); //End the jump
	    		}
	    		// The slot is freed, and a pause press and focus dropped, on every release, whatever
	    		// the branch.
	    		touch_ptr[index] = -1;
	    		pause_tapped[index] = false;
			focus = null;
	    		return false;
    	    // Moves steer the wheel, keep or drop focus, and detect swipes.
    	    case MotionEvent.ACTION_MOVE:
    	    	if(tutorial_shown){
    	    		if(activity.getTutorialIndex() == 10){
	    				//Mouse is moved, check for any omni hits
	    				if(y >= getHeight()*0.75f && x <= getHeight()*0.25f){
	    					//If back on the omni button, cancel the selection
	    					on_alien = 0;
	    				}
	    				else{
	    					// Pointer angle around (0.15h, 0.85h) in degrees: 0 straight up, 90 to
	    					// the right, clockwise positive. Bands pick head 3 below -11.2, 2
	    					// below 26, 1 below 63, 4 above 102.6 and 5 otherwise, each needing
	    					// its upgrade, and a locked head falls through to the next check:
	    					// pointing at a locked 3 with 2 owned picks 2. Points with y at least
	    					// 0.75h and x at most 0.25h cancel to 0.
	    					float angle = (float)(Math.atan2(x-getHeight()*0.15f, getHeight()*0.85f-y)*180/Math.PI);
	    					if(angle < -11.200001f && activity.getSharedPref().getInt("upgrade_3", 0) > 0){
	    						loadHead(3);
	    					}
	    					else if(angle < 26f && activity.getSharedPref().getInt("upgrade_2", 0) > 0){
	    						loadHead(2);
	    					}
	    					else if(angle < 63f){
	    						loadHead(1);
	    					}
	    					else if(angle > 102.6f && activity.getSharedPref().getInt("upgrade_4", 0) > 0){
	    						loadHead(4);
	    					}
	    					else if(activity.getSharedPref().getInt("upgrade_5", 0) > 0){
	    						loadHead(5);
	    					}
	    					else if(on_alien == 0){
	    						loadHead(1);
	    					}
	    				}
	    			}
	    			else{
	    				// Other tutorials: dragging off the dialog's button or cancel releases its
	    				// pressed look.
	    				if(!activity.dialogInRange(x/scale, y/scale)){
			    			activity.offDialogButton();
			    		}
	    				if(!activity.cancelInRange(x/scale, y/scale)){
			    			activity.offDialogCancel();
			    		}
	    			}
    	    	}
    	    	else if(model.isPaused()){
    				// Paused: focus is dropped once the finger leaves the focused element.
    				if(!is_quit && !is_restart){
    					if(focus != null && focus != AnimatedElement.findCollision(aelist, event.getX()/scale, event.getY()/scale)){
		                	focus = null;
		                }
    				}
    				else{
    					if(focus == quityes && !quityes.inRange(event.getX()/scale, event.getY()/scale)){
    						focus = null;
	        			}
	        			else if(focus == quitno && !quitno.inRange(event.getX()/scale, event.getY()/scale)){
	        				focus = null;
	        			}
    				}
    			}
    	    	else if(pause_tapped[index] && !pause.inRange(x/scale, y/scale)){
    	    		//If off the pause button, reset
    	    		pause_tapped[index] = false;
    	    	}
    	    	else if(omnitrix_tapped[index] && !model.omnitrixReady() &&
    	    			(!omnitrix.inRange(x/scale, y/scale) || !model.omnitrixReady())){
    	    		//If the omnitrix is no longer ready, reset
    	    		omnitrix_tapped[index] = false;
    	    	}
    	    	else if(omnitrix_tapped[index] && wheel != null &&
    	    			!model.omnitrixActive() && !model.isActivating(time)){
    				//Mouse is moved, check for any omni hits
    				if(y >= getHeight()*0.75f && x <= getHeight()*0.25f){
    					//If back on the omni button, cancel the selection
    					on_alien = 0;
    				}
    				else{
    					// In play, a drag off the pause button, or an omnitrix no longer ready,
    					// clears that tap first. Otherwise, with the wheel open, the same angle
    					// bands as tutorial 10 pick the head.
    					float angle = (float)(Math.atan2(x-getHeight()*0.15f, getHeight()*0.85f-y)*180/Math.PI);
    					if(angle < -11.200001f && activity.getSharedPref().getInt("upgrade_3", 0) > 0){
    						loadHead(3);
    					}
    					else if(angle < 26f && activity.getSharedPref().getInt("upgrade_2", 0) > 0){
    						loadHead(2);
    					}
    					else if(angle < 63f){
    						loadHead(1);
    					}
    					else if(angle > 102.6f && activity.getSharedPref().getInt("upgrade_4", 0) > 0){
    						loadHead(4);
    					}
    					else if(activity.getSharedPref().getInt("upgrade_5", 0) > 0){
    						loadHead(5);
    					}
    					else if(on_alien == 0){
    						loadHead(1);
    					}
    				}
    				// Leaves the switch, and the method returns true.
    				break;
    			}
    	    	else if(gadgets != null && focus != null){

        			// A focused gadget loses focus when the finger leaves it, so the release does
        			// nothing.
        			if(!focus.inRange(x/scale, y/scale)){
        				focus = null;
        			}
    	    	}
	    		else if(swipe_active[index] && omnitrix.isLoaded() &&
	    				x - mousex[index] > omnitrix.getWidth()*Params.SWIPE_SENSITIVITY/300f){
	    			//If a mouse swipe is registered, and a swipe is loaded
	    			swipe_active[index] = false;
	    			// A rightward drag past a threshold scaled by the OMNI button's width and
	    			// SWIPE_SENSITIVITY swipes; disarming first stops a second swipe from the same
	    			// drag.
	    			model.swipe();
	    		}
    	    }
        
        return true;
    }

}

/*
 * Simulates one endless-runner run: the hero's position, speed and vertical velocity, a ground
 * profile held as queues of building start and end points, and lists of obstacles, projectiles,
 * enemies and pickups that callers feed in through the add and should methods. refresh(time) is
 * the per-frame step. It proposes a new position and applies board, dash, jump or gravity motion.
 * It then tests enemies, projectiles, obstacles and pickups against the box swept between the old
 * and new positions, resolves ground, gaps and ledges, and moves collected orbs toward the
 * counters. Game time comes from getTime, which start, pause and setSimSpeed keep continuous by
 * shifting start_time, while input methods such as jump, swipe, activateOmnitrix and
 * activateGadget only set the flags and timestamps that refresh and the progress getters read.
 * Upgrades, gadget counts, mission flags and totals live in the activity's shared preferences, and
 * endGame or endGameIncomplete finalise the run at most once.
 */
package com.veldatro.ben10alienrun.models;

import com.veldatro.ben10alienrun.R;
import com.veldatro.ben10alienrun.activities.MainActivity;
import com.veldatro.ben10alienrun.animated.ItemRenderable;
import com.veldatro.ben10alienrun.graphics.BackgroundElement;
import com.veldatro.ben10alienrun.parameters.Params;
import com.veldatro.ben10alienrun.views.SelectView;
import com.veldatro.plugins.rga.RGAEvent;
import com.veldatro.plugins.rga.RGAManager;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Each instance covers one stretch of a run; when the constructor gets a distance above zero, the
 * speeds, lives, per-form distances and counters passed in carry on from an earlier stretch.
 */
public class GameModel {
	/**
	 * Owner of the shared preferences, sounds, scene and display metrics; nearly every side effect
	 * here goes through it.
	 */
	private MainActivity activity;
	
	/**
	 * Starts paused, so getTime stays frozen until start() is first called.
	 */
	private boolean ispaused = true;
	/**
	 * World coordinates: herox grows as the hero runs and feeds getDistanceFractional; heroy grows
	 * upward, since jumps add positive velocity and gravity subtracts it.
	 */
	private float herox = 0, heroy = Params.START_HEIGHT; 
	/**
	 * X of the furthest coin and of the latest obstacle placed; shouldAddCoin and
	 * shouldAddObstacle measure spacing from these.
	 */
	private float last_coin_pos = 0, last_obstacle_pos = 0;
	/**
	 * getTime returns (now - start_time) * sim_factor, using pause_time as now while paused;
	 * last_time is the game time of the previous refresh and is the clock that jump, swipe and
	 * several progress getters read.
	 */
	private long start_time, pause_time, last_time;
	/**
	 * hero_speed ramps toward hero_target_speed, which itself grows every refresh; a positive
	 * hero_vel_y means rising.
	 */
	private float hero_speed = 0, hero_target_speed = Params.HERO_STARTING_SPEED, hero_vel_y = 0; 
	private boolean falling = false, on_ground = true, jumping = false;
	/**
	 * Event timestamps start at -10000 so window checks such as justHit (time - hit_time < 800)
	 * are false from the first frame.
	 */
	private long land_time = -10000, hit_time = -10000, breakbox_time = -10000;
	/**
	 * Charge runs from 0 to 1 and drains while an alien form is active; last_charge_pos and
	 * last_health_pos play the same spacing role as last_coin_pos.
	 */
	private float omnitrix_charge = 0.0f, last_charge_pos = 0, last_health_pos = 0;
	private boolean omnitrix_active = false;
	/**
	 * Game time when the transformation began; isActivating and activateProgress measure from it.
	 */
	private long omnitrix_time = -10000;
	/**
	 * True from activateOmnitrix until refresh sees the transformation window in isActivating
	 * close.
	 */
	private boolean activating = false;
	/**
	 * herotype is the form being simulated and indexes the per-hero Params tables; nexthero is the
	 * choice made in activateOmnitrix, adopted by refresh halfway through the animation. Type 0 is
	 * the form refresh returns to when charge runs out.
	 */
	private int herotype = 0, nexthero = 0;
	
	private int background_type;
	/**
	 * FIFO queues of {x, height} points; the two heads describe the current ground segment used by
	 * getGroundHeight, and refresh polls them as the hero passes each point.
	 */
	private Queue<float[]> building_starts, building_ends; 
	/**
	 * X range over which hero type 5 raises itself toward the next ledge, fixed when the bridge
	 * begins in refresh.
	 */
	private float bloxx_start, bloxx_end;
	
	/**
	 * Killed enemies stay in this list; EnemyModel.hasCollided keeps them from being hit twice.
	 */
	private LinkedList<EnemyModel> enemies;
	/**
	 * The collected lists hold orb sprites that fly toward on-screen counters and are credited
	 * when they arrive or age past 1000 ms.
	 */
	private LinkedList<BackgroundElement> coins, coins_collected, charges_collected;
	private LinkedList<BackgroundElement> charges;
	private LinkedList<BackgroundElement> healths_collected, healths;
	/**
	 * Destroyed items per type, kept for drawing until they fall 2304 units behind; slot 0 also
	 * receives killed enemies and smashed projectiles.
	 */
	private LinkedList<ItemRenderable>[] collided_obstacles;
	
	/**
	 * Indexed by obstacle type minus one, as addObstacle and the collision boxes in refresh
	 * expect.
	 */
	private LinkedList<BackgroundElement>[] obstacles;
	private LinkedList<BackgroundElement>[] projectiles;
	/**
	 * Multiplier on game time; change it only through setSimSpeed so the clock does not jump.
	 */
	private float sim_factor = 1.0f;
	/**
	 * Game time of the last dash; a dash lasts 280 ms and the same gap is the swipe cooldown.
	 */
	private long dash_time = -10000;
	private long fire_time;
	/**
	 * Written by every isDashing call; refresh reads it for the faster charge drain.
	 */
	private boolean wasdashing = false;
	/**
	 * Each entry is a mutable {x, y}; refresh advances x and removes entries on a hit or beyond
	 * HEATBLAST_FIREBALL_RANGE ahead of the hero.
	 */
	private LinkedList<float[]> fireballs;
	
	/**
	 * Whole metres from earlier stretches, added on top of this stretch's distance.
	 */
	private int previous_distance;
	/**
	 * Metres run in each form, indexed by herotype; slots from 1 up feed the coin bonus, the
	 * favourite hero and several missions.
	 */
	private int[] distance_as;
	/**
	 * change_dist is the distance at the last form change, so distance_as[herotype] +=
	 * getDistance() - change_dist credits only the latest stint; coin_total counts coins already
	 * credited.
	 */
	private int change_dist = 0, coin_total = 0;
	/**
	 * Makes endGame and endGameIncomplete act at most once.
	 */
	private boolean game_ended = false;
	
	/**
	 * needs_continue holds the revive prompt open; knockdown is set when lives reach zero and
	 * stops the hero.
	 */
	private boolean needs_continue = false, knockdown = false;
	/**
	 * Where the hero hit a ledge wall before falling; -1000 until then.
	 */
	private float splatx = -1000, splaty = -1000;
	/**
	 * Revive gadgets the next continue costs, rounded when read; useContinue multiplies it after
	 * each use.
	 */
	private float cost_continue = 1.0f;
	/**
	 * Game time of death; the continue prompt opens 1000 ms later.
	 */
	private long die_time; 
	/**
	 * Milliseconds since the continue countdown began, cached by getContinueTime.
	 */
	private long time_continue = 0;
	
	private long coins_time = -10000;
	/**
	 * Restored from Params.CAN_DOUBLEJUMP on every grounded refresh and cleared by the first air
	 * jump.
	 */
	private boolean can_doublejump = true;
	/**
	 * Health pickups cap this at 6.
	 */
	private int lives_left;
	private float activatex = -1000;
	/**
	 * jump_time is stamped on every jump; descent_time is stamped lazily by getDescentProgress.
	 */
	private long jump_time = -10000;
	private long descent_time = -10000;
	/**
	 * Set on each landing, true when the downward speed exceeded ROLL_VELOCITY_THRESHOLD.
	 */
	private boolean hard_landing = false;
	
	private float[] last_double_jump = {-1000, -1000};
	/**
	 * Becomes true on the first start() and never resets; pause() is ignored before it.
	 */
	private boolean started = false;
	
	/**
	 * World index, 1 by default, that selects the per-world obstacle boxes and offsets.
	 */
	private int current_background;
	/**
	 * Power cores credited this run; mission 3 needs one.
	 */
	private int core_count = 0;
	
	// Equipment
	private boolean magnet_active, duplicator_active, hoverboard_active, prototruk_active;
	/**
	 * Set on a fresh run and cleared by activateGadget or the tutorial setup.
	 */
	private boolean gadget_wait = false;
	/**
	 * Extra distance earned while a board steers, ten times its x advance, added in
	 * getDistanceFractional.
	 */
	private float hover_dist = 0;
	
	// Bloxx
	private boolean bloxxing = false;
	
	/**
	 * For next forms 2, 3 and 4 returns the fixed base duration; any other form reads the duration
	 * for its upgrade level stored as "upgrade_<type>", which is 1-based, hence the minus one.
	 * Example: a stored level of 3 reads UPGRADE_VALUE[type][2].
	 */
	public float getOmnitrixDischargeTime() {
		if (nexthero == 2 || nexthero == 3 || nexthero == 4) {
			return Params.OMNITRIX_DISCHARGE_TIME;
		}
		else {
			return Params.UPGRADE_VALUE[nexthero][activity.getSharedPref().getInt("upgrade_" + nexthero, 1) - 1];
		}
	}
	
	// RGA
	public int jump_count = 0;
	/**
	 * These public counters go back into the constructor so they accumulate across stretches, and
	 * checkMissions reads them at the end of the run.
	 */
	public int fourarms_bash_count = 0;
	public int obstacle_collide_count = 0;
	/**
	 * Distance at the last collision; max_no_coll keeps the longest collision-free stretch and is
	 * updated at the top of each refresh.
	 */
	public int no_collide_dist = 0;
	public int max_no_coll = 0;
	public int bloxx_ledge_count = 0;
	public boolean prototruk_used = false;
	public boolean hoverboard_used = false;
	public int heatblast_destroy_count = 0;
	public int crashhopper_destroy_count = 0;
	/**
	 * Ensures the Play_Location event is considered once per instance.
	 */
	private boolean rga_sent = false;
	
	/**
	 * Carried values replace defaults only in set cases: speeds when distance is above zero, the
	 * alien form when hero is above zero, lives when lives is nonzero. A distance of zero means a
	 * fresh start at x 0 with gadget_wait set; otherwise the hero starts past the start area with
	 * randomised pickup spacing.
	 */
	public GameModel(MainActivity context, int background, int last_background, int distance, float last_omnitrix, int hero, 
			float speed, float target_speed, long time, int lives, int _coin_total, int[] hero_distances, 
			int hero_change_dist, float _cost_continue, boolean magnet, boolean duplicator, boolean hoverboard, 
			boolean prototruk, int _jump_count, 
			int _fourarms_bash_count, int _obstacle_collide_count, int _no_collide_dist, int _max_no_coll, 
			int _bloxx_ledge_count, boolean _prototruk_used, boolean _hoverboard_used, int _heatblast_destroy_count, 
			int _crashhopper_destroy_count) {
		activity = context;
		// Omnitrix info
		previous_distance = distance;
		omnitrix_charge = last_omnitrix;
		herotype = hero;
		nexthero = hero;
		// A fresh run keeps hero_speed at 0 and the starting target speed, so the hero accelerates
		// from rest.
		if (distance > 0) {
			hero_target_speed = target_speed;
			hero_speed = speed;
		}
		// A carried-over alien form keeps draining charge from the first refresh.
		if (hero > 0) {
			omnitrix_active = true;
		}
		// RGA
		jump_count = _jump_count;
		fourarms_bash_count = _fourarms_bash_count;
		obstacle_collide_count = _obstacle_collide_count;
		no_collide_dist = _no_collide_dist;
		max_no_coll = _max_no_coll;
		bloxx_ledge_count = _bloxx_ledge_count;
		prototruk_used = _prototruk_used;
		hoverboard_used = _hoverboard_used;
		heatblast_destroy_count = _heatblast_destroy_count;
		crashhopper_destroy_count = _crashhopper_destroy_count;
		// Coins
		coin_total = _coin_total;
		change_dist = hero_change_dist;
		cost_continue = _cost_continue;
		// Equipment
		magnet_active = magnet;
		duplicator_active = duplicator;
		hoverboard_active = hoverboard;
		prototruk_active = prototruk;
		// Contiguous stuff
		start_time = 0;
		pause_time = time;
		last_time = time;
		background_type = background;
		building_starts = new LinkedList<float[]>();
		building_ends= new LinkedList<float[]>();
		enemies = new LinkedList<EnemyModel>();
		coins = new LinkedList<BackgroundElement>();
		coins_collected = new LinkedList<BackgroundElement>();
		charges_collected = new LinkedList<BackgroundElement>();
		charges = new LinkedList<BackgroundElement>();
		healths_collected = new LinkedList<BackgroundElement>();
		healths = new LinkedList<BackgroundElement>();
		// Three slots each, one per type; every slot is filled before any add call can index it.
		collided_obstacles = new LinkedList[3];
		obstacles = new LinkedList[3];
		for (int i = 0; i < obstacles.length; i++) {
			obstacles[i] = new LinkedList<BackgroundElement>();
			collided_obstacles[i] = new LinkedList<ItemRenderable>();
		}
		projectiles = new LinkedList[3];
		for (int i = 0; i < projectiles.length; i++) {
			projectiles[i] = new LinkedList<BackgroundElement>();
		}
		fireballs = new LinkedList<float[]>();
		
		// A null array means a fresh run with zero metres per form; otherwise the caller's array
		// object is kept, so refresh writes into the same array the caller holds.
		if (hero_distances == null) {
			distance_as = new int[6];
		}
		else {
			distance_as = hero_distances;
		}
		// Set hero lives
		lives_left = Params.STARTING_LIVES;
		// Upgrade levels are stored 1-based; index 7 and above replaces the starting lives.
		// Example: a stored "upgrade_0" of 8 gives index 7 and lives from UPGRADE_VALUE[0][7],
		// while 7 keeps STARTING_LIVES.
		int up_level = activity.getSharedPref().getInt("upgrade_0",  1) - 1;
		if (up_level >= 7) {
			lives_left = Params.UPGRADE_VALUE[0][up_level];
		}
		// Lives carried over from an earlier part of the run
		if (lives != 0) {
			// Nonzero lives from an earlier stretch win over both defaults.
			lives_left = lives;
		}
		// Fresh run: wait for a gadget choice
		if (distance == 0) {
			gadget_wait = true;
		}
		// Continued run: skip the start area
		else {
			herox = Params.WAIT_AT_START;
			// Negative markers make the first coin, charge and health due soon after spawning
			// begins at 6000; the obstacle marker lands between 1000 and 3000, so
			// shouldAddObstacle keeps the first obstacle at least MIN_OBSTACLE_DISTANCE past it.
			last_coin_pos = (float)(-1000 * Math.random());
			last_charge_pos = (float)(-4000 * Math.random());
			last_health_pos = (float)(-40000 * Math.random());
			last_obstacle_pos = 3000 - (float)(2000 * Math.random());
		}
		
		// Set background type
		if (last_background > 0) {
			// A world carried over from the earlier stretch is kept; otherwise the run starts in
			// world 1.
			current_background = last_background;
		}
		else {
			current_background = 1; 
		}
		// "max_world" only ever rises here.
		if (current_background > activity.getSharedPref().getInt("max_world", 0)) {
			activity.getPrefEditor().putInt("max_world", current_background);
			activity.getPrefEditor().commit();
		}
		
		// Initialize the tutorial parameters
		if (!activity.getSharedPref().getBoolean("tutorial_5", false)) {
			// Before "tutorial_5" is set, charge starts just above three quarters, the gadget
			// choice is skipped, and pickups and obstacles are pushed out to x 18000 and 33000.
			omnitrix_charge = 0.751f;
			gadget_wait = false;
			herox = Params.WAIT_AT_START;
			last_coin_pos = 18000;
			last_charge_pos = last_coin_pos;
			last_health_pos = last_coin_pos;
			last_obstacle_pos = 33000;
		}
	}
	
	/**
	 * Returns true only when a gadget is consumed: refused while any gadget is active, for index
	 * 1, or when the stored "gadgets_<index>" count is zero. On success the count drops by one and
	 * is committed before the matching flag is set.
	 */
	public boolean activateGadget(int index) {
		if (hoverboard_active || prototruk_active || magnet_active || duplicator_active) {
			return false;
		}
		
		// Gadget 1 is the revive, which is not activated here
		if (index == 1) {
			return false;
		}
		if (activity.getSharedPref().getInt("gadgets_" + index, 0) > 0) {
			activity.getPrefEditor().putInt("gadgets_" + index, activity.getSharedPref().getInt("gadgets_" + index, 0) - 1);
			activity.getPrefEditor().commit();
		}
		else {
			return false;
		}
		
		// Any accepted gadget ends the wait for a gadget choice.
		gadget_wait = false;
		if (index == 0) {
			magnet_active = true;
		}
		else if (index == 2) {
			prototruk_active = true;
			prototruk_used = true;
		}
		else if (index == 3) {
			hoverboard_active = true;
			hoverboard_used = true;
		}
		else if (index == 5) {
			duplicator_active = true;
		}
		
		return true;
	}
	
	/**
	 * Keeps getTime continuous across a speed change by solving (now - s') * factor = (now - s) *
	 * sim_factor for the new start s'. Example: now - s = 10000, sim_factor 1, factor 0.5 gives s'
	 * = s + 10000 * (1 - 2) = s - 10000, and (now - s') * 0.5 is 10000 again. A factor of zero
	 * would divide by zero.
	 */
	public void setSimSpeed(float factor) {
		if (ispaused) {
			// While paused, pause_time is the frozen now.
			start_time += (long)((pause_time - start_time) * (1.0f - sim_factor / factor));
		}
		else {
			start_time += (long)((System.currentTimeMillis() - start_time) * (1.0f - sim_factor / factor));
		}
		sim_factor = factor;
	}
	
	/**
	 * Hero type 1 dashes if at least 280 ms of game time have passed since its last dash; type 4
	 * throws a fireball while charge is above 0.05. Returns whether either happened.
	 */
	public boolean swipe() {
		if (herotype == 1 && last_time - dash_time > 280f) {
			dash_time = last_time;
			
			activity.getSounds().playEffect(R.raw.fourarms_ram);
			
			return true;
		}
		else if (herotype == 4 && omnitrix_charge > 0.05f) {
			// Each shot costs 0.95 / (upgrade value - 0.0001) of a full charge, floored at 0.0499,
			// just under the 0.05 needed to fire. Example: an upgrade value of 5 costs about 0.19,
			// so five shots from full reach 0.04998, clamped to 0.0499.
			omnitrix_charge = Math.max(0.0499f, omnitrix_charge - 0.95f / (Params.UPGRADE_VALUE[herotype][activity.getSharedPref().getInt("upgrade_" + herotype, 1) - 1] - 0.0001f));
			fire_time = last_time;
			activity.getSounds().playEffect(R.raw.heatblast_throwfireball);
			
			// The fireball starts at the hero's x, raised by HEATBLAST_FIREBALL_HEIGHT, and
			// refresh moves it from there.
			fireballs.add(new float[] {herox, heroy + Params.HEATBLAST_FIREBALL_HEIGHT});
			
			return true;
		}
		return false;
	}
	
	public LinkedList<float[]> getFireballs() {
		return fireballs;
	}
	
	/**
	 * Reads only the queue heads. With no pending end, or when the next start lies beyond the next
	 * end, the ground is flat at the start height; otherwise height is interpolated linearly from
	 * the start point to the end point. Example: start {1000, 200}, end {2000, 400}, pos 1500
	 * gives (500*400 + 500*200) / 1000 = 300. building_starts must not be empty, since peek then
	 * returns null.
	 */
	public float getGroundHeight(float pos) {
		if (building_ends.isEmpty() || building_starts.peek()[0] > building_ends.peek()[0]) {
			return building_starts.peek()[1];
		}
		else {
			return ((pos - building_starts.peek()[0]) * building_ends.peek()[1] + 
					(building_ends.peek()[0] - pos) * 
					building_starts.peek()[1]) / 
					(building_ends.peek()[0] - building_starts.peek()[0]);
		}
	}
	
	/**
	 * Updates wasdashing as a side effect, and the continuation rule depends on its previous
	 * value. True within 280 ms of a dash; after that, an ongoing dash carries on over a flat or
	 * gap-bounded segment while the hero is within FOURARMS_DASH_CONTINUATION_DISTANCE of its end
	 * or below the ground.
	 */
	public boolean isDashing() {
		boolean prev_dash = wasdashing;
		if (last_time - dash_time < 280f || 
				!building_ends.isEmpty() && 
				(building_ends.peek()[0] < building_starts.peek()[0] || 
				building_ends.peek()[1] == building_starts.peek()[1]) && wasdashing && 
				(herox > building_ends.peek()[0] - Params.FOURARMS_DASH_CONTINUATION_DISTANCE || heroy < getGroundHeight(herox))) {
			wasdashing = true;
		}
		else {
			wasdashing  = false;
		}
		
		// Keep dashing while an enemy is still right beside the hero
		if (!wasdashing && prev_dash) {
			// Beside means from 150 units behind to 300 units ahead of herox.
			for (EnemyModel e : enemies) {
				if (e.getPosition() - herox < 300 && herox - e.getPosition() < 150) {
					wasdashing = true;
				}
			}
		}
		
		return wasdashing;
	}
	
	public boolean isFiring(long time) {
		return getFireProgress(time) < 1.0f;
	}
	
	public float getDashProgress(long time) {
		// Game time in ms against a duration in seconds. Example: 300 ms after a dash with a
		// duration of 0.6 gives 0.5. Not clamped, so values pass 1 once the dash is over.
		return (time - dash_time) / Params.FOURARMS_DASH_DURATION / 1000f;
	}
	
	public float getFireProgress(long time) {
		// Same scaling as the dash; isFiring treats anything below 1 as still firing.
		return (time - fire_time) / Params.HEATBLAST_FIRE_ANIMATION_TIME / 1000f;
	}
	
	public float getHeightAboveGround() {
		// Offset by 40 units; the type 3 charge drain grows with this value.
		return heroy - getGroundHeight(herox) + 40;
	}
	
	public boolean isKnockdown() {
		return knockdown;
	}
	public boolean isPaused() {
		return ispaused;
	}
	public float getOmnitrixCharge() {
		return omnitrix_charge;
	}
	public boolean omnitrixReady() {
		// Any charge above 0.9999 counts as full.
		return omnitrix_charge > 0.9999f;
	}
	
	public boolean omnitrixActive() {
		return omnitrix_active;
	}
	public int getHero() {
		return herotype;
	}
	public float getSimSpeed() {
		return sim_factor;
	}
	public int getLives() {
		return lives_left;
	}
	public int[] getDistanceAs() {
		return distance_as;
	}
	public int getHeroChangeDist() {
		return change_dist;
	}
	
	public boolean isDuplicator() {
		return duplicator_active;
	}
	public boolean isMagnet() {
		return magnet_active;
	}
	
	/**
	 * Ignored unless charge is full and no transformation is running. Cancels the hoverboard,
	 * resets sim speed to 1 and stamps the time; refresh makes the actual switch once the
	 * animation passes halfway.
	 */
	public void activateOmnitrix(int alien) {
		if (omnitrixReady() && !activating) {
			hoverboard_active = false;
			activating = true;
			nexthero = alien;
			omnitrix_time = last_time;
			
			setSimSpeed(1.0f);
			activity.getSounds().playEffect(R.raw.activate);
			
			activatex = herox;
		}
	}
	
	public float getActivateX() {
		return activatex;
	}
	
	public boolean isAscending() {
		return hero_vel_y > 0;
	}
	
	public boolean isActivating(long time) {
		// 900 ms of game time scaled by sim_factor, matching the division in activateProgress.
		return activating && (time - omnitrix_time < 900f * sim_factor);
	}
	public float activateProgress(long time) {
		// Unclamped; refresh swaps the form once this passes 0.5.
		return (time - omnitrix_time) / Params.ACTIVATE_ANIMATION_TIME / 1000f / sim_factor;
	}
	public float[] getNextBuildingStart() {
		return building_starts.peek();
	}
	public float[] getNextBuildingEnd() {
		return building_ends.peek();
	}
	/**
	 * Adds the next ledge {x, height}. Any queued end lying past the new start is pulled back to
	 * the start x, so a segment never runs beyond the next ledge. With add_coins set and the
	 * tutorial done, it also lays an arc of coins along a base-hero jump over the gap.
	 */
	public void addBuildingStart(float[] points, boolean add_coins) {
		// endht is the new ledge's height, the landing side of the arc.
		float endht = points[1];
		float startht = points[1];
		// Each poll is followed by an add, so size() stays fixed and the loop rotates the whole
		// queue once, keeping its order; startht ends as the height of the last queued end, the
		// ledge being jumped from.
		for (int i = 0; i < building_ends.size(); i++) {
			float[] be = building_ends.poll();
			if (be[0] > points[0]) {
				be[0] = points[0];
			}
			building_ends.add(be);
			if (i == building_ends.size() - 1) {
				startht = be[1];
			}
		}
		building_starts.add(points);
		
		// Arc of coins over the gap, once the tutorial is done
		if (add_coins && building_ends.size() > 0 && activity.getSharedPref().getBoolean("tutorial_5", false)) {
			// dur is the time for the base hero to reach the top of a jump, v / g, and v * dur / 2
			// is the rise in that time, v² / 2g. Example: v 1000 and g 2000 give dur 0.5 and a
			// rise of 250.
			float dur = Params.HERO_JUMP_VELOCITY[0] / Params.JUMP_GRAVITY[0];
			// Apex height is the higher ledge plus the jump rise plus 200; the apex x, midx, sits
			// one jump's run before the new ledge, shifted 200 forward.
			float maxht = Math.max(endht, startht) + Params.HERO_JUMP_VELOCITY[0] * dur / 2 + 200;
			
			// Midpoint relates to the hero's takeoff point
			float midx = points[0] - hero_target_speed * dur + 200;
			
			// Remove stray coins in the arc's path
			for (int i = 0; i < coins.size(); i++) {
				// Removes every coin from the start of the rising edge onward, dropping it from
				// the scene too; i-- revisits the index the removal refilled.
				if (coins.get(i).getPosition() > midx - hero_target_speed * dur - Params.COIN_SPACING) {
					activity.getScene().remove(coins.remove(i));
					i--;
				}
			}
			
			// Rising edge
			float x = (int)(hero_target_speed * dur / Params.COIN_SPACING) * Params.COIN_SPACING;
			while (x > 0.01f) {
				// Parabola around the apex: the drop is g * (x / speed)², the height fallen over
				// the time needed to run x.
				float ypos = maxht - Params.JUMP_GRAVITY[0] * x * x / hero_target_speed / hero_target_speed;
				// Only coins more than 200 above the takeoff ledge are placed.
				if (ypos > startht + 200) {
					addCoin(activity.getScene().add(R.drawable.plumbercoin_gameplay, 
							midx - x, ypos, 0.999f, 1, 
							135f, false, false));
				}
				x -= Params.COIN_SPACING;
			}
			// Down edge
			x = 0;
			// Runs x = 0, spacing, ... below one jump's run, placing coins past the apex; only
			// those more than 200 above the landing ledge are kept.
			while (x < hero_target_speed * dur) {
				float ypos = maxht - Params.JUMP_GRAVITY[0] * x * x / hero_target_speed / hero_target_speed;
				if (ypos > endht + 200) {
					addCoin(activity.getScene().add(R.drawable.plumbercoin_gameplay, 
							midx + x, ypos, 0.999f, 1, 
							135f, false, false));
				}
				x += Params.COIN_SPACING;
			}
		}
	}
	public void addBuildingEnd(float[] points) {
		building_ends.add(points);
	}
	public boolean shouldAddObstacle(float dist, float prob) {
		// All three must hold: spacing beyond MIN_OBSTACLE_DISTANCE since the last obstacle, a
		// random draw under prob, and a position past the start area.
		return (dist - last_obstacle_pos > Params.MIN_OBSTACLE_DISTANCE) && (Math.random() < prob) && 
				(dist > Params.WAIT_AT_START);
	}
	
	public LinkedList<BackgroundElement>[] getObstacles() {
		return obstacles;
	}
	
	public void addObstacle(BackgroundElement obstacle, int type) {
		// type is 1-based.
		obstacles[type - 1].add(obstacle);
		last_obstacle_pos = obstacle.getPosition();
	}
	
	public void addProjectile(BackgroundElement obstacle, int type) {
		projectiles[type - 1].add(obstacle);
	}
	
	public boolean shouldAddCoin(float dist, float segment_width) {
		// No coins in the first 6000 units. Beyond that, the gap since the last coin is compared
		// with the running distance of MAX_COIN_DISTANCE and MIN_COIN_DISTANCE milliseconds at
		// target speed: past the max a coin is always added, below the min never.
		if (dist < 6000) {
			return false;
		}
		else if (dist - last_coin_pos > hero_target_speed * Params.MAX_COIN_DISTANCE / 1000) {
			return true;
		}
		else if (dist - last_coin_pos < hero_target_speed * Params.MIN_COIN_DISTANCE / 1000) {
			return false;
		}
		else if ((segment_width / (hero_target_speed * Params.MAX_COIN_DISTANCE / 1000 - dist + last_coin_pos)) > Math.random()) {
			return true;
		}
		return false;
	}
	
	public boolean shouldAddCharge(float dist, float segment_width) {
		if (dist < 6000) {
			return false;
		}
		
		// Upgrade index clamped to 0..3; freq = UPGRADE_VALUE / 100 + 1 divides both spacing
		// bounds. Example: a value of 20 gives freq 1.2, so charges come 1.2 times as often.
		int up_level = Math.max(0, Math.min(3, activity.getSharedPref().getInt("upgrade_0", 1) - 1));
		float freq = Params.UPGRADE_VALUE[0][up_level] / 100f + 1;
		
		if (dist - last_charge_pos > hero_target_speed * Params.MAX_CHARGE_DISTANCE / 1000 / freq) {
			return true;
		}
		else if (dist - last_charge_pos < Params.MIN_CHARGE_DISTANCE * hero_target_speed / 1000 / freq) {
			return false;
		}
		
		else if (segment_width / (hero_target_speed * Params.MAX_CHARGE_DISTANCE / 1000 / freq - dist + last_charge_pos
				) > Math.random()) {
			return true;
		}
		return false;
	}
	
	public boolean shouldAddHealth(float dist, float segment_width) {
		if (dist < 6000) {
			return false;
		}
		
		// Same upgrade scaling as shouldAddCharge, applied to health spacing.
		int up_level = Math.max(0, Math.min(3, activity.getSharedPref().getInt("upgrade_0", 1) - 1));
		float freq = Params.UPGRADE_VALUE[0][up_level] / 100f + 1;
		
		if (dist - last_health_pos > hero_target_speed * Params.MAX_HEALTH_DISTANCE / 1000 / freq) {
			return true;
		}		
		else if (dist - last_health_pos < Params.MIN_HEALTH_DISTANCE * hero_target_speed / 1000 / freq) {
			return false;
		}
		else if ((segment_width / (hero_target_speed * Params.MAX_HEALTH_DISTANCE / 1000 / freq - dist 
				+ last_health_pos)) > Math.random()) {
			return true;
		}
		return false;
	}
	public LinkedList<BackgroundElement> getCoins() {
		return coins;
	}
	public LinkedList<BackgroundElement> getCharges() {
		return charges;
	}
	public LinkedList<BackgroundElement> getHealths() {
		return healths;
	}
	public LinkedList<ItemRenderable>[] getDestroyedObstacles() {
		return collided_obstacles;
	}
	
	public void addCoin(BackgroundElement coin) {
		coins.add(coin);
		// The max keeps the marker from moving back when the coin arc places coins behind the
		// furthest coin.
		last_coin_pos = Math.max(last_coin_pos, coin.getPosition());
	}
	public void addCharge(BackgroundElement charge) {
		charges.add(charge);
		// Starts the charge's animation as it is registered.
		charge.makeAnimation();
		last_charge_pos = charge.getPosition();
	}
	public void addHealth(BackgroundElement health) {
		healths.add(health);
		last_health_pos = health.getPosition();
	}
	public boolean isFalling() {
		// A knocked-down alien form also counts as falling; a knocked-down type 0 does not.
		return falling || knockdown && herotype != 0;
	}
	
	public boolean isOnGround() {
		return on_ground;  
	}
	public boolean isJumping() {
		return jumping;
	}
	public boolean isDoubleJumping() {
		// A jump that has already used its air jump.
		return jumping && !can_doublejump;
	}
	public float getJumpProgress() {
		// Capped just below 1; JUMP_ANIMATION_TIME is in seconds while the clock is in ms.
		return Math.min(0.99f, (last_time - jump_time) / Params.JUMP_ANIMATION_TIME / 1000);
	}
	
	public float getDescentProgress() {
		// Stamps descent_time the first time this is called after a jump starts falling; progress
		// then runs over 0.5 s, capped below 1. Until the first stamp descent_time is -10000, so
		// progress reads 0.99.
		if (!on_ground && descent_time < jump_time && hero_vel_y < 0) {
			descent_time = last_time;
		}
		return Math.min(0.99f, (last_time - descent_time) / 0.5f / 1000);
	}
	
	public float getDieProgress(long time) {
		// Adds 0.2 ms, then scales over one second, capped at 0.99.
		return Math.min(0.99f, (time - die_time + 0.2f) / 1.0f / 1000);
	}
	
	public float getSplatProgress(long time) {
		// Unclamped; WALL_COLLIDE_ANIMATION_TIME is in seconds.
		return (time - die_time) / Params.WALL_COLLIDE_ANIMATION_TIME / 1000;
	}
	
	public float getHeroSpeed() {
		return hero_speed;
	}
	public float getHeroTargetSpeed() {
		return hero_target_speed;
	}
	
	public void start() {
		if (ispaused) {
			if (!started) {
				// The first start picks one of three tracks with equal odds: 1/3 for the first,
				// then half of the remaining 2/3 each.
				if (Math.random() < 0.33f) {
					activity.getSounds().playMusic(R.raw.testsong);
				}
				else if (Math.random() < 0.5f) {
					activity.getSounds().playMusic(R.raw.gameplaymusic2);
				}
				else {
					activity.getSounds().playMusic(R.raw.gameplaymusic3);
				}
			}
			started = true;
			// Shifts start_time by the wall time spent paused so getTime resumes at the value it
			// froze at. At the first start pause_time holds the constructor's time, so the clock
			// begins from that value.
			start_time += System.currentTimeMillis() - pause_time;
			ispaused = false;
		}
	}
	
	public void pause() {
		// Ignored before the first start and when already paused; pause_time marks when the clock
		// froze.
		if (hasStarted() && !ispaused) {
			pause_time = System.currentTimeMillis();
			ispaused = true;
			activity.getSounds().playEffect(R.raw.menuwhoosh);
		}
	}
	
	public boolean isHeroAlive() {
		return !falling && !knockdown;
	}
	
	public void togglePause() {
		if (ispaused) {
			start();
		}
		else {
			pause();
		}
	}
	
	public boolean hasStarted() {
		return started;
	}
	
	public boolean justHit(long time) {
		// 800 ms window after a hit.
		return time - hit_time < 800f;
	}
	
	public boolean brokeBox(long time) {
		return time - breakbox_time < 500f;
	}
	
	public float getBreakBoxProgress(long time) {
		return Math.min(0.99f, Math.max(0, 0.001f * (time - breakbox_time) / Params.FOURARMS_BREAKBOX_ANIMATION_TIME));
	}
	
	public boolean blinking(long time) {
		// True on the second half of every 200 ms for 3300 ms after a hit, the same span refresh
		// treats as immune.
		return time - hit_time < 3300f 
				&& time % 200f > 100f;
	}
	
	public float getHeroHitProgress(long time) {
		return Math.min(1.0f, Math.max(0, 0.001f * (time - hit_time) / Params.HIT_ANIMATION_TIME));
	}
	
	public boolean wasHardLanding() {
		return hard_landing;
	}
	
	public boolean justLanded(long time) {
		return time - land_time < 120f;
	}
	
	public boolean justHardLanded(long time) {
		// A hard landing's roll lasts until ROLL_ANIMATION_DISTANCE has been covered at current
		// speed, counted as no slower than 250 units/s. Example: speed 1000 and a distance of 500
		// gives 500 ms.
		return (time - land_time) * Math.max(hero_speed, 250f) / 1000 < Params.ROLL_ANIMATION_DISTANCE;
	}
	
	public float getLandingProgress(long time) {
		return Math.min(0.99f, Math.max(0, 0.001f * (time - land_time) / Params.LAND_ANIMATION_TIME));
	}
	
	public float getCrashhopperLandProgress(long time) {
		return Math.min(0.999f, Math.max(0, 0.001f * (time - land_time) / Params.LANDSMOKE_ANIMATION_TIME));
	}
	
	public float getHardLandProgress(long time) {
		// Same distance-based timing as justHardLanded, as a fraction capped at 0.99.
		return Math.min(0.99f, Math.max(0, 0.001f * (time - land_time) * Math.max(hero_speed, 250f) / Params.ROLL_ANIMATION_DISTANCE));
	}
	
	private float[] land_point = null;
	
	public float[] getLandPoint() {
		return land_point;
	}
	public LinkedList<BackgroundElement> getCollectedCoins() {
		return coins_collected;
	}
	public LinkedList<BackgroundElement> getCollectedCharges() {
		return charges_collected;
	}
	public LinkedList<BackgroundElement> getCollectedHealths() {
		return healths_collected;
	}
	
	public float getSplatX() {
		return splatx;
	}
	public float getSplatY() {
		return splaty;
	}
	
	public long getCoinsTime(long time) {
		return time - coins_time;
	}
	
	public float[] getLastDoubleJump() {
		return last_double_jump;
	}
	
	public boolean jump() {
		// Refused while knocked down, falling, rising faster than a fresh jump, almost stopped, on
		// the hoverboard, or before the start area ends.
		if (knockdown || falling || hero_vel_y > Params.HERO_JUMP_VELOCITY[herotype] || hero_speed < 0.1f || hoverboard_active || herox < Params.WAIT_AT_START) {
			return false;
		}
		
		if (on_ground) {
			jump_time = last_time;
			hero_vel_y = Params.HERO_JUMP_VELOCITY[herotype];
			if (herotype == 2) {
				// For type 2 the velocity scales by the square root of the upgrade ratio, so jump
				// height, which grows with velocity squared, scales by the ratio itself. Example:
				// a value four times the base doubles the velocity and quadruples the height.
				hero_vel_y *= Math.sqrt((float)Params.UPGRADE_VALUE[herotype][activity.getSharedPref().getInt("upgrade_" + herotype, 1) - 1] / Params.UPGRADE_VALUE[herotype][0]);
			}
			on_ground = false;
			jumping = true;
			
			// About one jump in three plays a sound, chosen by form.
			if (Math.random() < 0.33) {
				if (herotype == 5) {
					activity.getSounds().playEffect(R.raw.bloxx_jump);
				}
				else if (herotype == 3) {
					activity.getSounds().playEffect(R.raw.stinkfly_flapwings);
				}
				else if (herotype == 1) {
					activity.getSounds().playEffect(R.raw.fourarms_jump);
				}
				else if (herotype == 2) {
					activity.getSounds().playEffect(R.raw.crashhopper_jump);
				}
				else if (herotype == 4) {
					activity.getSounds().playEffect(R.raw.heatblast_jump);
				}
				else {
					activity.getSounds().playEffect(R.raw.jump);
				}
			}
			
			jump_count++;
			
			return true;
		}
		// Double jump?
		else if (can_doublejump || herotype == 3) {
			// Reached only in the air. Type 3 may air-jump repeatedly; others need can_doublejump,
			// which this clears. Math.max never slows a faster ascent, and jump_count is not
			// incremented for air jumps.
			last_double_jump[0] = herox;
			last_double_jump[1] = heroy;
			jump_time = last_time;
			can_doublejump = false;
			hero_vel_y = Math.max(hero_vel_y, Params.DOUBLE_JUMP_VELOCITY[herotype]);
			on_ground = false;
			jumping = true;
			
			if (Math.random() < 0.33) {
				if (herotype == 5) {
					activity.getSounds().playEffect(R.raw.bloxx_jump);
				}
				else if (herotype == 3) {
					activity.getSounds().playEffect(R.raw.stinkfly_flapwings);
				}
				else if (herotype == 1) {
					activity.getSounds().playEffect(R.raw.fourarms_jump);
				}
				else if (herotype == 2) {
					activity.getSounds().playEffect(R.raw.crashhopper_jump);
				}
				else if (herotype == 4) {
					activity.getSounds().playEffect(R.raw.heatblast_jump);
				}
				else {
					activity.getSounds().playEffect(R.raw.jump);
				}
			}
			
			return true;
		}
		return false;
	}
	public void endJump() {
		jumping = false;
	}
	public int getCoinBonus() {
		int bonus = 0;
		// Starts at 1, so metres in form 0 earn no bonus.
		for (int i = 1; i < distance_as.length; i++) {
			bonus += distance_as[i];
		}
		return bonus;
	}
	public int getFavoriteHero() {
		int hero = 0, mdist = 0;
		// Strict comparison keeps the lowest index on ties; returns 0 when no alien metres were
		// run.
		for (int i = 1; i < distance_as.length; i++) {
			if (distance_as[i] > mdist) {
				mdist = distance_as[i];
				hero = i;
			}
		}
		return hero;
	}
	
	public boolean isBloxxing() {
		return bloxxing;
	}
	public float getBloxxAngle() {
		// Angle in degrees from the hero to the point at the bridge end and next ledge height;
		// over the last 50 units it fades linearly to 0. Example: 25 units left gives half the
		// full angle.
		if (herox >= bloxx_end - 1) {
			return 0;
		}
		else if (herox >= bloxx_end - 50) {
			
			return (float)(Math.atan2(building_starts.peek()[1] - heroy, bloxx_end - herox) * 180 / Math.PI) * (bloxx_end - herox) / 50;
		}
		else {
			return (float)(Math.atan2(building_starts.peek()[1] - heroy, bloxx_end - herox) * 180 / Math.PI);
		}
	}
	public float getBloxxProgress() {
		// Clamped to 0.001..0.999 so callers never see the exact ends.
		return Math.max(0.001f, Math.min(0.999f, (herox - bloxx_start) / (bloxx_end - bloxx_start)));
	}
	public float getBloxxStart() {
		// getBloxxStart and getBloxxEnd keep the hero at the centre of the visible bridge span.
		// Example: span 0..100 with the hero at 80 gives start 100 - 2*20 = 60 and end 100; with
		// the hero at 30, start 0 and end 60.
		return (herox - bloxx_start > bloxx_end - herox) ? bloxx_end - 2 * (bloxx_end - herox) : bloxx_start;
	}
	public float getBloxxEnd() {
		return (herox - bloxx_start < bloxx_end - herox) ? bloxx_start + 2 * (herox - bloxx_start) : bloxx_end;
	}
	
	public boolean needsContinue() {
		return needs_continue;
	}
	
	public int getContinueCost() {
		// cost_continue grows by a factor on each use; rounding yields whole gadgets.
		return Math.round(cost_continue);
	}
	public boolean hasContinue() {
		// Defaults to 1 when the preference has never been written.
		int remaining_continues = activity.getSharedPref().getInt("gadgets_1", 1) - Math.round(cost_continue);
		return (remaining_continues >= 0);
	}
	
	public long getContinueTime() {
		// During the revive tutorial the countdown holds at halfway while a revive is available
		if (activity.getSharedPref().getBoolean("tutorial_17", false) || !hasContinue()) {
			// While tutorial step 43 or 45 is showing, pause_time slides forward so the cached
			// elapsed time stays fixed and the countdown stands still.
			if (activity.getTutorialIndex() == 43 || activity.getTutorialIndex() == 45) {
				pause_time = System.currentTimeMillis() - time_continue;
				return time_continue;
			}
			time_continue = System.currentTimeMillis() - pause_time;
			return time_continue;
		}
		else {
			time_continue = System.currentTimeMillis() - pause_time;
			// Capping at 2500 ms holds getContinueProgress at 0.5.
			return Math.min(2500L, time_continue);
		}
	}
	
	public int countContinues() {
		return activity.getSharedPref().getInt("gadgets_1", 1);
	}
	
	public float getContinueProgress() {
		// A 5000 ms countdown from 1 to 0. Example: 2500 ms gives 0.5; refresh ends the game once
		// this drops below 0.001, about 4995 ms in.
		return (Math.max(5000L - getContinueTime(), 0L) / 5000f);
	}
	
	public void pauseForContinue() {
		// The pause_time stamped by pause() becomes the countdown origin for getContinueTime.
		needs_continue = true;
		pause();
	}
	
	public MainActivity getActivity() {
		return activity;
	}
	
	public void addEnemy(int type, float near_bound, float far_bound, float height) {
		// Types 0, 8 and 9 pass true as the last constructor argument, all others false.
		if (type == 0 || type == 8 || type == 9) {
			enemies.add(new EnemyModel(this, type, near_bound, far_bound, height, true));
		}
		else {
			enemies.add(new EnemyModel(this, type, near_bound, far_bound, height, false));
		}
	}
	
	public LinkedList<EnemyModel> getEnemies() {
		return enemies;
	}
	
	public boolean useContinue() {
		// Returns false when not waiting for a continue or when the rounded cost exceeds the
		// stored revive count.
		int remaining_continues = activity.getSharedPref().getInt("gadgets_1", 1) - Math.round(cost_continue);
		if (remaining_continues < 0 || !needs_continue) {
			return false;
		}
		
		// The stored count drops by the rounded cost before cost_continue grows by
		// (INSTANT_REVIVE_FACTOR + 100) / 100; with a factor of 100, successive costs are 1, 2, 4.
		activity.getPrefEditor().putInt("gadgets_1", remaining_continues);
		activity.getPrefEditor().commit();
		
		// Raise the cost of the next continue
		cost_continue *= (Params.INSTANT_REVIVE_FACTOR + 100) / 100f;
		
		// Resumes 400 units further on, at a tenth of target speed, standing at the ground height
		// there.
		herox += 400;
		hero_speed = hero_target_speed / 10;
		
		hero_vel_y = 0;
		heroy = getGroundHeight(herox);
		
		needs_continue = false;
		falling = false;
		on_ground = true;
		jumping = false;
		knockdown = false;
		die_time = 0;
		
		// Get another life
		lives_left = Math.max(lives_left, Params.STARTING_LIVES);
		// Lives are topped up to at least the starting or upgraded count, never reduced.
		int up_level = activity.getSharedPref().getInt("upgrade_0",  1) - 1;
		if (up_level >= 7) {
			lives_left = Math.max(lives_left, Params.UPGRADE_VALUE[0][up_level]);
		}
		
		// Backdating the hit by 800 ms ends the justHit window at once while leaving about 2500 ms
		// of the 3300 ms immunity used in refresh. Example: at game time 10000 the hero stays
		// immune until 12500.
		hit_time = getTime() - 800L;
		
		RGAManager.sendEvent(new RGAEvent("Run_End", 
				activity.getString(SelectView.LEVEL_STR[this.background_type]).replace(' ', '_') + 
				";Revive;" + activity.getSharedPref().getInt("gadgets_1", 1)));
		
		start();
		return true;
	}
	
	/**
	 * Walks missions in index order, skips completed ones and evaluates only the first three
	 * pending; mission m is case m + 1 and reads MISSION_PARAMS[m]. A pass sets "mission_<m>" and
	 * its show flag and adds MISSION_BONUS[m] crystals. Cases that keep running totals in
	 * preferences update them on this call, and numbers with no case fall to default and never
	 * pass.
	 */
	public boolean checkMissions() {
		// Returns true if a mission was completed
		boolean mission_complete = false;
		
		int missions_shown = 0, missions_passed = 0, crystals_earned = 0;
		for (int m = 0; m < Params.TOTAL_MISSIONS && missions_shown < 3; m++) {
			if (activity.getSharedPref().getBoolean("mission_" + m, false)) {
				continue;
			}
			
			boolean passed = false;
			// Check if it's been completed
			switch (m + 1) {
			case 1:
				passed = true;
				break;
			case 2:
			case 19:
			case 39:
			case 56:
			case 89:
				passed = (getDistance() >= Params.MISSION_PARAMS[m]);
				break;
			case 3:
				passed = (core_count >= 1);
				break;
			case 4:
			case 16:
			case 30:
			case 40:
			case 58:
			case 92:
				passed = (getCoinTotal() >= Params.MISSION_PARAMS[m]);
				break;
			case 5:
				passed = (distance_as[1] > 0);
				break;
			case 6:
			case 23:
			case 44:
			case 59:
			case 93:
				// The running total adds this run's distance and resets to 0 on a pass; since only
				// the first three pending missions are visited, it grows only while this mission
				// is among them.
				passed = (activity.getSharedPref().getInt("cum_dist", 0) + getDistance() >= Params.MISSION_PARAMS[m]);
				// Reset the total run distance if the mission is passed
				if (passed) {
					activity.getPrefEditor().putInt("cum_dist", 0);
				}
				else {
					activity.getPrefEditor().putInt("cum_dist", getDistance() + activity.getSharedPref().getInt("cum_dist", 0));
				}
				activity.getPrefEditor().commit();
				break;
			case 7:
			case 14:
			case 31:
				passed = (distance_as[1] >= Params.MISSION_PARAMS[m]);
				break;
			case 8:
			case 22:
			case 38:
			case 51:
			case 64:
				passed = (jump_count >= Params.MISSION_PARAMS[m]);
				break;
			case 9:
				passed = (fourarms_bash_count >= 1);
				break;
			case 10:
			case 21:
			case 29:
			case 42:
			case 61:
			case 88:
				passed = (activity.getSharedPref().getInt("pl_coins", 0) + getCoinTotal() >= Params.MISSION_PARAMS[m]);
				// Reset the total plumber coins if the mission is passed
				if (passed) {
					activity.getPrefEditor().putInt("pl_coins", 0);
				}
				else {
					activity.getPrefEditor().putInt("pl_coins", getCoinTotal() + activity.getSharedPref().getInt("pl_coins", 0));
				}
				activity.getPrefEditor().commit();
				break;
			case 11:
			case 24:
			case 43:
				passed = (activity.getSharedPref().getInt("obs_coll", 0) + obstacle_collide_count  >= Params.MISSION_PARAMS[m]);
				// Reset the total obstacle collisions if the mission is passed
				if (passed) {
					activity.getPrefEditor().putInt("obs_coll", 0);
				}
				else {
					activity.getPrefEditor().putInt("obs_coll", obstacle_collide_count  + activity.getSharedPref().getInt("obs_coll", 0));
				}
				activity.getPrefEditor().commit();
				break;
			case 12:
			case 28:
			case 49:
			case 62:
			case 71:
			case 83:
			case 94:
				passed = (max_no_coll >= Params.MISSION_PARAMS[m]);
				break;
			case 13:
				passed = magnet_active;
				break;
			case 15:
			case 32:
			case 52:
			case 65:
			case 78:
				// Passes only when the run ends within 100 metres above the target.
				passed = (getDistance() >= Params.MISSION_PARAMS[m] && getDistance() <= Params.MISSION_PARAMS[m] + 100);
				break;
			case 17:
				// Needs cost_continue at least the rounded factor to the first power minus 0.01,
				// which from a starting cost of 1 means one continue used; case 34 needs two, 54
				// three and 73 five. Example: a factor of 100 gives thresholds 1.99, 3.99, 7.99
				// and 31.99.
				passed = (cost_continue >= Math.round(Math.pow((Params.INSTANT_REVIVE_FACTOR + 100) / 100f, 1)) - 0.01f);
				break;
			case 18:
			case 55:
				passed = (getDistance() >= Params.MISSION_PARAMS[m] && distance_as[1] == 0);
				break;
			case 20:
			case 27:
			case 41:
			case 57:
				passed = (fourarms_bash_count >= Params.MISSION_PARAMS[m]);
				break;
			case 25:
				passed = duplicator_active;
				break;
			case 26:
				passed = hoverboard_used;
				break;
			case 33:
				passed = (getDistance() > Params.BACKGROUND_TRANSITION_DISTANCES[0]);
				break;
			case 34:
				passed = (cost_continue >= Math.round(Math.pow((Params.INSTANT_REVIVE_FACTOR + 100) / 100f, 2)) - 0.01f);
				break;
			case 35:
				passed = (distance_as[5] > 0);
				break;
			case 36:
				if (magnet_active) {
					// A run that used the magnet counts itself in the check; the counter resets on
					// a pass and grows only on runs that used it.
					passed = activity.getSharedPref().getInt("mag_uses", 0) + 1 >= Params.MISSION_PARAMS[m];
				}
				else {
					passed = activity.getSharedPref().getInt("mag_uses", 0) >= Params.MISSION_PARAMS[m];
				}
				if (passed) {
					activity.getPrefEditor().putInt("mag_uses", 0);
				}
				else if (magnet_active) {
					activity.getPrefEditor().putInt("mag_uses", activity.getSharedPref().getInt("mag_uses", 0) + 1);
				}
				activity.getPrefEditor().commit();
				break;
			case 37:
			case 50:
				passed = (distance_as[5] >= Params.MISSION_PARAMS[m]);
				break;
			case 45:
			case 53:
				passed = (bloxx_ledge_count >= Params.MISSION_PARAMS[m]);
				break;
			case 46:
				passed = (getDistance() >= Params.MISSION_PARAMS[m] && distance_as[5] == 0);
				break;
			case 47:
				passed = prototruk_used;
				break;
			case 48:
				// Needs upgrade level 5 for form 1 and some metres run in that form.
				passed = (activity.getSharedPref().getInt("upgrade_1", 1) == 5 && distance_as[1] > 0);
				break;
			case 54:
				passed = (cost_continue >= Math.round(Math.pow((Params.INSTANT_REVIVE_FACTOR + 100) / 100f, 3)) - 0.01f);
				break;
			case 60:
				passed = (getDistance() > Params.BACKGROUND_TRANSITION_DISTANCES[1]);
				break;
			case 63:
				passed = (distance_as[2] > 0);
				break;
			case 66:
				passed = (activity.getSharedPref().getInt("upgrade_5", 1) == 5 && distance_as[5] > 0);
				break;
			case 67:
				passed = (distance_as[2] >= Params.MISSION_PARAMS[m]);
				break;
			case 68:
				if (duplicator_active) {
					passed = activity.getSharedPref().getInt("dup_uses", 0) + 1 >= Params.MISSION_PARAMS[m];
				}
				else {
					passed = activity.getSharedPref().getInt("dup_uses", 0) >= Params.MISSION_PARAMS[m];
				}
				if (passed) {
					activity.getPrefEditor().putInt("dup_uses", 0);
				}
				else if (duplicator_active) {
					activity.getPrefEditor().putInt("dup_uses", activity.getSharedPref().getInt("dup_uses", 0) + 1);
				}
				activity.getPrefEditor().commit();
				break;
			case 69:
			case 81:
			case 97:
				passed = (crashhopper_destroy_count >= Params.MISSION_PARAMS[m]);
				break;
			case 70:
			case 76:
			case 87:
			case 98: {
				// Count the aliens used during this run
				int alien_count = 0;
				// Counts alien forms 1 to 5 with any metres this run.
				for (int g = 1; g <= 5; g++) {
					if (distance_as[g] > 0) {
						alien_count++;
					}
				}
				passed = (alien_count >= Params.MISSION_PARAMS[m]);
				break;
			}
			case 72:
				passed = (getDistance() > Params.BACKGROUND_TRANSITION_DISTANCES[2]);
				break;
			case 73:
				passed = (cost_continue >= Math.round(Math.pow((Params.INSTANT_REVIVE_FACTOR + 100) / 100f, 5)) - 0.01f);
				break;
			case 74:
				passed = (distance_as[3] > 0);
				break;
			case 75:
			case 86:
				passed = (distance_as[3] >= Params.MISSION_PARAMS[m]);
				break;
			case 77:
				passed = (activity.getSharedPref().getInt("upgrade_2", 1) == 5 && distance_as[2] > 0);
				break;
			case 79:
				passed = (getDistance() > Params.BACKGROUND_TRANSITION_DISTANCES[3]);
				break;
			case 80:
				passed = (distance_as[4] > 0);
				break;
			case 82:
				if (hoverboard_used) {
					passed = activity.getSharedPref().getInt("hov_uses", 0) + 1 >= Params.MISSION_PARAMS[m];
				}
				else {
					passed = activity.getSharedPref().getInt("hov_uses", 0) >= Params.MISSION_PARAMS[m];
				}
				if (passed) {
					activity.getPrefEditor().putInt("hov_uses", 0);
				}
				else if (hoverboard_used) {
					activity.getPrefEditor().putInt("hov_uses", activity.getSharedPref().getInt("hov_uses", 0) + 1);
				}
				activity.getPrefEditor().commit();
				break;
			case 84:
			case 91:
			case 96:
				passed = (heatblast_destroy_count >= Params.MISSION_PARAMS[m]);
				break;
			case 85:
				passed = (activity.getSharedPref().getInt("upgrade_3", 1) == 5 && distance_as[3] > 0);
				break;
			case 90:
				// Exactly 6, the cap that health pickups keep.
				passed = (lives_left == 6);
				break;
			case 95:
				if (prototruk_used) {
					passed = activity.getSharedPref().getInt("prot_uses", 0) + 1 >= Params.MISSION_PARAMS[m];
				}
				else {
					passed = activity.getSharedPref().getInt("prot_uses", 0) >= Params.MISSION_PARAMS[m];
				}
				if (passed) {
					activity.getPrefEditor().putInt("prot_uses", 0);
				}
				else if (prototruk_used) {
					activity.getPrefEditor().putInt("prot_uses", activity.getSharedPref().getInt("prot_uses", 0) + 1);
				}
				activity.getPrefEditor().commit();
				break;
			case 99:
				passed = (activity.getSharedPref().getInt("upgrade_4", 1) == 5 && distance_as[4] > 0);
				break;
			case 100:
				passed = (getDistance() > Params.BACKGROUND_TRANSITION_DISTANCES[4]);
				break;
			default:
				break;
			}
			
			// If it has, then display
			if (passed) {
				// The show flag marks the mission for display; crystals add to the stored total.
				activity.getPrefEditor().putBoolean("mission_" + m, true);
				activity.getPrefEditor().putBoolean("mission_" + m + "_show", true);
				activity.getPrefEditor().putInt("crystals", activity.getSharedPref().getInt("crystals", 0) + Params.MISSION_BONUS[m]);
				activity.getPrefEditor().commit();
				mission_complete = true;
				
				// Mark this mission complete
				missions_passed++;
				crystals_earned += Params.MISSION_BONUS[m];
			}
			// Show this mission
			missions_shown++;
		}
		
		// Both values hold only this call's results and replace earlier ones.
		activity.getPrefEditor().putInt("achievement_completion_count", missions_passed);
		activity.getPrefEditor().putInt("level_crystals_earned", crystals_earned);
		activity.getPrefEditor().commit();
		
		return mission_complete;
	}
	
	// Aborted Game
	public void endGameIncomplete() {
		// Ends a run without missions or result screens: credits the final form's metres, stores
		// the best distance, adds coins plus bonus to the saved coins, and unloads orbs still
		// flying to the counters, whose coins are not credited.
		if (game_ended) {
			return;
		}
		pause();
		game_ended = true;
		
		// Must run before getCoinBonus so the current form's last stint is included.
		distance_as[herotype] += getDistance() - change_dist;
		change_dist = getDistance();
		
		activity.getPrefEditor().putInt("max_dist", Math.max(getDistance(), activity.getSharedPref().getInt("max_dist", 0)));
		activity.getPrefEditor().putInt("coins", getCoinTotal() + getCoinBonus() + activity.getSharedPref().getInt("coins", 0));
		
		activity.getPrefEditor().commit();
		
		RGAManager.sendEvent(new RGAEvent("Run_End", 
				activity.getString(SelectView.LEVEL_STR[this.background_type]).replace(' ', '_') + 
				";End;" + activity.getSharedPref().getInt("gadgets_1", 1)));
		
		while (!coins_collected.isEmpty()) {
			coins_collected.poll().unload();
		}
		while (!charges_collected.isEmpty()) {
			charges_collected.poll().unload();
		}
		while (!healths_collected.isEmpty()) {
			healths_collected.poll().unload();
		}
	}
	
	// Completed Game
	public void endGame() {
		// Ends a finished run once: credits metres, saves totals and timing, checks missions and
		// opens one of three result screens.
		if (game_ended) {
			return;
		}
		pause();
		game_ended = true;
		
		distance_as[herotype] += getDistance() - change_dist;
		change_dist = getDistance();
		
		RGAManager.sendEvent(new RGAEvent("Run_End", 
				activity.getString(SelectView.LEVEL_STR[this.background_type]).replace(' ', '_') + 
				";End;" + activity.getSharedPref().getInt("gadgets_1", 1)));

		if (!activity.getSharedPref().getBoolean("tutorial_28", false)) {
			RGAManager.sendEvent(new RGAEvent("FTUE", "MissionComplete"));
		}
		
		activity.getPrefEditor().putInt("max_dist", Math.max(getDistance(), activity.getSharedPref().getInt("max_dist", 0)));
		activity.getPrefEditor().putInt("coins", getCoinTotal() + getCoinBonus() + activity.getSharedPref().getInt("coins", 0));
		// Counts runs toward the next crate screen.
		activity.getPrefEditor().putInt("cratebash_dist", activity.getSharedPref().getInt("cratebash_dist", 0) + 1);
		activity.getPrefEditor().putInt("last_run_time", (int)(System.currentTimeMillis() - start_time) / 1000);
		activity.getPrefEditor().putBoolean("show_over_events", true);
		
		activity.getPrefEditor().commit();
		
		boolean to_missions = checkMissions();
		
		// The threshold jitters uniformly within ±50% of RUNS_BEFORE_CRATEBASH. Example: 4 gives a
		// bar between 2 and 6. The crate screen wins over the mission screen even when a mission
		// passed.
		if (activity.getSharedPref().getInt("cratebash_dist", 0) > Params.RUNS_BEFORE_CRATEBASH + (Math.random() - 0.5) * Params.RUNS_BEFORE_CRATEBASH) {
			activity.openCrateView(getDistance(), getCoinTotal(), getCoinBonus(), getFavoriteHero());
			activity.getPrefEditor().putInt("cratebash_dist", 0);
		}
		else if (to_missions) {
			activity.openMissionComplete(getDistance(), getCoinTotal(), getCoinBonus(), getFavoriteHero(), background_type);
		}
		else {
			activity.openGameOver(getDistance(), getCoinTotal(), getCoinBonus(), getFavoriteHero(), background_type);
		}
	}
	
	public int getBackgroundType() {
		return background_type;
	}
	public int getCurrentBackground() {
		return current_background;
	}
	public boolean isHoverboard() {
		return hoverboard_active;
	}
	public boolean isPrototruk() {
		return prototruk_active;
	}
	
	/**
	 * Advances the run to game time time and returns false only when the continue countdown has
	 * expired and endGame ran. Order matters: transformation and motion produce nextx and nexty,
	 * collisions then adjust heroy and lives from the swept box between old and new positions,
	 * ground resolution commits herox and heroy, and last_time is updated last.
	 */
	public boolean refresh(long time) {
		// Seconds since the previous refresh; Params speeds are per second.
		float elapsed = (time - last_time) / 1000f;
		// Proposed x; a dash may stretch it further below.
		float nextx = herox + hero_speed * elapsed;
		max_no_coll = Math.max(max_no_coll, getDistance() - no_collide_dist);
		
		// For the first 100 ms of game time the hero is held still and only the clock advances.
		if (time < 100) {
			// Don't do the refresh
			last_time = time;
			hero_speed = 0;
			return true;
		}
		
		// The continue countdown ran out
		if (needs_continue && getContinueProgress() < 0.001f) {
			endGame();
			return false;
		}
		
		if (!rga_sent && getDistance() > 0) {
			// Play_Location is sent only if the first positive distance seen is under 50 metres;
			// otherwise rga_sent is set without sending. Flags follow the order magnet, prototruk,
			// hoverboard, duplicator.
			if (getDistance() < 50) {
				// Gadget flags: 0 if active, 1 if not
				String sub_text = activity.getString(SelectView.LEVEL_STR[this.background_type]).replace(' ', '_');
				if (magnet_active) {
					sub_text += ";0";
				}
				else {
					sub_text += ";1";
				}
				
				if (prototruk_active) {
					sub_text += ";0";
				}
				else {
					sub_text += ";1";
				}
				
				if (hoverboard_active) {
					sub_text += ";0";
				}
				else {
					sub_text += ";1";
				}
				
				if (duplicator_active) {
					sub_text += ";0";
				}
				else {
					sub_text += ";1";
				}
				
				RGAManager.sendEvent(new RGAEvent("Play_Location", sub_text));
			}
			rga_sent = true;
		}
		
		if (on_ground) {
			// Restored every grounded frame, so landing refills the air jump.
			can_doublejump = Params.CAN_DOUBLEJUMP[herotype];
		}
		if (activating) {
			// Halfway through the animation the old form's metres are credited and the form
			// switches; once the 900 ms window closes the alien is active and sim speed returns to
			// 1.
			if (herotype != nexthero && activateProgress(time) > 0.5f) {
				distance_as[herotype] += getDistance() - change_dist;
				change_dist = getDistance();
				herotype = nexthero;
			}
			if (!isActivating(time)) {
				activating = false;
				omnitrix_active = true;
				setSimSpeed(1.0f);
			}
		}
		float nexty;
		// A motion mode is chosen only when running and x actually moves; otherwise plain gravity
		// applies below.
		if (!isPaused() && nextx != herox) {
			
			// Hoverboard behavior
			if ((getDistance() < Params.HOVERBOARD_DISTANCE && hoverboard_active) || 
					(getDistance() < Params.PROTOTRUK_DISTANCE && prototruk_active)) {
				// Within the board's distance the hero steers instead of falling, aiming at the
				// point ahead that needs the steepest climb.
				on_ground = false; // Just to be sure
				
				float targetx;
				float targety;
				// Minimum climb: 0.12 units up per unit forward.
				float incline = 0.12f;
				
				if (hoverboard_active) {
					// Accelerates toward the board's multiple of target speed.
					hero_speed = Math.min(hero_speed + Params.HERO_START_ACCELERATION * elapsed * Params.HOVERBOARD_SPEED_MULTIPLIER, hero_target_speed * Params.HOVERBOARD_SPEED_MULTIPLIER);
				}
				else {
					hero_speed = Math.min(hero_speed + Params.HERO_START_ACCELERATION * elapsed * Params.PROTOTRUK_SPEED_MULTIPLIER, hero_target_speed * Params.PROTOTRUK_SPEED_MULTIPLIER);
				}
				
				// Determine the closest hill/obstacle in front
				targetx = getNextBuildingStart()[0];
				targety = getNextBuildingStart()[1] + 100;
				float basey = targety;
				
				// If you're inside a gap, choose the target ledge
				if (targetx < herox + 1) {
					// Inside a gap the target becomes the end of the current segment instead.
					targetx = getNextBuildingEnd()[0];
					targety = getNextBuildingEnd()[1] + 100;
				}
				
				for (int i = 0; i < obstacles.length; i++) {
					for (int j = 0; j < obstacles[i].size(); j++) {
						float obsx = obstacles[i].get(j).getPosition() - Params.OBSTACLE_COLLISION_BOX[current_background][i][0];
						float obsy = obstacles[i].get(j).getHeight() - Params.OBSTACLE_COLLISION_BOX[current_background][i][1] + 50 + Params.OBSTACLE_VERTICAL_OFFSET[current_background][i];
						
						// An obstacle becomes the target when it is ahead, above the minimum climb
						// line from the hero, and steeper to reach than the current target.
						// Example: hero at (0, 0), target (1000, 100) with slope 0.1, obstacle top
						// at (500, 200): 200 exceeds 60 and slope 0.4 exceeds 0.1, so it wins.
						if (obsx > herox + 1 && obsy > heroy + (obsx - herox) * incline && (obsy - heroy) / (obsx - herox) > (targety - heroy) / (targetx - herox)) {
							targetx = obsx;
							targety = obsy;
						}
					}
				}
				
				// Parse the projectiles
				for (int i = 0; i < projectiles.length; i++) {
					for (int j = 0; j < projectiles[i].size(); j++) {
						// Projectiles, and enemies below, use the same rule with their own boxes.
						float obsx = projectiles[i].get(j).getPosition() - Params.PROJECTILE_COLLISION_BOX[i][0];
						
						float obsy = projectiles[i].get(j).getHeight() - Params.PROJECTILE_COLLISION_BOX[i][1] + 50;
						
						if (obsx > herox + 1 && obsy > heroy + (obsx - herox) * incline && (obsy - heroy) / (obsx - herox) > (targety - heroy) / (targetx - herox)) {
							targetx = obsx;
							targety = obsy;
						}
					}
				}
				
				for (EnemyModel e : enemies) {
					float obsx = e.getPosition() - Params.ENEMY_COLLISION_BOX[e.getType()][0];
					float obsy = e.getHeight() - Params.ENEMY_COLLISION_BOX[e.getType()][1] + 100;
					
					if (obsx > herox + 1 && obsy > heroy + (obsx - herox) * incline && (obsy - heroy) / (obsx - herox) > (targety - heroy) / (targetx - herox)) {
						targetx = obsx;
						targety = obsy;
					}
				}
				
				// Bring nexty in line
				if (targetx < herox + 1) {
					// No target ahead holds the height; a target above the climb line is climbed
					// straight at; below cruise level the hero climbs at the minimum incline;
					// otherwise it drifts with its current vertical velocity.
					nexty = heroy;
				}
				else if (targety > heroy + (targetx - herox) * incline) {
					nexty = heroy + (nextx - herox) * (targety - heroy) / (targetx - herox);
				}
				else if (heroy < basey) {
					nexty = heroy + (nextx - herox) * incline;
				}
				else {
					nexty = heroy + hero_vel_y * elapsed;
				}
				
				// Steering adds ten times the x advance to the distance counter.
				hover_dist += (nextx - herox) * 10;
				
				// Vertical velocity from this frame's climb, capped at the incline rate, less half
				// a step of gravity.
				hero_vel_y = Math.min((nextx - herox) * incline, nexty - heroy) / elapsed - Params.GRAVITY * elapsed / 2;
			}
			else if (hoverboard_active || prototruk_active) {
				// Past the board's distance it rises gently at 0.05 and switches off once the hero
				// is neither over a gap or flat segment within 3000 of its end nor below the
				// ground.
				nexty = heroy + (nextx - herox) * 0.05f;
				if (!building_ends.isEmpty() && 
						(building_ends.peek()[0] < building_starts.peek()[0] || 
						building_ends.peek()[1] == building_starts.peek()[1]) && 
						
						(herox > building_ends.peek()[0] - 3000 || heroy < getGroundHeight(herox))) {
					// Don't deactivate boards
				}
				else {
					hoverboard_active = false;
					prototruk_active = false;
				}
				// Same velocity derivation as the steering branch.
				hero_vel_y = (nexty - heroy) / elapsed - Params.GRAVITY * elapsed / 2;
			}
			else {
				if (!isDashing()) {
					if (jumping) {
						// Midpoint step, exact for constant gravity. Example: v 1000, JUMP_GRAVITY
						// 2000, 0.1 s: y rises 90 and v becomes 800.
						nexty = heroy + (hero_vel_y - Params.JUMP_GRAVITY[herotype] * elapsed / 2) * elapsed;
						hero_vel_y -= Params.JUMP_GRAVITY[herotype] * elapsed;
					}
					else if (herotype == 3) {
						// Type 3 out of a jump glides down at a fixed speed.
						hero_vel_y = -Params.STINKFLY_DESCEND_SPEED;
						nexty = heroy + hero_vel_y * elapsed;
					}
					else {
						// A plain fall uses GRAVITY, not the per-form jump gravity.
						nexty = heroy + (hero_vel_y - Params.GRAVITY * elapsed / 2) * elapsed;
						hero_vel_y -= Params.GRAVITY * elapsed;
					}
				}
				else {
					nexty = heroy;
					// A dash freezes height and adds 120% more x, moving at 2.2 times speed.
					// Example: a normal advance of 10 becomes 22.
					nextx += (nextx - herox) * 1.2f;
					hero_vel_y = 0;
				}
			}
		}
		else {
			// Paused or standing still: only gravity acts.
			nexty = heroy + (hero_vel_y - Params.GRAVITY * elapsed / 2) * elapsed;
			hero_vel_y -= Params.GRAVITY * elapsed;
		}
		
		if (omnitrix_active) {
			// Discharge time is in seconds; charge drops by frame ms / (discharge_time * 1000).
			// Example: 10 s and a 16 ms frame remove 0.0016.
			float discharge_time = Params.OMNITRIX_DISCHARGE_TIME;
			if (herotype == 1 || herotype == 5) {
				// Base discharge time increases with level
				discharge_time = Params.UPGRADE_VALUE[herotype][activity.getSharedPref().getInt("upgrade_" + herotype, 1) - 1];
			}
			else if (herotype == 3) {
				// Discharge time shrinks with height above ground, less so with upgrades
				discharge_time = Params.STINKFLY_OMNITRIX_DURATION - Params.STINKFLY_OMNITRIX_HEIGHT_PENALTY * getHeightAboveGround() * 3 / 
						(Params.UPGRADE_VALUE[herotype][activity.getSharedPref().getInt("upgrade_" + herotype, 1) - 1] + 2);
				
				// Floored at 1 s, so greater heights never stop or reverse the drain.
				if (discharge_time <= 1) {
					discharge_time = 1;
				}
			}
			else if (herotype == 4 && omnitrix_charge > 0.05f) {
				// Type 4 at or below 0.05 charge keeps the base time.
				discharge_time = Params.HEATBLAST_OMNITRIX_DURATION;
			}
			
			// Discharge rate is x1.5 if you're dashing
			if (discharge_time != 0) {
				// wasdashing here comes from the latest isDashing call, made earlier in this
				// refresh or in the previous one.
				if (wasdashing) {
					omnitrix_charge -= ((time - last_time) / discharge_time / 1000) * Params.FOURARMS_DASH_DISCHARGE_MULTIPLIER;
				}
				else {
					omnitrix_charge -= ((time - last_time) / discharge_time / 1000);
				}
			}
			// Running dry ends the form; a later refresh, through the else branch, returns to type
			// 0.
			if (omnitrix_charge <= 0) {
				omnitrix_charge = 0;
				omnitrix_active = false;
			}
		}
		else if (!activating && herotype != 0 && isHeroAlive()) {
			// Waits until no transformation runs and the hero is alive, so a dying alien keeps its
			// form; credits the form's metres first.
			distance_as[herotype] += getDistance() - change_dist;
			change_dist = getDistance();
			herotype = 0;
			omnitrix_time = time;
		}
		
		// Test for enemies
		boolean on_obstacle = false;
		
		// Move fireballs, check for collision
		float fireball_dist = elapsed * (Params.HEATBLAST_FIREBALL_SPEED + hero_target_speed);
		
		// Fireballs move at their own speed plus target speed. For each enemy, the first fireball
		// within this frame's reach and inside the enemy's height box kills it; the loop breaks
		// after removing that fireball.
		for (EnemyModel be : enemies) {
			// Fireball Parsing
			for (int i = 0; i < fireballs.size(); i++) {
				float[] f = fireballs.get(i);
				if (!be.hasCollided() && f[0] + fireball_dist > be.getPosition() - 1000 * elapsed && 
						f[0] < be.getPosition() && f[1] > be.getHeight() + Params.ENEMY_COLLISION_BOX[be.getType()][1] && 
						f[1] < be.getHeight() + Params.ENEMY_COLLISION_BOX[be.getType()][3]) {
					be.stampTime(time);
					collided_obstacles[0].add(be);
					be.kill(time);
					fireballs.remove(i);
					
					activity.getSounds().playEffect(R.raw.heatblast_projectile_hitenemy);
					
					heatblast_destroy_count ++ ;
					break;
				}
			}
			
			// The enemy updates after the fireball check, with the hero's position before this
			// frame's move.
			be.refresh(time, herox, heroy);
			
			int i = be.getType();
			// Swept box: x from herox + box[0] to nextx + box[2], height covering both heroy and
			// nexty, so a fast move cannot skip an enemy; hasCollided prevents repeat hits.
			if (!be.hasCollided() &&   
					be.getPosition() < Params.ENEMY_COLLISION_BOX[i][2] + nextx && be.getPosition() > herox + Params.ENEMY_COLLISION_BOX[i][0] && 
					be.getHeight() < Math.max(nexty, heroy) + Params.ENEMY_COLLISION_BOX[i][3] && be.getHeight() > Math.min(nexty, heroy) + Params.ENEMY_COLLISION_BOX[i][1]) {
				// Landing on top kills the enemy
				if (be.getHeight()  <= heroy + Params.ENEMY_COLLISION_BOX[i][1] + 100 + 1e-05f) {
					// Counts as landing on top when the enemy is at most 100 above the hero's
					// lower box edge; anything higher is a side hit.
					be.kill(time);
					be.stampTime(time);
					be.smokeTop();
					collided_obstacles[0].add(be);
					
					// Type 2 crushes the enemy without landing on it.
					if (herotype == 2) {
						crashhopper_destroy_count ++ ;
						continue;
					}
					else {
						// Smaller bounce if you're falling, more stable
						if (nexty <= heroy) {
							// Grounded only when moving down; landing effects play only if the
							// hero is above the enemy's top.
							if (heroy > be.getHeight() - Params.ENEMY_COLLISION_BOX[i][1] + 0.0001f) {
								land_time = time;
								hard_landing = (hero_vel_y < -Params.ROLL_VELOCITY_THRESHOLD);
								activity.getSounds().playEffect(R.raw.land);
							}
							on_ground = true;
							jumping = false;
							on_obstacle = true;
						}
					
						// Raised at most 1000 units per second toward standing on top, damping
						// bounces.
						heroy = Math.min(heroy + 1000 * elapsed, be.getHeight() - Params.ENEMY_COLLISION_BOX[i][1]);
					}
				}
				else {
					// Any side contact counts as a collision and resets the no-collision distance,
					// even when no life is lost.
					obstacle_collide_count ++ ;
					no_collide_dist = getDistance();
					
					// If you just hit, ignore this one
					if (time - hit_time < 3300f) {
						// Within 3300 ms of the last hit the enemy is only marked, so it cannot
						// hit again.
						be.collide();
						continue;
					}
					else if (herotype != 1 && !activity.getScene().isTransitioning()) {
						// Outside a scene transition every form but type 1 loses a life; at zero
						// lives the hero is knocked down and stops.
						be.collide();
						be.hit(time);
						hit_time = time;
						lives_left -- ;
						if (lives_left == 0) {
							knockdown = true;
							hero_speed = 0;
							die_time = time;
						}
						activity.getSounds().playEffect(R.raw.wallsplat);
					}
					else {
						// Type 1, or any form during a transition, kills the enemy instead.
						be.kill(time);
						be.stampTime(time);
						collided_obstacles[0].add(be);
						// Running into it without dashing costs charge and plays the box-break
						// animation; a dash counts as a bash.
						if (!isDashing()) {
							breakbox_time = time;
							omnitrix_charge = Math.max(0, omnitrix_charge - Params.OMNITRIX_OBSTACLE_COLLISION_PENALTY);
						} 
						else {
							fourarms_bash_count ++ ;
						}
						
						if (i == 0) {
							activity.getSounds().playEffect(R.raw.destroyobstacle1);
						}
						else {
							activity.getSounds().playEffect(R.raw.destroyobstacle2);
						}
					}
				}
			}
		}
		
		// Parse Projectile List
		for (int i = 0; i < projectiles.length; i++) {
			for (int j = 0; j < projectiles[i].size(); j++) {
				// Projectiles use the same swept box and top-landing rule; any side contact
				// removes the projectile.
				BackgroundElement be = projectiles[i].get(j);
			
				// Test for projectile collision
				if (be.getPosition() < Params.PROJECTILE_COLLISION_BOX[i][2] + nextx && be.getPosition() > herox + Params.PROJECTILE_COLLISION_BOX[i][0] && 
						be.getHeight() < Math.max(nexty, heroy) + Params.PROJECTILE_COLLISION_BOX[i][3] && be.getHeight() > Math.min(nexty, heroy) + Params.PROJECTILE_COLLISION_BOX[i][1]) {
					if (be.getHeight()  <= heroy + Params.PROJECTILE_COLLISION_BOX[i][1] + 100 + 1e-05f) {
						if (nexty <= heroy) {
							if (heroy > be.getHeight() - Params.PROJECTILE_COLLISION_BOX[i][1] + 0.0001f) {
								land_time = time;
								hard_landing = (hero_vel_y < -Params.ROLL_VELOCITY_THRESHOLD);
								activity.getSounds().playEffect(R.raw.land);
							}
							on_ground = true;
							jumping = false;
							on_obstacle = true;
						}
						// Smaller bounce if you're falling, more stable
						heroy = Math.min(heroy + 1000 * elapsed, be.getHeight() - Params.PROJECTILE_COLLISION_BOX[i][1]);
					}
					else {
						no_collide_dist = getDistance();
						be.stampTime(time);
						obstacle_collide_count ++ ;
						// Within the immunity window it just disappears.
						if (time - hit_time < 3300f) {
							projectiles[i].remove(j);
							j--;
						}
						else {
							projectiles[i].remove(j);
							j--;
							// A dashing type 1 or a scene transition destroys it without harm;
							// charge is deducted here only during a transition without a dash.
							if (herotype == 1 && isDashing() || activity.getScene().isTransitioning()) {
								collided_obstacles[0].add(be);
								if (!isDashing()) {
									breakbox_time = time;
									omnitrix_charge = Math.max(0, omnitrix_charge - Params.OMNITRIX_OBSTACLE_COLLISION_PENALTY);
								}
							}
							else {
								// Otherwise a life is lost; the hit sound depends on the
								// projectile type.
								hit_time = time;
								lives_left -- ;
								if (lives_left == 0) {
									knockdown = true;
									hero_speed = 0;
									die_time = time;
								}
							}
						
							if (i == 0) {
								activity.getSounds().playEffect(R.raw.violet_projectile_hitplayer);
							}
							else if (i == 1) {
								activity.getSounds().playEffect(R.raw.incursean_projectile_hitplayer);
							}
							else if (i == 2) {
								activity.getSounds().playEffect(R.raw.majorglorff_projectile_hitplayer);
							}
						}
					}
				}
				else if (herox - be.getPosition() > 2304) {
					// Dropped once 2304 units behind the hero.
					projectiles[i].remove(j);
					j--;
				}
			}
		}
		// Parse Obstacle List
		for (int i = 0; i < obstacles.length; i++) {
			// Labelled so a fireball hit can skip the remaining tests for the removed obstacle;
			// after j-- the loop resumes at the element that slid into its place.
			nextobstacle:
			for (int j = 0; j < obstacles[i].size(); j++) {
				BackgroundElement be = obstacles[i].get(j);
				
				// Fireballs destroy obstacles
				for (int k = 0; k < fireballs.size(); k++) {
					float[] f = fireballs.get(k);
					// Same reach test as for enemies, with the per-world obstacle box; the
					// destroyed obstacle moves to collided_obstacles for drawing.
					if (f[0] + fireball_dist > be.getPosition() - 1000 * elapsed && 
							f[0] < be.getPosition() && f[1] > be.getHeight() + Params.OBSTACLE_COLLISION_BOX[current_background][i][1] && 
							f[1] < be.getHeight() + Params.OBSTACLE_COLLISION_BOX[current_background][i][3]) {
						be.stampTime(time);
						obstacles[i].remove(j);
						j--;
						collided_obstacles[i].add(be);
						fireballs.remove(k);
						continue nextobstacle;
					}
				}
				
				// Same swept box and top-landing rule, using boxes per world and type.
				if (be.getPosition() < Params.OBSTACLE_COLLISION_BOX[current_background][i][2] + nextx && be.getPosition() > herox + Params.OBSTACLE_COLLISION_BOX[current_background][i][0] && 
						be.getHeight() < Math.max(nexty, heroy) + Params.OBSTACLE_COLLISION_BOX[current_background][i][3] && be.getHeight() > Math.min(nexty, heroy) + Params.OBSTACLE_COLLISION_BOX[current_background][i][1]) {
					// Allow you to land on obstacles
					if (be.getHeight()  <= heroy + Params.OBSTACLE_COLLISION_BOX[current_background][i][1] + 100 + 1e-05f) {
						// Crashhopper smashes obstacles from above
						if (herotype == 2) {
							// Type 2 destroys obstacles it lands on; world 3's first obstacle type
							// has its own sound.
							crashhopper_destroy_count ++ ;
							
							obstacles[i].remove(j);
							j--;
							collided_obstacles[i].add(be);
							if (!isDashing()) {
								breakbox_time = time;
							}
							
							if (current_background == 3 && i == 0) {
								activity.getSounds().playEffect(R.raw.bg3_obstacle1cactus_destroyed);
							}
							else {
								if (i == 0) {
									activity.getSounds().playEffect(R.raw.destroyobstacle1);
								}
								else {
									activity.getSounds().playEffect(R.raw.destroyobstacle2);
								}
							}
						}
						else {
							// Smaller bounce if you're falling, more stable
							if (nexty <= heroy) {
								if (heroy > be.getHeight() - Params.OBSTACLE_COLLISION_BOX[current_background][i][1] + 0.0001f) {
									land_time = time;
									hard_landing = (hero_vel_y < -Params.ROLL_VELOCITY_THRESHOLD);
									activity.getSounds().playEffect(R.raw.land);
								}
								on_ground = true;
								jumping = false;
								on_obstacle = true;
							}
						}
						
						// Applied after either branch, so a type 2 hero is also eased up toward
						// the removed obstacle's top.
						heroy = Math.min(heroy + 1000 * elapsed, be.getHeight() - Params.OBSTACLE_COLLISION_BOX[current_background][i][1]);
					}
					else {
						be.stampTime(time);
						obstacle_collide_count ++ ;
						no_collide_dist = getDistance();
						// Side contact always removes the obstacle: without effect during
						// immunity, costing a life for other forms, smashed by type 1 or during a
						// transition.
						if (time - hit_time < 3300f) {
							obstacles[i].remove(j);
							j--;
						}
						else if (herotype != 1 && !activity.getScene().isTransitioning()) {
							obstacles[i].remove(j);
							j--;
							hit_time = time;
							lives_left -- ;
							if (lives_left == 0) {
								knockdown = true;
								hero_speed = 0;
								die_time = time;
							}
							activity.getSounds().playEffect(R.raw.wallsplat);
						}
						else {
							obstacles[i].remove(j);
							j--;
							collided_obstacles[i].add(be);
							if (!isDashing()) {
								breakbox_time = time;
								omnitrix_charge = Math.max(0, omnitrix_charge - Params.OMNITRIX_OBSTACLE_COLLISION_PENALTY);
							}
							else {
								fourarms_bash_count ++ ;
							}

							if (i == 0) {
								activity.getSounds().playEffect(R.raw.destroyobstacle1);
							}
							else {
								activity.getSounds().playEffect(R.raw.destroyobstacle2);
							}
						}
					}
				}
				else if (herox - be.getPosition() > 2304) {
					obstacles[i].remove(j);
					j--;
				}
			}
			// Drop collided obstacles that are far behind
			if (collided_obstacles[i].size() > 0 && herox - collided_obstacles[i].getFirst().getPosition() > 2304) {
				// At most one destroyed item per type is dropped per frame, oldest first.
				collided_obstacles[i].remove();
			}
		}
		
		// Refresh all fireball positions
		for (int i = 0; i < fireballs.size(); i++) {
			// Fireballs advance after all hit tests, so one thrown this frame is tested from its
			// start point.
			fireballs.get(i)[0] += fireball_dist;
			// Remove fireballs out of range
			if (fireballs.get(i)[0] - herox > Params.HEATBLAST_FIREBALL_RANGE) {
				fireballs.remove(i);
				i--;
			}
		}
		
		// Parse coins
		for (BackgroundElement be : coins) {
			// Coins use the per-form collect box with the same swept test. A collected coin spawns
			// an orb for the counter and is shifted 10000 left, so the front cleanup drops it.
			if (be.getPosition() < Params.COIN_COLLECT_BOX[herotype][2] + nextx && be.getPosition() > herox + Params.COIN_COLLECT_BOX[herotype][0] && 
					be.getHeight() < Math.max(nexty, heroy) + Params.COIN_COLLECT_BOX[herotype][3] && be.getHeight() > Math.min(nexty, heroy) + Params.COIN_COLLECT_BOX[herotype][1]) {
				BackgroundElement orb = new BackgroundElement(activity.getAssetLoader(), R.drawable.plumbercoins_orb, 
						be.getPosition(), be.getHeight(), be.getDepth(), 
						1, 100f, false, false);
				orb.stampTime(time);
				coins_collected.add(orb);
				be.moveRight(-10000);
				// Clears any magnet mark so the pull loop stops moving it.
				be.stampTime(0);
				activity.getSounds().playEffect(R.raw.pickup_plumbercoin);
			}
			else if (be.getPosition() > 200 + nextx) {
				// Stops at the first coin more than 200 ahead of nextx, so coins later in list
				// order are not tested this frame.
				break;
			}
		}
		
		// Magnet pulls coins within 1000 units toward the hero
		if (magnet_active && !isPaused()) {
			for (BackgroundElement be : coins) {
				// A negative stamp marks a coin already caught by the magnet
				if (be.getTimeStamp() < 0) {
					int duration = 500;
					// The pull fraction grows as the 500 ms window elapses, with remaining =
					// -stamp + 500 - time in ms compared against 500 * elapsed. Example: a 16 ms
					// frame (8) and 250 ms left give 8 / 250 * 0.5 = 0.016; with 8 or less left
					// the fraction is about 1 and the coin lands on the collect box centre.
					float fac = duration * elapsed / Math.max(-be.getTimeStamp() + duration - time, duration * elapsed) 
							* (1 - Math.max((float)(-be.getTimeStamp() + duration - time) / duration, 0));
					be.setLocation(be.getPosition() * (1 - fac) + 
							(Params.COIN_COLLECT_BOX[herotype][0] / 2f + nextx + Params.COIN_COLLECT_BOX[herotype][2] / 2f) * fac, 
							be.getHeight() * (1 - fac) + 
							(Params.COIN_COLLECT_BOX[herotype][1] / 2f + nexty + Params.COIN_COLLECT_BOX[herotype][3] / 2f) * fac);
				}
				else if (Math.sqrt(Math.pow(be.getPosition() - herox, 2) + 
						Math.pow(be.getHeight() - heroy, 2)) < Params.MAGNET_RADIUS) {
					// Coins within MAGNET_RADIUS start their pull, storing the negated time.
					be.stampTime(-time);
				}
			}
		}
		// Remove coins out of range
		while (coins.size() > 0 && herox - coins.getFirst().getPosition() > 2304) {
			// Removes every coin more than 2304 behind from the front; coins shifted away on
			// pickup leave here too.
			activity.getScene().remove(coins.remove());
		}
		
		// Parse charge list
		for (BackgroundElement be : charges) {
			// Same pickup as coins; the magnet marks charges with a positive time instead.
			if (be.getPosition() < Params.COIN_COLLECT_BOX[herotype][2] + nextx && be.getPosition() > herox + Params.COIN_COLLECT_BOX[herotype][0] && 
					be.getHeight() < Math.max(nexty, heroy) + Params.COIN_COLLECT_BOX[herotype][3] && be.getHeight() > Math.min(nexty, heroy) + Params.COIN_COLLECT_BOX[herotype][1]) {
				BackgroundElement orb = new BackgroundElement(activity.getAssetLoader(), R.drawable.powercore_orb, 
						be.getPosition(), be.getHeight(), be.getDepth(), 
						1, 100f, false, false);
				orb.stampTime(time);
				charges_collected.add(orb);
				be.moveRight(-10000);
				activity.getSounds().playEffect(R.raw.pickup_omni_charge);
			}
			else if (magnet_active && be.getTimeStamp() > 0 && !isPaused()) {
				// Same pull formula as for coins, using the positive stamp.
				int duration = 500;
				float fac = duration * elapsed / Math.max(be.getTimeStamp() + duration - time, duration * elapsed) 
						* (1 - Math.max((float)(be.getTimeStamp() + duration - time) / duration, 0));
				be.setLocation(be.getPosition() * (1 - fac) + 
						(Params.COIN_COLLECT_BOX[herotype][0] / 2f + nextx + Params.COIN_COLLECT_BOX[herotype][2] / 2f) * fac, 
						be.getHeight() * (1 - fac) + 
						(Params.COIN_COLLECT_BOX[herotype][1] / 2f + nexty + Params.COIN_COLLECT_BOX[herotype][3] / 2f) * fac);
			}
			else {
				if (magnet_active && Math.sqrt(Math.pow(be.getPosition() - herox, 2) + 
								Math.pow(be.getHeight() - heroy, 2)) < 
								Params.MAGNET_RADIUS) {
					be.stampTime(time);
				}
			}
		}
		// Remove charges out of range
		if (charges.size() > 0 && herox - charges.getFirst().getPosition() > 2304) {
			// Only the front charge is checked, so at most one leaves per frame.
			activity.getScene().remove(charges.remove());
		}
		
		// Parse health list
		for (BackgroundElement be : healths) {
			// Health pickups mirror the charge handling.
			if (be.getPosition() < Params.COIN_COLLECT_BOX[herotype][2] + nextx && be.getPosition() > herox + Params.COIN_COLLECT_BOX[herotype][0] && 
					be.getHeight() < Math.max(nexty, heroy) + Params.COIN_COLLECT_BOX[herotype][3] && be.getHeight() > Math.min(nexty, heroy) + Params.COIN_COLLECT_BOX[herotype][1]) {
				BackgroundElement orb = new BackgroundElement(activity.getAssetLoader(), R.drawable.health_orb, 
						be.getPosition(), be.getHeight(), be.getDepth(), 
						1, 100f, false, false);
				orb.stampTime(time);
				healths_collected.add(orb);
				be.moveRight(-10000);
				activity.getSounds().playEffect(R.raw.get_hotdog);
			}
			else if (magnet_active && be.getTimeStamp() > 0 && !isPaused()) {
				int duration = 500;
				float fac = duration * elapsed / Math.max(be.getTimeStamp() + duration - time, duration * elapsed) 
						* (1 - Math.max((float)(be.getTimeStamp() + duration - time) / duration, 0));
				be.setLocation(be.getPosition() * (1 - fac) + 
						(Params.COIN_COLLECT_BOX[herotype][0] / 2f + nextx + Params.COIN_COLLECT_BOX[herotype][2] / 2f) * fac, 
						be.getHeight() * (1 - fac) + 
						(Params.COIN_COLLECT_BOX[herotype][1] / 2f + nexty + Params.COIN_COLLECT_BOX[herotype][3] / 2f) * fac);
			}
			else {
				if (magnet_active && Math.sqrt(Math.pow(be.getPosition() - herox, 2) + 
								Math.pow(be.getHeight() - heroy, 2)) < 
								Params.MAGNET_RADIUS) {
					be.stampTime(time);
				}
			}
		}
		// Remove healths out of range
		if (healths.size() > 0 && herox - healths.getFirst().getPosition() > 2304) {
			// Same one-per-frame cleanup.
			activity.getScene().remove(healths.remove());
		}
		
		// Target speed rises by HERO_PROGRESSION_ACCELERATION each second.
		hero_target_speed += Params.HERO_PROGRESSION_ACCELERATION * elapsed;
		
		// Deathly directional physics
		if (isFalling()) {
			// After a fatal fall the hero drops freely with no forward speed; the continue prompt
			// opens 1000 ms after death.
			hero_speed = 0;
			heroy = nexty;
			// Wait a second and then call continue menu
			if (time - die_time > 1000) {
				hasContinue();						
				pauseForContinue();
			}
		}
		
		else if (knockdown) {
			// A knocked-down hero sinks no faster than 500 units per second and stops at the
			// ground.
			hero_speed = 0;
			// Fall until you hit the ground
			heroy = Math.max(Math.min(nexty, heroy - 500 * elapsed), getGroundHeight(herox));
			// When gravity moved it less than the cap, vertical velocity is zeroed.
			if (heroy == nexty) {
				hero_vel_y = 0;
			}
			if (time - die_time > 1000) {
				hasContinue();
				pauseForContinue();
			}
		}
		// Non-deathly physics
		else if (on_obstacle) {
			// Height was already set by the collision code.
			hero_vel_y = 0;
			herox = nextx;
		}
		// Past the end of the current building
		else if (!building_ends.isEmpty() && building_ends.peek()[0] <= herox) {
			// Advance to the next gap
			if (!building_starts.isEmpty() && building_starts.peek()[0] <= building_ends.peek()[0]) {
				// Drops the start of the segment the hero is leaving.
				building_starts.poll();
			}
			// A ledge beginning exactly at the end continues the ground with no gap; the hero
			// stays grounded unless above it.
			if (building_starts.peek()[0] == building_ends.peek()[0]) {
				building_ends.poll();
				herox = nextx;
				heroy = getGroundHeight(herox);
				if (nexty <= heroy + 0.1f) {
					// Vertical velocity follows the ground slope: speed times the height change
					// over one unit.
					hero_vel_y = hero_speed * (getGroundHeight(herox + 1) - getGroundHeight(herox));
					on_ground = true;
				}
				else {
					heroy = nexty;
					on_ground = false;
				}
			} 
			// Falling into a gap
			else if (building_starts.peek()[0] < nextx) {
				// The hero crosses the next ledge's x this frame; the head end is dropped once
				// nextx passes it.
				on_ground = false;
				if (!building_ends.isEmpty() && nextx >= building_ends.peek()[0]) {
					building_ends.poll();
				}
				// High enough above ground: keep falling as before
				if (nexty >= getGroundHeight(herox) || (hero_vel_y > 0 && hero_vel_y * hero_vel_y / Params.GRAVITY / 2f + nexty > getGroundHeight(herox) - Params.BUILDING_LEDGE_VERTICAL_LEEWAY)) {
					// The flight continues when already above the ledge, or when the rise still to
					// come, v² / 2g, lifts nexty to within BUILDING_LEDGE_VERTICAL_LEEWAY of it.
					herox = nextx;
					heroy = nexty;
					
					// When that rise falls short by no more than the leeway, velocity is raised to
					// reach the ledge exactly: v = sqrt(2g * gap). Example: 100 short with GRAVITY
					// 2000 gives about 632.
					if (hero_vel_y > 0 && hero_vel_y * hero_vel_y / Params.GRAVITY / 2f + nexty > getGroundHeight(herox) - Params.BUILDING_LEDGE_VERTICAL_LEEWAY && 
							hero_vel_y * hero_vel_y / Params.GRAVITY / 2f + nexty < getGroundHeight(herox)) {
						// Case where it takes less to bridge the gap and land
						hero_vel_y = (float)Math.sqrt((getGroundHeight(herox) - nexty) * Params.GRAVITY * 2f);
					}
				}
				else {
					// The path crosses the ledge height past the building start
					boolean clears_ledge = heroy > getGroundHeight(herox) - Params.BUILDING_LEDGE_VERTICAL_LEEWAY && 
							(nextx - herox) * (getGroundHeight(herox) - Params.BUILDING_LEDGE_VERTICAL_LEEWAY - heroy) / (nexty - heroy) + herox > building_starts.peek()[0];
					// You're going to die - FALLING
					if (!clears_ledge && !isDashing() && herotype != 5) {
						// Death follows when the straight path from (herox, heroy) to (nextx,
						// nexty) does not reach ledge height minus the leeway beyond the ledge
						// start, unless dashing or type 5. The hero stops, keeps only downward
						// velocity, and the splat point is recorded.
						heroy = nexty;
						hero_vel_y = Math.min(0, hero_vel_y);
						hero_speed = 0;
						falling = true;
						die_time = time;
						splatx = herox;
						splaty = heroy;
						activity.getSounds().playEffect(R.raw.wallsplat);
					}
					else {
						herox = nextx;
						// Let through below the ledge: kicked upward to just reach it.
						if (heroy < getGroundHeight(herox)) {
							nexty = heroy;
							hero_vel_y = (float)Math.sqrt((getGroundHeight(herox) - nexty) * Params.GRAVITY * 2f);
						}
						else {
							// Otherwise stands on the ledge.
							heroy = getGroundHeight(herox);
							hero_vel_y = hero_speed * (getGroundHeight(herox + 1) - getGroundHeight(herox));
							on_ground = true;
							jumping = false;
						}
					}
				}
			} 
			// Before the next ledge
			else {
				// Over a gap before the next ledge.
				on_ground = false;
				
				// Bloxx builds a bridge up to the next ledge
				if (herotype == 5 && nexty <= building_starts.peek()[1]) {
					// Type 5 at or below the next ledge height first sets a bridge from herox to
					// at least 100 past the ledge start, then each frame closes the height gap in
					// proportion to the x step over the distance left. Example: 200 below with 400
					// to go and a step of 20 rises 10.
					if (bloxxing) {
						if (herox > bloxx_end) {
							bloxxing = false;
						}
						
						heroy += (building_starts.peek()[1] - heroy) * (nextx - herox) / (bloxx_end - herox);
					}
					else {
						bloxx_start = herox;
						bloxx_end = Math.max(100 + herox, building_starts.peek()[0] + 100);
						
						activity.getSounds().playEffect(R.raw.bloxx_makebridge);
						bloxx_ledge_count ++ ;
						bloxxing = true;
					}
					
					hero_vel_y = 0;
				}
				else {
					heroy = nexty;
				}
				
				herox = nextx;
			}
		}
		// Normal hero alive physics
		else {
			// A finished bridge switches off once the hero passes its end.
			if (bloxxing && herox > bloxx_end) {
				bloxxing = false;
			}
			
			// Normal landing, speed-based
			if (nexty > getGroundHeight(nextx)) {
				// Still above the ground at nextx: airborne.
				herox = nextx;
				heroy = nexty;
				on_ground = false;
			} 
			else if (heroy > getGroundHeight(herox)) {
				// Crossing down through the ground lands on it; hard_landing uses the velocity
				// from before it is reset.
				herox = nextx;
				heroy = getGroundHeight(herox);
				hard_landing = (hero_vel_y < -Params.ROLL_VELOCITY_THRESHOLD);
				land_time = time;
				hero_vel_y = hero_speed * (getGroundHeight(herox + 1) - getGroundHeight(herox));
				on_ground = true;
				jumping = false;
				
				// Find a landing point
				if (herotype == 2 && hard_landing) {
					// Only a hard landing by type 2 records a land point; others clear it.
					land_point = new float[] {herox, heroy};
					activity.getSounds().playEffect(R.raw.crashhopper_land);
				}
				else {
					land_point = null;
					activity.getSounds().playEffect(R.raw.land);
				}
			} 
			// Snapping to ground without jumping
			else if (hero_vel_y <= hero_speed * (getGroundHeight(herox + 1) - getGroundHeight(herox)) + 1e-05f) {
				// Vertical velocity no higher than the ground-following value, plus a tiny
				// tolerance, snaps the hero to the ground; only here does hero_speed accelerate
				// toward target speed.
				herox = nextx;
				heroy = getGroundHeight(herox);
				on_ground = true;
				jumping = false;
				hero_speed = Math.min(hero_speed + Params.HERO_START_ACCELERATION * elapsed, hero_target_speed);
				hero_vel_y = hero_speed * (getGroundHeight(herox + 1) - getGroundHeight(herox));
			}
			else {
				// Rising above the ground: keep flying.
				herox = nextx;
				heroy = nexty;
			}
		}
		
		// Collected coins fly to the coin counter
		float destx = (1.2129999f * ((float) activity.getResources().getDisplayMetrics().widthPixels / 
				activity.getResources().getDisplayMetrics().heightPixels)) * Params.BASE_HEIGHT + herox;
		// The counter target is screen-relative: destx comes from the display aspect ratio and
		// BASE_HEIGHT, desty from heroy and HERO_VIEW_HEIGHT_UHD. Orbs also inherit hero speed,
		// 1.2 times during a dash.
		float desty = 904.32f + heroy - Params.HERO_VIEW_HEIGHT_UHD;
		float mod_speed = hero_speed;
		if (isDashing()) {
			mod_speed *= 1.2f;
		}
		
		for (BackgroundElement be : coins_collected) {
			// Orb speed grows with time since pickup and is split between the axes by the
			// remaining distance on each, plus the hero's own motion so orbs keep pace with the
			// view; the max with 1 avoids dividing by zero.
			be.setLocation(be.getPosition() + (Params.COIN_COLLECT_ACCELERATION * 
					(time - be.getTimeStamp()) * Math.abs(destx - be.getPosition()) / 
					Math.max(destx + desty - be.getPosition() - be.getHeight(), 1) + mod_speed) * elapsed, 
					be.getHeight() + (Params.COIN_COLLECT_ACCELERATION * 
					(time - be.getTimeStamp()) * Math.abs(desty - be.getHeight()) / 
					Math.max(destx + desty - be.getPosition() - be.getHeight(), 1) + hero_vel_y) * elapsed);
		}
		// Remove from queue and add to coin total
		// The duplicator doubles each coin
		while (!coins_collected.isEmpty() && (coins_collected.peek().getPosition() > destx || time - coins_collected.peek().getTimeStamp() > 1000) && !isPaused()) {
			// Every orb that reached the target x, or is older than 1000 ms, is credited while
			// running; the duplicator makes each worth 2.
			coins_collected.poll().unload();
			// Stamp the last time a coin was collected
			coins_time = time;
			if (duplicator_active) {
				coin_total += 2;
			}
			else {
				coin_total += 1;
			}
		}
		
		// Compose charges
		destx = (-0.147f * ((float) activity.getResources().getDisplayMetrics().widthPixels / 
				activity.getResources().getDisplayMetrics().heightPixels)) * Params.BASE_HEIGHT + herox;
		// Charge orbs head for a different counter and use negated terms to move toward it.
		desty = 236.16f + heroy - Params.HERO_VIEW_HEIGHT_UHD;
		
		for (BackgroundElement be : charges_collected) {
			be.setLocation(be.getPosition() + (Params.COIN_COLLECT_ACCELERATION * 
					(time - be.getTimeStamp()) * -Math.abs(destx - be.getPosition()) / 
					Math.max(-destx - desty + be.getPosition() + be.getHeight(), 1) + mod_speed) * elapsed, be.getHeight() + (Params.COIN_COLLECT_ACCELERATION * 
					(time - be.getTimeStamp()) * -Math.abs(desty - be.getHeight()) / 
					Math.max(-destx - desty + be.getPosition() + be.getHeight(), 1) + hero_vel_y) * elapsed);
		}
		// Remove from queue - increase charge
		if (!charges_collected.isEmpty() && (charges_collected.peek().getPosition() < mod_speed * elapsed + destx || 
				time - charges_collected.peek().getTimeStamp() > 1000)) {
			// One charge orb per frame is credited. An upgrade index below 4 uses slot 0 and above
			// 6 uses slot 6; the gain is the base value times (value / 100 + 1), capped at 1.
			// Example: a value of 50 adds 1.5 times the base.
			charges_collected.poll().unload();
			// Increase omnitrix power by variable percent
			float prev_charge = omnitrix_charge;
			int up_level = activity.getSharedPref().getInt("upgrade_0",  1) - 1;
			if (up_level < 4) {
				up_level = 0;
			}
			else if (up_level > 6) {
				up_level = 6;
			}
			core_count ++ ;
			
			if (herotype == 0) {
				omnitrix_charge = Math.min(1, omnitrix_charge + 
						Params.OMNITRIX_CHARGE_VALUE_HUMAN * (Params.UPGRADE_VALUE[0][up_level] / 100f + 1));
			}
			else {
				omnitrix_charge = Math.min(1, omnitrix_charge + Params.OMNITRIX_CHARGE_VALUE_ALIEN * (Params.UPGRADE_VALUE[0][up_level] / 100f + 1));
			}
			// The full-charge sound plays only on reaching exactly 1 from below while no alien
			// form is active.
			if (omnitrix_charge == 1.0f && prev_charge != 1.0f && !omnitrix_active) {
				activity.getSounds().playEffect(R.raw.omnitrixchargefull);
			}
		}
		
		// Compose lives
		destx = (-0.147f * ((float) activity.getResources().getDisplayMetrics().widthPixels / 
				activity.getResources().getDisplayMetrics().heightPixels)) * Params.BASE_HEIGHT + herox;
		// Health orbs go to another counter.
		desty = 904.32f + heroy - Params.HERO_VIEW_HEIGHT_UHD;
		
		for (BackgroundElement be : healths_collected) {
			be.setLocation(be.getPosition() + (Params.COIN_COLLECT_ACCELERATION * 
					(time - be.getTimeStamp()) * -Math.abs(destx - be.getPosition()) / 
					Math.max(-destx + desty + be.getPosition() - be.getHeight(), 1) + mod_speed) * elapsed, be.getHeight() + (Params.COIN_COLLECT_ACCELERATION * 
					(time - be.getTimeStamp()) * Math.abs(desty - be.getHeight()) / 
					Math.max(-destx + desty + be.getPosition() - be.getHeight(), 1) + hero_vel_y) * elapsed);
		}
		// Remove from queue - increase lives
		if (!healths_collected.isEmpty() && (healths_collected.peek().getPosition() < mod_speed * elapsed + destx || 
				time - healths_collected.peek().getTimeStamp() > 1000)) {
			healths_collected.poll().unload();
			// One health orb per frame adds a life, up to 6.
			lives_left = Math.min(lives_left + 1, 6);
		}
		// Must come last: the next frame's elapsed time and the input methods' timings read
		// last_time.
		last_time = time;
		return true;
	}
	/**
	 * Truncates toward zero.
	 */
	public int getDistance() {
		return (int) getDistanceFractional();
	}
	
	/**
	 * Metres are (herox + hover_dist - WAIT_AT_START) / UHD_PIXELS_PER_METER, never below 0, plus
	 * previous_distance. Example: herox at WAIT_AT_START + 5000 with 100 per metre and no board
	 * bonus gives 50.
	 */
	public float getDistanceFractional() {
		// Hoverboard sometimes adds extra distance
		return (previous_distance == 0) 
				? Math.max(((herox + hover_dist - Params.WAIT_AT_START) / Params.UHD_PIXELS_PER_METER), 0) 
				: (Math.max((herox + hover_dist - Params.WAIT_AT_START) / Params.UHD_PIXELS_PER_METER, 0) + previous_distance);
	}
	
	// Counted total
	public int getCoinTotal() {
		return coin_total;
	}
	
	public float getHeight() {
		return heroy;
	}
	
	public float getPosition() {
		return herox;
	}
	
	public long getTime() {
		// Game milliseconds scaled by sim_factor, frozen at pause_time while paused.
		return (ispaused) ? (long)((pause_time - start_time) * sim_factor) : (long)((System.currentTimeMillis() - start_time) * sim_factor);
	}
}

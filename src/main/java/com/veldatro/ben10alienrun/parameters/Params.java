/*
 * Holds the game's tuning values as static fields for the rest of the program to read: speeds and
 * gravity, animation times, spawn odds, mission settings, shop prices, collision boxes and
 * background layout tables. The only logic runs during class initialization, in textual order: it
 * fills the field initializers, derives BACKGROUND_REPEAT_DISTANCE and TOTAL_MISSIONS from earlier
 * arrays, fills MISSION_PARAMS in the static block and builds two Android color filters. Many
 * tables are parallel arrays whose row counts and row lengths match, and they must stay matched
 * when a row is added or trimmed. Fields without final, such as prices and rewards, are shared
 * mutable state that any class can overwrite at run time.
 */
package com.veldatro.ben10alienrun.parameters;

import android.graphics.ColorMatrixColorFilter;

import com.veldatro.ben10alienrun.R;

/**
 * Every member is static, so callers never need an instance. A final array field only fixes the
 * reference: its elements stay writable by any code.
 */
public class Params {
	/**
	 * A final boolean set from a literal is a compile-time constant, so classes that read it take
	 * its value when they are built and must be rebuilt after it changes.
	 */
	public static final boolean VERBOSE = false;
	
	
	public static final float HERO_STARTING_SPEED = 1000;
	public static final float HERO_START_ACCELERATION = 500;
	public static final float HERO_PROGRESSION_ACCELERATION = 2;
	public static final float GRAVITY = 4400;
	public static final float HERO_VIEW_HEIGHT_UHD = 400;
	public static final float HERO_VIEW_PLACEMENT = 0.2f;			//Fraction of hero's offset compared to start position
	public static final float BASE_HEIGHT = 1152;					//Target screen height (base res)
	public static final float UHD_PIXELS_PER_METER = 150;			//UHD pixels/meter
	public static final float STAND_ANIMATION_TIME = 1;
	public static final float FALL_ANIMATION_SPEED = 0.5f;
	public static final float HIT_ANIMATION_TIME = 0.8f;
	public static final float SPLAT_ANIMATION_TIME = 1;
	public static final float BLINK_ANIMATION_TIME = 2.5f;
	public static final float RUN_ANIMATION_SPEED = 800;
	public static final int TRANISITION_ANIMATION_DISTANCE = 5;
	public static final float COIN_SPIN_TIME = 0.5f;
	public static final float BUFFER_DISTANCE = 400;
	public static final float SLICE_WIDTH_UHD = 401;
	public static final float START_HEIGHT = 1000;
	public static final float WAIT_AT_START = 3000;
	public static final float OBSTACLE_COLLIDE_ANIMATION_TIME = 0.5f;
	public static final float OBSTACLE_DESTROY_ANIMATION_TIME = 0.5f;
	public static final float WALL_COLLIDE_ANIMATION_TIME = 0.5f;
	public static final float PROJECTILE_SPEED = 500;
	public static final float ENEMY_SPEED = 250;
	public static final float THWACK_ANIMATION_TIME = 0.12f;
	public static final float MIN_OBSTACLE_DISTANCE = 2000;
	public static final float MIN_HEIGHT = 500;
	public static final float MAX_HEIGHT = 2000;
	/**
	 * Each background layer has a min/max interval pair, spanning 1650 − 1150 = 500 for layer 1
	 * and 1380 − 1020 = 360 for layer 2.
	 */
	public static final float BG_LAYER1_MIN_INTERVAL = 1150;
	public static final float BG_LAYER1_MAX_INTERVAL = 1650;
	public static final float BG_LAYER2_MIN_INTERVAL = 1020;
	public static final float BG_LAYER2_MAX_INTERVAL = 1380;
	public static final float PLATFORM_TO_BULIDING_TOP = 40;
	public static final float FOREGROUND_DEPTH = 1;
	public static final float MAX_CHARGE_DISTANCE = 12000;			//Distance by which all Omnitrix charges
	public static final float MIN_CHARGE_DISTANCE = 4000;			//Min travel distance to get Omnitrix charge
	public static final float LOAD_DISPLAY_TIME = 5;
	/**
	 * Both values lie in the 0 to 1 range of a probability.
	 */
	public static final float COIN_ARC_PROB = 0.75f;
	public static final float IN_GROUP_GENERATION_PROB = 0.7f;
	
	public static final float LANDSMOKE_ANIMATION_TIME = 0.7f;
	public static final float JUMP_ANIMATION_TIME = 0.5f;
	public static final float JUMP_APEX_ANIMATION_TIME = 0.5f;
	public static final float LAND_ANIMATION_TIME = 0.12f;
	public static final float ROLL_ANIMATION_DISTANCE = 400;
	public static final float ROLL_VELOCITY_THRESHOLD = 1500;
	public static final float ACTIVATE_ANIMATION_TIME = 0.9f;
	
	public static final float MAX_SELECTION_TIME = 5;
	
	public static final float SWIPE_SENSITIVITY = 30;
	
	public static final float MAX_COIN_DISTANCE = 2000;			//Distance by which all Coins are multiplied
	public static final float MIN_COIN_DISTANCE = 1000;			//Min travel distance to get coin multiplication effect
	
	public static final float COINS_CTR_GLOW_TIME = 0.5f;
	public static final float COINS_CTR_MAX_SCALE = 2;
	
	public static final float PROTOTRUK_SPEED_MULTIPLIER = 5;
	public static final float HOVERBOARD_SPEED_MULTIPLIER = 4;
	public static final float HOVER_ANIMATION_SPEED = 3000;
	public static final float ALIEN_SELECTION_SPEED_FACTOR = 0.05f;
	public static final float ALIEN_TRANSFORMATION_SPEED_FACTOR = 1f;

	/**
	 * Six character ids, 0 to 5. Several per-character arrays below also hold exactly six entries.
	 */
	public static final int BENTEN = 0;
	public static final int FOURARMS = 1;
	public static final int CRASHHOPPER = 2;
	public static final int STINKFLY = 3;
	public static final int HEATBLAST = 4;
	public static final int BLOXX = 5;
	
	public static final float COIN_SPACING = 125;
	public static final float CHANCE_OF_ENEMY = 0.7f;
	/**
	 * Min/max int pairs: groups of 3 to 5 and coin strings of 8 to 12.
	 */
	public static final int MIN_ENEMIES_PER_GROUP = 3;
	public static final int MAX_ENEMIES_PER_GROUP = 5;
	public static final int MIN_COIN_STRING = 8;
	public static final int MAX_COIN_STRING = 12;
	
	/**
	 * The human charge value, 0.25, is twice the alien value, 0.125.
	 */
	public static final float OMNITRIX_CHARGE_VALUE_HUMAN = 0.25f;
	public static final float OMNITRIX_CHARGE_VALUE_ALIEN = 0.125f;
	public static final float ENEMY_MIN_RUN_START_DISTANCE = 600;	//Min distance to enemy to initiate attack run 
	public static final float ENEMY_MAX_RUN_START_DISTANCE = 1800;	//Max distance to enemy to initiate attack run
	public static final float ENEMY_MIN_FIRE_DISTANCE = 400;		//Min distance to enemy to initiate fire attack
	public static final float ENEMY_MAX_FIRE_DISTANCE = 1200;		//Max distance to enemy to initiate fire attack
	public static final float ENEMY_MELEE_ATTACK_RANGE = 500;		//Min distance to enemy to initiate melee attack
	public static final float ENEMY_FIRE_PROB = 1f;					//Probability that an enemy fires within range 
	public static final float ENEMY_RUN_PROB = 0.7f; 				//Probability that the enemy runs within range
	
	/**
	 * Not final, so it is read at run time and any reassignment is seen by every reader.
	 */
	public static int COIN_CRATE_REWARD = 100;
	
	public static final float MIN_DIST_FROM_LEDGE = 600;
	public static final float SEQUENCE_HEIGHT_STEP = 12;
	public static final float SEQUENCE_GAP_STEP = 15;
	public static final float COIN_COLLECT_ACCELERATION = 10;

	public static final float DOUBLEJUMP_SMOKE_ANIMATION_TIME = 0.7f;
	public static final float COLLISION_BLINK_RATE = 5;				//Number of blinks/sec on collision 
	
	public static final float OMNITRIX_EXPAND_TIME = 0.1f;
	public static final float OMNITRIX_LOW_ALERT_TIME = 6;			//Low alert starts this many seconds before powerdown
	/**
	 * The STINKFLY and HEATBLAST durations further down are both 40, longer than this 30.
	 */
	public static final float OMNITRIX_DISCHARGE_TIME = 30f;
	public static final float OMNITRIX_OBSTACLE_COLLISION_PENALTY = 0.01f; //Obstacle collision penalty in seconds 
	public static final float OMNITRIX_PULSE_RATE = 2;				//Pulses per second
	
	public static final float FOURARMS_DASH_RECHARGE = 0;
	public static final float FOURARMS_DASH_SPEED_MULTIPLIER = 1.2f;
	public static final float FOURARMS_DASH_DURATION = 0.28f; 
	public static final float FOURARMS_DASH_CONTINUATION_DISTANCE = 1000;
	public static final float FOURARMS_DASH_DISCHARGE_MULTIPLIER = 1.5f;
	
	public static final float FOURARMS_BREAKBOX_ANIMATION_TIME = 0.5f;
	
	public static final float STINKFLY_OMNITRIX_DURATION = 40;
	public static final float STINKFLY_OMNITRIX_HEIGHT_PENALTY = 0.015f;
	public static final float STINKFLY_DESCEND_SPEED = 600;
	public static final float MAX_HEALTH_DISTANCE = 80000;
	public static final float MIN_HEALTH_DISTANCE = 40000;
	
	public static final float HEATBLAST_OMNITRIX_DURATION = 40;
	public static final float HEATBLAST_FIRE_ANIMATION_TIME = 0.28f; 
	public static final float HEATBLAST_FIREBALL_ANIMATION_RATE = 500;
	public static final float HEATBLAST_FIREBALL_RANGE = 2000;
	public static final float HEATBLAST_FIREBALL_SPEED = 1500;
	public static final float HEATBLAST_FIREBALL_HEIGHT = 150;
	
	public static final float SHAKE_DURATION = 0.6f;
	public static final float SHAKE_OFFSET = 25;
	
	public static final float SHADOW_FADE_HEIGHT = 240;
	public static final float BUILDING_HEIGHT_UHD = 1315;
	
	public static final float FOURARMS_SNAP_TO_GROUND_DISTANCE = 500;
	
	public static final float GADGET_WAIT = 3f;
	
	public static final float BUILDING_LEFT_LEDGE_INSET = 20;
	public static final float BUILDING_RIGHT_LEDGE_INSET = 0;
	
	public static final float BUILDING_LEDGE_VERTICAL_LEEWAY = 100;
	
	public static final int STARTING_LIVES = 3;
	
	public static final float COIN_ARC_END_HEIGHT = 200;
	public static final float COIN_ARC_END_INSET = 200;
	
	public static final float COIN_PATTERN_SPACING = 67;
	public static final float COIN_MIN_HEIGHT_FOR_GAP = 300;
	
	public static final float ENEMY_FIRE_ANGLE = 0.2f;
	
	/**
	 * Compile-time constant, like VERBOSE.
	 */
	public static final boolean JUMP_ALLOWED_DURING_ROLL = true;
	
	public static final float MAGNET_RADIUS = 1000;
	
	
	/**
	 * Compile-time constant, like VERBOSE.
	 */
	public static final boolean POKKT_ON = false;
	
	//Crystal Screen parameters
	public static int[] CRYSTAL_SCREEN_QUANTITIES = {600, 1500, 500, 5000, 50, 200};
	/**
	 * Parallel to CRYSTAL_SCREEN_QUANTITIES above, with six entries each, so position i of one
	 * pairs with position i of the other. For example, index 1 pairs quantity 1500 with price
	 * 1599.
	 */
	public static int[] CRYSTAL_SCREEN_PRICES = {799, 1599, 50, 500, 99, 299};
	/**
	 * Six strings, one per slot of the two crystal arrays. The elements can be reassigned at run
	 * time.
	 */
	public static String[] IAP_PRICES = {"","","","","",""};	
	
	//Upgradation parameters
	public static int[][] UPGRADE_PRICES = {{0,500,1000,1500,2000,2500,3000,3500,4000,4500} , {0,400,600,800,1000}, {200,400,600,800,1000}, {200,400,600,800,1000}, {200,400,600,800,1000}, {200,400,600,800,1000}};
	/**
	 * Parallel to UPGRADE_PRICES: both have six rows, with ten entries in row 0 and five in each
	 * of rows 1 to 5, so [r][k] lines up in both. For example, [1][2] pairs price 600 with value
	 * 30. Any k past a row's end throws ArrayIndexOutOfBoundsException.
	 */
	public static int[][] UPGRADE_VALUE = {{0,5,10,15,15,30,45,4,5,6} , {20,25,30,35,40}, {2,3,4,5,6} , {1,2,3,4,5} , {10,12,14,16,18} , {20,25,30,35,40}};
	public static int[] GADGET_PRICE = {10,10,30,10,0,10};
	public static int HOVERBOARD_DISTANCE = 250;
	public static int PROTOTRUK_DISTANCE = 1000;
	public static int INSTANT_REVIVE_FACTOR = 100; 
	
	//Collision boxes
	public static final float[][] PROJECTILE_COLLISION_BOX = {{-50, -50, 50, 500},{-50, -50, 50, 500},{-50, -50, 50, 500}};
	/**
	 * Ten boxes of four floats, all identical except indices 4 and 5, whose second value is −200
	 * instead of −250. PROJECTILE_COLLISION_BOX above repeats one box three times.
	 */
	public static final float[][] ENEMY_COLLISION_BOX= {{-80,-250,40,500},{-80,-250,40,500},{-80,-250,40,500},{-80,-250,40,500},{-80,-200,40,500},{-80,-200,40,500},{-80,-250,40,500},{-80,-250,40,500},{-80,-250,40,500},{-80,-250,40,500}};

	
	//CrateBash Probabilities and Params
	public static float[] CRATE_CONTENTS_PROBABILITY = {0.1f, 0.2f, 0.1f, 0.2f, 0f, 0.2f, 0.2f};  // Speed_Boost, Bonus_life, Destroy_Items, More_Obstacles, High_Obstacles, Invisibility, HealthDrop
	/**
	 * The seven CRATE_CONTENTS_PROBABILITY weights above sum to 0.1 + 0.2 + 0.1 + 0.2 + 0 + 0.2 +
	 * 0.2 = 1.0, and the fifth weight is zero. This count is not final, so it can be reassigned at
	 * run time.
	 */
	public static int RUNS_BEFORE_CRATEBASH = 5;
	
	/**
	 * Parallel to SEQUENCE_PARTS and SEQUENCE_HEIGHT_DIFFS: all three have seven rows with lengths
	 * 17, 10, 9, 9, 9, 7 and 7, so [i][j] refers to the same part in each. For example, [1][4] is
	 * part 'm' with probability 0.6 and height diff 20. Changing one row's length without the
	 * other two breaks that pairing.
	 */
	public static final float[][] SEQUENCE_OBSTACLE_PROB = {{0,0,0,0,0,0,0,0,0,0.5f,0.5f,0,0.5f,0.3f,0,0,0},
															{0,0,0.5f,0.5f,0.6f,0.5f,0.3f,0,0,0},
															{0,0,0,0,0,0,0,0.5f,0.5f},
															{0,0,0,0.5f,0,0.5f,0,0,0},
															{0.5f,0,0.5f,0.5f,0.6f,0,0,0,0},
															{0,0,0,0.5f,0.6f,0.5f,0.5f},
															{0.5f,0,0.5f,0.5f,0,0,0}
														   };
	
	/**
	 * The letters used are l, m, u, d, r and g. Rows 2 and 5 do not end in 'g'. Row 2 has 'g' at
	 * index 3, followed by a second 'l'.
	 */
	public static final char[][] SEQUENCE_PARTS = {{'l','m','m','m','m','m','m','m','m','u','u','m','m','d','d','r','g'},
												   {'l','m','m','m','m','m','m','m','r','g'},
												   {'l','m','r','g','l','m','m','m','m'},
												   {'l','m','u','u','m','d','m','r','g'},
												   {'u','m','m','d','m','m','m','r','g'},
												   {'l','m','m','m','m','m','m'},
												   {'u','m','m','d','m','r','g'}
												  };
	
	/**
	 * Row 2 is the only row with negative values: its total is 8 × (−20) + 40 = −120, while row 3
	 * totals 8 × 30 + 45 = 285.
	 */
	public static final int[][] SEQUENCE_HEIGHT_DIFFS = {{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,20},
													     {20,20,20,20,20,20,20,20,20,30},
													     {-20,-20,-20,40,-20,-20, -20,-20,-20},
													     {30,30,30,30,30,30,30,30,45},
													     {0,0,0,0,0,0,0,0,20},
													     {20,20,20,20,20,20,20},
													     {0,0,0,0,0,0,10}
													    };
	
	/**
	 * A 7×7 table of 0s and 1s, with one row and one column per sequence row above. The diagonal
	 * is all 0. Row 2 has a 1 only in column 6, row 5 has 1s in columns 4 and 6, and column 4 is
	 * set only in row 5.
	 */
	public static final int[][] SEQUENCE_TRANSITION_MATRIX = {{0,1,1,1,0,1,0},
															  {1,0,1,1,0,1,0},
															  {0,0,0,0,0,0,1},
															  {1,1,1,0,0,1,0},
															  {1,1,1,1,0,1,0},
															  {0,0,0,0,1,0,1},
															  {1,1,1,1,0,1,0}
															 };
	
	
	/**
	 * Two pairs. The second column rises from 0.5 to 1.
	 */
	public static final float[][] COIN_HEIGHT_PROB = {{80,0.5f},
			   										  {450,1}
			  									     };
	
	/**
	 * Six boxes of four floats, the same count as the six character ids above.
	 */
	public static final float[][] COIN_COLLECT_BOX = {{-35,-55,35,235},
			                                          {-80,-55,55,270},
			                                          {-35,-55,35,305},
			                                          {-80,-55,80,305},
			                                          {-35,-55,35,270},
			                                          {-55,-55,55,270}
			                                         };
	
	/**
	 * Six boolean grids, each rectangular, measuring 5×5, 4×14, 5×9, 5×9, 4×12 and 5×12 (rows ×
	 * columns). Rows inside one grid must keep equal length.
	 */
	public static final boolean[][][] COIN_PATTERNS = {
		{{false,false,true,false,false},
			{true,true,true,true,false},
			{true,true,true,true,true},
			{true,true,true,true,false},
			{false,false,true,false,false}},
		{{false,true,true,false,false,false,true,true,false,false,false,true,true,false},
			{true,true,true,true,false,true,true,true,true,false,true,true,true,true},
			{true,true,true,true,false,true,true,true,true,false,true,true,true,true},
			{false,true,true,false,false,false,true,true,false,false,false,true,true,false}},
		{{true,true,true,true,false,true,true,true,true},
			{true,false,false,false,false,true,false,false,true},
			{true,false,true,true,false,true,false,false,true},
			{true,false,false,true,false,true,false,false,true},
			{true,true,true,true,false,true,true,true,true}},
		{{true,true,true,false,false,false,true,true,true},
			{false,true,true,true,false,true,true,true,false},
			{false,false,true,true,true,true,false,false,false},
			{false,true,true,true,false,true,true,true,false},
			{true,true,true,false,false,false,true,true,true}},
		{{true,true,true,false,true,true,true,false,true,true,true,false},
			{true,true,true,false,true,true,true,false,true,true,true,false},
			{true,true,true,false,true,true,true,false,true,true,true,false},
			{true,true,true,false,true,true,true,false,true,true,true,false}},
		{{true,true,true,true,false,false,true,true,true,true,false,false},
			{false,true,true,true,true,false,false,true,true,true,true,false},
			{false,false,true,true,true,true,false,false,true,true,true,true},
			{false,true,true,true,true,false,false,true,true,true,true,false},
			{true,true,true,true,false,false,true,true,true,true,false,false}}
	};
	
	public static final float[][] OBSTACLE_VERTICAL_OFFSET = {{},{0,0,0},{100,150},{25,80,80},{80,80,80},{80,80,80}};  //Alien - 0 ,Fourarms- 1, Crashhopper- 2, Strinkfly-3, Heatblast- 4
	
	/**
	 * Row lengths here (0, 3, 2, 3, 3, 3) match OBSTACLE_VERTICAL_OFFSET. Row 0 is empty in both
	 * tables, so reading any element of row 0 throws. Row 2's first box has −390 where the other
	 * rows have −190.
	 */
	public static final float[][][] OBSTACLE_COLLISION_BOX=	{{},{{-118,-190,38,500}, {-204,-352,124,500}, {-163,-338,63,500}},{{-118,-390,38,500},{-204,-352,124,500}},{{-118,-190,38,500}, {-204,-352,124,500}, {-163,-338,63,500}},{{-118,-190,38,500}, {-204,-352,124,500}, {-163,-338,63,500}},{{-118,-190,38,500}, {-204,-352,124,500}, {-163,-338,63,500}}};
	
	//Alien - 0 ,Fourarms- 1, Crashhopper- 2, Strinkfly-3, Heatblast- 4
	public static final float[] JUMP_GRAVITY = {2650,2000,1500,100,2000,2000};
	/**
	 * True only at indices 0 and 2. Like JUMP_GRAVITY, it has six entries.
	 */
	public static final boolean[] CAN_DOUBLEJUMP = {true, false, true, false, false,false};
	//Alien - 0 ,Fourarms- 1, Crashhopper- 2, Strinkfly-3, Heatblast- 4
	public static final float[] HERO_JUMP_VELOCITY = {1100, 1100, 1300, 800, 1100,1100};
	/**
	 * Equal to HERO_JUMP_VELOCITY at every index except 2, where it is 1100 against 1300.
	 */
	public static final float[] DOUBLE_JUMP_VELOCITY = {1100, 1100, 1100, 800, 1100,1100};
	
	//Background
	public static int[] BACKGROUND_TRANSITION_DISTANCES = {1000, 3000, 6000, 10000, 13000}; 
	/**
	 * Computed once during class initialization from the last two entries: 13000 − 10000 = 3000.
	 * The array is not final, and later edits to it do not update this value. The array needs at
	 * least two entries, and it must be declared above this line, since Java rejects forward
	 * references in field initializers.
	 */
	public static final int BACKGROUND_REPEAT_DISTANCE = (BACKGROUND_TRANSITION_DISTANCES[BACKGROUND_TRANSITION_DISTANCES.length - 1] - BACKGROUND_TRANSITION_DISTANCES[BACKGROUND_TRANSITION_DISTANCES.length - 2]);
	
	public static final float[] PLATFORM_OFFSETS = {0,35,10,15,35};
	
	/**
	 * A tiered list: 3, then nine 5s, then runs of ten 7s, 8s, 10s, 12s, 15s, 18s, 20s and 25s,
	 * then five 30s, 40, 40, 50, 75 and 100. Its length sets TOTAL_MISSIONS.
	 */
	public static int MISSION_BONUS [] = {3,5,5,5,5,5,5,5,5,5,7,7,7,7,7,7,7,7,7,7,8,8,8,8,8,8,8,8,8,8,10,10,10,10,10,10,10,10,10,10,12,12,12,12,12,12,12,12,12,12,15,15,15,15,15,15,15,15,15,15,18,18,18,18,18,18,18,18,18,18,20,20,20,20,20,20,20,20,20,20,25,25,25,25,25,25,25,25,25,25,30,30,30,30,30,40,40,50,75,100};
	/**
	 * Allocated here and filled by the static block below. Indices the block never sets, such as
	 * 0, 2, 4, 8, 98 and 99, keep Java's default of 0.
	 */
	public static final int MISSION_PARAMS [] = new int[100];
	static{
		// This block runs once, after the field initializers above it and before those below it.
		// MISSION_PARAMS is already allocated when it runs, and every index it writes is below
		// 100.
		MISSION_PARAMS[1] = 50;
		MISSION_PARAMS[3] = 100;
		MISSION_PARAMS[5] = 500;
		MISSION_PARAMS[6] = 30;
		MISSION_PARAMS[7] = 10;
		MISSION_PARAMS[9] = 1000;
		MISSION_PARAMS[10] = 20;
		MISSION_PARAMS[11] = 250;
		MISSION_PARAMS[13] = 100;
		MISSION_PARAMS[14] = 300;
		MISSION_PARAMS[15] = 500;
		MISSION_PARAMS[17] = 500;
		MISSION_PARAMS[18] = 750;
		MISSION_PARAMS[19] = 5;
		MISSION_PARAMS[20] = 2000;
		MISSION_PARAMS[21] = 20;
		MISSION_PARAMS[22] = 3000;
		MISSION_PARAMS[23] = 40;
		MISSION_PARAMS[26] = 10;
		MISSION_PARAMS[27] = 500;
		MISSION_PARAMS[28] = 5000;
		MISSION_PARAMS[29] = 1000;
		MISSION_PARAMS[30] = 300;
		MISSION_PARAMS[31] = 800;
		MISSION_PARAMS[35] = 5;
		MISSION_PARAMS[36] = 150;
		MISSION_PARAMS[37] = 40;
		MISSION_PARAMS[38] = 1500;
		MISSION_PARAMS[39] = 1500;
		MISSION_PARAMS[40] = 15;
		MISSION_PARAMS[41] = 10000;
		MISSION_PARAMS[42] = 60;
		MISSION_PARAMS[43] = 20000;
		MISSION_PARAMS[44] = 10;
		MISSION_PARAMS[45] = 1500;
		MISSION_PARAMS[48] = 750;
		MISSION_PARAMS[49] = 300;
		MISSION_PARAMS[50] = 60;
		MISSION_PARAMS[51] = 1800;
		MISSION_PARAMS[52] = 20;
		MISSION_PARAMS[54] = 1500;
		MISSION_PARAMS[55] = 2500;
		MISSION_PARAMS[56] = 20;
		MISSION_PARAMS[57] = 2500;
		MISSION_PARAMS[58] = 50000;
		MISSION_PARAMS[60] = 25000;
		MISSION_PARAMS[61] = 1000;
		MISSION_PARAMS[63] = 80;
		MISSION_PARAMS[64] = 3500;
		MISSION_PARAMS[66] = 400;
		MISSION_PARAMS[67] = 5;
		MISSION_PARAMS[68] = 10;
		MISSION_PARAMS[69] = 2;
		MISSION_PARAMS[70] = 1500;
		MISSION_PARAMS[72] = 3;
		MISSION_PARAMS[74] = 400;
		MISSION_PARAMS[75] = 3;
		MISSION_PARAMS[77] = 5000;
		MISSION_PARAMS[80] = 20;
		MISSION_PARAMS[81] = 5;
		MISSION_PARAMS[82] = 2000;
		MISSION_PARAMS[83] = 10;
		MISSION_PARAMS[85] = 500;
		MISSION_PARAMS[86] = 4;
		MISSION_PARAMS[87] = 50000;
		MISSION_PARAMS[88] = 7500;
		MISSION_PARAMS[90] = 20;
		MISSION_PARAMS[91] = 5000;
		MISSION_PARAMS[92] = 100000;
		MISSION_PARAMS[93] = 2500;
		MISSION_PARAMS[94] = 5;
		MISSION_PARAMS[95] = 30;
		MISSION_PARAMS[96] = 30;
		MISSION_PARAMS[97] = 5;
	}
	
	/**
	 * Not final, so its value can be changed at run time.
	 */
	public static int CRYSTAL_BONUS = 75;
	public static int COIN_BONUS = 250;
	
	/**
	 * Position i holds mission_(i+1): MISSION_TEXT[0] is mission_1 and MISSION_TEXT[99] is
	 * mission_100.
	 */
	public static final int MISSION_TEXT[] = {R.string.mission_1, R.string.mission_2, R.string.mission_3, R.string.mission_4, R.string.mission_5, R.string.mission_6, R.string.mission_7, R.string.mission_8, R.string.mission_9, R.string.mission_10, R.string.mission_11, R.string.mission_12, R.string.mission_13, R.string.mission_14, R.string.mission_15, R.string.mission_16, R.string.mission_17, R.string.mission_18, R.string.mission_19, R.string.mission_20, R.string.mission_21, R.string.mission_22, R.string.mission_23, R.string.mission_24, R.string.mission_25, R.string.mission_26, R.string.mission_27, R.string.mission_28, R.string.mission_29, R.string.mission_30, R.string.mission_31, R.string.mission_32, R.string.mission_33, R.string.mission_34, R.string.mission_35, R.string.mission_36, R.string.mission_37, R.string.mission_38, R.string.mission_39, R.string.mission_40, R.string.mission_41, R.string.mission_42, R.string.mission_43, R.string.mission_44, R.string.mission_45, R.string.mission_46, R.string.mission_47, R.string.mission_48, R.string.mission_49, R.string.mission_50, R.string.mission_51, R.string.mission_52, R.string.mission_53, R.string.mission_54, R.string.mission_55, R.string.mission_56, R.string.mission_57, R.string.mission_58, R.string.mission_59, R.string.mission_60, R.string.mission_61, R.string.mission_62, R.string.mission_63, R.string.mission_64, R.string.mission_65, R.string.mission_66, R.string.mission_67, R.string.mission_68, R.string.mission_69, R.string.mission_70, R.string.mission_71, R.string.mission_72, R.string.mission_73, R.string.mission_74, R.string.mission_75, R.string.mission_76, R.string.mission_77, R.string.mission_78, R.string.mission_79, R.string.mission_80, R.string.mission_81, R.string.mission_82, R.string.mission_83, R.string.mission_84, R.string.mission_85, R.string.mission_86, R.string.mission_87, R.string.mission_88, R.string.mission_89, R.string.mission_90, R.string.mission_91, R.string.mission_92, R.string.mission_93, R.string.mission_94, R.string.mission_95, R.string.mission_96, R.string.mission_97, R.string.mission_98, R.string.mission_99, R.string.mission_100};

	/**
	 * Taken from MISSION_BONUS once during class initialization. Reassigning MISSION_BONUS later
	 * does not change this value. Indexing MISSION_TEXT or MISSION_PARAMS (100 entries each) with
	 * an index below TOTAL_MISSIONS stays in range only while MISSION_BONUS has at most 100
	 * entries.
	 */
	public static final int TOTAL_MISSIONS = MISSION_BONUS.length;
  
	/**
	 * Position i holds R.drawable.c followed by i, so a value 0 to 9 picks its entry directly. A
	 * value of 10 or more throws.
	 */
	public static final int NUMBERS [] = {R.drawable.c0, R.drawable.c1, R.drawable.c2, R.drawable.c3, R.drawable.c4, R.drawable.c5, R.drawable.c6, R.drawable.c7, R.drawable.c8, R.drawable.c9};
	/**
	 * An Android 4×5 row-major color matrix that halves red, green and blue and keeps alpha. For
	 * example, pixel (200, 100, 50, 255) becomes (100, 50, 25, 255).
	 */
	public static final ColorMatrixColorFilter filter_dark = new ColorMatrixColorFilter( new float[] { 0.5f, 0, 0, 0, 0, 0, 0.5f, 0, 0, 0, 0, 0, 0.5f, 0, 0, 0, 0, 0, 1f, 0 });
	/**
	 * Zeroes red, green and blue and keeps alpha, so (200, 100, 50, 255) becomes (0, 0, 0, 255).
	 */
	public static final ColorMatrixColorFilter filter_black = new ColorMatrixColorFilter( new float[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1f, 0 });
	
	//Background, arranged by type
	public static final float BG_DEPTHS[][] = {{},{3,6,15,2400},{3,20,38,2400},{3,20,30,2400},{30,31},{3,15,2400}};
	/**
	 * BG_DEPTHS above, this table, BG_OFFSETS, BG_IS_STANDALONE, BG_SLICEWD and NUM_BUILDINGS all
	 * have six rows with lengths 0, 4, 4, 4, 2 and 3. This makes [t][k] line up across them, and
	 * row 0 is empty in every one.
	 */
	public static final int BG_BLURS[][] = {{},{3,9,12,16},{4,8,12,16},{3,9,12,15},{12,8},{3,12,15}};
	public static final float BG_OFFSETS[][] = {{},{0,0,0,30},{0,350,350,0},{0,0,120,125},{589,0},{0,0,310}};
	public static final boolean BG_IS_STANDALONE [][] = {{},{true,true,false,false},{false,false,false,false},{true,false,false,false},{false,false},{true,false,false}};
	public static final float BG_SLICEWD [][] = {{},{0,0,621,801},{1692,1451,2423,56},{0,812,885,311},{1039,1134},{0,446,2184}};
	public static final int NUM_BUILDINGS [][] = {{},{4,4,4,4},{1,2,1,1},{3,1,2,1},{1,1},{3,4,1}};
	
	/**
	 * Row lengths are 0, 3, 1, 2, 1 and 3, and every entry is 1.
	 */
	public static final int BUILDING_MIDDLE_SECTIONS [][] = {{},{1,1,1},{1},{1,1},{1},{1,1,1}};
	
	/**
	 * This table and the three below all have each row one entry longer than the matching
	 * BUILDING_MIDDLE_SECTIONS row, with a leading 0. For example, row 3 here is {0, 743, 425}
	 * against {1, 1}.
	 */
	public static final float BUILDING_LEFT_SLICE_LENGTH  [][] = {{},{0, 284,296,423},{0, 671},{0,743,425},{0,617},{0,689,568,766}};
	public static final float BUILDING_MID_SLICE_LENGTH  [][] = {{},{0,1019,926,533},{0,1066},{0,1170,699},{0,879},{0,1065,938,1178}};
	/**
	 * Matches BUILDING_MID_SLICE_LENGTH in rows 1, 2 and 4. It differs in row 3 (1540 against
	 * 1170, and 701 against 699) and in row 5.
	 */
	public static final float BUILDING_SLOPE_SLICE_LENGTH [][] = {{},{0,1019,926,533},{0,1066},{0,1540,701},{0,879},{0,1045,938,1181}};
	public static final float SLOPE_HEIGHT_DIFF [][] = {{},{0,570,532,303},{0,763},{0,906,426},{0,525},{0,628,561,704}};
}

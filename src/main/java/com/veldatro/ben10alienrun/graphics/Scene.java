/*
 * Builds, streams and draws the side-scrolling world of a running game. One shared Scene loads
 * skeletal sprite sheets for heroes, enemies and effects on a background thread; create then loads
 * one world's assets on another thread, lays out parallax layers and starts a chain of platform
 * "sequences" whose obstacles, enemies and pickups are registered in the GameModel. render is
 * called once per frame: it sets the camera (viewx, viewy), loads and unloads BackgroundElements
 * by distance, draws enemies, pickups, effects and the hero, and generates the next sequence once
 * the camera nears the end of the built track. init must run before create or kill, and render
 * draws nothing until the sheets, the timed launch bar and the world are all ready. Fields such as
 * progress, items and the sequence cursors are written by AsyncTask threads and read by the render
 * path.
 */
package com.veldatro.ben10alienrun.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;

import com.veldatro.ben10alienrun.R;
import com.veldatro.ben10alienrun.activities.MainActivity;
import com.veldatro.ben10alienrun.animated.ItemRenderable;
import com.veldatro.ben10alienrun.models.EnemyModel;
import com.veldatro.ben10alienrun.models.GameModel;
import com.veldatro.ben10alienrun.parameters.Params;

import java.util.LinkedList;

/**
 * Static entry points (init, create, kill) all act on the one instance held in scene; instance
 * methods are called on that object once create has returned it.
 */
public class Scene {

    /**
     * Set only by init; create and kill dereference it, so calling either before init fails.
     */
    private static Scene scene;
    /**
     * Sheet loading starts at construction, so it overlaps with whatever the activity shows before
     * create; gamemodel may be null here, as init passes null.
     */
    private Scene(MainActivity context, GameModel gamemodel) {
        this.activity = context;
        this.game = gamemodel;
        execTask();
    }

    public static void init(MainActivity context) {
        scene = new Scene(context, null);
    }
    /**
     * Runs unload on a worker thread, because unload can sleep until sheet loading completes and
     * then releases every world asset.
     */
    public static void kill() {
        AsyncTask<String,Float,String> task = new AsyncTask<String,Float,String>() {
            @Override protected String doInBackground(String... nothings) {
                scene.unload();
                return null;
            }
        };
        task.execute("");
    }
    /**
     * Only records a pause while the launch bar is still filling; a second call while paused keeps
     * the first pause_time.
     */
    public void pauseLoad() {
        if (getLaunchProgress() > 0.999f || load_paused) {
            return;
        }
        pause_time = System.currentTimeMillis();
        load_paused = true;
    }
    public void resumeLoad() {
        if (!load_paused) {
            return;
        }
        // Shifts start_time forward by the paused span so the timed part of getLaunchProgress
        // ignores it; e.g. a 3000 ms pause moves start_time 3000 ms later.
        start_time += System.currentTimeMillis() - pause_time;
        load_paused = false;
    }

    /**
     * Points the shared scene at the new model, resets the generator state, and builds the world
     * in the background; the returned scene is not drawable until loadBackground sets
     * background_loaded.
     */
    public static Scene create(GameModel gamemodel) {

        scene.game = gamemodel;
        scene.reset();

        AsyncTask<String,Float,String> task = new AsyncTask<String,Float,String>() {
            @Override protected String doInBackground(String... nothings) {
                scene.loadBackground();
                return null;
            }
        };
        task.execute("");
        // Restarts the clock getLoadProgress uses to creep through a sheet-loading stage, in case
        // execTask is still running when a game is created.
        scene.prog_time = System.currentTimeMillis();
        return scene;
    }

    /**
     * Puts the launch timer, sequence cursors, building-repeat memory, enemy grouping and tutorial
     * flags back to starting values; loaded sheets and the items list are left untouched.
     */
    private void reset() {
        start_time = System.currentTimeMillis();
        // This is the only place sequence_end_height is reset, so a new game starts from
        // START_HEIGHT while a world transition keeps the previous end height.
        sequence_end_height = Params.START_HEIGHT;
        current_sequence = -1;
        sequence_end_position = -500;
        prior_sequence_end = -500;
        building_type = -1;
        coin_sequence_count = 0;
        loadedhero = -1;
        lastbg1 = -1;
        nlastbg1 = -1;
        lastbg2 = -1;
        nlastbg2 = -1;
        enemy_group_ct = 0;
        just_added_enemy = false;
        last_was_up = false;
        last_y_offset = 0.08f;
        prototruk_loaded = false;
        tutorial_charge = false;
        tutorial_health = false;
        tutorial_dash = false;
        tutorial_adds = 0;
        transitioning = false;
    }

    private MainActivity activity;
    private GameModel game;
    /**
     * Indexed by game.getHero(); order of creation in execTask fixes the indexes, and drawHero's
     * hero checks (0, 1, 3, 4, 5) rely on that order.
     */
    private SkeletonSheet[] herosheet;
    /**
     * Two sheets per world: world bg uses indexes (bg-1)*2 and (bg-1)*2+1, so ten entries cover
     * worlds 1 to 5.
     */
    private SkeletonSheet[] enemysheet;
    private SkeletonSheet boxbreaksheet;
    private SkeletonSheet obstaclehit;
    private SkeletonSheet thwacksheet1;
    private SkeletonSheet thwacksheet2;
    private SkeletonSheet landsmokesheet;
    private SkeletonSheet chargesheet;
    private SkeletonSheet enlargecircle;
    private SkeletonSheet rotatinglights;
    private SkeletonSheet wallsplat;
    private SkeletonSheet doublejump;
    private SkeletonSheet fireball;
    /**
     * World x of the next pickup to place; also used to keep obstacles and new pickups from
     * starting before the current pickup run has passed.
     */
    private float coin_next_pos;
    /**
     * Height above the platform chosen from COIN_HEIGHT_PROB for the current pickup or coin run.
     */
    private float coinheight;
	private float viewx;
	private float viewy;
	/**
	 * Every live BackgroundElement, kept ordered by descending depth by add, so render draws far
	 * layers before near ones.
	 */
	private LinkedList<BackgroundElement> items;
    /**
     * Track generator cursor: height and x where the last emitted part ended; prior_sequence_end
     * is where the current sequence began.
     */
    private float sequence_end_height = Params.START_HEIGHT;
    private int current_sequence = -1;
    private float sequence_end_position = -500;
    private float prior_sequence_end = -500;
    /**
     * 1-based building style for the current building; the middle-section count table is read at
     * building_type-1.
     */
    private int building_type = -1;
    private float layer1offset;
    /**
     * Next x for a standalone layer-1 building, advanced by addBackgroundBuildings; starts at a
     * random value between 0 and 575.
     */
    private float layer1loc = (float) (Math.random() * 1150) / 2;
    private float layer1depth;
    private int layer1blur;
    /**
     * Coins placed so far in the current run and the run's target length (8 to 11 when a run is
     * started).
     */
    private int coin_sequence_count = 0;
    private int coin_sequence_length;
    /**
     * Index of the hero sheet currently loaded, or -1 when none is, which makes render load the
     * current one.
     */
    private int loadedhero = -1;
    private float layer2offset;
    private float layer2loc = (float) (Math.random() * 1020) / 2;
    private float layer2depth;
    private int layer2blur;
    /**
     * Last and second-last building picks per standalone layer, used to avoid placing the same
     * building again too soon.
     */
    private int lastbg1 = -1;
    private int nlastbg1 = -1;
    private int lastbg2 = -1;
    private int nlastbg2 = -1;
    /**
     * Game time of the previous rendered frame, used to decay last_y_offset by elapsed time.
     */
    private long last_time;
    private long transition_time;
    /**
     * Written by the loader thread and read by render, isReady, getLoadProgress and the waiting
     * loops in loadBackground and unload.
     */
    private boolean done_loading = false;
    private float progress = 0f;
    private long start_time;
    private long pause_time;
    /**
     * Enemies still to place in the current group; while above zero, middle sections keep trying
     * to add enemies.
     */
    private int enemy_group_ct = 0;
    private boolean just_added_enemy = false;
    /**
     * True right after an up slope, which blocks an obstacle or enemy on the following middle
     * section.
     */
    private boolean last_was_up = false;
    /**
     * Camera lift as a fraction of BASE_HEIGHT; render lowers it to zero once the run has covered
     * distance.
     */
    private float last_y_offset = 0.08f;
    private boolean prototruk_loaded = false;
    private boolean tutorial_charge = false;
    private boolean tutorial_health = false;
    private boolean tutorial_dash = false;
    private int tutorial_adds = 0;

    /**
     * Mirrors the in_transition argument of the latest drawHero call.
     */
    private boolean transitioning = false;
    private boolean load_paused = false;
    private boolean background_loaded = false;

    private long prog_time;

    /**
     * Creates every SkeletonSheet on a worker thread, stepping progress from 0.05 to 1 so
     * getLaunchProgress can show a bar; each sheet's load or preload is called separately later,
     * when a world or hero needs it.
     */
    public void execTask() {
        AsyncTask<String,Float,String> task = new AsyncTask<String,Float,String>() {
            @Override protected String doInBackground(String... nothings) {
                // getLoadProgress compares against this exact value to creep the bar during
                // hero-sheet creation, so the literal must match there.
                progress = 0.05f;
                herosheet = new SkeletonSheet[] {
                        new SkeletonSheet(activity, "ben10human", R.drawable.ben10human_spritesheet, R.drawable.ben10human_plist,
                                new String[] {"activate", "knockdown", "stand", "fall", "jump", "descend", "doublejump", "run", "land", "wallsplat", "roll", "transit", "hoverboard"},
                                new String[] {"leftlowerarm", "lefthand", "lefthandopen", "leftupperleg", "leftfoot", "leftfootrun", "leftlowerleg", "leftmergedleg1", "pelvis", "pelvis2",
                                        "leftupperarm", "leftshoulder", "hairback", "neck", "hoverboard", "rightmergedleg1", "rightfoot", "rightupperleghb", "rightlowerleghb", "torso",
                                        "torso2", "torso3", "torso4", "torsohb", "lefthandopenhb", "leftupperleghb", "leftlowerleghb", "rightupperleg", "rightupperleg2", "rightlowerleg",
                                        "rightlowerlegstand", "leftmergedarm1", "rightsleeve", "rightupperarm", "rightshoulder", "rightshirtsleevetop2", "rightmergedarm1", "headregular", "headscared", "headwince",
                                        "headlookdown", "rightlowerarm", "righthand", "righthandopen", "righthandopen2", "righthandopen3", "righthand5"},
                                -960, -560, 0.5f),
                        new SkeletonSheet(activity, "fourarms", R.drawable.fourarms_spritesheet, R.drawable.fourarms_plist,
                                new String[] {"fall", "jump", "doublejump", "ram", "run", "breakbox", "land", "roll"},
                                new String[] {"trail2", "leftfoot", "leftfoot2", "lowerleftleg", "upperleftleg", "lowerleftarmb2", "lefthandb2", "lefthandb", "lefthandbopen", "leftupperarmb",
                                        "lowerleftarma2", "leftupperarma", "lefthanda2", "lefthanda", "lefthandaopen", "pelvis", "neck2", "torso", "torso2", "leftlowerarmb",
                                        "leftlowerarma", "rightfoot", "rightfoot2", "upperrightleg", "rightupperleg", "lowerrightleg", "rightlowerleg", "righthandb", "righthandb2", "rightlowerarmb",
                                        "rightlowerarmb2", "rightupperarmb", "rightupperarmb2", "righthandb3", "neck", "head", "head2", "head3", "head4", "righthanda",
                                        "righthanda2", "rightlowerarma", "rightlowerarma2", "rightupperarma", "rightupperarma2"},
                                -960, -840, 0.5f),
                        new SkeletonSheet(activity, "crashhopper", R.drawable.crashhopper_spritesheet, R.drawable.crashhopper_plist,
                                new String[] {"breakbox", "descend", "fall", "jump", "land", "run", "stand"},
                                new String[] {"leftupperarmram", "leftupperarm", "leftshoulderram", "leftshoulder", "leftlowerarmram", "leftlowerarm", "lefthandram", "lefthand", "leftfoorrear", "lowerlegleft",
                                        "leftfoot", "leftlegbinding", "midlegleft", "leftupperleg", "torso", "neck", "head", "headfear", "headwince", "rightfootrear2",
                                        "rightlowerleg", "rightfoot2", "rightlegbinding", "rightmidlegright", "rightupperleg2", "rightupperarm", "rightshoulder", "rightlowerarm", "righthand"},
                                -630, -840, 0.5f),
                        new SkeletonSheet(activity, "stinkfly", R.drawable.stinkfly_spritesheet, R.drawable.stinkfly_plist,
                                new String[] {"fall", "fly", "flyram", "glide", "glideram"},
                                new String[] {"wingbuzzr", "wingbuzzl", "leftwing2", "rightwing", "leftleg2", "leftleg1", "leftupperarm", "leftarmlowerr", "lefthand", "leftfist",
                                        "torsoside", "torso", "rightleg2", "rightleg1", "headhappy", "headsquint", "rightarmlower", "rightarmupper", "rightarmupperflying", "righthand",
                                        "rightfist"},
                                -790, -840, 0.5f),
                        new SkeletonSheet(activity, "heatblast", R.drawable.heatblast_spritesheet, R.drawable.heatblast_plist,
                                new String[] {"breakbox", "descend", "fall", "fireball", "jump", "land", "run", "stand"},
                                new String[] {"lowerarmleftfist", "lowerarmleft", "lowerarmleftthrow", "lowerarmleftpalm", "upperarmleft", "shoulderleft", "upperlegleft", "lowerlegleft", "leftfoot", "torso",
                                        "torsoside", "pelvis", "pelvisside", "upperlegrightrun", "upperlegrightstand", "lowerlegrightrun", "lowerlegrightstand", "rightfootrun", "rightfoot", "neckside",
                                        "neck", "flame1", "flame2", "flame3", "flame4", "head", "headpain", "headfall", "upperarmright", "shoulderrightrun",
                                        "shoulderright", "lowerarmrightfist", "lowerarmrightthrow", "lowerarmright"},
                                -530, -840, 0.5f),
                        new SkeletonSheet(activity, "bloxx", R.drawable.bloxx_spritesheet, R.drawable.bloxx_plist,
                                new String[] {"breakbox", "bridge", "descend", "fall", "jump", "land", "run", "stand"},
                                new String[] {"leftarm", "leftarmcharge", "leftarmstand", "lefthandstand", "leftlegstretch", "upperlegleft", "lowerlegleft", "leftfoot", "ubridgetorso2", "torso",
                                        "torsocharge", "headubridge", "headpain", "headfall", "headside", "head", "upperlegrightrun", "rightlegstretch", "rightfoot", "lowerlegright",
                                        "rightarm", "rightarmcharge", "rightarmstand", "righthand1"},
                                -430, -870, 0.75f)
                };
                // Marks hero sheets done and restarts prog_time so the timed creep for the enemy
                // stage starts from 0.4 at this moment.
                progress = 0.4f;
                prog_time = System.currentTimeMillis();
                enemysheet = new SkeletonSheet[] {
                        new SkeletonSheet(activity, "violet", R.drawable.violet_spritesheet, R.drawable.violet_plist,
                                new String[] {"attack", "hit", "fall", "stand", "walk"},
                                new String[] {"leftlowerarm", "lefthand", "leftupperleg", "leftfootrun", "leftfoot", "leftlowerleg", "leftupperarm", "rightfoot", "rightupperleg2", "rightupperleg",
                                        "torso2", "torso", "rightlowerlegstand", "rightlowerleg", "headwince", "headregular", "rightshoulder", "rightshirtsleevetop2", "rightlowerarm", "torso"},
                                -350, -560, 0.5f),
                        new SkeletonSheet(activity, "otto", R.drawable.otto_spritesheet, R.drawable.otto_plist,
                                new String[] {"attack", "hit", "fall", "stand", "walk"},
                                new String[] {"leftupperarm", "leftlowerarm", "leftupperleg", "leftlowerleg", "torso", "torso2", "rightupperleg2", "torsoover", "torso2over", "rightshirtsleevetop2",
                                        "rightlowerlegstand", "rightlowerarm"},
                                -1620, -1310, 0.5f),
                        new SkeletonSheet(activity, "mechaneer", R.drawable.mechaneer_spritesheet, R.drawable.mechaneer_plist,
                                new String[] {"attack", "hit", "fall", "stand", "walk"},
                                new String[] {"leftlowerarm", "leftupperarm", "leftupperleg", "leftlowerleg", "rightupperleg2", "pelvis", "torso", "torso2", "rightshirtsleevetop2", "rightshirtsleevetop3",
                                        "rightshoulder", "rightlowerlegstand", "rightlowerarm"},
                                -950, -560, 0.75f),
                        new SkeletonSheet(activity, "qwork", R.drawable.qwork_spritesheet, R.drawable.qwork_plist,
                                new String[] {"attack", "hit", "fall", "stand", "walk"},
                                new String[] {"leftlowerarm", "leftupperarm", "leftupperleg", "leftfoot", "leftlowerleg", "rightupperleg2", "pelvis", "torso", "torso2", "rightshoulder",
                                        "rightshirtsleevetop2", "torsoupper", "torso2upper", "headregular", "headwince", "rightshirtsleevetop3", "rightlowerlegstand", "rightlowerarm"},
                                -882, -560, 0.75f),
                        new SkeletonSheet(activity, "panuncian", R.drawable.panuncian_spritesheet, R.drawable.panuncian_plist,
                                new String[] {"attack", "hit", "fall", "stand", "walk"},
                                new String[] {"armllow", "armlup", "legllow", "leglup", "bodyko", "bodymain", "legrlow", "legrup", "head", "headwince",
                                        "armrlow", "armrup"},
                                -527, -480, 0.75f),
                        new SkeletonSheet(activity, "ultipan", R.drawable.ultipan_spritesheet, R.drawable.ultipan_plist,
                                new String[] {"attack", "hit", "fall", "stand", "walk"},
                                new String[] {"armllow", "armlup", "legllow", "leglup", "bodyko", "bodymain", "legrlow", "legrup", "head", "headwince",
                                        "armrlow", "armrup"},
                                -527, -480, 0.75f),
                        new SkeletonSheet(activity, "kraho", R.drawable.kraho_spritesheet, R.drawable.kraho_plist,
                                new String[] {"attack", "hit", "fall", "stand", "walk"},
                                new String[] {"leftlowerarm", "leftupperarm", "leftupperleg", "leftfoot", "leftlowerleg", "rightfoot", "rightupperleg2", "torso", "torso2", "rightshoulder",
                                        "rightshirtsleevetop2", "torsoupper", "torso2upper", "headregular", "headwince", "rightshirtsleevetop3", "rightlowerarm", "rightlowerlegstand"},
                                -931, -560, 0.75f),
                        new SkeletonSheet(activity, "seebik", R.drawable.seebik_spritesheet, R.drawable.seebik_plist,
                                new String[] {"attack", "hit", "fall", "stand", "walk"},
                                new String[] {"leftlowerarm", "leftupperarm", "leftupperleg", "leftfoot", "leftlowerleg", "rightfoot", "rightupperleg2", "torso", "torso2", "rightshoulder",
                                        "rightshirtsleevetop2", "torsoupper", "torso2upper", "headregular", "headwince", "rightshirtsleevetop3", "rightlowerarm", "rightlowerlegstand"},
                                -925, -560, 0.75f),
                        new SkeletonSheet(activity, "incursean", R.drawable.incursean_spritesheet, R.drawable.incursean_plist,
                                new String[] {"attack", "hit", "fall", "stand", "walk"},
                                new String[] {"leftupperarm", "leftlowerarm", "lefthand", "leftupperleg", "leftfoot", "leftlowerleg", "rightfoot", "rightupperleg2", "torso", "torso2",
                                        "rightlowerlegstand", "headregular", "headwince", "rightshoulder", "rightshirtsleevetop2", "rightlowerarm"},
                                -927, -560, 0.5f),
                        new SkeletonSheet(activity, "majorglorff", R.drawable.majorglorff_spritesheet, R.drawable.majorglorff_plist,
                                new String[] {"attack", "hit", "fall", "stand", "walk"},
                                new String[] {"leftlowerarm", "leftupperarm", "lefthand", "leftupperleg", "leftfoot", "leftlowerleg", "rightfoot", "rightupperleg2", "headregular", "torso",
                                        "torso2", "rightlowerlegstand", "rightshoulder", "rightshirtsleevetop2", "rightlowerarm"},
                                -967, -560, 0.5f)
                };
                // Enemy sheets are done; from here progress is stepped directly and
                // getLoadProgress returns it unchanged.
                progress = 0.9f;
                boxbreaksheet = new SkeletonSheet(activity, "boxbreak", R.drawable.boxbreak_effect_spritesheet, R.drawable.boxbreak_effect_plist,
                        new String[] {"effect"},
                        new String[] {"p1", "p2", "p3", "p4", "p5", "p6", "p7", "p8", "p9", "p10"}, -50, -55, 6f);
                thwacksheet1 = new SkeletonSheet(activity, "thwack1", R.drawable.thwack1_effecct_spritesheet, R.drawable.thwack1_effect_plist,
                        new String[] {"effect"},
                        new String[] {"p1", "p2", "p3", "p4", "p5", "p6"}, -50, -155, 2f);
                thwacksheet2 = new SkeletonSheet(activity, "thwack2", R.drawable.thwack2_effect_spritesheet, R.drawable.thwack2_effect_plist,
                        new String[] {"effect"},
                        new String[] {"p1", "p2", "p3", "p4", "p5", "p6"}, -50, -155, 2f);
                progress = 0.91f;
                landsmokesheet = new SkeletonSheet(activity, "landsmoke", R.drawable.landsmoke_spritesheet, R.drawable.landsmoke_plist,
                        new String[] {"effect"},
                        new String[] {"p1", "p2", "p3", "p4", "p5", "p6", "p7", "p8", "p9", "p10", "p11", "p12"}, -250, -250, 0.7f);
                progress = 0.92f;
                obstaclehit = new SkeletonSheet(activity, "obstaclehit", R.drawable.obstaclehit_effect_spritesheet, R.drawable.obstaclehit_effect_plist,
                        new String[] {"effect"},
                        new String[] {"p1", "p2", "p3", "p4", "p5", "p6"}, -75, -110, 1.4f);
                progress = 0.93f;
                progress = 0.94f;
                chargesheet = new SkeletonSheet(activity, "powercore", R.drawable.powercore_spritesheet, R.drawable.powercore_plist,
                        new String[] {"animation"},
                        new String[] {"pc1", "pc2", "pc3", "pc4", "pc5", "pc6", "pc7", "pc8", "pc9", "pc10", "pc11", "pc12"}, -50, -100, 0.8f);
                progress = 0.95f;
                enlargecircle = new SkeletonSheet(activity, "enlargecircle", R.drawable.enlargecircle_effect_spritesheet, R.drawable.enlargecircle_effect_plist,
                        new String[] {"effect"},
                        new String[] {"greencircle"}, -500, -500, 0.7f);
                progress = 0.96f;
                rotatinglights = new SkeletonSheet(activity, "rotatinglights", R.drawable.rotatinglights_spritesheet, R.drawable.rotatinglights_plist,
                        new String[] {"effect"},
                        new String[] {"rlight2", "rlight1"}, -500, -500, 0.7f);
                progress = 0.97f;
                wallsplat = new SkeletonSheet(activity, "wallsplat", R.drawable.wallsplat_effect_spritesheet, R.drawable.wallsplat_effect_plist,
                        new String[] {"effect"},
                        new String[] {"p1", "p2", "p3", "p4", "p5"}, -30, -150, 1.4f);
                progress = 0.98f;
                doublejump = new SkeletonSheet(activity, "doublejumpair", R.drawable.doublejumpair_effect_spritesheet, R.drawable.doublejumpair_effect_plist,
                        new String[] {"effect"},
                        new String[] {"p1", "p2", "p3", "p4", "p5"}, -100, 0, 0.7f);
                fireball = new SkeletonSheet(activity, "fireball", R.drawable.fireball_spritesheet, R.drawable.fireball_plist,
                        new String[] {"effect"},
                        new String[] {"p1", "p2", "p3", "p4", "p5", "p6", "p7"}, -300, -100, 0.42f);
                progress = 0.99f;
                // done_loading is set after every sheet field is assigned, so any code that waits
                // on it or on progress reaching 1 sees non-null sheets.
                progress = 1f;
                done_loading = true;
                return null;
            }
        };
        task.execute("");
    }

    /**
     * Shows the smaller of real load progress and a timed fill capped at 1, and 0 while paused;
     * e.g. 1500 ms after start_time with a display time of 3 s the timed term is 0.5, so the bar
     * shows at most 0.5.
     */
    public float getLaunchProgress() {
        return load_paused ? 0f : Math.min(getLoadProgress(), Math.min((System.currentTimeMillis() - start_time)/Params.LOAD_DISPLAY_TIME/1000f, 1));
    }
    public float getLoadProgress() {
        // the slow sheet-loading stages advance on a timer so the bar keeps moving
        if (progress == 0.05f) {
            // Adds 0.00007 per millisecond since prog_time; e.g. 2000 ms gives 0.05 + 0.14 = 0.19,
            // and the cap of 0.4 is reached after 5000 ms. The second stage covers 0.5 and caps at
            // 0.9 after about 7143 ms.
            return Math.min(0.4f, progress + (System.currentTimeMillis() - prog_time)*0.00007f);
        } else if (progress == 0.4f) {
            return Math.min(0.9f, progress + (System.currentTimeMillis() - prog_time)*0.00007f);
        }
        return progress;
    }

    /**
     * Releases everything loadBackground and render loaded for the current world: background
     * elements, enemy sheets and projectiles, any loaded hero sheet, effect sheets and single
     * bitmaps; items must be non-null on entry.
     */
    public void unloadBackground() {
        background_loaded = false;
        for (BackgroundElement be : items) {
            be.unload();
        }
        // A null items list is what unload checks to skip a second release; add and render need
        // loadBackground to rebuild it first.
        items = null;
        for (EnemyModel e : game.getEnemies()) {
            // Enemy sheets are unloaded once per live enemy, so several enemies of one type unload
            // the same sheet repeatedly.
            enemysheet[e.getType()].unload();
            e.unloadProjectile();
        }
        for (SkeletonSheet sheet : herosheet) {
            if (sheet != null && sheet.isLoaded())
                sheet.unload();
        }
        // Forces render to load the current hero's sheet again on its next frame.
        loadedhero = -1;
        if (prototruk_loaded) {
            activity.getAssetLoader().unload(R.drawable.prototruk_ingame);
        }
        boxbreaksheet.unload();
        thwacksheet1.unload();
        thwacksheet2.unload();
        landsmokesheet.unload();
        obstaclehit.unload();
        chargesheet.unload();
        enlargecircle.unload();
        rotatinglights.unload();
        wallsplat.unload();
        doublejump.unload();
        fireball.unload();
        activity.getAssetLoader().unload(R.drawable.shadow);
        activity.getAssetLoader().unload(R.drawable.projectile_violet);
        activity.getAssetLoader().unload(R.drawable.projectile_incursean);
        activity.getAssetLoader().unload(R.drawable.projectile_majorglorff);
    }

	/**
	 * Builds a world for game.getCurrentBackground(): waits for the sheets, loads effect sheets
	 * and bitmaps, resets the generator, preloads the world's drawables, lays out parallax layers
	 * and tutorial items, emits the first sequence and finally sets background_loaded. Runs on a
	 * worker thread from create and on the caller's thread from transitionOut.
	 */
	public void loadBackground() {

        // Effect sheet fields are null until execTask reaches them, and getLoadProgress passes
        // 0.999 only once progress is set to 1, after all of them are assigned.
        while (getLoadProgress() < 0.999f) {
            try {
                Thread.sleep(200);
            } catch(InterruptedException ex) {}
        }

        boxbreaksheet.load();
        thwacksheet1.load();
        thwacksheet2.load();
        landsmokesheet.load();
        obstaclehit.load();
        chargesheet.load();
        enlargecircle.load();
        rotatinglights.load();
        wallsplat.load();
        doublejump.load();
        fireball.load();
        activity.getAssetLoader().load(R.drawable.shadow, 1);
        activity.getAssetLoader().load(R.drawable.projectile_violet, 1);
        activity.getAssetLoader().load(R.drawable.projectile_incursean, 1);
        activity.getAssetLoader().load(R.drawable.projectile_majorglorff, 1);

        // sequence_end_height is left as is, so after a world change the new track continues from
        // the old end height.
        sequence_end_position = -500;
        prior_sequence_end = -500;
        current_sequence = -1;
        enemy_group_ct = 0;
        coin_next_pos = 0;
        just_added_enemy = false;

        int bg = game.getCurrentBackground();
		float[] layer_depths = Params.BG_DEPTHS[bg];
		int[] layer_blurs = Params.BG_BLURS[bg];
		float[] layer_offsets = Params.BG_OFFSETS[bg];

		// Camera starts on the hero, with the hero HERO_VIEW_HEIGHT_UHD above the bottom of the
		// view.
		viewx = game.getPosition();
		viewy = game.getHeight() - Params.HERO_VIEW_HEIGHT_UHD;

		items = new LinkedList<BackgroundElement>();

        // Starts the decay clock for last_y_offset at the model's current time, so the first frame
        // does not see a large jump.
        last_time = game.getTime();


        // Standalone buildings restart at a random offset for each world: 0 to 575 for layer 1, 0
        // to 510 for layer 2.
        layer1loc = (float) (Math.random() * 1150) / 2;
        layer2loc = (float) (Math.random() * 1020) / 2;

        layer1depth = layer_depths[0];
        layer2depth = layer_depths[1];

        layer1blur = layer_blurs[0];
        layer2blur = layer_blurs[1];

        layer1offset = layer_offsets[0];
        layer2offset = layer_offsets[1];

        // k starts at 1 because building styles are 1-based; names are built as "bg" + world +
        // "_m" + style + letter, e.g. world 2, style 1, i = 0 gives bg2_m1a and bg2_m1a_incline,
        // plus bg2_l1 for the building end piece.
        for (int k = 1; k < Params.BUILDING_MID_SLICE_LENGTH[bg].length; k++) {
            for (int i = 0; i < Params.BUILDING_MIDDLE_SECTIONS[bg][k - 1]; i++) {
                activity.getAssetLoader().preload(activity.getResources().getIdentifier("bg" + bg + "_m" + k + ((char) (97 + i)), "drawable", activity.getPackageName()), 1);
                activity.getAssetLoader().preload(activity.getResources().getIdentifier("bg" + bg + "_m" + k + ((char) (97 + i)) + "_incline", "drawable", activity.getPackageName()), 1);
            }
            activity.getAssetLoader().preload(activity.getResources().getIdentifier("bg" + bg + "_l" + k, "drawable", activity.getPackageName()), 1);
        }

        // Obstacle drawables are numbered from 1, one per row of OBSTACLE_COLLISION_BOX for this
        // world.
        for (int iter = 0; iter < Params.OBSTACLE_COLLISION_BOX[bg].length; iter ++) {
            activity.getAssetLoader().preload(activity.getResources().getIdentifier("bg" + bg + "_obstacle" + (iter+1), "drawable", activity.getPackageName()), 1);
        }

        // Preloads the world's two enemy sheets; world 3 uses indexes 4 and 5.
        for (int i = 0; i < 2; i++) {
            enemysheet[((bg-1)*2) + i].preload();
        }


        for (int i = 0; i < Params.NUM_BUILDINGS[bg].length; i++) {
            for (int j = 0; j < Params.NUM_BUILDINGS[bg][i]; j++) {
                Log.d("preload", "bg" + bg + "_layer" + (i + 1) + "_0" + j);
                // Numbers below 10 are zero-padded: j = 0..8 gives _01.._09, j = 9 gives _10.
                if (j < 9) {
                    activity.getAssetLoader().preload(activity.getResources().getIdentifier("bg" + bg + "_layer" + (i + 1) + "_0" + (j + 1), "drawable", activity.getPackageName()), 1);
                } else {
                    activity.getAssetLoader().preload(activity.getResources().getIdentifier("bg" + bg + "_layer" + (i + 1) + "_" + (j + 1), "drawable", activity.getPackageName()), 1);
                }
            }
        }



        // Places the first standalone buildings near the starting camera before any repeated
        // layers.
        addBackgroundBuildings(viewx);



		// Repeated layers tile num_slice slices across the screen; standalone layers are handled
		// by addBackgroundBuildings instead.
		for (int i = 0; i < layer_depths.length; i++) {
            if (Params.BG_IS_STANDALONE[bg][i]) {
                continue;
            }
			float slicewd = BackgroundElement.getSliceWidth(Params.BG_SLICEWD[bg][i], layer_blurs[i]);
			int num_slice = Params.NUM_BUILDINGS[bg][i];
			// Enough whole sets to span 2304 units plus about two more; e.g. slice width 400 and 3
			// slices gives (int)(2304/1200 + 2.1) = 4 sets, so 12 slices.
			int total_slices = ((int)((2304/(slicewd*num_slice) + 2.1f)))*num_slice;
            // A random fractional start rotates the layer so each world begins at a different
            // slice; every x computed below is negative, between -total_slices*depth*slicewd and
            // 0.
            float hoffset = (float) (Math.random()*total_slices);

            for (int j = 0; j < total_slices; j++) {
                int identifier = activity.getResources().getIdentifier("bg"+bg+"_layer"+(i+1)+"_0"+(j % num_slice + 1), "drawable", activity.getPackageName());
                // The same span total_slices*depth*slicewd is what render's moveRight uses to wrap
                // a slice, so the layer loops without a seam.
                add(identifier, (((hoffset+j)%total_slices - total_slices) *layer_depths[i] *  slicewd), layer_depths[i] * layer_offsets[i], layer_depths[i], layer_blurs[i], slicewd, true, false);
            }
		}

        // Until the preference flag is set, fixed tutorial obstacles go at x 4200 (type 1) and
        // 6750 (type 2) on the starting height.
        if (!activity.getSharedPref().getBoolean("tutorial_1", false)) {
            int oindex = activity.getResources().getIdentifier("bg" + bg + "_obstacle1", "drawable", activity.getPackageName());
            game.addObstacle(add(oindex, 4200, sequence_end_height - 50 - Params.OBSTACLE_VERTICAL_OFFSET[bg][0], 0.999f, 1, 500, false, false), 1);
        }
        if (!activity.getSharedPref().getBoolean("tutorial_2", false)) {
            int oindex = activity.getResources().getIdentifier("bg" + bg + "_obstacle2", "drawable", activity.getPackageName());
            game.addObstacle(add(oindex, 6750, sequence_end_height - 50 - Params.OBSTACLE_VERTICAL_OFFSET[bg][1], 0.999f, 1, 500, false, false), 2);
        }

        // These flags make addSequence place one charge and one health on up slopes and add extra
        // middle sections with a type-3 obstacle.
        if (!activity.getSharedPref().getBoolean("tutorial_5", false)) {
            tutorial_charge = true;
        }
        if (!activity.getSharedPref().getBoolean("tutorial_7", false)) {
            tutorial_health = true;
        }
        if (!activity.getSharedPref().getBoolean("tutorial_12", false)) {
            tutorial_adds = 2;
            tutorial_dash = true;
        }

        // true keeps enemies out of the first sequence; obstacles and pickups can still appear.
        addSequence(true);

        // Set last, so render does not draw until items holds the whole starting world.
        background_loaded = true;
	}

    /**
     * Picks the next platform sequence and emits its parts from Params.SEQUENCE_PARTS: 'l' and 'r'
     * end pieces, 'm' middles, 'u' and 'd' slopes, 'g' gaps. Each part adds art via add, reports
     * building starts and ends to the game, and may add an obstacle, enemy group member, charge,
     * health or coins.
     */
    public void addSequence(boolean isinitial) {
        int bg = game.getCurrentBackground();
        // render compares prior_sequence_end with the camera, so a new sequence is generated while
        // the current one is still ahead of the player.
        prior_sequence_end = sequence_end_position;

        // Each sequence i is added TRANSITION_MATRIX[current][i] times, which weights the random
        // pick; its end height is simulated from the current height and building_type first.
        if (current_sequence != -1) {
            // pick the next sequence among those whose end height stays within bounds
            LinkedList<Integer> candidates = new LinkedList<>();
                for (int i = 0; i < Params.SEQUENCE_TRANSITION_MATRIX[current_sequence].length; i++) {
                    for (int k = 0; k < Params.SEQUENCE_TRANSITION_MATRIX[current_sequence][i]; k++) {
                        float last_height = sequence_end_height;
                        float curr_height = last_height;
                        for (int j = 0; j < Params.SEQUENCE_HEIGHT_DIFFS[i].length; j++) {
                            if (Params.SEQUENCE_PARTS[i][j] == 'u') {
                                curr_height += Params.SLOPE_HEIGHT_DIFF[bg][building_type];
                            } else if (Params.SEQUENCE_PARTS[i][j] == 'd') {
                                curr_height -= Params.SLOPE_HEIGHT_DIFF[bg][building_type];
                            }
                            // e.g. start 100 with a slope step of 50: after a 'u' curr_height is
                            // 150, and last_height becomes 150 plus SEQUENCE_HEIGHT_STEP times
                            // that part's diff; 'g' parts leave last_height unchanged.
                            if (Params.SEQUENCE_PARTS[i][j] != 'g')
                                last_height = curr_height + Params.SEQUENCE_HEIGHT_STEP * Params.SEQUENCE_HEIGHT_DIFFS[i][j];
                        }
                        if (last_height > Params.MIN_HEIGHT && last_height < Params.MAX_HEIGHT){
                            candidates.add(i);
                        }
                    }
                }
            // The tables must leave at least one candidate for every reachable sequence and
            // height, since the pick indexes into this list.
            this.current_sequence = candidates.get((int)(Math.random()*candidates.size()));
        } else {
            // First call of a world: a random style from 1 to length-1 and sequence 0.
            building_type = (int)(Math.random()*(Params.BUILDING_MIDDLE_SECTIONS[bg].length - 1) + 1);
            current_sequence = 0;
        }
        float last_height = sequence_end_height;
        float last_position = sequence_end_position;
        float max_height = last_height;

        for (int i = 0; i < Params.SEQUENCE_PARTS[current_sequence].length; i++) {

            int identifier;
            boolean obs_added = false;
            // Height at the start of this part, used to interpolate coin heights along a slope.
            float sequence_start_height = sequence_end_height;
            last_position = sequence_end_position;
            switch (Params.SEQUENCE_PARTS[current_sequence][i]) {
                case 'l':

                    identifier = activity.getResources().getIdentifier("bg"+bg+"_l" + building_type, "drawable", activity.getPackageName());

                    // Positions are rounded to multiples of 2*inSampleSize; e.g. length 800,
                    // inSampleSize 2: (int)(100.1)*4 = 400 places the piece 400 past the cursor,
                    // and the cursor advances (int)(199.1)*4 = 796, leaving neighbours overlapping
                    // slightly.
                    add(identifier, (int)(Params.BUILDING_LEFT_SLICE_LENGTH[bg][building_type]/MainActivity.bfo.inSampleSize/4f + 0.1f) * MainActivity.bfo.inSampleSize * 2 + sequence_end_position, sequence_end_height + Params.SEQUENCE_HEIGHT_STEP * Params.SEQUENCE_HEIGHT_DIFFS[current_sequence][i] - Params.BUILDING_HEIGHT_UHD, 1, 2, Params.BUILDING_LEFT_SLICE_LENGTH[bg][building_type], false, false);
                    sequence_end_position += (int)(Params.BUILDING_LEFT_SLICE_LENGTH[bg][building_type]/MainActivity.bfo.inSampleSize/2f + 0.1f - 1) * MainActivity.bfo.inSampleSize * 2;
                    last_height = sequence_end_height + Params.SEQUENCE_HEIGHT_STEP * Params.SEQUENCE_HEIGHT_DIFFS[current_sequence][i];
                    // The start point sits BUILDING_LEFT_LEDGE_INSET into the piece; the second
                    // argument is true with probability COIN_ARC_PROB.
                    game.addBuildingStart(new float[]{sequence_end_position - Params.BUILDING_LEFT_SLICE_LENGTH[bg][building_type] + Params.BUILDING_LEFT_LEDGE_INSET, last_height}, Math.random() < Params.COIN_ARC_PROB);

                    break;
                case 'r':
                    identifier = activity.getResources().getIdentifier("bg"+bg+"_l" + building_type, "drawable", activity.getPackageName());

                    // The end piece reuses the start art with reverse set, and the building end is
                    // reported 20 units before the cursor.
                    add(identifier, (int)(Params.BUILDING_LEFT_SLICE_LENGTH[bg][building_type]/MainActivity.bfo.inSampleSize/4f + 0.1f) * MainActivity.bfo.inSampleSize * 2 + sequence_end_position, sequence_end_height + Params.SEQUENCE_HEIGHT_STEP * Params.SEQUENCE_HEIGHT_DIFFS[current_sequence][i] - Params.BUILDING_HEIGHT_UHD, 1, 2, Params.BUILDING_LEFT_SLICE_LENGTH[bg][building_type], false, true);
                    sequence_end_position += (int)(Params.BUILDING_LEFT_SLICE_LENGTH[bg][building_type]/MainActivity.bfo.inSampleSize/2f + 0.1f - 1) * MainActivity.bfo.inSampleSize * 2;
                    last_height = sequence_end_height + Params.SEQUENCE_HEIGHT_STEP * Params.SEQUENCE_HEIGHT_DIFFS[current_sequence][i];
                    game.addBuildingEnd(new float[]{sequence_end_position - 20, last_height});
                    break;
                case 'm':
                    // 97 is 'a', so a style with 3 middle sections picks a, b or c at random.
                    identifier = activity.getResources().getIdentifier("bg"+bg+"_m" + building_type + ((char)(97+(int)(Math.random()*Params.BUILDING_MIDDLE_SECTIONS[bg][building_type-1]))), "drawable", activity.getPackageName());

                    add(identifier, (int)(Params.BUILDING_MID_SLICE_LENGTH[bg][building_type]/MainActivity.bfo.inSampleSize/4f + 0.1f) * MainActivity.bfo.inSampleSize * 2 + sequence_end_position, sequence_end_height + Params.SEQUENCE_HEIGHT_STEP * Params.SEQUENCE_HEIGHT_DIFFS[current_sequence][i] - Params.BUILDING_HEIGHT_UHD, 1, 2, Params.BUILDING_MID_SLICE_LENGTH[bg][building_type], false, false);
                    sequence_end_position += (int)(Params.BUILDING_MID_SLICE_LENGTH[bg][building_type]/MainActivity.bfo.inSampleSize/2f + 0.1f - 1) * MainActivity.bfo.inSampleSize * 2;
                    last_height = sequence_end_height + Params.SEQUENCE_HEIGHT_STEP * Params.SEQUENCE_HEIGHT_DIFFS[current_sequence][i];



                    // A middle gets an obstacle or enemy when either no group is running and the
                    // game approves at this part's probability, or a group is running, the
                    // previous middle got no enemy and a random roll passes; never right after an
                    // up slope, and only once the coin run has passed this section's start.
                    if ((enemy_group_ct == 0 && game.shouldAddObstacle(sequence_end_position, Params.SEQUENCE_OBSTACLE_PROB[current_sequence][i]) ||
                                    (enemy_group_ct > 0 && !just_added_enemy && Math.random() < Params.IN_GROUP_GENERATION_PROB)) &&
                            !last_was_up && coin_next_pos < sequence_end_position - Params.BUILDING_MID_SLICE_LENGTH[bg][building_type]) {

                        float probability = (float)(Math.random() * 10);

                        // 70% of new placements start an enemy group; once a group is running
                        // every placement is an enemy, and the first sequence only gets obstacles.
                        if ((probability < 7 || enemy_group_ct > 0) && !isinitial) {

                            if (enemy_group_ct == 0) {
                                // Groups hold 3 to 5 enemies.
                                enemy_group_ct = (int)(Math.random() * 3 + 3);
                            }

                            // the last enemy of a group uses the second enemy type of the world
                            int type = (game.getCurrentBackground() - 1) * 2;
                            if (enemy_group_ct == 1) {
                                type += 1;
                            }

                            // Enemy sheets are loaded when first used here and unloaded in render
                            // once their enemy falls behind.
                            enemysheet[type].load();
                            game.addEnemy(type, sequence_end_position - Params.BUILDING_MID_SLICE_LENGTH[bg][building_type], sequence_end_position, last_height);
                            // max_height collects the tallest thing in this sequence; charges and
                            // healths placed later sit coinheight above it.
                            max_height = Math.max(max_height, last_height - Params.ENEMY_COLLISION_BOX[type][1]);
                            enemy_group_ct--;
                            just_added_enemy = true;

                        } else {
                            // Obstacle types run from 1 to the row count of
                            // OBSTACLE_COLLISION_BOX, centred half a middle section back from the
                            // cursor.
                            int type = (int)(Math.random()*Params.OBSTACLE_COLLISION_BOX[bg].length) + 1;

                            int oindex = activity.getResources().getIdentifier("bg" + bg + "_obstacle" + type, "drawable", activity.getPackageName());
                            game.addObstacle(add(oindex, sequence_end_position - Params.BUILDING_MID_SLICE_LENGTH[bg][building_type]/2, last_height - 50 - Params.OBSTACLE_VERTICAL_OFFSET[bg][type-1], 0.999f, 1, 500, false, false), type);
                            max_height = Math.max(max_height, last_height - Params.OBSTACLE_COLLISION_BOX[bg][type - 1][1] - Params.OBSTACLE_VERTICAL_OFFSET[bg][type - 1]);
                        }

                        obs_added = true;
                    } else {
                        // A middle without an enemy clears just_added_enemy, so the next middle
                        // may continue the group.
                        just_added_enemy = false;
                    }

                    // Once the health tutorial item is placed, i-- replays this part: with
                    // tutorial_adds = 2 two extra middles are emitted, and the second one adds a
                    // type-3 obstacle 200 units ahead.
                    if (tutorial_adds > 0 && !tutorial_health) {
                        if (tutorial_dash && tutorial_adds == 1) {
                            int oindex = activity.getResources().getIdentifier("bg" + bg + "_obstacle3", "drawable", activity.getPackageName());
                            game.addObstacle(add(oindex, sequence_end_position + 200, sequence_end_height - 50 - Params.OBSTACLE_VERTICAL_OFFSET[bg][2], 0.999f, 1, 500, false, false), 3);
                            tutorial_dash = false;
                        }
                        tutorial_adds--;
                        i--;
                    }


                    break;
                case 'u':
                    identifier = activity.getResources().getIdentifier("bg"+bg+"_m" + building_type + ((char)(97+(int)(Math.random()*Params.BUILDING_MIDDLE_SECTIONS[bg][building_type-1]))) + "_incline", "drawable", activity.getPackageName());

                    add(identifier, (int)(Params.BUILDING_SLOPE_SLICE_LENGTH[bg][building_type]/MainActivity.bfo.inSampleSize/4f + 0.1f) * MainActivity.bfo.inSampleSize * 2 + sequence_end_position, sequence_end_height + Params.SEQUENCE_HEIGHT_STEP * Params.SEQUENCE_HEIGHT_DIFFS[current_sequence][i] - Params.BUILDING_HEIGHT_UHD, 1, 2, Params.BUILDING_SLOPE_SLICE_LENGTH[bg][building_type], false, false);
                    // Consecutive up slopes share one break at the bottom; every slope adds
                    // another break at its top, using the raised height.
                    if (i == 0 || Params.SEQUENCE_PARTS[current_sequence][i-1] != 'u') {
                        game.addBuildingEnd(new float[]{sequence_end_position, last_height});
                        game.addBuildingStart(new float[]{sequence_end_position, last_height}, false);
                    }
                    sequence_end_position += (int)(Params.BUILDING_SLOPE_SLICE_LENGTH[bg][building_type]/MainActivity.bfo.inSampleSize/2f + 0.1f - 1) * MainActivity.bfo.inSampleSize * 2;
                    sequence_end_height += Params.SLOPE_HEIGHT_DIFF[bg][building_type];
                    last_height = sequence_end_height + Params.SEQUENCE_HEIGHT_STEP * Params.SEQUENCE_HEIGHT_DIFFS[current_sequence][i];

                    game.addBuildingEnd(new float[]{sequence_end_position, last_height});
                    game.addBuildingStart(new float[]{sequence_end_position, last_height}, false);


                    // The health tutorial item takes priority; each is placed once, 100 units
                    // above the top of an up slope.
                    if (tutorial_health) {
                        int type = activity.getResources().getIdentifier("hotdog", "drawable", activity.getPackageName());

                        game.addHealth(add(type, sequence_end_position, 100 + sequence_end_height, 0.999f, 1, 135, false, false));
                        tutorial_health = false;
                    } else if (tutorial_charge) {
                        int type = activity.getResources().getIdentifier("powercore_spritesheet", "drawable", activity.getPackageName());

                        game.addCharge(add(type, sequence_end_position, 100 + sequence_end_height, 0.999f, 1, 135, false, false));
                        tutorial_charge = false;
                    }

                    break;
                case 'd':
                    // The height is lowered before drawing, so the reversed incline art is placed
                    // at the lower level it descends to.
                    if (i == 0 || Params.SEQUENCE_PARTS[current_sequence][i-1] != 'd') {
                        game.addBuildingEnd(new float[]{sequence_end_position, last_height});
                        game.addBuildingStart(new float[]{sequence_end_position, last_height}, false);
                    }
                    sequence_end_height -= Params.SLOPE_HEIGHT_DIFF[bg][building_type];

                    identifier = activity.getResources().getIdentifier("bg"+bg+"_m" + building_type + ((char)(97+(int)(Math.random()*Params.BUILDING_MIDDLE_SECTIONS[bg][building_type-1]))) + "_incline", "drawable", activity.getPackageName());

                    add(identifier, (int)(Params.BUILDING_SLOPE_SLICE_LENGTH[bg][building_type]/MainActivity.bfo.inSampleSize/4f + 0.1f) * MainActivity.bfo.inSampleSize * 2 + sequence_end_position, sequence_end_height + Params.SEQUENCE_HEIGHT_STEP * Params.SEQUENCE_HEIGHT_DIFFS[current_sequence][i] - Params.BUILDING_HEIGHT_UHD, 1, 2, Params.BUILDING_SLOPE_SLICE_LENGTH[bg][building_type], false, true);
                    sequence_end_position += (int)(Params.BUILDING_SLOPE_SLICE_LENGTH[bg][building_type]/MainActivity.bfo.inSampleSize/2f + 0.1f - 1) * MainActivity.bfo.inSampleSize * 2;
                    last_height = sequence_end_height + Params.SEQUENCE_HEIGHT_STEP * Params.SEQUENCE_HEIGHT_DIFFS[current_sequence][i];
                    game.addBuildingEnd(new float[]{sequence_end_position, last_height});
                    game.addBuildingStart(new float[]{sequence_end_position, last_height}, false);
                    break;
                case 'g':
                    // Gap width is the part's diff times SEQUENCE_GAP_STEP, minus 1; a new style
                    // is rolled for the building after the gap.
                    sequence_end_position += Params.SEQUENCE_HEIGHT_DIFFS[current_sequence][i] * Params.SEQUENCE_GAP_STEP - 1;
                    building_type = (int)(Math.random()*Params.BUILDING_MIDDLE_SECTIONS[bg].length + 1);
                    break;
                default:
                    break;

            }
            // Read by the next middle's obstacle check.
            last_was_up = Params.SEQUENCE_PARTS[current_sequence][i] == 'u';

            max_height = Math.max(max_height, last_height);
            // Pickups are only considered on non-gap parts that got no obstacle or enemy;
            // otherwise the coin run is cleared.
            if (Params.SEQUENCE_PARTS[current_sequence][i] != 'g' && !obs_added) {
                // Continues an unfinished coin run into this part, spacing coins COIN_SPACING
                // apart up to the run length or the part's end.
                if (coin_sequence_count > 0) {
                    if (coin_sequence_count < coin_sequence_length && Params.SEQUENCE_PARTS[current_sequence][i] != 'g') {
                        while (coin_sequence_count < coin_sequence_length && coin_next_pos < sequence_end_position) {
                            int type = activity.getResources().getIdentifier("plumbercoin_gameplay", "drawable", activity.getPackageName());

                            // Interpolates along a slope: from height 100 to 150 over x 0..400, a
                            // coin at 300 gets 150 - 50*100/400 = 137.5 (with a zero height diff),
                            // plus coinheight.
                            game.addCoin(add(type, coin_next_pos, coinheight + last_height - (sequence_end_height - sequence_start_height) * (sequence_end_position - coin_next_pos) / (sequence_end_position - last_position) , 0.999f, 1, 135, false, false));
                            coin_next_pos += Params.COIN_SPACING;
                            coin_sequence_count++;
                        }
                    } else {
                        // The run is complete, so the next part can start a new pickup.
                        coin_sequence_count = 0;
                    }
                }
                else {
                    // Tried in order: a charge, then a health, then a coin run; each requires the
                    // previous pickup to end no more than 62.5 units past this part's start.
                    if (Params.SEQUENCE_PARTS[current_sequence][i] != 'g' && game.shouldAddCharge(sequence_end_position, sequence_end_position - last_position) && last_position - coin_next_pos > -62.5f) {

                        // COIN_HEIGHT_PROB holds cumulative thresholds in [1]; the first pair
                        // whose threshold exceeds x gives the height in [0], else 0.
                        float x = (float) Math.random();
                        coinheight = 0;
                        for (float[] pair : Params.COIN_HEIGHT_PROB) {
                            if (x < pair[1]) {
                                coinheight = pair[0];
                                break;
                            }
                        }

                        // Keeps 62.5 units of margin at both ends: a part from 1000 to 1400 gives
                        // a position between 1062.5 and 1337.5; shorter than 125 units uses the
                        // midpoint.
                        if (sequence_end_position - last_position - 125f >= 0) {
                            coin_next_pos = ((float)(Math.random())*(sequence_end_position - last_position - 125f) + last_position + 62.5f);
                        } else {
                            coin_next_pos = (sequence_end_position - last_position)/2 + last_position;
                        }


                        int type = activity.getResources().getIdentifier("powercore_spritesheet", "drawable", activity.getPackageName());

                        game.addCharge(add(type, coin_next_pos, coinheight + max_height, 0.999f, 1, 135, false, false));
                    } else if (Params.SEQUENCE_PARTS[current_sequence][i] != 'g' && game.shouldAddHealth(sequence_end_position, sequence_end_position - last_position) && last_position - coin_next_pos > -62.5f) {

                        float x = (float) Math.random();
                        coinheight = 0;
                        for (float[] pair : Params.COIN_HEIGHT_PROB) {
                            if (x < pair[1]) {
                                coinheight = pair[0];
                                break;
                            }
                        }

                        if (sequence_end_position - last_position - 125f >= 0) {
                            coin_next_pos = ((float) (Math.random()) * (sequence_end_position - last_position - 125f) + last_position + 62.5f);
                        } else {
                            coin_next_pos = (sequence_end_position - last_position) / 2 + last_position;
                        }


                        int type = activity.getResources().getIdentifier("hotdog", "drawable", activity.getPackageName());

                        game.addHealth(add(type, coin_next_pos, coinheight + max_height, 0.999f, 1, 135, false, false));
                    } else {

                        // Skips the rest of this part when no coin run is wanted.
                        if (Params.SEQUENCE_PARTS[current_sequence][i] == 'g' || !game.shouldAddCoin(sequence_end_position, sequence_end_position - last_position) || last_position - coin_next_pos <= -62.5f) {
                            continue;
                        }

                        float x = (float) Math.random();
                        coinheight = 0;
                        for (float[] pair : Params.COIN_HEIGHT_PROB) {
                            if (x < pair[1]) {
                                coinheight = pair[0];
                                break;
                            }
                        }

                        if (sequence_end_position - last_position - 125f >= 0) {
                            coin_next_pos = ((float)(Math.random())*(sequence_end_position - last_position - 125f) + last_position + 62.5f);
                        } else {
                            coin_next_pos = (sequence_end_position - last_position)/2 + last_position;
                        }

                        // Run length is 8 to 11 coins.
                        coin_sequence_length = (int)(8 + 4 * Math.random());
                        coin_sequence_count = 0;

                        // two flat middle sections in a row get a coin pattern instead of a line
                        if (Params.SEQUENCE_PARTS[current_sequence].length > i + 1 && Params.SEQUENCE_PARTS[current_sequence][i] == 'm' && Params.SEQUENCE_PARTS[current_sequence][i+1] == 'm') {
                            int coin_type = (int)(Params.COIN_PATTERNS.length*Math.random());
                            float coinsz = Params.COIN_PATTERN_SPACING;
                            // COIN_PATTERNS[type][row][col] marks coin cells; row 0 is drawn
                            // highest since y uses rows - r - 1, based at COIN_HEIGHT_PROB[0][0]
                            // above the platform.
                            for (int c = 0; c < Params.COIN_PATTERNS[coin_type][0].length; c++) {
                                for (int r = 0; r < Params.COIN_PATTERNS[coin_type].length; r++) {
                                    if (Params.COIN_PATTERNS[coin_type][r][c]) {
                                        int type = activity.getResources().getIdentifier("plumbercoin_gameplay", "drawable", activity.getPackageName());

                                        game.addCoin(add(type, c*coinsz + coin_next_pos, (Params.COIN_PATTERNS[coin_type].length - r - 1)*coinsz + last_height + Params.COIN_HEIGHT_PROB[0][0], 0.999f, 1, 135, false, false));
                                    }
                                }
                            }
                            // Moves coin_next_pos past the pattern's width so later pickups start
                            // after it.
                            coin_next_pos += Params.COIN_PATTERNS[coin_type][Params.COIN_PATTERNS[coin_type].length - 1].length * coinsz;
                        }
                        else
                        {
                            while (coin_sequence_count < coin_sequence_length && coin_next_pos < sequence_end_position) {
                                int type = activity.getResources().getIdentifier("plumbercoin_gameplay", "drawable", activity.getPackageName());

                                game.addCoin(add(type, coin_next_pos, coinheight + last_height - (sequence_end_height - sequence_start_height) * (sequence_end_position - coin_next_pos) / (sequence_end_position - last_position) , 0.999f, 1, 135, false, false));
                                coin_next_pos += Params.COIN_SPACING;
                                coin_sequence_count++;
                            }
                        }
                    }

                }
            }
            else {
                coin_sequence_count = 0;
                coin_sequence_length = 0;
            }
        }

        // The next sequence starts from the height of this one's last part, including its height
        // step.
        max_height = Math.max(max_height, last_height);
        sequence_end_height = last_height;
    }

    /**
     * Creates an element shifted by the world's PLATFORM_OFFSETS entry and inserts it before the
     * first element of smaller depth; equal depths go after existing ones. Returns it so callers
     * can register it with the game model.
     */
    public BackgroundElement add(int resource, float position, float heightforbase, float depth, int blur, float width, boolean repeat, boolean reverse) {
		int i = 0;
        float offset = Params.PLATFORM_OFFSETS[game.getCurrentBackground() - 1];
        // keep items sorted by depth, deepest first
        for (BackgroundElement be : items) {
            if (be.getDepth() < depth) {
                BackgroundElement element = new BackgroundElement(activity.getAssetLoader(), resource, position, heightforbase + offset, depth, blur, width, repeat, reverse);
                items.add(i, element);
                return element;
            }
            i++;
        }
        BackgroundElement element = new BackgroundElement(activity.getAssetLoader(), resource, position, heightforbase + offset, depth, blur, width, repeat, reverse);
        items.add(i, element);
		return element;
	}

	/**
	 * Drops the element from the draw list and releases its resources.
	 */
	public void remove(BackgroundElement element) {
		items.remove(element);
        element.unload();
	}
    /**
     * Waits for sheet creation to finish so unloadBackground sees non-null sheets, then releases
     * the world only if one is built.
     */
    private void unload() {
        while (getLoadProgress() < 0.999){
            try {
                Thread.sleep(100);
            } catch(InterruptedException ex) {}

        }
        if (items != null) {
            unloadBackground();
        }
        System.gc();
    }


	/**
	 * Places at most one standalone building per layer per call once the camera, plus a lead of
	 * depth*BASE_HEIGHT*2, passes that layer's next location; render calls it every frame.
	 */
	public void addBackgroundBuildings(float x) {
		int bg = game.getCurrentBackground();

        // Layer 1 re-rolls a pick equal to the last one when there are 2 or more choices, and
        // equal to the second-last when there are 4 or more.
        if (layer1depth * Params.BASE_HEIGHT * 2 + x > layer1loc && Params.BG_IS_STANDALONE[bg][0]) {
            int i = 0;
            int identifier, j;
            do {
                j = (int) (Math.random() * Params.NUM_BUILDINGS[bg][i]);
            } while ((j == lastbg1 && Params.NUM_BUILDINGS[bg][i] > 1) || (j == nlastbg1 && Params.NUM_BUILDINGS[bg][i] > 3));

            nlastbg1 = lastbg1;
            lastbg1 = j;

            identifier = activity.getResources().getIdentifier("bg" + bg + "_layer1" + "_0" + (j + 1), "drawable", activity.getPackageName());
            add(identifier, layer1loc, layer1depth * layer1offset, layer1depth, layer1blur, 1203, false, false);
            // Layer-1 spacing is 1150 to 1650 units times depth; layer 2 uses 1020 to 1380.
            layer1loc += (float) (1150 + Math.random() * 500) * layer1depth;
        }

        if (layer2depth * Params.BASE_HEIGHT * 2 + x > layer2loc && Params.BG_IS_STANDALONE[bg][1])
        {
            int i=1;
            int identifier, j;

            do {
                j = (int)(Math.random() * Params.NUM_BUILDINGS[bg][i]);
            } while (j == lastbg2 || j == nlastbg2);

            nlastbg2 = lastbg2;
            lastbg2 = j;

            // With fewer than four choices both memories hold j, so only the latest pick is
            // excluded next time.
            if (Params.NUM_BUILDINGS[bg][i] < 4) {
                nlastbg2 = j;
            }

            identifier = activity.getResources().getIdentifier("bg"+bg+"_layer2" + "_0" + (j + 1), "drawable", activity.getPackageName());
            add(identifier, layer2loc, layer2depth * layer2offset, layer2depth, layer2blur , 1203, false, false);
            layer2loc += (float) (1020 + Math.random() * 360) * layer2depth;
        }

	}

	public boolean isReady() {
        return done_loading;
    }

    /**
     * Releases the current world, asks the activity for a model of the next world carrying over
     * run stats (world 5 wraps to 1 via %5+1), then builds it on the calling thread, where
     * loadBackground can block until sheets are done.
     */
    public GameModel transitionOut(long time) {
        transition_time = time;
        unloadBackground();
        game = activity.progressToWorld(game.getCurrentBackground()%5 + 1, game.getDistance(), game.getOmnitrixCharge(), game.getHero(), game.getHeroSpeed(), game.getHeroTargetSpeed(), time, game.getLives(), game.getCoinTotal(), game.getDistanceAs(), game.getHeroChangeDist(), game.getContinueCost(), game.isMagnet(), game.isDuplicator(), game.isHoverboard(), game.isPrototruk(),
                game.jump_count, game.fourarms_bash_count, game.obstacle_collide_count, game.no_collide_dist, game.max_no_coll, game.bloxx_ledge_count, game.prototruk_used, game.hoverboard_used, game.heatblast_destroy_count, game.crashhopper_destroy_count);
        loadBackground();
        return game;
    }

    public boolean isTransitioning() {
        return transitioning;
    }

    /**
     * Draws one frame and returns false if it drew nothing (portrait canvas, sheets or world not
     * ready, launch bar incomplete) or if any visible element reported it could not draw yet.
     */
    public boolean render(Canvas canvas, Paint paint) {
        if (canvas.getWidth() < canvas.getHeight() || !done_loading || getLaunchProgress() < 0.999f || !background_loaded) {
            return false;
        }

        boolean all_drawn = true;

		long time = game.getTime();
		float x = game.getPosition();
		float y = game.getHeight();
		int hero = game.getHero();

            // One hero sheet is loaded at a time; switching heroes unloads the old one first.
            if (loadedhero != hero) {
                if (loadedhero != -1) herosheet[loadedhero].unload();
                herosheet[hero].load();
                loadedhero = hero;
            }


        // The camera follows the hero's height except while falling, and never drops so low that
        // the taller of the next building start and end falls below view.
        if (!game.isFalling())
            viewy = y - Params.HERO_VIEW_HEIGHT_UHD;
        if (game.getNextBuildingEnd() != null)
            viewy = Math.max(viewy, Math.max(0, Math.max(game.getNextBuildingStart()[1], game.getNextBuildingEnd()[1]) - Params.BUILDING_HEIGHT_UHD + Params.PLATFORM_OFFSETS[game.getCurrentBackground() - 1]));

		viewx = x;

        // Eases the camera in at the start: x under 500 holds 600, x 750 gives 700, x 1000 gives
        // 1000, and beyond that it tracks x.
        if (viewx < 500) {
            viewx = 600;
        } else if (viewx < 1000) {
            viewx = (600 + (float)Math.pow((viewx - 500)/500, 2)*400);
        }

        // Decays by 0.0003 per ms of game time after the run starts, so 0.08 is gone after about
        // 267 ms.
        if (last_y_offset > 0 && game.getDistance() > 0) {
            last_y_offset = Math.max(0, last_y_offset - (time - last_time) * 0.0003f);
        }

        viewy += last_y_offset * Params.BASE_HEIGHT;

        addBackgroundBuildings(viewx);



        // Shakes the camera for the first collision group whose head entry is under 600 ms old;
        // the random offset shrinks as that window runs out.
        LinkedList<ItemRenderable>[] collisions = game.getDestroyedObstacles();
        for (int i = 0; i < collisions.length; i++) {
            if (collisions[i].size() > 0 && collisions[i].peek().getTimeStamp() > time - 600 && !game.isPaused()) //paused = no collision shaking
            {
                viewy += (2 * Math.random() - 1) * Params.SHAKE_OFFSET * (collisions[i].peek().getTimeStamp() + 600 - time) / Params.SHAKE_DURATION / 1000f;
                viewx += (2 * Math.random() - 1) * Params.SHAKE_OFFSET * (collisions[i].peek().getTimeStamp() + 600 - time) / Params.SHAKE_DURATION / 1000f;
                break;
            }
        }

        // Index-based because elements are removed during the loop; i-- keeps the next element
        // from being skipped.
        for (int i =0; i< items.size(); i++) {
            BackgroundElement be= items.get(i);
            if (be.inScene(canvas, viewx, be.getSliceWidth())) {

                if (be.isAnimation()) {
                    // Animated items step through chargesheet's "animation" on a 500 ms loop.
                    if (!be.renderAnimation(canvas, paint, viewx, viewy, chargesheet.getAnimation("animation"), (time % 500)/500f)) {
                        all_drawn = false;
                    }
                } else {
                    if (!be.renderAtPosition(canvas, paint, viewx, viewy)) {
                        all_drawn = false;
                    }
                    // For 500 ms after an element's time stamp, the obstacle-hit effect is drawn
                    // at the hero's position.
                    if (be.getTimeStamp() > 0 && time - be.getTimeStamp() < 500)
                    {
                        canvas.save();
                        canvas.translate((x - viewx)/MainActivity.bfo.inSampleSize, (viewy - y)/MainActivity.bfo.inSampleSize);
                        obstaclehit.getAnimation("effect").renderAtFrame(canvas, paint, ((time - be.getTimeStamp()) % 500) / Params.OBSTACLE_COLLIDE_ANIMATION_TIME/1000f);
                        canvas.restore();
                    }
                }

            } else if (be.isPastScene(canvas, viewx, be.getSliceWidth())) {
                if (be.isRepeated()) {
                    // wrap repeated slices around to the right edge of their layer
                    for (int i1 = 0; i1 < Params.BG_DEPTHS[game.getCurrentBackground()].length; i1++) {
                        if (be.getDepth() == Params.BG_DEPTHS[game.getCurrentBackground()][i1]) {
                            be.moveRight(be.getDepth()*be.getSliceWidth()*Params.NUM_BUILDINGS[game.getCurrentBackground()][i1]*(int)((2304/(be.getSliceWidth()*Params.NUM_BUILDINGS[game.getCurrentBackground()][i1]) + 2.1f)));
                            break;
                        }
                    }
                } else {
                    // Non-repeating elements behind the camera are dropped for good; both kinds
                    // are unloaded.
                    items.remove(i);
                    i--;
                }

                be.unload();
            } else {
                // Elements ahead within BUFFER_DISTANCE are loaded early so their bitmaps are
                // ready when they scroll in.
                if (be.distanceToScene(canvas, viewx, be.getSliceWidth()) < Params.BUFFER_DISTANCE)
                {
                    be.load();
                }
            }
		}

		// Fireball frames follow the fireball's distance from the hero, looping every
		// HEATBLAST_FIREBALL_ANIMATION_RATE units.
		for (float[] f: game.getFireballs()) {
		    canvas.save();
		    canvas.translate((f[0] - viewx)/MainActivity.bfo.inSampleSize, (viewy - f[1])/MainActivity.bfo.inSampleSize);
		    fireball.getAnimation("effect").renderAtFrame(canvas, paint, ((f[0] - x)/Params.HEATBLAST_FIREBALL_ANIMATION_RATE)%1);
		    canvas.restore();
        }

        for (int i =0; i< game.getEnemies().size(); i++) {
			EnemyModel e = game.getEnemies().get(i);
			// Enemies more than 800 units behind the hero are removed with their sheet and
			// projectile; the rest are drawn mirrored and with progress clamped to 0.001..0.999.
			if (e.getPosition() < x - 800) {
				enemysheet[e.getType()].unload();
				e.unloadProjectile();
				game.getEnemies().remove(i);
				i--;
			} else {
				canvas.save();
				canvas.translate((e.getPosition() - viewx) / MainActivity.bfo.inSampleSize, (viewy - e.getHeight()) / MainActivity.bfo.inSampleSize);
				canvas.scale(-1, 1);
				float prog = Math.max(0.001f, Math.min(0.999f, e.getProgress(time)));
				enemysheet[e.getType()].getAnimation(e.getAnimation()).renderWithShadow(canvas, paint, prog, activity.getAssetLoader().get(R.drawable.shadow), game, false);
				canvas.restore();

				if (e.getProjectile() != null)
				    e.getProjectile().renderAtPosition(canvas, paint, viewx, viewy);
            }
		}

        // Collected pickups stay in the game's lists and are drawn every frame from them.
        for (BackgroundElement coin: game.getCollectedCoins()) {
            coin.renderAtPosition(canvas, paint, viewx, viewy);
		}

        for (BackgroundElement charge: game.getCollectedCharges()) {
            charge.renderAtPosition(canvas, paint, viewx, viewy);
        }

        for (BackgroundElement health: game.getCollectedHealths()) {
            health.renderAtPosition(canvas, paint, viewx, viewy);
        }

        if (game.isFalling() && game.getSplatProgress(time) < 1) {
            canvas.save();
            canvas.translate((game.getSplatX() - viewx)/MainActivity.bfo.inSampleSize, (viewy - game.getSplatY())/MainActivity.bfo.inSampleSize);
            wallsplat.getAnimation("effect").renderAtFrame(canvas, paint, game.getSplatProgress(time));
            canvas.restore();
        }

        // Elapsed time since the double jump is estimated from camera distance over hero speed;
        // the smoke shows while that stays under DOUBLEJUMP_SMOKE_ANIMATION_TIME.
        if (game.getLastDoubleJump()[0] > viewx - 2304 && (viewx - game.getLastDoubleJump()[0])/game.getHeroSpeed() < Params.DOUBLEJUMP_SMOKE_ANIMATION_TIME)
        {
            canvas.save();
            canvas.translate((game.getLastDoubleJump()[0] - viewx)/MainActivity.bfo.inSampleSize, (viewy - game.getLastDoubleJump()[1])/MainActivity.bfo.inSampleSize);
            doublejump.getAnimation("effect").renderAtFrame(canvas, paint, (viewx - game.getLastDoubleJump()[0])/game.getHeroSpeed()/Params.DOUBLEJUMP_SMOKE_ANIMATION_TIME);
            canvas.restore();
        }

        paint.setColor(Color.RED);
        canvas.save();

        // Everything until the matching restore is drawn in the hero's local space.
        canvas.translate((x - viewx)/MainActivity.bfo.inSampleSize, (viewy - y)/MainActivity.bfo.inSampleSize);

        float activate_prog = 0;

        // The prototruk bitmap is loaded while that mode is on and released when it ends, tracked
        // by prototruk_loaded so each happens once.
        if (game.isPrototruk() && !prototruk_loaded) {
            activity.getAssetLoader().load(R.drawable.prototruk_ingame, 1);
            prototruk_loaded = true;
        } else if (prototruk_loaded && !game.isPrototruk()) {
            activity.getAssetLoader().unload(R.drawable.prototruk_ingame);
            prototruk_loaded = false;
        }

        if (game.isActivating(time)) {
            activate_prog = game.activateProgress(time);
            canvas.save();
            canvas.translate(0, -150/MainActivity.bfo.inSampleSize);
            rotatinglights.getAnimation("effect").renderAtFrame(canvas, paint, activate_prog);
            canvas.restore();

            // With a = |1 - 2p|, RGB is scaled by a and green gains (1 - a) times alpha: p = 0 or
            // 1 leaves colours unchanged, p = 0.5 draws a solid green silhouette.
            ColorMatrix cm = new ColorMatrix(
                    new float[] {
                            Math.abs(1f - 2f * activate_prog), 0, 0, 0, 0,
                            0, Math.abs(1f - 2f * activate_prog), 0, 1f - Math.abs(1f - 2f * activate_prog), 0,
                            0, 0, Math.abs(1f - 2f * activate_prog), 0, 0,
                            0, 0, 0, 1f, 0
                    });
            paint.setColorFilter(new ColorMatrixColorFilter(cm));
        } else if ((game.omnitrixActive() && (game.getHero() != 4 || game.getOmnitrixCharge() < 0.05f))){
            activate_prog = Math.max(0, 0.5f - game.getOmnitrixCharge()*game.getOmnitrixDischargeTime()/Params.OMNITRIX_LOW_ALERT_TIME);
        } else if (game.activateProgress(time) < 1) {
            // After activation ends, the tint fades from 0.5 as activateProgress grows.
            activate_prog = Math.max(0, 0.5f - game.activateProgress(time)*game.getOmnitrixDischargeTime()/Params.ACTIVATE_ANIMATION_TIME*2);
        }

        if (activate_prog > 0) {
            ColorMatrix cm = new ColorMatrix(
                    new float[] {
                            Math.abs(1f - 2f * activate_prog), 0, 0, 0, 0,
                            0, Math.abs(1f - 2f * activate_prog), 0, 1f - Math.abs(1f - 2f * activate_prog), 0,
                            0, 0, Math.abs(1f - 2f * activate_prog), 0, 0,
                            0, 0, 0, 1f, 0
                    });
            paint.setColorFilter(new ColorMatrixColorFilter(cm));
        }

        // drawHero clears the colour filter when done, so later draws are untinted.
        drawHero(canvas, paint, time, false);

        if (game.isActivating(time) || activate_prog > 0.001f) {
            canvas.save();
            canvas.translate(0, -150/MainActivity.bfo.inSampleSize);
            enlargecircle.getAnimation("effect").renderAtFrame(canvas, paint, activate_prog);
            canvas.restore();
        }

        canvas.restore();

        // Destroyed obstacles leave items each frame so the streaming loop skips them; the
        // obstacle shows for 200 ms and its effect for 500 ms.
        for (int i = 0; i < collisions.length; i++) {
            for (ItemRenderable be : collisions[i]) {
                items.remove(be);
                if (time - be.getTimeStamp() < 200)
                    be.renderAtPosition(canvas, paint, viewx, viewy);
                if (time - be.getTimeStamp() < 500) {
                    canvas.save();
                    if (be.isSmokeTop()) {
                        canvas.translate((be.getPosition() - viewx) / MainActivity.bfo.inSampleSize, (viewy - be.getHeight()) / MainActivity.bfo.inSampleSize);
                        // Smoke-topped obstacles pick one of two thwack effects by the parity of
                        // their rounded x.
                        if (Math.round(be.getPosition()) % 2 == 0)
                            thwacksheet1.getAnimation("effect").renderAtFrame(canvas, paint, ((time - be.getTimeStamp())/Params.THWACK_ANIMATION_TIME)/1000f);
                        else
                            thwacksheet2.getAnimation("effect").renderAtFrame(canvas, paint, ((time - be.getTimeStamp())/Params.THWACK_ANIMATION_TIME)/1000f);
                    } else {
                        canvas.translate((be.getPosition() - viewx) / MainActivity.bfo.inSampleSize, (viewy - be.getHeight()) / MainActivity.bfo.inSampleSize);
                        boxbreaksheet.getAnimation("effect").renderAtFrame(canvas, paint, (time - be.getTimeStamp())/Params.OBSTACLE_DESTROY_ANIMATION_TIME/1000f);
                    }

                    canvas.restore();
                }


            }
        }

        if (game.getLandPoint() != null && game.getCrashhopperLandProgress(time) < 0.99f)
        {
            canvas.save();
            canvas.translate((game.getLandPoint()[0] - viewx)/MainActivity.bfo.inSampleSize, (viewy - game.getLandPoint()[1])/MainActivity.bfo.inSampleSize);
            landsmokesheet.getAnimation("effect").renderAtFrame(canvas, paint, (game.getCrashhopperLandProgress(time)));
            canvas.restore();
        }



        // Tutorial steps dim the screen with 50% black and redraw the highlighted item on top,
        // pulsing its scale between 1 and 2 each second; e.g. 250 ms into a second gives |500 -
        // 250|/500 = 0.5, so scale 1.5.
        if (activity.getTutorialIndex() == 5 && game.getCharges().size() > 0) {
            paint.setColor(0x80000000);
            canvas.drawPaint(paint);
            paint.setColor(Color.WHITE);
            canvas.save();
            canvas.translate((game.getCharges().get(0).getPosition() - viewx)/MainActivity.bfo.inSampleSize, (viewy - game.getCharges().get(0).getHeight())/MainActivity.bfo.inSampleSize);
            canvas.scale(1 + Math.abs(500 - System.currentTimeMillis()%1000)/500f, 1 + Math.abs(500 - System.currentTimeMillis()%1000)/500f);
            game.getCharges().get(0).renderAnimation(canvas, paint, game.getCharges().get(0).getPosition(), game.getCharges().get(0).getHeight(), chargesheet.getAnimation("animation"), (time % 500)/500f);
            canvas.restore();
        } else if (activity.getTutorialIndex() == 7 && game.getHealths().size() > 0) {
            paint.setColor(0x80000000);
            canvas.drawPaint(paint);
            paint.setColor(Color.WHITE);
            canvas.save();
            canvas.translate((game.getHealths().get(0).getPosition() - viewx)/MainActivity.bfo.inSampleSize, (viewy - game.getHealths().get(0).getHeight())/MainActivity.bfo.inSampleSize);
            canvas.scale(1 + Math.abs(500 - System.currentTimeMillis()%1000)/500f, 1 + Math.abs(500 - System.currentTimeMillis()%1000)/500f);
            game.getHealths().get(0).renderAtPosition(canvas, paint, game.getHealths().get(0).getPosition(), game.getHealths().get(0).getHeight());
            canvas.restore();
        } else if (activity.getTutorialIndex() == 12) {
            paint.setColor(0x80000000);
            canvas.drawPaint(paint);
            paint.setColor(Color.WHITE);
            if (game.getObstacles()[2].size() > 0) {
                game.getObstacles()[2].get(0).renderAtPosition(canvas, paint, viewx, viewy);
            }
        }

        // BASE_HEIGHT*width/height is the visible width in world units; once the current
        // sequence's start is within 80% of it plus BUFFER_DISTANCE, the next sequence is built.
        if (prior_sequence_end < viewx + Params.BASE_HEIGHT * canvas.getWidth()/canvas.getHeight()*0.80f + Params.BUFFER_DISTANCE) {
            addSequence(false);
        }

		// Stored for the next frame's last_y_offset decay.
		last_time = time;

        return all_drawn;
	}

    /**
     * Draws the hero with the first matching animation in a fixed priority order (falling,
     * knockdown, modes and special moves, blinking, ground, air). In transition mode it sets up
     * its own transform and black filter to draw a silhouette; otherwise the caller has already
     * translated to the hero.
     */
    public void drawHero(Canvas canvas, Paint paint, long time, boolean in_transition) {
        int hero = game.getHero();
        float x = game.getPosition();
        float y = game.getHeight();

        transitioning = in_transition;
        if (in_transition) {
            paint.setColorFilter(Params.filter_black);
            canvas.save();
            // Puts the hero at HERO_VIEW_PLACEMENT across the bottom edge and scales so
            // BASE_HEIGHT world units fill the canvas height.
            canvas.translate(canvas.getWidth()*Params.HERO_VIEW_PLACEMENT, canvas.getHeight());
            canvas.scale(canvas.getHeight()*MainActivity.bfo.inSampleSize/Params.BASE_HEIGHT, canvas.getHeight()*MainActivity.bfo.inSampleSize/Params.BASE_HEIGHT);
            canvas.translate((x - viewx)/MainActivity.bfo.inSampleSize, (viewy - y)/MainActivity.bfo.inSampleSize);
            // While waiting at the start, x comes from the wall clock so the run cycle still
            // animates.
            if (game.getPosition() == Params.WAIT_AT_START)
                x = (game.getHeroSpeed()*(System.currentTimeMillis()%100000))/1000f;
        }

        // Hero 0 has its own knockdown animation; other heroes reuse "fall".
        if (game.isFalling() || (game.isKnockdown() && hero != 0)) {
            herosheet[hero].getAnimation("fall").renderWithShadow(canvas, paint,
                    game.getDieProgress(time),
                    activity.getAssetLoader().get(R.drawable.shadow), game, true);
        } else if (game.isKnockdown() && hero == 0) {
            herosheet[hero].getAnimation("knockdown").renderWithShadow(canvas, paint,
                    game.getDieProgress(time),
                    activity.getAssetLoader().get(R.drawable.shadow), game, true);
        } else if (game.isHoverboard() && hero == 0) {
            herosheet[hero].getAnimation("hoverboard").renderWithShadow(canvas, paint, (x/Params.HOVER_ANIMATION_SPEED)%1,
                    activity.getAssetLoader().get(R.drawable.shadow), game, true);
        } else if (game.isPrototruk() && hero == 0) {
            Bitmap proto = activity.getAssetLoader().get(R.drawable.prototruk_ingame);
            if (proto != null) {
                canvas.drawBitmap(proto, -proto.getWidth() / 2, -proto.getHeight(), paint);
            }
        } else if (game.isDashing() && hero == 1) {
            herosheet[hero].getAnimation("ram").renderWithShadow(canvas, paint,
                    game.getDashProgress(time),
                    activity.getAssetLoader().get(R.drawable.shadow), game, true);
        } else if (game.isFiring(time) && hero == 4) {
            herosheet[hero].getAnimation("fireball").renderWithShadow(canvas, paint,
                    game.getFireProgress(time),
                    activity.getAssetLoader().get(R.drawable.shadow), game, true);
        } else if (game.isBloxxing() && hero == 5) {
            canvas.rotate(-game.getBloxxAngle());
            herosheet[hero].getAnimation("bridge").renderWithShadow(canvas, paint,
                    game.getBloxxProgress(),
                    activity.getAssetLoader().get(R.drawable.shadow), game, true);
        } else if (game.isActivating(time) && hero == 0 && (x - game.getActivateX())/800f < 1) {
            herosheet[hero].getAnimation("activate").renderWithShadow(canvas, paint,
                    (x / 800f % 1),
                    activity.getAssetLoader().get(R.drawable.shadow), game, true);
        } else if (game.getHeroSpeed() < 0.00001 && hero == 0) {
            herosheet[hero].getAnimation("stand").renderWithShadow(canvas, paint,
                    game.getTime() % 1000/1000f,
                    activity.getAssetLoader().get(R.drawable.shadow), game, true);
        } else if (game.brokeBox(time) && hero != 0) {
            // Hero 3 has flying box-break variants chosen by whether it is ascending.
            if (hero == 3) {
                if (game.isAscending()) {
                    herosheet[hero].getAnimation("flyram").renderWithShadow(canvas, paint,
                            game.getBreakBoxProgress(time),
                            activity.getAssetLoader().get(R.drawable.shadow), game, true);
                } else {
                    herosheet[hero].getAnimation("glideram").renderWithShadow(canvas, paint,
                            game.getBreakBoxProgress(time),
                            activity.getAssetLoader().get(R.drawable.shadow), game, true);
                }
            } else {
                herosheet[hero].getAnimation("breakbox").renderWithShadow(canvas, paint,
                        game.getBreakBoxProgress(time),
                        activity.getAssetLoader().get(R.drawable.shadow), game, true);
            }
        } else if (game.blinking(time) && !game.isPaused()) {
            // the hero is hidden during the blink phase
        } else if (game.isOnGround()) {
            // Hero 3 has no landing animation; the hard-landing roll exists only for hero 0.
            if (game.justLanded(time) && !game.wasHardLanding() && hero != 3) {
                herosheet[hero].getAnimation("land").renderWithShadow(canvas, paint,
                        game.getLandingProgress(time),
                        activity.getAssetLoader().get(R.drawable.shadow), game, true);
            } else if (game.justHardLanded(time) && game.wasHardLanding() && hero == 0) {
                herosheet[hero].getAnimation("roll").renderWithShadow(canvas, paint,
                        game.getHardLandProgress(time),
                        activity.getAssetLoader().get(R.drawable.shadow), game, true);
            } else {
                // Below speed 100, hero 0 shows "transit" with its frame set by speed, e.g. speed
                // 50 gives frame 0.5.
                if (game.getHero() == 0 && game.getHeroSpeed() < 100) {
                    herosheet[hero].getAnimation("transit").renderWithShadow(canvas, paint,
                            game.getHeroSpeed() / 100f % 1,
                            activity.getAssetLoader().get(R.drawable.shadow), game, true);
                } else if (hero == 3) {
                    herosheet[hero].getAnimation("fly").renderWithShadow(canvas, paint,
                            x / Params.RUN_ANIMATION_SPEED % 1,
                            activity.getAssetLoader().get(R.drawable.shadow), game, true);
                } else {
                    // Run frames follow distance, so the cycle speeds up and slows down with the
                    // hero.
                    herosheet[hero].getAnimation("run").renderWithShadow(canvas, paint,
                            x / Params.RUN_ANIMATION_SPEED % 1,
                            activity.getAssetLoader().get(R.drawable.shadow), game, true);
                }
            }
        } else {
            // Heroes 0 and 3 have separate rising and falling animations; others reuse "jump" for
            // the whole airborne phase.
            if (hero == 0 || hero == 3) {
                if (game.isAscending()) {
                    if (hero == 3) {
                        herosheet[hero].getAnimation("fly").renderWithShadow(canvas, paint,
                                x / Params.RUN_ANIMATION_SPEED % 1,
                                activity.getAssetLoader().get(R.drawable.shadow), game, true);
                    } else {
                        if (game.isDoubleJumping()) {
                            herosheet[hero].getAnimation("doublejump").renderWithShadow(canvas, paint,
                                    game.getJumpProgress(),
                                    activity.getAssetLoader().get(R.drawable.shadow), game, true);
                        } else {
                            herosheet[hero].getAnimation("jump").renderWithShadow(canvas, paint,
                                    game.getJumpProgress(),
                                    activity.getAssetLoader().get(R.drawable.shadow), game, true);
                        }
                    }
                } else {
                    if (hero == 3) {
                        herosheet[hero].getAnimation("glide").renderWithShadow(canvas, paint,
                                x / Params.RUN_ANIMATION_SPEED % 1,
                                activity.getAssetLoader().get(R.drawable.shadow), game, true);
                    } else {
                        herosheet[hero].getAnimation("descend").renderWithShadow(canvas, paint,
                                game.getDescentProgress(),
                                activity.getAssetLoader().get(R.drawable.shadow), game, true);
                    }

                }
            } else {
                herosheet[hero].getAnimation("jump").renderWithShadow(canvas, paint,
                        game.getJumpProgress(),
                        activity.getAssetLoader().get(R.drawable.shadow), game, true);
            }
        }
        // The restore matches the save made only in transition mode.
        paint.setColorFilter(null);
        if (in_transition)
            canvas.restore();
    }
}

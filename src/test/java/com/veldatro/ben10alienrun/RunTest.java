/*
 * Plays runs through a Device that drives MainActivity under Robolectric, with native graphics so
 * screen pixels can be read. Each test starts a returning player with toMenu, then taps at
 * fractions of the screen and polls the model or the screen name with until or tapUntil until the
 * expected state holds. The GameModel is read from the activity's private "game" field, and set()
 * writes private fields such as lives_left or omnitrix_charge to force a knockdown or a full
 * charge. Some tests build a GameModel on flat ground and step it frame by frame with refresh to
 * check collision rules.
 */
package com.veldatro.ben10alienrun;

import static com.veldatro.ben10alienrun.MenusTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.veldatro.ben10alienrun.activities.MainActivity;
import com.veldatro.ben10alienrun.animated.AnimatedElement;
import com.veldatro.ben10alienrun.graphics.BackgroundElement;
import com.veldatro.ben10alienrun.graphics.Scene;
import com.veldatro.ben10alienrun.models.GameModel;
import com.veldatro.ben10alienrun.parameters.Params;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Jobs 6 to 8 (a run, death and continue, what follows a run) played through Device, and the
 * run's rules that were mended.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunTest {
	/**
	 * Assigned by toMenu, so every helper below needs toMenu to have run first.
	 */
	private Device device;

	/** A returning player (tutorials seen) at the main menu, with the given extra prefs. */
	private void toMenu(String screen, String... prefs) {
		Map<String, String> saved = new HashMap<String, String>();
		// These tutorials are saved as seen; a test brings one back by writing false with
		// pref(key, false) after the device is up.
		for (String t : "1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 28 32 33 34 44".split(" ")) saved.put("tutorial_" + t, "true");
		// Extra prefs come as key and value pairs, so ("gadgets_0", "1") saves gadgets_0 as "1";
		// an odd count throws on the last key.
		for (int i = 0; i < prefs.length; i += 2) saved.put(prefs[i], prefs[i + 1]);
		device = new Device(screen, saved);
		device.toMenu();
	}

	/**
	 * Writes into the running activity's prefs, and commit stores them before the next step reads
	 * them.
	 */
	private void pref(String key, boolean value) {
		device.activity.getPrefEditor().putBoolean(key, value).commit();
	}

	/**
	 * A key never saved reads as 0.
	 */
	private int pref(String key) {
		return device.activity.getSharedPref().getInt(key, 0);
	}

	/** Gadgets held plus hundreds of coins: a crate prize adds one. */
	private int prizes() {
		// Integer division: 250 coins count as 2, and a 100-coin prize takes 350 to 3, a rise of
		// one.
		int sum = pref("coins") / 100;
		for (int i = 0; i < 6; i++) sum += pref("gadgets_" + i);
		return sum;
	}

	private GameModel model() {
		return (GameModel) field(device.activity, "game");
	}

	private void until(String what, long ms, BooleanSupplier done) {
		// The deadline is wall-clock time, and the condition is checked before each 100 ms wait,
		// so one that already holds returns at once.
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what + " on " + device.screenName(), System.currentTimeMillis() < end);
			device.waitMs(100);
		}
	}

	/** Taps a button (again while it is still coming in) until it has acted. */
	private void tapUntil(float x, float y, String what, BooleanSupplier done) {
		// The loop taps at least once before checking, and taps again every 400 ms because a
		// button still sliding in can miss a tap; it fails after 8 s.
		long end = System.currentTimeMillis() + 8000;
		do {
			assertTrue("no " + what + " on " + device.screenName(), System.currentTimeMillis() < end);
			device.tap(x, y);
			device.waitMs(400);
		} while (!done.getAsBoolean());
	}

	/** Starts world 1 from the menu and waits for the run to begin. */
	private GameModel run() {
		// Starts the level directly, skipping the select screen; hasStarted turns true once
		// loading ends.
		device.activity.startLevel(1);
		until("the run", 15000, () -> model().hasStarted());
		return model();
	}

	static void set(Object o, String name, Object value) {
		try {
			// getDeclaredField looks only at the object's own class, so an inherited field is not
			// found and ends in the AssertionError.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void runFromTheSelectScreen() {
		toMenu(Device.SCREEN, "gadgets_0", "1");
		tapUntil(0.21f, 0.38f, "Play", () -> device.screenName().equals("SelectView"));
		tapUntil(0.5f, 0.81f, "Start", () -> device.screenName().equals("GameplayView"));
		// While the loading screen shows, the run has not started and the top-left pixel is opaque
		// black.
		assertFalse(model().hasStarted());
		assertEquals("the loading screen", 0xFF000000, device.pixel(0.02f, 0.02f));
		until("the run", 15000, () -> model().hasStarted());
		GameModel game = model();
		// Gadget slot 0 was seeded with one, so this tap uses it: the magnet turns on and the
		// count drops to 0.
		device.tap(0.254f, 0.4f);
		assertTrue(game.isMagnet());
		assertEquals(0, pref("gadgets_0"));
		until("distance 3", 10000, () -> game.getDistance() >= 3);
		// A 400 ms hold counts as exactly one jump and leaves the hero in the air.
		device.hold(0.6f, 0.6f, 400);
		assertEquals(1, game.jump_count);
		assertFalse(game.isOnGround());
		tapUntil(0.5f, 0.07f, "pause button", () -> game.isPaused());
		tapUntil(0.5f, 0.752f, "Play on the pause screen", () -> !game.isPaused());
		assertEquals("GameplayView", device.screenName());
	}

	@Test
	public void deathContinueReviveThenDecline() {
		toMenu(Device.SCREEN, "gadgets_1", "1", "cratebash_dist", "-100");
		// Brings back the first two tutorials for this run.
		pref("tutorial_1", false);
		pref("tutorial_2", false);
		GameModel game = run();
		set(game, "lives_left", 1);
		until("the knockdown", 15000, () -> !game.isHeroAlive());
		// A pause tapped while knocked down; the check below shows it must not leave the revived
		// run paused.
		device.tap(0.5f, 0.07f);
		until("the continue screen", 3000, () -> game.needsContinue() && game.isPaused());
		tapUntil(0.389f, 0.752f, "Yes", () -> !game.needsContinue());
		device.tap(0.6f, 0.6f);
		assertFalse("a pause pressed while knocked down pauses the revived run", game.isPaused());
		assertEquals(0, pref("gadgets_1"));
		// After one continue paid with the gadget_1 slot, the next continue costs 2 and the hero
		// has 3 lives again.
		assertEquals(2, game.getContinueCost());
		assertEquals(3, game.getLives());
		set(game, "lives_left", 1);
		until("the second continue screen", 20000, () -> game.needsContinue() && game.isPaused());
		// The second knockdown offers no continue, so No ends the run and saves a max distance
		// above 20.
		assertFalse(game.hasContinue());
		tapUntil(0.611f, 0.752f, "No", () -> !device.screenName().equals("GameplayView"));
		assertTrue(pref("max_dist") > 20);
	}

	@Test
	public void crateBashMissionCompleteAndResults() {
		toMenu(Device.SCREEN, "cratebash_dist", "100", "crystals", "10");
		pref("tutorial_1", false);
		GameModel game = run();
		set(game, "lives_left", 1);
		until("the crate bash", 20000, () -> device.screenName().equals("CrateView"));
		int before = prizes();
		tapUntil(0.33f, 0.45f, "crate", () -> prizes() != before);
		assertEquals(before + 1, prizes());
		// Crystals go from 10 to 13 by the time the crate is opened, and stay 13 after the results
		// screens.
		assertEquals(13, pref("crystals"));
		tapUntil(0.5f, 0.857f, "OK", () -> device.screenName().equals("MissionCompleteView"));
		tapUntil(0.5f, 0.857f, "OK", () -> device.screenName().equals("OverView"));
		tapUntil(0.077f, 0.928f, "Main menu", () -> device.screenName().equals("MenuView"));
		assertEquals(13, pref("crystals"));
		assertTrue(pref("max_dist") > 5);
	}

	/** A model of world 1 on flat ground at 1000 after one settling frame; the level gives it a scene. */
	private GameModel flatModel(int hero) {
		toMenu(Device.SCREEN);
		device.activity.startLevel(1);
		GameModel game = new GameModel(device.activity, 1, 1, 0, 1f, hero, 0, 0, 0, 0, 0, null, 0, 1f,
				false, false, false, false, 0, 0, 0, 0, 0, 0, false, false, 0, 0);
		// A building start far behind at height 1000 gives flat ground under the hero.
		game.addBuildingStart(new float[] {-10000, 1000}, false);
		game.start();
		// Times are in ms: the tests' refresh(1016) is one 16 ms frame after this settling frame.
		game.refresh(1000);
		return game;
	}

	private BackgroundElement item(float x, float y) {
		return new BackgroundElement(device.activity.getAssetLoader(), -1, x, y, 0.999f, 1, 100, false, false);
	}

	@Test
	public void fireballDestroysTheObstacleTheHeroIsTouching() {
		GameModel game = flatModel(4);
		BackgroundElement obstacle = item(game.getPosition() + 20, 1000);
		game.addObstacle(obstacle, 1);
		// With hero 4, a swipe fires, and the next frame moves the touched obstacle from lane 0
		// into the destroyed list without costing a life.
		assertTrue(game.swipe());
		assertTrue(game.refresh(1016));
		assertTrue(game.getObstacles()[0].isEmpty());
		assertTrue(game.getDestroyedObstacles()[0].contains(obstacle));
		assertEquals(3, game.getLives());
	}

	@Test
	public void everyProjectileTouchedWhileInvulnerableCounts() {
		GameModel game = flatModel(0);
		game.addProjectile(item(game.getPosition() + 20, 1200), 1);
		// The first projectile costs a life, 3 to 2; the two that follow land while the hero is
		// invulnerable, so lives stay 2 but all three are counted.
		game.refresh(1016);
		assertEquals(2, game.getLives());
		game.addProjectile(item(game.getPosition() + 20, 1200), 1);
		game.addProjectile(item(game.getPosition() + 30, 1200), 1);
		game.refresh(1032);
		assertEquals(2, game.getLives());
		assertEquals(3, game.obstacle_collide_count);
	}

	@Test
	public void dashTutorialObstacleStandsOnTheGroundInWorld3() {
		toMenu(Device.SCREEN);
		// Re-arming tutorial 12 makes world 3 place its tutorial obstacle.
		pref("tutorial_12", false);
		device.activity.startLevel(3);
		Scene scene = device.activity.getScene();
		until("the world", 15000, () -> (Boolean) field(scene, "background_loaded"));
		GameModel game = model();
		float ground = game.getNextBuildingStart()[1] + Params.PLATFORM_OFFSETS[2];
		// The first obstacle in list 2 must stand 50 plus the offset below the ground height of
		// the next building start.
		assertEquals(ground - 50 - Params.OBSTACLE_VERTICAL_OFFSET[3][2], game.getObstacles()[2].getFirst().getHeight(), 0.01f);
	}

	@Test
	public void secondSkylineLayerAdvancesByItsOwnDepth() {
		toMenu(Device.SCREEN);
		device.activity.startLevel(1);
		Scene scene = device.activity.getScene();
		until("the world", 15000, () -> (Boolean) field(scene, "background_loaded"));
		float loc = (Float) field(scene, "layer2loc");
		scene.addBackgroundBuildings(loc);
		// One call's advance of the layer; with a depth of 0.5 it must lie between 510 and 690.
		float step = (Float) field(scene, "layer2loc") - loc;
		float depth = Params.BG_DEPTHS[1][1];
		assertTrue("step " + step, step >= 1020 * depth && step <= 1380 * depth);
	}

	@Test
	public void omnitrixCoverSlidesUpOnAHalfSizeScreen() {
		toMenu("w1024dp-h576dp-land-mdpi");
		// At 1024x576 mdpi, bitmaps are decoded with an inSampleSize of 2.
		assertEquals(2, MainActivity.bfo.inSampleSize);
		GameModel game = run();
		set(game, "omnitrix_charge", 1f);
		AnimatedElement cover = (AnimatedElement) field(device.screen(), "cover");
		touch(MotionEvent.ACTION_DOWN, 0.09f, 0.85f);
		until("the cover at 0.77", 12000, () -> {
			// The cover's y is scaled back up by the sample size and divided by 1152; every poll
			// checks it stays between 0.77 and 0.85, and the wait ends once it reaches 0.77.
			float y = cover.getY(0) * MainActivity.bfo.inSampleSize / 1152f;
			assertTrue("cover at " + y, y >= 0.77f && y <= 0.85f);
			return y < 0.7701f;
		});
		touch(MotionEvent.ACTION_UP, 0.09f, 0.85f);
	}

	private void touch(int action, float x, float y) {
		fingers(action, new int[] {0}, x, y);
	}

	/** One event of several fingers: their pointer ids, then x and y of each as fractions of the screen. */
	private void fingers(int action, int[] ids, float... xy) {
		View view = device.screen();
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			// Fractions are scaled by the view's size; xy must hold two values per pointer id.
			coords[i].x = xy[2 * i] * view.getWidth();
			coords[i].y = xy[2 * i + 1] * view.getHeight();
		}
		// Down and event times are 0, and x and y precision are 1; the event is recycled once
		// dispatched.
		MotionEvent event = MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void aSecondFingerPausesAndASwipeThrowsHeatblastsFireball() {
		toMenu(Device.SCREEN, "upgrade_4", "1");
		GameModel game = run();
		// Puts pointer index 1 into the action, so POINTER_DOWN names the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		fingers(MotionEvent.ACTION_DOWN, new int[] {0}, 0.6f, 0.6f);
		fingers(MotionEvent.ACTION_POINTER_DOWN | second, new int[] {0, 1}, 0.6f, 0.6f, 0.5f, 0.07f); // the pause button
		// POINTER_UP with index 0 lifts the first finger, and UP then carries only pointer 1,
		// which is on the pause button.
		fingers(MotionEvent.ACTION_POINTER_UP, new int[] {0, 1}, 0.6f, 0.6f, 0.5f, 0.07f);
		fingers(MotionEvent.ACTION_UP, new int[] {1}, 0.5f, 0.07f);
		assertTrue("the second finger's pause", game.isPaused());
		tapUntil(0.5f, 0.752f, "Play on the pause screen", () -> !game.isPaused());
		set(game, "omnitrix_charge", 1f);
		// A full charge lets the switch to hero 4 happen; a 300 ms drag to the right then sets
		// fire_time.
		game.activateOmnitrix(4);
		until("Heatblast", 5000, () -> game.getHero() == 4);
		device.drag(0.5f, 0.5f, 0.8f, 0.5f, 300);
		assertTrue("a fireball", (Long) field(game, "fire_time") > 0);
	}

	@Test
	public void backChoosesOneCrateOnly() {
		// Only the first content has any weight while this test runs; the finally block restores
		// the saved odds for the other tests.
		float[] odds = Params.CRATE_CONTENTS_PROBABILITY.clone();
		Params.CRATE_CONTENTS_PROBABILITY = new float[] {1, 0, 0, 0, 0, 0, 0};
		try {
			toMenu(Device.SCREEN, "cratebash_dist", "100");
			device.activity.startLevel(1);
			// Ending the run before its first frame goes straight to the crate screen.
			model().endGame();
			assertEquals("CrateView", device.screenName());
			device.waitMs(300); // the run, ended before its first frame, has unloaded what it loaded
			assertEquals(0, ((SparseIntArray) field(device.activity.getAssetLoader(), "retain")).get(R.drawable.gameplay_lifeunit_full));
			device.waitMs(1500);
			// Back picks a crate, giving one gadget_0; the later tap on another crate must not add
			// a second.
			device.back();
			assertEquals(1, pref("gadgets_0"));
			device.waitMs(300);
			device.tap(0.9f, 0.25f);
			device.waitMs(300);
			assertEquals(1, pref("gadgets_0"));
		} finally {
			Params.CRATE_CONTENTS_PROBABILITY = odds;
		}
	}

	@Test
	public void pauseScreenAnswersAfterBackOnATutorialDialog() {
		toMenu(Device.SCREEN);
		pref("tutorial_1", false);
		pref("tutorial_12", false);
		GameModel game = run();
		until("the first tutorial", 10000, () -> device.activity.getTutorialIndex() == 1);
		// Back closes the tutorial dialog, and after a tap the tutorial index is 0 while the pause
		// button still works.
		device.back();
		device.tap(0.6f, 0.6f);
		assertEquals(0, device.activity.getTutorialIndex());
		tapUntil(0.5f, 0.07f, "pause button", () -> game.isPaused());
		tapUntil(0.5f, 0.752f, "Play on the pause screen", () -> !game.isPaused());
	}
}

/*
 * Drives the game under Robolectric from a launch through the main menu, options, missions and
 * select-location screens, and checks screen class names, saved prefs, tutorial dialog indexes and
 * private view fields read by reflection. Most tests build their Device through menu(), which
 * writes a saved game and taps past the splashes. ready() and until() then poll, drawing frames
 * and running the main looper, until a condition holds or 20 s of real time pass. Every position
 * is a fraction of the screen, and close() tears the activity down after each test.
 */
package com.veldatro.ben10alienrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.veldatro.ben10alienrun.animated.AnimatedElement;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

/** Jobs 1-5: the launch, the main menu, options, missions and select location, played from the start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenusTest {
	/** A saved game past the first run and every menu and shop tutorial. */
	static final String DONE = "tutorial_1 tutorial_16 tutorial_18 tutorial_19 tutorial_20 tutorial_21 tutorial_22 tutorial_23"
			+ " tutorial_24 tutorial_25 tutorial_26 tutorial_27 tutorial_28 tutorial_29 tutorial_33 tutorial_34 tutorial_35 tutorial_36";
	/** Where things are on a 16:9 screen, as fractions of it. */
	static final float[] PLAY = {0.2135f, 0.3763f}, STORE = {0.2135f, 0.7337f}, MISSIONS = {0.0934f, 0.6335f},
			OPTIONS = {0.3336f, 0.6328f}, INFO = {0.0469f, 0.9297f}, DIALOG_OK = {0.5f, 0.694f};

	/**
	 * JUnit makes a new instance for each test, so this is null until that test builds its Device,
	 * and close() skips teardown when none was built.
	 */
	private Device device;

	@After
	public void close() {
		if (device != null) device.controller.pause().stop().destroy();
	}

	/** Starts the game on a saved game ("key" true, "key=N" a number) and skips to the menu by taps, as a returning player may. */
	static Device menu(String screen, String prefs) {
		// Each space-separated entry becomes a key; a bare key means "true". For example,
		// "tutorial_1 max_world=1" gives {tutorial_1: "true", max_world: "1"}, which Device saves
		// as a boolean and an int.
		Map<String, String> saved = new HashMap<String, String>();
		for (String pref : prefs.split(" ")) {
			String[] kv = pref.split("=");
			saved.put(kv[0], kv.length > 1 ? kv[1] : "true");
		}
		Device device = new Device(screen, saved);
		// Unlike Device.toMenu, this splash loop gives up after 15 s, and ready() then reports the
		// screen it is stuck on.
		long end = System.currentTimeMillis() + 15000;
		while (device.screenName().startsWith("Splash") && System.currentTimeMillis() < end) {
			device.waitMs(300);
			device.tap(0.5f, 0.5f);
		}
		ready(device, "MenuView", 2500);
		return device;
	}

	/** Waits until the screen shows and its clock is past ms, so its buttons are in. */
	static void ready(final Device device, final String screen, final long ms) {
		// The name is checked first, so the private "time" field is only read on the expected
		// screen. Another screen may lack that field, and field() would then throw.
		until(device, () -> device.screenName().equals(screen) && (Long) field(device.screen(), "time") > ms);
	}

	static void until(Device device, BooleanSupplier done) {
		// Every 50 ms poll draws frames and advances the main looper. On timeout the message names
		// the screen and the tutorial index, to show where the game stopped.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("still on " + device.screenName() + ", dialog " + dialog(device), System.currentTimeMillis() < end);
			device.waitMs(50);
		}
	}

	static int dialog(Device device) {
		// The tests treat 0 as no tutorial dialog showing and other numbers as the dialog on
		// screen, for example 44 for the info dialog.
		return device.activity.getTutorialIndex();
	}

	static void tap(Device device, float[] at) {
		device.tap(at[0], at[1]);
	}

	static Object field(Object of, String name) {
		// getDeclaredField sees only the fields of one exact class, so the walk climbs
		// superclasses, and the first class that declares the name wins. Primitive values come
		// back boxed.
		for (Class<?> type = of.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(of);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** Gives every media player a track, so music can play under Robolectric; returns the players as they are made. */
	private static List<MediaPlayer> players() {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Gives every data source a 60000 ms duration and no preparation delay, and records each
		// player in creation order. It must run before the Device is built, or the launch's
		// players go unrecorded, and tests take the last one as the menu music.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		return players;
	}

	@Test
	public void firstLaunchPlaysSplashesIntroAndTitleToTheMenuWithMusic() {
		List<MediaPlayer> players = players();
		device = new Device(Device.SCREEN, Collections.<String, String>emptyMap());
		List<String> seen = new ArrayList<String>();
		// A value of 0 means that screen has not been seen yet. The 90 s bound covers the full
		// intro.
		long intro = 0, title = 0, end = System.currentTimeMillis() + 90000;
		while (!device.screenName().equals("MenuView") && System.currentTimeMillis() < end) {
			String name = device.screenName();
			// Keeps first sightings in order without repeats, so the assertion checks the exact
			// splash sequence.
			if (!seen.contains(name)) seen.add(name);
			if (name.equals("SplashIntroView") && intro == 0) intro = System.currentTimeMillis();
			if (name.equals("SplashGameView") && title == 0) title = System.currentTimeMillis();
			device.tap(0.5f, 0.5f); // a first launch skips nothing
			device.waitMs(200);
		}
		assertEquals(Arrays.asList("SplashCNView", "SplashRelianceView", "SplashRocktasticView", "SplashIntroView", "SplashGameView"), seen);
		// Even with taps every 200 ms, more than 42 s must pass between first seeing the intro and
		// first seeing the title.
		assertTrue("intro took " + (title - intro) + " ms", title - intro > 42000);
		ready(device, "MenuView", 2500);
		assertTrue(players.get(players.size() - 1).isPlaying());
		assertEquals(false, device.prefs().get("is_first_run"));
	}

	@Test
	public void mainMenuOpensEachScreenShowsInfoAndBackAsksToQuit() {
		device = menu(Device.SCREEN, DONE);
		// For each button, the test taps it, waits for its screen's clock to pass 600 ms, presses
		// Back and waits for the menu again.
		Object[][] buttons = {{OPTIONS, "OptionsView"}, {MISSIONS, "MissionView"}, {STORE, "PlumberView"}, {PLAY, "SelectView"}};
		for (Object[] button : buttons) {
			tap(device, (float[]) button[0]);
			ready(device, (String) button[1], 600);
			device.back();
			ready(device, "MenuView", 2500);
		}
		tap(device, INFO);
		until(device, () -> dialog(device) == 44);
		tap(device, DIALOG_OK);
		until(device, () -> dialog(device) == 0);
		device.back();
		// The No tap repeats inside the poll until the screen's is_quit field reads false. Half a
		// second later, the menu must still show and the activity must not be finishing.
		until(device, () -> {
			device.tap(0.6117f, 0.7461f); // No
			return !(Boolean) field(device.screen(), "is_quit");
		});
		device.waitMs(500);
		assertEquals("MenuView", device.screenName());
		assertFalse(device.activity.isFinishing());
		device.back();
		until(device, () -> {
			device.tap(0.3883f, 0.7461f); // OK
			return device.activity.isFinishing();
		});
	}

	@Test
	public void socialButtonsOpenTheirPages() {
		device = menu(Device.SCREEN, DONE);
		String[] pages = {"facebook.com", "twitter.com", "youtube.com"};
		float[] x = {0.0293f, 0.0875f, 0.1531f};
		for (int i = 0; i < pages.length; i++) {
			device.tap(x[i], 0.0469f);
			// Each call takes the next started intent off the queue, so every pass checks the
			// intent from its own tap; null means the tap opened nothing.
			Intent page = shadowOf(device.activity).getNextStartedActivity();
			assertNotNull("no page for " + pages[i], page);
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertTrue(page.getDataString(), page.getDataString().contains(pages[i]));
		}
	}

	@Test
	public void optionsTogglesSoundAndMusicAtOnce() {
		List<MediaPlayer> players = players();
		device = menu(Device.SCREEN, DONE);
		// The shadow of the sound effects' private SoundPool records which resources were played.
		ShadowSoundPool effects = shadowOf((SoundPool) field(device.activity.getSounds(), "soundpool"));
		MediaPlayer music = players.get(players.size() - 1);
		tap(device, OPTIONS);
		assertTrue(effects.wasResourcePlayed(R.raw.standard_click));
		ready(device, "OptionsView", 600);
		device.tap(0.5385f, 0.4186f); // sound
		assertEquals(false, device.prefs().get("sound_on"));
		device.tap(0.5385f, 0.554f); // music
		assertEquals(false, device.prefs().get("music_on"));
		assertFalse(music.isPlaying());
		device.tap(0.5385f, 0.554f);
		assertEquals(true, device.prefs().get("music_on"));
		assertTrue(music.isPlaying());
		// The played list is cleared so only sounds from the Back tap count. With sound_on now
		// false, the click must stay silent.
		effects.clearPlayed();
		device.tap(0.5f, 0.752f); // back
		ready(device, "MenuView", 2500);
		assertFalse(effects.wasResourcePlayed(R.raw.standard_click));
	}

	@Test
	public void missionsShowTheThreeCurrentOnesAndScroll() {
		// Tutorials 35 and 36 are removed so that both mission dialogs show, and missions 0, 1 and
		// 3 are saved.
		device = menu(Device.SCREEN, DONE.replace(" tutorial_35 tutorial_36", "") + " mission_0 mission_1 mission_3");
		tap(device, MISSIONS);
		until(device, () -> dialog(device) == 35);
		ready(device, "MissionView", 600);
		tap(device, DIALOG_OK);
		until(device, () -> dialog(device) == 36);
		tap(device, DIALOG_OK);
		until(device, () -> dialog(device) == 0);
		Object missions = device.screen();
		assertEquals(3, field(missions, "live_index"));
		assertEquals(3, field(missions, "show_index"));
		int[] order = (int[]) field(missions, "mission_list");
		// The order expected here puts the saved missions 0, 1 and 3 ahead of 2, 4 and 5.
		assertEquals("[0, 1, 3, 2, 4, 5]", Arrays.toString(Arrays.copyOf(order, 6)));
		// A page moves show_index by 3, so 3 becomes 6. From 5, two pages of 3 would give -1, but
		// the assertion expects 0.
		device.tap(0.5f, 0.86f); // down a page
		assertEquals(6, field(missions, "show_index"));
		device.drag(0.5f, 0.5f, 0.5f, 0.62f, 600); // a swipe down shows one earlier
		assertEquals(5, field(missions, "show_index"));
		device.tap(0.5f, 0.24f); // up a page
		device.tap(0.5f, 0.24f);
		assertEquals(0, field(missions, "show_index"));
		device.back();
		ready(device, "MenuView", 2500);
	}

	@Test
	public void selectLocationRefusesLockedWorldsAndStartsALevel() {
		// Tutorials 33 and 34 are removed so their dialogs show, and max_world is saved as the int
		// 1.
		device = menu(Device.SCREEN, DONE.replace(" tutorial_33 tutorial_34", "") + " max_world=1");
		tap(device, PLAY);
		until(device, () -> dialog(device) == 33);
		ready(device, "SelectView", 500);
		final Object select = device.screen();
		device.back(); // ignored while its tutorial shows
		device.waitMs(800);
		assertEquals("SelectView", device.screenName());
		assertEquals(33, dialog(device));
		tap(device, DIALOG_OK);
		until(device, () -> dialog(device) == 34);
		tap(device, DIALOG_OK);
		until(device, () -> dialog(device) == 0);
		// A leftward drag of 0.22 of the screen over 2 s must land on world 2 and leave the start
		// button inactive, and the tap on start below must keep SelectView.
		device.drag(0.6f, 0.2f, 0.38f, 0.2f, 2000); // two worlds on: world 2, locked
		until(device, () -> (Integer) field(select, "level_target") == 2 && !(Boolean) field(select, "start_active"));
		device.tap(0.5f, 0.81f);
		device.waitMs(800);
		assertEquals("SelectView", device.screenName());
		device.drag(0.4f, 0.2f, 0.51f, 0.2f, 2000); // back one: world 1
		until(device, () -> (Integer) field(select, "level_target") == 1 && (Boolean) field(select, "start_active"));
		device.tap(0.5f, 0.81f);
		// Checked right after the start tap, before the switch to gameplay: the chosen world's
		// element, at index 1, is not animating out.
		assertFalse("the chosen world stays", ((AnimatedElement[]) field(select, "levels"))[1].isAnimatingOut());
		until(device, () -> device.screenName().equals("GameplayView"));
		assertEquals(1, field(select, "level_target"));
	}
}

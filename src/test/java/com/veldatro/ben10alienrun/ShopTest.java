/*
 * Drives the store from the main menu through PlumberView and its three shop screens with
 * MenusTest's helpers, checking saved prefs and the tutorial dialog number after each tap. Taps
 * use fixed fractions of a 16:9 screen, or fractions written inline for 4:3. menu() is given the
 * screen and a string naming saved prefs, such as seen tutorials, DONE, or coins=3300. After each
 * test the activity is paused, stopped and destroyed.
 */
package com.veldatro.ben10alienrun;

import static com.veldatro.ben10alienrun.MenusTest.DIALOG_OK;
import static com.veldatro.ben10alienrun.MenusTest.DONE;
import static com.veldatro.ben10alienrun.MenusTest.OPTIONS;
import static com.veldatro.ben10alienrun.MenusTest.STORE;
import static com.veldatro.ben10alienrun.MenusTest.dialog;
import static com.veldatro.ben10alienrun.MenusTest.menu;
import static com.veldatro.ben10alienrun.MenusTest.ready;
import static com.veldatro.ben10alienrun.MenusTest.tap;
import static com.veldatro.ben10alienrun.MenusTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 9: Plumber HQ, its tutorial chain and its three shops, played from the start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest {
	/** Where things are on a 16:9 screen: Plumber HQ's three doors, a shop's buy button and back, its six items (0 on top, then anticlockwise). */
	static final float[] OMNITRIX = {0.4172f, 0.3477f}, CRYSTALS = {0.5857f, 0.5176f}, GADGETS = {0.4172f, 0.6882f},
			BUY = {0.75f, 0.7546f}, BACK = {0.0604f, 0.9102f};
	/**
	 * Items 1 and 2 sit on the left, 3 at the bottom, and 4 and 5 on the right.
	 */
	static final float[][] ITEM = {{0.23f, 0.2747f}, {0.1203f, 0.3874f}, {0.1203f, 0.6126f}, {0.23f, 0.7253f}, {0.3397f, 0.6126f}, {0.3397f, 0.3874f}};

	private Device device;

	@After
	public void close() {
		// Skipped when menu() threw before the device was set.
		if (device != null) device.controller.pause().stop().destroy();
	}

	private Object pref(String key) {
		// Returns the saved value with its stored type, so asserts compare Integer or Boolean
		// values; a key never saved gives null.
		return device.prefs().get(key);
	}

	/** Waits for the screen and its tutorial dialog, and for its buttons to be in. */
	private void at(final String screen, final int dialog, long ms) {
		// Waits until the screen name and the dialog number both match, then until the buttons are
		// in within ms.
		until(device, () -> device.screenName().equals(screen) && dialog(device) == dialog);
		ready(device, screen, ms);
	}

	@Test
	public void tutorialLeadsThroughPlumberHqAndEachShopToARun() {
		// Only tutorials 1 and 16 are seen, so the store tutorial chain runs from dialog 18.
		device = menu(Device.SCREEN, "tutorial_1 tutorial_16");
		tap(device, OPTIONS); // only the store is open now
		device.waitMs(800);
		assertEquals("MenuView", device.screenName());
		tap(device, STORE);
		at("PlumberView", 18, 600);
		tap(device, DIALOG_OK);
		assertEquals(75, pref("crystals"));
		assertEquals(250, pref("coins"));
		device.waitMs(300);
		assertEquals(19, dialog(device));
		tap(device, DIALOG_OK);
		until(device, () -> dialog(device) == 20);
		tap(device, CRYSTALS);
		at("CrystalView", 21, 900);
		tap(device, ITEM[2]);
		// Item 2 turns 50 crystals into 500 coins: crystals go from 75 to 25, coins from 250 to
		// 750.
		tap(device, BUY);
		assertEquals(22, dialog(device));
		assertEquals(25, pref("crystals"));
		assertEquals(750, pref("coins"));
		tap(device, BACK);
		at("PlumberView", 23, 600);
		tap(device, OMNITRIX);
		at("OmnitrixView", 24, 900);
		tap(device, DIALOG_OK);
		assertEquals(25, dialog(device));
		// The first upgrade costs 500 coins, taking coins from 750 to 250 and upgrade_0 to 2.
		tap(device, BUY);
		assertEquals(26, dialog(device));
		assertEquals(2, pref("upgrade_0"));
		assertEquals(250, pref("coins"));
		tap(device, BACK);
		at("PlumberView", 27, 600);
		tap(device, GADGETS);
		at("GadgetView", 28, 900);
		// Gadget 0 costs 10 crystals, 25 to 15, and marks tutorial 28 seen; OK on dialog 29 starts
		// a run.
		tap(device, BUY);
		assertEquals(29, dialog(device));
		assertEquals(1, pref("gadgets_0"));
		assertEquals(15, pref("crystals"));
		assertEquals(true, pref("tutorial_28"));
		tap(device, DIALOG_OK);
		until(device, () -> device.screenName().equals("GameplayView"));
	}

	@Test
	public void omnitrixStationUnlocksAndUpgradesEveryAlienAndBenWithCoins() {
		// 3300 coins buy exactly this: items 0 and 1 once, and items 2 to 5 twice each, leaving
		// every upgrade at 2 and 0 coins.
		device = menu(Device.SCREEN, DONE + " coins=3300");
		tap(device, STORE);
		ready(device, "PlumberView", 600);
		tap(device, OMNITRIX);
		ready(device, "OmnitrixView", 900);
		for (int i = 0; i < 6; i++) {
			tap(device, ITEM[i]);
			tap(device, BUY);
			if (i >= 2) tap(device, BUY); // unlocked, then upgraded
			assertEquals(2, pref("upgrade_" + i));
		}
		assertEquals(0, pref("coins"));
		tap(device, BUY);
		// Buying with no coins shows dialog 37; No closes it and changes nothing.
		assertEquals(37, dialog(device));
		device.tap(0.61f, 0.694f); // No
		assertEquals(0, dialog(device));
		assertEquals(2, pref("upgrade_1"));
		assertEquals("OmnitrixView", device.screenName());
	}

	@Test
	public void gadgetCentralSellsEachGadgetForCrystalsAndItsRefusalAnswersBothButtonsOn4by3() {
		device = menu("w1024dp-h768dp-land-mdpi", DONE + " crystals=70");
		device.tap(0.2505f, 0.7057f); // store
		ready(device, "PlumberView", 600);
		device.tap(0.4029f, 0.6456f); // gadget central
		ready(device, "GadgetView", 900);
		// Slot 4 has no position here and is skipped, so the other five gadgets use up the 70
		// crystals.
		float[][] item = {{0.23f, 0.313f}, {0.1086f, 0.4065f}, {0.1086f, 0.5935f}, {0.23f, 0.687f}, null, {0.3514f, 0.4065f}};
		float[] buy = {0.75f, 0.696f};
		for (int i = 0; i < 6; i++) {
			if (item[i] == null) continue;
			tap(device, item[i]);
			tap(device, buy);
			assertEquals(1, pref("gadgets_" + i));
		}
		assertEquals(0, pref("crystals"));
		tap(device, buy);
		assertEquals(38, dialog(device));
		// With no crystals, dialog 38 closes on No and leads to the crystal shop on OK.
		device.tap(0.6463f, 0.6937f); // No, the centre of the drawn button
		assertEquals(0, dialog(device));
		tap(device, buy);
		assertEquals(38, dialog(device));
		device.tap(0.3534f, 0.6937f); // OK
		ready(device, "CrystalView", 900);
	}

	@Test
	public void crystalsConvertToCoinsAndAnUnpaidPackCreditsNothing() {
		device = menu(Device.SCREEN, DONE + " crystals=550");
		tap(device, STORE);
		ready(device, "PlumberView", 600);
		tap(device, CRYSTALS);
		ready(device, "CrystalView", 900);
		tap(device, ITEM[2]);
		tap(device, BUY);
		// Item 2 turns 50 crystals into 500 coins, and item 3 turns 500 crystals into 5000 coins,
		// so 550 crystals end at 0 and coins at 5500.
		assertEquals(500, pref("crystals"));
		assertEquals(500, pref("coins"));
		tap(device, ITEM[3]);
		tap(device, BUY);
		assertEquals(0, pref("crystals"));
		assertEquals(5500, pref("coins"));
		tap(device, BUY);
		assertEquals(40, dialog(device));
		tap(device, DIALOG_OK);
		assertEquals(0, dialog(device));
		tap(device, ITEM[0]);
		tap(device, BUY); // the billing stand-in gives no buy intent
		device.waitMs(1500);
		// No activity is started for item 0, crystals stay 0 and the shop stays open.
		assertNull(shadowOf(device.activity).getNextStartedActivity());
		assertEquals(0, pref("crystals"));
		assertEquals("CrystalView", device.screenName());
		assertFalse(device.activity.isFinishing());
	}
}

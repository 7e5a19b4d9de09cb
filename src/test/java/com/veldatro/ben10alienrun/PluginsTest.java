/*
 * Checks the two network plugins against a local server. A launch must copy the served pricing
 * quantities into Params, or keep the defaults when nothing answers, and analytics events and
 * direct posts must reach the server in order. Posts must also call back on the main thread, each
 * with its own listener. The server is stopped and the Params values are restored after each test.
 */
package com.veldatro.ben10alienrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.veldatro.ben10alienrun.parameters.Params;
import com.veldatro.plugins.pricingtool.utils.OnHttpPostListener;
import com.veldatro.plugins.pricingtool.utils.ServerUtil;
import com.veldatro.plugins.server.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs 10 and 11: remote settings from the pricing server, analytics events to their server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginsTest {
	private StandInServer server;
	/**
	 * Params fields are static and a launch overwrites them from the pricing reply, so the values
	 * at construction are saved for restore().
	 */
	private final int coinBonus = Params.COIN_BONUS, revive = Params.INSTANT_REVIVE_FACTOR;

	@After
	public void restore() {
		if (server != null) server.stop();
		Params.COIN_BONUS = coinBonus;
		Params.INSTANT_REVIVE_FACTOR = revive;
	}

	@Test
	public void launchCopiesServedItemsIntoParams() throws Exception {
		// This copies the default items with COIN_BONUS changed from 250 to 777 and
		// INSTANT_REVIVE_FACTOR from 100 to 40, so any copy into Params shows up.
		Path items = Files.createTempFile("items", ".json");
		Files.write(items, new String(Files.readAllBytes(StandInServer.DEFAULT_ITEMS))
				.replace("\"COIN_BONUS\",\"Quantity\":250", "\"COIN_BONUS\",\"Quantity\":777")
				.replace("\"INSTANT_REVIVE_FACTOR\",\"Quantity\":100", "\"INSTANT_REVIVE_FACTOR\",\"Quantity\":40").getBytes());
		server = new StandInServer(items, 0);
		new Device(Device.SCREEN, Collections.<String, String>emptyMap(), server).waitMs(1500);
		assertEquals(777, Params.COIN_BONUS);
		assertEquals(40, Params.INSTANT_REVIVE_FACTOR);
	}

	@Test
	public void unreachableServerKeepsDefaults() {
		Params.COIN_BONUS = 123;
		// With no server, Device points both URLs at localhost port 1, where nothing answers.
		// Params must keep 123, and the launch must still reach the second splash.
		Device device = new Device(Device.SCREEN, Collections.<String, String>emptyMap());
		device.waitMs(2500);
		assertEquals(123, Params.COIN_BONUS);
		assertFalse(device.activity.isFinishing());
		assertEquals("SplashRelianceView", device.screenName());
	}

	@Test
	public void eventsReachTheAnalyticsServer() throws Exception {
		server = new StandInServer(StandInServer.DEFAULT_ITEMS, 0);
		Map<String, String> prefs = new HashMap<String, String>();
		// These three tutorials are marked done so that toMenu's taps reach the menu, and the tap
		// at (0.21, 0.38) is the Play button.
		prefs.put("tutorial_1", "true");
		prefs.put("tutorial_16", "true");
		prefs.put("tutorial_28", "true");
		Device device = new Device(Device.SCREEN, prefs, server);
		device.toMenu();
		device.tap(0.21f, 0.38f);
		device.waitMs(500);
		List<String> events = server.events();
		assertTrue(events.toString(), events.get(0).contains("\"Category\":\"firstLaunch\""));
		assertTrue(events.toString(), events.get(events.size() - 1).startsWith("{\"Category\":\"Main_Menu\",\"Value\":\"Play\""));
	}

	@Test
	public void eachPostSendsItsOwnBodyAndAnswersItsOwnListenerOnTheMainThread() throws Exception {
		server = new StandInServer(StandInServer.DEFAULT_ITEMS, 0);
		String url = "http://localhost:" + server.port() + "/rga";
		final List<Runnable> queued = new ArrayList<Runnable>();
		// Background work of AsyncTask is queued here instead of run, so both posts are started
		// before either one sends.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		final List<String> heard = new ArrayList<String>();
		for (final String name : new String[] {"first", "second"}) {
			ServerUtil.PostReqToServerAsync(new JSONObject().put("Category", name), url, new OnHttpPostListener() {
				public void OnSuccess(String output) {
					heard.add(name + " " + output + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : ""));
				}

				public void OnFailure(String output) {
					heard.add(name + " failed");
				}
			});
		}
		// The queued work runs on a thread other than main, and idling the main looper then
		// delivers the callbacks. Each listener must hear its own name with "OK", on main.
		Thread background = new Thread(() -> queued.forEach(Runnable::run));
		background.start();
		background.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("first OK on main", "second OK on main"), heard);
		assertEquals("OK", ServerUtil.PostReqToServerSync(new JSONObject().put("Category", "sync"), url));
		// The server log must hold the three bodies in the order they were sent.
		assertEquals("[{\"Category\":\"first\"}, {\"Category\":\"second\"}, {\"Category\":\"sync\"}]", server.events().toString());
	}
}

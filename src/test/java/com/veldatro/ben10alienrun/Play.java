package com.veldatro.ben10alienrun;

import com.veldatro.plugins.server.StandInServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: plays the game from a script of steps, one a line (X and Y are fractions of the
 * screen): optional "pref KEY VALUE" lines first (a saved game), then "wait MS", "tap X Y",
 * "hold X Y MS", "drag X1 Y1 X2 Y2 MS", "back" and "shot NAME" (saved as target/NAME.png).
 * At the end it prints the screen's class and the saved prefs.
 * Run: mvn test -Dtest=Play -Dscript=FILE [-Dscreen=QUALIFIERS] [-Ditems=PRICING_JSON]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	@Test
	public void play() throws Exception {
		List<String> script = Files.readAllLines(Paths.get(System.getProperty("script")));
		StandInServer server = new StandInServer(Paths.get(System.getProperty("items", StandInServer.DEFAULT_ITEMS.toString())), 0);
		Map<String, String> prefs = new LinkedHashMap<String, String>();
		int line = 0;
		for (; line < script.size() && script.get(line).startsWith("pref "); line++) {
			String[] word = script.get(line).trim().split("\\s+");
			prefs.put(word[1], word[2]);
		}
		Device device = new Device(System.getProperty("screen", Device.SCREEN), prefs, server);
		for (; line < script.size(); line++) {
			String[] word = script.get(line).trim().split("\\s+");
			System.out.println("step: " + script.get(line));
			switch (word[0]) {
			case "wait": device.waitMs(Long.parseLong(word[1])); break;
			case "tap": device.tap(f(word[1]), f(word[2])); break;
			case "hold": device.hold(f(word[1]), f(word[2]), Long.parseLong(word[3])); break;
			case "drag": device.drag(f(word[1]), f(word[2]), f(word[3]), f(word[4]), Long.parseLong(word[5])); break;
			case "back": device.back(); break;
			case "shot": System.out.println("shot: " + device.shot(word[1])); break;
			case "": break;
			default: throw new IllegalArgumentException("unknown step: " + script.get(line));
			}
		}
		System.out.println("screen: " + device.screenName() + (device.activity.isFinishing() ? " (finished)" : ""));
		System.out.println("prefs: " + device.prefs());
		server.stop();
	}

	private static float f(String word) {
		return Float.parseFloat(word);
	}
}

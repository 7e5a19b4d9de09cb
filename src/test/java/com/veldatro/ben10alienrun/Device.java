package com.veldatro.ben10alienrun;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.UnpaidBillingService;
import com.veldatro.ben10alienrun.activities.MainActivity;
import com.veldatro.plugins.rga.RGAManager;
import com.veldatro.plugins.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A device's part for the game under Robolectric: a landscape screen that draws the current
 * content view about every 20 ms, a finger and a Back key. The start (Play) and the tests drive
 * the game through it.
 */
public class Device {
	public static final String SCREEN = "w1280dp-h720dp-land-mdpi";
	static final long FRAME_MS = 20;

	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public Bitmap frame;

	/** Starts the game with no pricing or analytics server to reach. */
	public Device(String screen, Map<String, String> prefs) {
		this(screen, prefs, null);
	}

	/**
	 * Starts the game on the given screen after writing the saved game, with the billing
	 * stand-in bound and the manifest's server addresses pointed at the given server.
	 */
	public Device(String screen, Map<String, String> prefs, StandInServer server) {
		RuntimeEnvironment.setQualifiers(screen);
		Context app = RuntimeEnvironment.getApplication();
		Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
		String address = "http://localhost:" + (server == null ? 1 : server.port());
		meta.putString("pricing_tool_url", address + "/pricing");
		meta.putString("rga_url", address + "/rga");
		RGAManager.destroy(); // as a new process would, the analytics sender starts anew
		SharedPreferences.Editor editor = app.getSharedPreferences("activities.MainActivity", Context.MODE_PRIVATE).edit();
		for (Map.Entry<String, String> pref : prefs.entrySet()) {
			String value = pref.getValue();
			if (value.equals("true") || value.equals("false")) editor.putBoolean(pref.getKey(), Boolean.parseBoolean(value));
			else editor.putInt(pref.getKey(), Integer.parseInt(value));
		}
		editor.commit();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), new UnpaidBillingService());
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	public View screen() {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Draws frames and runs the main thread's due work for ms of real time. */
	public void waitMs(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			drawFrame();
			try {
				Thread.sleep(FRAME_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
		} while (System.currentTimeMillis() < end);
	}

	/** Skips the splashes and the intro, as a returning player may (pref tutorial_1 true), and waits for the menu. */
	public void toMenu() {
		while (screenName().startsWith("Splash")) {
			waitMs(300);
			tap(0.5f, 0.5f);
		}
		waitMs(2500);
	}

	public void drawFrame() {
		View view = screen();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		if (view == null) return;
		if (view.getWidth() != width || view.getHeight() != height) {
			view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, width, height);
		}
		frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(frame));
	}

	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		waitMs(60);
		touch(MotionEvent.ACTION_UP, x, y);
		waitMs(FRAME_MS);
	}

	public void hold(float x, float y, long ms) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		waitMs(ms);
		touch(MotionEvent.ACTION_UP, x, y);
		waitMs(FRAME_MS);
	}

	public void drag(float x1, float y1, float x2, float y2, long ms) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		long start = System.currentTimeMillis();
		float part;
		do {
			waitMs(FRAME_MS);
			part = Math.min(1f, (System.currentTimeMillis() - start) / (float) Math.max(1, ms));
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * part, y1 + (y2 - y1) * part);
		} while (part < 1f);
		touch(MotionEvent.ACTION_UP, x2, y2);
		waitMs(FRAME_MS);
	}

	public void back() {
		activity.onBackPressed();
		waitMs(FRAME_MS);
	}

	/** Saves the current frame as target/NAME.png. */
	public File shot(String name) throws IOException {
		drawFrame();
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The colour of the current frame at a point given as fractions of the screen. */
	public int pixel(float x, float y) {
		return frame.getPixel((int) (x * frame.getWidth()), (int) (y * frame.getHeight()));
	}

	public String screenName() {
		View view = screen();
		return view == null ? "none" : view.getClass().getSimpleName();
	}

	public Map<String, ?> prefs() {
		return new TreeMap<String, Object>(activity.getSharedPref().getAll());
	}

	private void touch(int action, float x, float y) {
		View view = screen();
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x * view.getWidth(), y * view.getHeight(), 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}

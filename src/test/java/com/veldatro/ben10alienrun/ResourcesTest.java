/*
 * Checks that the app's resources load under Robolectric. Every string has text, the numbered
 * tutorial strings exist, every drawable decodes or opens, and every raw sound opens. Every
 * skeleton animation on every sprite sheet must also draw visible pixels. The sheets are found by
 * reflection over the game's static Scene after a launch has made it ready.
 */
package com.veldatro.ben10alienrun;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.veldatro.ben10alienrun.graphics.Scene;
import com.veldatro.ben10alienrun.graphics.SkeletonAnimation;
import com.veldatro.ben10alienrun.graphics.SkeletonSheet;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Every string, image, sound and sprite sheet that the code asks for is there and usable. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourcesTest {
	private final Resources res = RuntimeEnvironment.getApplication().getResources();

	@Test
	public void everyStringAndTutorialDialogHasText() throws Exception {
		for (Field field : R.string.class.getFields()) {
			// Every generated string id must resolve to text that is not blank.
			assertFalse(field.getName(), res.getString(field.getInt(null)).trim().isEmpty());
		}
		// Numbers 6, 30 and 31 are skipped. getIdentifier returns 0 for a missing name, so each
		// other number from 1 to 45 must exist.
		for (int i = 1; i <= 45; i++) {
			if (i == 6 || i == 30 || i == 31) continue;
			assertNotEquals("tutorial_" + i, 0, res.getIdentifier("tutorial_" + i, "string", "com.veldatro.ben10alienrun"));
		}
	}

	@Test
	public void everyImageDecodesAndEverySoundOpens() throws Exception {
		for (Field field : R.drawable.class.getFields()) {
			// Drawables ending in _plist are data files, not images, so only a readable first byte
			// is required.
			if (field.getName().endsWith("_plist")) {
				assertTrue(field.getName(), res.openRawResource(field.getInt(null)).read() >= 0);
			} else {
				assertNotNull(field.getName(), BitmapFactory.decodeResource(res, field.getInt(null)));
			}
		}
		for (Field field : R.raw.class.getFields()) {
			try (InputStream sound = res.openRawResource(field.getInt(null))) {
				assertTrue(field.getName(), sound.read() >= 0);
			}
		}
	}

	@Test
	public void everySheetAnimationParsesAndDraws() throws Exception {
		// Scene.scene is static and private, and is read only after a launch. The readiness wait
		// has no time limit.
		Device device = new Device(Device.SCREEN, Collections.<String, String>emptyMap());
		device.waitMs(300);
		Field sceneField = Scene.class.getDeclaredField("scene");
		sceneField.setAccessible(true);
		Scene scene = (Scene) sceneField.get(null);
		while (!scene.isReady()) device.waitMs(100);
		List<SkeletonSheet> sheets = new ArrayList<SkeletonSheet>();
		// Both single SkeletonSheet fields and SkeletonSheet arrays on the scene are collected.
		for (Field field : Scene.class.getDeclaredFields()) {
			field.setAccessible(true);
			if (field.getType() == SkeletonSheet.class) sheets.add((SkeletonSheet) field.get(scene));
			if (field.getType() == SkeletonSheet[].class) sheets.addAll(Arrays.asList((SkeletonSheet[]) field.get(scene)));
		}
		Field animations = SkeletonSheet.class.getDeclaredField("animation_hash");
		animations.setAccessible(true);
		int drawn = 0;
		for (SkeletonSheet sheet : sheets) {
			sheet.load();
			while (sheet.getBitmap() == null) device.waitMs(50);
			for (Map.Entry<?, ?> animation : ((Map<?, ?>) animations.get(sheet)).entrySet()) {
				// Each animation draws at 0.5f onto an 800 by 800 bitmap, with the origin moved to
				// the centre and drawing at half scale.
				Bitmap frame = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(frame);
				canvas.translate(400, 400);
				canvas.scale(0.5f, 0.5f);
				((SkeletonAnimation) animation.getValue()).renderAtFrame(canvas, new Paint(), 0.5f);
				assertTrue(animation.getKey() + " draws nothing", painted(frame));
				drawn++;
			}
		}
		// This pins the totals at 27 sheets and 110 animations.
		assertTrue(sheets.size() == 27 && drawn == 110);
	}

	private static boolean painted(Bitmap frame) {
		// Only every fourth pixel in each direction is sampled, which is 40000 of the 640000
		// pixels on 800 by 800. Any alpha above 0 counts as drawn.
		for (int y = 0; y < frame.getHeight(); y += 4)
			for (int x = 0; x < frame.getWidth(); x += 4)
				if (Color.alpha(frame.getPixel(x, y)) > 0) return true;
		return false;
	}
}

/*
 * Stand-in for the PlayHaven ads SDK: the full-screen activity that shows a loaded placement.
 * Placements here never load, so nothing starts it.
 */
package com.playhaven.android.view;

import android.content.Context;
import android.content.Intent;

import com.playhaven.android.Placement;

public class FullScreen {
	public static Intent createIntent(Context context, Placement placement) {
		return new Intent(context, FullScreen.class);
	}
}

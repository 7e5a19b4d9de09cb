/*
 * Stand-in for the PlayHaven ads SDK: a placement has no content here, so preloading it reports
 * contentFailed to its listener.
 */
package com.playhaven.android;

import android.content.Context;

public class Placement {
	private final String name;
	private PlacementListener listener;

	public Placement(String name) {
		this.name = name;
	}

	public void setListener(PlacementListener listener) {
		this.listener = listener;
	}

	public void preload(Context context) {
		if (listener != null) listener.contentFailed(this, new PlayHavenException("no content for " + name));
	}
}

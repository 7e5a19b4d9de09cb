/*
 * Stand-in for the Flurry analytics SDK: it only logs the session's start and end.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "session started");
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "session ended");
	}
}

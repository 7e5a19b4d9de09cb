/*
 * Stand-in for the PlayHaven ads SDK: the session-open request, which reaches no ad server here.
 */
package com.playhaven.android.req;

import android.content.Context;
import android.util.Log;

public class OpenRequest {
	public void send(Context context) {
		Log.d("PlayHaven", "open request: no ad server");
	}
}

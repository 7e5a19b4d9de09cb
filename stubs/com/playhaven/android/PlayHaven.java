/*
 * Stand-in for the PlayHaven ads SDK: configuring it only checks that the token and secret
 * resources resolve.
 */
package com.playhaven.android;

import android.content.Context;

public final class PlayHaven {
	public static void configure(Context context, int tokenResId, int secretResId) throws PlayHavenException {
		try {
			context.getString(tokenResId);
			context.getString(secretResId);
		} catch (RuntimeException e) {
			throw new PlayHavenException("no token or secret: " + e.getMessage());
		}
	}
}

/*
 * Stand-in for the Pokkt offer SDK: it offers nothing, so no coins are ever granted.
 */
package com.app.pokktsdk;

import android.content.Context;
import android.util.Log;

public final class PokktManager {
	private static PokktManager instance;

	public static synchronized PokktManager getInstance(Context context) {
		if (instance == null) instance = new PokktManager();
		return instance;
	}

	public void getCoins(Context context, String coins, boolean isSecure) {
		Log.d("PokktManager", "no offer for " + coins + " coins");
	}
}

/*
 * Static logging helpers over android.util.Log, switched by two flags: isDebug gates d, e, v and
 * w, while isSDKDebug gates error, debug and warning. Both flags start true and the setters change
 * them at runtime.
 */
package com.veldatro.plugins.pricingtool.utils;

import android.util.Log;

public class RelianceAPILog {

	private static boolean isDebug = true, isSDKDebug = true;
	private static final String TAG = "VeldaTro";

	public static final String TAG_RGA = "VeldaTro_RGA";
	public static final String TAG_PRICING_TOOL = "VeldaTro_PricingTool";

	/**
	 * The TAG parameter hides the class constant, so the message goes under the caller's tag; a
	 * null msg throws NullPointerException.
	 */
	public static void d(String TAG, Object msg) {
		if (isDebug) {
			Log.d(TAG, msg.toString());
		}
	}

	public static void d(Object msg) {
		if (isDebug) {
			Log.d(TAG, msg.toString());
		}

	}

	public static void e(Object msg) {
		if (isDebug) {
			Log.e(TAG, msg.toString());
		}

	}

	public static void v(Object msg) {
		if (isDebug) {
			Log.v(TAG, msg.toString());
		}

	}

	public static void w(Object msg) {
		if (isDebug) {
			Log.w(TAG, msg.toString());
		}

	}

	public static void w(String TAG, Object msg) {
		if (isDebug) {
			Log.w(TAG, msg.toString());
		}

	}

	public static void e(Exception e) {
		if (isDebug) {
			e.printStackTrace();
		}
	}

	/**
	 * tag is not written anywhere; only the stack trace is printed.
	 */
	public static void error(String tag, Exception e) {
		if (isSDKDebug) {
			e.printStackTrace();
		}
	}

	/**
	 * key is ignored; value is logged at debug level under the class tag.
	 */
	public static void debug(String key, Object value) {
		if (isSDKDebug) {
			Log.d(TAG, value.toString());
		}
	}

	/**
	 * Logs with Log.d under the class tag and ignores key.
	 */
	public static void warning(String key, Object value) {
		if (isSDKDebug) {
			Log.d(TAG, value.toString());
		}
	}

	public static void setSDKDebug(boolean value) {
		isSDKDebug = value;
	}

	public static void setDebug(boolean isDebug) {
		RelianceAPILog.isDebug = isDebug;
	}

}

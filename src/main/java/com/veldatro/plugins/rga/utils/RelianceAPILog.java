package com.veldatro.plugins.rga.utils;

import android.util.Log;

/**
 * 	Class for managing Logs
 */
public class RelianceAPILog {

	/**
	 *	Interface defining TAG data members
	 */
	public interface RelianceAPIDebugTags {
		
		public static String TAG_RGA = "VeldaTro_RGA";
		public static String TAG_PRICING_TOOL = "VeldaTro_PricingTool";
	}

	private static final String TAG = "VeldaTro";
	public static final String TAG_RGA = RelianceAPIDebugTags.TAG_RGA;
	public static final String TAG_PRICING_TOOL = RelianceAPIDebugTags.TAG_PRICING_TOOL;

	/**
	 * Both flags start enabled. isDebug gates d, e, v and w, while isSDKDebug separately gates
	 * error, debug and warning, so one can be off while the other is on.
	 */
	public static boolean isDebug = true;
	public static boolean isSDKDebug = true;

	/**
	 * For developers working on SDK
	 * @param tag
	 * @param msg
	 */
	public static void d(String tag, Object msg) {
		if (isDebug) {
			// A null msg throws NullPointerException here, but only while isDebug is true; with
			// logging off, null passes silently.
			Log.d(tag, msg.toString());
		}
	}
	
	/**
	 * For developers working on SDK
	 * @param msg
	 */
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
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * For developers integrating Reliance APIs
	 * @param tag
	 * @param e
	 */
	public static void error(String tag, Exception e) {
		// The tag here comes from the caller, unlike e(Exception), which always logs under TAG.
		if (isSDKDebug) {
			Log.e(tag, e.getMessage());
		}
	}
	
	/**
	 * For developers integrating Reliance APIs
	 * @param tag
	 * @param msg
	 */
	public static void error(String tag, String msg) {
		if (isSDKDebug) {
			Log.e(tag, msg);
		}
	}
	
	/**
	 * Flag can be used for developers both, who are integrating Reliance APIs and who are working on them 
	 * @param tag
	 * @param msg
	 */
	public static void debug(String tag, Object msg) {
		if (isSDKDebug) {
			Log.d(tag, msg.toString());
		}
	}
	
	/**
	 * For developers integrating Reliance APIs
	 * @param tag
	 * @param msg
	 */
	public static void warning(String tag, Object msg) {
		if (isSDKDebug) {
			Log.w(tag, msg.toString());
		}
	}

	/**
	 * Sets whether or not the SDK is in debug mode
	 * @param  SDKDebug
	 */

	public static void setSDKDebug(boolean SDKDebug) {
		// Every logging method reads the flag on each call, so a change applies to all later
		// calls.
		isSDKDebug = SDKDebug;
	}

	/**
	 * Sets whether or not debug logs are enabled
	 * @param  debug
	 */

	public static void setDebug(boolean debug) {
		isDebug = debug;
	}
}

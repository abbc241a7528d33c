/*
 * Passes each tag and message unchanged to the android.util.Log method of the same level, so every
 * log line of the library goes through one place.
 */
package com.ralverio.companionutil;

import android.util.Log;

/**
 * The log helper of the library; each package's LogUtil is this helper under its own name.
 */
public class CompanionUtilLogUtil {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}
}

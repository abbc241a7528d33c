/*
 * Keeps one console guid in the app's default shared preferences under a fixed key, so it survives
 * restarts; get, set and clear each open the preferences anew from the given context and share no
 * other state.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The guid of the console last logged in to, kept across restarts of the app.
 */
public class CompanionUtilConnectedDevice {
	private static final String KEY_GUID = "com_ralverio_companionutil_connected_device";

	/**
	 * "" when there is none.
	 */
	public static String get(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_GUID, "");
	}

	public static void set(Context context, String guid) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_GUID, guid).apply();
	}

	public static void clear(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(KEY_GUID).apply();
	}
}

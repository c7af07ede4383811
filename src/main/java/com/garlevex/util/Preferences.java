/*
 * Reads and writes long and int values in the default SharedPreferences. apply() updates the
 * in-memory values at once and writes to disk in the background, so a read right after a save
 * already sees the new value.
 */
package com.garlevex.util;

import android.content.Context;
import android.preference.PreferenceManager;

/*
 * Values kept in the app's default SharedPreferences; 0 where nothing is stored.
 */
public class Preferences {

	public static long getLong(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, 0);
	}

	public static void saveLong(Context context, String key, long value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).apply();
	}

	public static int getInteger(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
	}

	public static void saveInteger(Context context, String key, int value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
	}
}

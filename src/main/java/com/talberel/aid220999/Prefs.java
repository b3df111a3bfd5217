/*
 * String-only wrapper over the default shared preferences: reads return null when a key is absent,
 * and writes commit before returning, so an immediate read sees them.
 */
package com.talberel.aid220999;

import android.content.Context;
import android.preference.PreferenceManager;

public class Prefs
{
	public static String getKey(Context context, String key)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}

	public static void addKey(Context context, String key, String val)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, val).commit();
	}
}

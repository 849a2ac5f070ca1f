package com.peltadex.android.horizoncalllibrary;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed access to the app's settings, kept in the default SharedPreferences of the application
 * context and keyed by the names in {@link Preference}. A setting never written reads as false, 0
 * or null.
 */
public final class Preferences
{
	private Preferences()
	{
	}

	private static SharedPreferences getPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(Session.getContext());
	}

	public static boolean getBoolean(String key)
	{
		return getPreferences().getBoolean(key, false);
	}

	public static void setBoolean(String key, boolean value)
	{
		getPreferences().edit().putBoolean(key, value).apply();
	}

	public static int getInt(String key)
	{
		return getPreferences().getInt(key, 0);
	}

	public static void setInt(String key, int value)
	{
		getPreferences().edit().putInt(key, value).apply();
	}

	public static long getLong(String key)
	{
		return getPreferences().getLong(key, 0);
	}

	public static void setLong(String key, long value)
	{
		getPreferences().edit().putLong(key, value).apply();
	}

	public static float getFloat(String key)
	{
		return getPreferences().getFloat(key, 0);
	}

	public static void setFloat(String key, float value)
	{
		getPreferences().edit().putFloat(key, value).apply();
	}

	public static String getString(String key)
	{
		return getPreferences().getString(key, null);
	}

	public static void setString(String key, String value)
	{
		getPreferences().edit().putString(key, value).apply();
	}
}

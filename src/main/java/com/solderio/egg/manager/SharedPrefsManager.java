/*
 * Static typed getters and setters over one private SharedPreferences file, each call looking it
 * up from the given Context.
 */
package com.solderio.egg.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All app settings live in the one preferences file "egg_prefs".
 */
public class SharedPrefsManager {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("egg_prefs", Context.MODE_PRIVATE);
    }

    public static String getStringPreference(Context context, String key) {
        // A missing key gives null, not an empty string, so callers must handle null.
        return prefs(context).getString(key, null);
    }

    public static void setStringPreference(Context context, String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // get right after a set already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * Reading a key stored under another type throws ClassCastException rather than returning the
     * default.
     */
    public static int getIntegerPreference(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static void setIntegerPreference(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static float getFloatPreference(Context context, String key, float defaultValue) {
        return prefs(context).getFloat(key, defaultValue);
    }

    public static void setFloatPreference(Context context, String key, float value) {
        prefs(context).edit().putFloat(key, value).apply();
    }
}

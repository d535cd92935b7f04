/*
 * Stores string values in one private preferences file for the app process.
 */
package com.taltator.zalvelin.module;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * AATKit's own preferences, set up by AATKit.init.
 */
public class SharedPreferencesHelper {
    private static final String PREFERENCES_NAME = "aatkit_preferences";
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * init must have run first; before it the preferences field is null.
     */
    public static String read(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public static void write(String key, String value) {
        // apply writes to disk asynchronously, while the new value is visible to read at once.
        preferences.edit().putString(key, value).apply();
    }
}

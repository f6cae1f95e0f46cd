/*
 * Process-wide wrapper around one private SharedPreferences file named "app_preference".
 * getInstance creates the single instance lazily from the application context, so passing an
 * activity does not keep that activity alive. Every write uses commit, which stores synchronously
 * and blocks the calling thread until done.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own shared preferences. A missing string is null, a missing int 0, a missing boolean
 * false.
 */
public class AppPreference {
    private static final String PREFERENCES_NAME = "app_preference";
    private static AppPreference instance;

    private SharedPreferences preferences;

    private AppPreference(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two first calls on different threads cannot create two instances; later
     * calls ignore their context argument.
     */
    public static synchronized AppPreference getInstance(Context context) {
        if (instance == null) instance = new AppPreference(context);
        return instance;
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        // The commit result is dropped here, whereas removeString returns it so callers learn
        // whether the removal was saved.
        preferences.edit().putString(key, value).commit();
    }

    public boolean removeString(String key) {
        return preferences.edit().remove(key).commit();
    }

    public int getInt(String key) {
        // A missing key reads as 0, the same as a stored 0.
        return preferences.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public boolean getBoolean(String key) {
        // A missing key reads as false, the same as a stored false.
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }
}

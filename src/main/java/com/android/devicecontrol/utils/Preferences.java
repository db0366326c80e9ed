/*
 * Reads and writes string and int settings in the application's default shared preferences, opened
 * through DeviceControl.getInstance on every call, so these methods only work once the application
 * has been created.
 */
package com.android.devicecontrol.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.devicecontrol.DeviceControl;

/**
 * Settings kept in the app's default shared preferences.
 */
public class Preferences {

    /**
     * URL of the management server's socket.io endpoint.
     */
    public static final String SERVER_URL = "server_url";

    /**
     * Base URL of the management server's REST API.
     */
    public static final String API_URL = "api_url";

    /**
     * The framework caches the preferences object for each file, so fetching it on every call does
     * not reread the file.
     */
    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(DeviceControl.getInstance());
    }

    public static int getIntPreference(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static void saveIntPreference(String key, int value) {
        // apply updates memory at once and writes to disk in the background, so an immediate read
        // sees the new value, but a process crash can lose it.
        getPreferences().edit().putInt(key, value).apply();
    }

    public static String getStringPreference(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static void saveStringPreference(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }
}

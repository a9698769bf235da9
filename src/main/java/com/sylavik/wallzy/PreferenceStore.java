package com.sylavik.wallzy;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Singleton over the private "session" preferences file; only the first call's Context is used.
 */
class PreferenceStore {
    private static PreferenceStore instance = null;
    private SharedPreferences preferences;

    /**
     * @param  context Context
     * @return PreferenceStore
     */
    public static synchronized PreferenceStore getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceStore();
            instance.preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        }
        return instance;
    }

    /**
     * Insert or Update a Int key-value pair at this time.
     * Happens in bkg so shouldnt block the execution
     * @param  field String
     * @param  value Integer
     */
    void putInt(String field, int value) {
        // apply() updates memory at once and writes to disk in the background.
        preferences.edit().putInt(field, value).apply();
    }

    /**
     * @param  field String
     * @param  value String
     */
    void putString(String field, String value) {
        preferences.edit().putString(field, value).apply();
    }

    /**
     * @param  field String
     * @param  value Boolean
     */
    void putBoolean(String field, Boolean value) {
        preferences.edit().putBoolean(field, value).apply();
    }

    /**
     * Increment the value for this key if exists
     */
    void incrementCounter(String key) {
        // -1 marks a missing key, so a missing key becomes 0, then 1, then 2; a stored -1 is also
        // treated as missing.
        int prevVal = getIntWithDefault(key, -1);
        if (prevVal != -1) {
            preferences.edit().putInt(key, ++prevVal).apply();
        } else {
            preferences.edit().putInt(key, 0).apply();
        }
    }

    /**
     * Get the data from storage.
     * Happens synchronously as its needed at the time
     * @param  field String
     * @return Integer
     */
    int getInt(String field) {
        // Returns -1 for a missing key, the same value incrementCounter treats as missing.
        return preferences.getInt(field, -1);
    }

    /**
     * Get the data from storage.
     * Happens synchronously as its needed at the time
     * @param  field String
     * @return Integer
     */
    int getIntWithDefault(String field, int defaultVal) {
        return preferences.getInt(field, defaultVal);
    }

    /**
     * @param  field String
     * @return String
     */
    public String getString(String field, String defaultVal) {
        return preferences.getString(field, defaultVal);
    }

    /**
     * @param  field String
     * @return Boolean
     */
    Boolean getBoolean(String field, Boolean defaultVal) {
        return preferences.getBoolean(field, defaultVal);
    }

    /**
     * @param key String
     */
    boolean contains(String key) {
        return preferences.contains(key);
    }
}

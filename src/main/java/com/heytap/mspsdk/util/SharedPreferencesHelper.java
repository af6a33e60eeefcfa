/*
 * Wraps one SharedPreferences file with typed getters and setters. Every write goes through a
 * single editor made in the constructor, and nothing reaches the file until apply is called.
 */
package com.heytap.mspsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared Preferences Helper: reads one preference file; writes gather in its editor until apply.
 *
 */
public class SharedPreferencesHelper {
    private final SharedPreferences sp;
    private final SharedPreferences.Editor editor;

    public SharedPreferencesHelper(Context context, String name, int mode) {
        sp = context.getSharedPreferences(name, mode);
        // Changes made through this one editor stay invisible to the getters until apply runs.
        editor = sp.edit();
    }

    public Map<String, Object> getAll() {
        // Copies the map, so callers can change the result without touching the preferences' own
        // map.
        return new HashMap<>(sp.getAll());
    }

    public long getValue(String key, long defValue) {
        return sp.getLong(key, defValue);
    }

    public String getValue(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public void putValue(String key, long value) {
        editor.putLong(key, value);
    }

    public void putValue(String key, String value) {
        editor.putString(key, value);
    }

    public void removeValue(String key) {
        editor.remove(key);
    }

    public void apply() {
        editor.apply();
    }
}

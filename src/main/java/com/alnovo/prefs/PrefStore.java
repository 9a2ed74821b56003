/*
 * Reads and writes boolean flags in the private SharedPreferences file named after the package
 * plus "_preferences".
 */
package com.alnoVo.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags kept in the app's default preferences.
 */
public class PrefStore {
    private final SharedPreferences prefs;

    public PrefStore(Context context) {
        this.prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        // apply() writes to disk in the background, but the new value is readable at once.
        prefs.edit().putBoolean(key, value).apply();
    }
}

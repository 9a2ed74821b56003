/*
 * Wraps Android SharedPreferences in static typed getters and setters. Each overload either names
 * a preferences file or falls back to DEFAULT_FILE, and all of them funnel into the getX and putX
 * methods, which open the file through prefs. Because writes use apply, a read right after a put
 * in the same process already sees the new value, while the disk write finishes later.
 */
package com.garrofen.utils.prefs;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in the app's SharedPreferences. Calls without a file name use DEFAULT_FILE;
 * PACKAGE_PREFS holds one key per reported package. Values are applied asynchronously.
 */
public class SharedPrefs {
    /**
     * The file name used by every call that gives none; values stored earlier stay in the file
     * under this name, so another name would not find them.
     */
    public static final String DEFAULT_FILE = "com.xmodlite_preferences";
    public static final String PACKAGE_PREFS = "PACKAGE_PREFS";
    /** Value of "BASE_USER_URL_BY_SERVER" until the server hands out another one. */
    public static final String DEFAULT_BASE_USER_URL = "https://api.service.example";

    /**
     * Looks the file up through the current Application on every call, so a running application is
     * a precondition; MODE_PRIVATE keeps the file to this app.
     */
    private static SharedPreferences prefs(String file) {
        return ActivityThread.currentApplication().getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    /**
     * The type of def picks the typed method: get(key, 5) reads an int, get(key, 5L) a long and
     * get(key, "5") a String.
     */
    public static String get(String key, String def) { return getString(key, def, DEFAULT_FILE); }
    public static String get(String key, String def, String file) { return getString(key, def, file); }
    public static int get(String key, int def) { return getInt(key, def, DEFAULT_FILE); }
    public static int get(String key, int def, String file) { return getInt(key, def, file); }
    /**
     * The long and boolean forms take no file and read DEFAULT_FILE.
     */
    public static long get(String key, long def) { return getLong(key, def); }
    public static boolean get(String key, boolean def) { return getBoolean(key, def); }

    public static void put(String key, String value) { putString(key, value, DEFAULT_FILE); }
    public static void put(String key, String value, String file) { putString(key, value, file); }
    public static void put(String key, int value) { putInt(key, value, DEFAULT_FILE); }
    public static void put(String key, int value, String file) { putInt(key, value, file); }
    public static void put(String key, long value) { putLong(key, value, DEFAULT_FILE); }
    public static void put(String key, boolean value) { putBoolean(key, value, DEFAULT_FILE); }

    public static void putValue(String key, String value) { putString(key, value, DEFAULT_FILE); }

    /**
     * A missing key gives the empty string, not null.
     */
    public static String getString(String key) { return getString(key, "", DEFAULT_FILE); }
    public static String getString(String key, String def) { return getString(key, def, DEFAULT_FILE); }
    public static String getString(String key, String def, String file) {
        // If the key holds a value of another type, SharedPreferences throws ClassCastException
        // instead of returning def.
        return prefs(file).getString(key, def);
    }

    public static void putString(String key, String value) { putString(key, value, DEFAULT_FILE); }
    public static void putString(String key, String value, String file) {
        // apply changes the in-memory values at once and writes the file in the background, so a
        // process killed before the write can lose the value.
        prefs(file).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key) { return getBoolean(key, false, DEFAULT_FILE); }
    public static boolean getBoolean(String key, boolean def) { return getBoolean(key, def, DEFAULT_FILE); }
    public static boolean getBoolean(String key, boolean def, String file) {
        return prefs(file).getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value) { putBoolean(key, value, DEFAULT_FILE); }
    public static void putBoolean(String key, boolean value, String file) {
        prefs(file).edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int def) { return getInt(key, def, DEFAULT_FILE); }
    public static int getInt(String key, int def, String file) { return prefs(file).getInt(key, def); }

    public static void putInt(String key, int value) { putInt(key, value, DEFAULT_FILE); }
    public static void putInt(String key, int value, String file) {
        prefs(file).edit().putInt(key, value).apply();
    }

    /**
     * Takes no file name and reads DEFAULT_FILE only.
     */
    public static long getLong(String key, long def) { return prefs(DEFAULT_FILE).getLong(key, def); }

    public static void putLong(String key, long value) { putLong(key, value, DEFAULT_FILE); }
    public static void putLong(String key, long value, String file) {
        prefs(file).edit().putLong(key, value).apply();
    }

    /**
     * Removing a key that is not there leaves the stored values as they were.
     */
    public static void remove(String key, String file) {
        prefs(file).edit().remove(key).apply();
    }
}

/*
 * Robolectric tests of which preferences file SharedPrefs writes to. Calls without a file argument
 * must read what was written to DEFAULT_FILE, which the app stores as "com.xmodlite_preferences".
 * PACKAGE_PREFS keys go to a separate file named PACKAGE_PREFS.
 */
package com.garrofen.utils.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefsTest {

    /**
     * This opens the named file directly, bypassing SharedPrefs, to see where a value really
     * landed.
     */
    private SharedPreferences file(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void callsWithoutAFileUseTheDefaultFile() {
        // DanMuKuService writes the game to DEFAULT_FILE and reads part of it back without a file
        SharedPrefs.put("INIT_SERVICE_GAME_SPEED_WORDING", "x2", SharedPrefs.DEFAULT_FILE);
        SharedPrefs.put("INIT_SERVICE_GAME_UID", 7, SharedPrefs.DEFAULT_FILE);
        assertEquals("x2", SharedPrefs.get("INIT_SERVICE_GAME_SPEED_WORDING", ""));
        assertEquals(7, SharedPrefs.get("INIT_SERVICE_GAME_UID", -1));
        SharedPrefs.putBoolean("IS_SHARE_AFTER_CAPTURING_OPEND", false, SharedPrefs.DEFAULT_FILE);
        // The default is true, so reading false proves the write reached this file.
        assertFalse(file("com.xmodlite_preferences").getBoolean("IS_SHARE_AFTER_CAPTURING_OPEND", true));
    }

    @Test
    public void packageKeysLiveInTheirOwnFile() {
        SharedPrefs.put("com.game.one", "com.game.one", SharedPrefs.PACKAGE_PREFS);
        assertEquals("com.game.one", file("PACKAGE_PREFS").getString("com.game.one", null));
        // A key written to PACKAGE_PREFS must not show up in the default file.
        assertNull(SharedPrefs.get("com.game.one", null));
        SharedPrefs.remove("com.game.one", SharedPrefs.PACKAGE_PREFS);
        // remove needs the same file argument as put to reach the key.
        assertNull(SharedPrefs.get("com.game.one", null, SharedPrefs.PACKAGE_PREFS));
    }
}

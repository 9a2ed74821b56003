/*
 * Tests the speed switch in the More tab, hosted in a plain FragmentActivity. On the first
 * switch-on a dialog appears, and only clicking its cc sets GameSpeedSwitchIsOpen and writes the
 * packages of MyGameFragment's static game list to speedm.json. Switching off clears both. The
 * next switch-on shows no new dialog and writes the file directly. Saving an empty list deletes
 * the file.
 */
package com.alnoVo.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.alnoVo.Model.AppInfo2;
import com.alnoVo.fragment.MoreFragment;
import com.alnoVo.fragment.MyGameFragment;
import com.garrofen.utils.prefs.SharedPrefs;
import com.xmodlite.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** The accelerator switch in the More tab's header: asks once, then writes or removes My Games' speed filter. */
@RunWith(RobolectricTestRunner.class)
public class GameSpeedSwitchTest {
    /**
     * Filter file in the app's data directory. Its JSON holds a packages array.
     */
    private static final File FILTER = new File("/data/data/com.xmodlite/xx-filter/speedm.json");

    @Test
    public void switchAsksOnceThenWritesAndRemovesTheSpeedFilter() throws Exception {
        ArrayList<AppInfo2> games = new ArrayList<>();
        games.add(game("com.example.castleclash"));
        // The null entry must be skipped, so the written array holds only the two packages, in
        // list order.
        games.add(null);
        games.add(game("com.example.farmstory"));
        // gameList is static, so it is filled before MoreFragment is added.
        MyGameFragment.gameList = games;
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MoreFragment()).commitNow();
        View speedSwitch = host.findViewById(R.id.l7);

        speedSwitch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        // The preference stays false while the dialog is only shown.
        assertFalse(SharedPrefs.getBoolean("GameSpeedSwitchIsOpen", false));
        ask.findViewById(R.id.cc).performClick();
        assertTrue(SharedPrefs.getBoolean("GameSpeedSwitchIsOpen", false));
        assertEquals("[\"com.example.castleclash\",\"com.example.farmstory\"]",
                new JSONObject(Files.readString(FILTER.toPath())).getJSONArray("packages").toString());

        speedSwitch.performClick();
        assertFalse(SharedPrefs.getBoolean("GameSpeedSwitchIsOpen", false));
        assertFalse(FILTER.exists());

        // The latest dialog is still the first one, yet the file exists, so no second confirmation
        // was needed.
        speedSwitch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(ask, ShadowDialog.getLatestDialog());
        assertTrue(FILTER.exists());
        games.clear();
        // An empty list deletes the file instead of writing an empty array.
        com.alnoVo.Widget.GameSpeedSwitch.saveSpeedFilter(games);
        assertFalse(FILTER.exists());
    }

    private static AppInfo2 game(String pkg) {
        AppInfo2 game = new AppInfo2();
        game.setPackageName(pkg);
        return game;
    }
}

/*
 * Robolectric tests that drive the app from the launcher to the main screen through the PhoneStart
 * helper, which opens screens, follows started activities and taps views by text. Each test starts
 * from the same setup: Jobs.server() runs first, MainActivity.isActive is cleared and a
 * first-start key is stored, so that start() reaches MainActivity as a later launch. From there
 * the tests check three things: the tab switching with its analytics events, the promotion pop-up
 * and the rating prompt at launch, and the restart that follows a language change.
 */
package com.alnoVo.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentManager;
import android.widget.ListView;

import com.alnoVo.DialogView.BannerActivityDialogActivity;
import com.alnoVo.DialogView.RatingDialog;
import com.alnoVo.Jobs;
import com.garrofen.utils.prefs.SharedPrefs;
import com.tendcloud.tenddata.TCAgent;
import com.xmodlite.R;
import com.xmodlite.start.PhoneStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One PhoneStart per test instance; it holds the activity stack that open, follow, tap and top
     * work on.
     */
    private final PhoneStart phone = new PhoneStart();

    @Before
    public void server() throws Exception {
        // isActive is a static field of MainActivity, so it is set here for each test instead of
        // relying on whatever value an earlier test left.
        Jobs.server();
        MainActivity.isActive = false;
        // With a first-start value already stored, the launch counts as a later start, the case
        // start() is written for.
        SharedPrefs.putString(SplashActivity.firstStartKey, "1.0");
    }

    /** A later start, from the launcher to the main screen; the promotion pop-up is closed. */
    private MainActivity start() throws Exception {
        phone.open(phone.launcher(), -1);
        phone.follow();
        // The promotion pop-up may or may not come up; when it does, tapping OK and following
        // again returns to MainActivity.
        if (phone.top() instanceof BannerActivityDialogActivity) {
            phone.tap("OK");
            phone.follow();
        }
        return (MainActivity) phone.top();
    }

    private static int events(String event) {
        // Counts how often the event appears among everything TCAgent has recorded, so a
        // before/after difference isolates one click.
        return Collections.frequency(TCAgent.getEvents(), event);
    }

    /**
     * True only when the fragment tagged "tab" + tab is visible and neither of the other two is; a
     * fragment that was never added counts as not visible.
     */
    private static boolean shows(MainActivity main, int tab) {
        FragmentManager fm = main.getSupportFragmentManager();
        for (int i = 0; i < 3; i++) {
            if ((fm.findFragmentByTag("tab" + i) != null && fm.findFragmentByTag("tab" + i).isVisible()) != (i == tab)) return false;
        }
        return true;
    }

    @Test
    public void tabsShowTheirScreenAndReportTheClick() throws Exception {
        MainActivity main = start();
        assertTrue(shows(main, 0));
        String[] tabs = {"My Games", "Mods", "More"};
        String[] reports = {"Xmodgames_APP_Click_MyGame", "Xmodgames_APP_Click_Mod", "Xmodgames_APP_Click_More"};
        // The order 1, 2, 0 ends on the first tab again, so returning to a tab that was hidden is
        // checked too.
        for (int i : new int[] {1, 2, 0}) {
            int before = events(reports[i]);
            Screens.tap(main, tabs[i]);
            assertTrue(tabs[i], shows(main, i));
            assertEquals(before + 1, events(reports[i]));
        }
    }

    @Test
    public void startPopsUpThePromotionAsksForARatingOnTheNinthStartAndBackLeaves() throws Exception {
        phone.open(phone.launcher(), -1);
        phone.follow();
        // Opening from the launcher without closing anything leaves the promotion on top and shows
        // no dialog such as the rating prompt.
        assertTrue(phone.top() instanceof BannerActivityDialogActivity);
        assertNull(ShadowDialog.getLatestDialog());
        phone.closeAll();

        // Storing 8 launches makes the start() below the ninth, which the rating dialog check
        // expects.
        SharedPrefs.put("RATING_LAUNCH_TIME", 8);
        MainActivity main = start();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RatingDialog);

        // Back shows the day's exit ad instead of leaving; the next Back leaves.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void languageChangeRestartsTheMainScreenInTheNewLanguage() throws Exception {
        MainActivity main = start();
        phone.tap("More");
        phone.follow();
        phone.tap("Language");
        phone.follow();
        assertTrue(phone.top() instanceof LanguageSettingActivity);
        // The second language (es); the list's first row is its pull header.
        ((ListView) phone.top().findViewById(R.id.ax)).performItemClick(null, 2, 0);
        // R.id.av is the confirm button, which applies the picked language and leads back to a new
        // main screen.
        phone.top().findViewById(R.id.av).performClick();
        phone.follow();

        MainActivity restarted = (MainActivity) phone.top();
        // A new instance, not the old one resumed, proves the main screen was recreated with the
        // new locale.
        assertNotSame(main, restarted);
        assertEquals("es", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(shows(restarted, 0));
    }
}

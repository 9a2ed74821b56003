/*
 * Tests ExternAdManager's launch ad, exit ad and ad switches against a remote config cached in the
 * extern_ad preferences. config() writes the JSON with the current minute as its fetch time, so
 * the manager takes it as fresh. newManager() builds a manager by reflection, as a restart would.
 * loadAds() runs onAppStart and then drains the main looper. Launch counts and the exit day live
 * in the same preferences, which lets the tests read them and lets them survive a new manager.
 */
package com.alnoVo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.alnoVo.Jobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ExternAdManagerTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("extern_ad", Context.MODE_PRIVATE);

    /** A manager as a new process makes it (the singleton outlives a test). */
    private static ExternAdManager newManager() throws Exception {
        Constructor<ExternAdManager> c = ExternAdManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    /** The cached remote config, fetched just now, so that no fetch replaces it. */
    private void config(String json) {
        // The fetch time is stored as whole minutes since the epoch, cast to int.
        prefs.edit().putString("key_config_str", json)
                .putInt("key_config_get_time", (int) (System.currentTimeMillis() / 60000)).commit();
    }

    private static void loadAds(ExternAdManager ads) {
        ads.onAppStart();
        // Idling the main looper runs any work onAppStart queued there before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchAdEveryFrequencyThLaunchOnlyWhenLoaded() throws Exception {
        // Frequency 3 puts the launch ad on every third counted launch.
        config("{\"LM_LaunchApp\":{\"control\":\"1\",\"AppKey\":\"K\",\"frequency\":\"3\"},\"XM_AD_Controll\":{\"updateInterval\":\"600\"}}");
        ExternAdManager ads = newManager();
        // Not loaded yet: the third launch shows nothing and is not counted.
        assertFalse(ads.onAppLaunched());
        assertFalse(ads.onAppLaunched());
        assertFalse(ads.onAppLaunched());
        // Launches 1 and 2 were counted. The third would have been the ad slot, but no ad was
        // loaded, so it was not counted and the slot stays open.
        assertEquals(2, prefs.getInt("key_today_launch_times", 0));

        loadAds(ads);
        assertTrue(ads.onAppLaunched());
        assertFalse(ads.onAppLaunched());
        assertFalse(ads.onAppLaunched());
        // Counts 3, 4 and 5: the ad showed on 3, a multiple of the frequency, and not on 4 or 5.
        assertEquals(5, prefs.getInt("key_today_launch_times", 0));
        // The count survives a restart: the sixth launch is the next slot.
        ads = newManager();
        loadAds(ads);
        // The stored count is 5, so this launch is count 6, again a multiple of 3, and shows the
        // ad.
        assertTrue(ads.onAppLaunched());
    }

    @Test
    public void exitAdOnceADay() throws Exception {
        config("{\"LM_XM_Exit\":{\"control\":\"1\",\"AppKey\":\"E\"},\"XM_AD_Controll\":{\"updateInterval\":\"600\"}}");
        ExternAdManager ads = newManager();
        // With no ad loaded, the exit ad fails and no day is recorded, so the default 0 stays.
        assertFalse(ads.tryShowExitAd());
        assertEquals(0, prefs.getInt("key_exit_record_day", 0));

        loadAds(ads);
        assertTrue(ads.tryShowExitAd());
        loadAds(ads);
        // The first show recorded today, so a second try the same day is refused even after a
        // fresh load.
        assertFalse(ads.tryShowExitAd());

        // Setting the record to the previous day of the year makes today count as a new day.
        prefs.edit().putInt("key_exit_record_day", Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1).commit();
        assertTrue(ads.tryShowExitAd());
    }

    @Test
    public void serverAdControlAppliesFromTheNextStart() throws Exception {
        Jobs.server();
        ExternAdManager ads = newManager();
        // No config has been cached yet, so the built-in setting leaves the exit ad on.
        assertTrue(ads.isEnabled("LM_XM_Exit"));
        // Waits until the server's config is stored; the manager already running keeps its
        // settings.
        Jobs.idleUntil(() -> prefs.contains("key_config_str"));

        // Only a new manager, as on the next start, reads the stored config.
        ads = newManager();
        assertFalse(ads.isEnabled("LM_XM_Exit"));
        assertFalse(ads.isEnabled("FB_MyGame_Banner"));
        assertEquals("STANDIN_FB_MOD_TOP", ads.getPlacementId("FB_Mod_Top"));
        assertEquals(7, ads.getFrequency("LM_LaunchApp"));
        // Keys the server leaves out keep the built-in settings.
        assertEquals("FB_PLACEMENT_ID_3", ads.getPlacementId("FB_MyGame_Lucky"));
    }

    @Test
    public void aLoopMeLoadFailureSwitchesLoopMeOffForTheDay() throws Exception {
        config("{\"LM_LaunchApp\":{\"control\":\"1\"},\"XM_AD_Controll\":{\"updateInterval\":\"600\"}}");
        // The day flag starts available. After one load with the launch ad switched on, it reports
        // unavailable for the rest of the day.
        assertTrue(DayFlagStore.isAvailable(RuntimeEnvironment.getApplication()));
        loadAds(newManager());
        assertFalse(DayFlagStore.isAvailable(RuntimeEnvironment.getApplication()));
    }
}

/*
 * Tests app start-up through PhoneStart, which opens the launcher intent and follows the
 * activities it starts. It covers first start, routing by stored version between splash, guide and
 * main screen, daily statistics recorded through TCAgent, network splash ads fetched by the main
 * screen, and push notification targets. Before each test the server is prepared and
 * MainActivity.isActive and the splash_info file are reset. TCAgent's event counts are compared
 * with counts taken before each action, because the same events may already be present from
 * earlier work.
 */
package com.alnoVo.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.alnoVo.Jobs;
import com.alnoVo.View.Base.NewBaseDetailActivity;
import com.garrofen.utils.prefs.SharedPrefs;
import com.tendcloud.tenddata.TCAgent;
import com.xmodlite.R;
import com.xmodlite.start.PhoneStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on each launch; the previous one is closed first.
     */
    private PhoneStart phone;

    @Before
    public void server() throws Exception {
        Jobs.server();
        // Statics outlive the screens of earlier tests in this sandbox.
        MainActivity.isActive = false;
        new File("/data/data/com.xmodlite/splash_info").delete();
    }

    /** Starts the app from its launcher (with the intent's extras) and follows it. */
    private Activity launch(Intent extras) throws Exception {
        // Closing the previous PhoneStart makes each launch start from an empty stack.
        if (phone != null) phone.closeAll();
        phone = new PhoneStart();
        Intent launcher = phone.launcher();
        if (extras != null) launcher.putExtras(extras);
        phone.open(launcher, -1);
        phone.follow();
        // The screen under any pop-up (the promotions' one comes at the main screen's start).
        return phone.stack.get(0).get();
    }

    /**
     * Counts how often one exact event string, such as "Xmodgames_Push_LaunchApp_PushID 7", was
     * recorded.
     */
    private static int events(String event) {
        return Collections.frequency(TCAgent.getEvents(), event);
    }

    /**
     * With no stored version, the splash leads to the guide and stores 1.0 as the first-start
     * value. Tapping Start then reaches an active main screen.
     */
    @Test
    public void firstStartShowsTheGuideThenTheMainScreen() throws Exception {
        assertTrue(launch(null) instanceof SplashActivity);
        assertTrue(phone.top() instanceof GuideActivity);
        assertEquals("1.0", SharedPrefs.getString(SplashActivity.firstStartKey, "0"));

        phone.tap("Start");
        phone.follow();
        assertTrue(phone.stack.get(0).get() instanceof MainActivity);
        assertTrue(MainActivity.isActive);
    }

    /**
     * A stored 1.0 goes straight to the main screen. An older 0.9 goes through splash and guide
     * like a first start and is raised to 1.0.
     */
    @Test
    public void routesByTheStoredVersion() throws Exception {
        SharedPrefs.putString(SplashActivity.firstStartKey, "1.0");
        assertTrue(launch(null) instanceof MainActivity);

        SharedPrefs.putString(SplashActivity.firstStartKey, "0.9");
        assertTrue(launch(null) instanceof SplashActivity);
        assertTrue(phone.top() instanceof GuideActivity);
        assertEquals("1.0", SharedPrefs.getString(SplashActivity.firstStartKey, "0"));
    }

    @Test
    public void reportsLanguageStoreFacebookAndRootOnceADay() throws Exception {
        SharedPrefs.putString(SplashActivity.firstStartKey, "1.0");
        String[] reports = {"Xmodgames_Language_Launch -1", "Xmodgames_APP_Intall_Googleplay 0",
                "Xmodgames_APP_Intall_Facebook 0", "Xmodgames_APP_Android_Root 0"};
        int[] before = new int[reports.length];
        for (int i = 0; i < reports.length; i++) before[i] = events(reports[i]);

        // Each launch waits for STATISTICS_ROOT_UPLOAD_TIME to be set. The second launch falls on
        // the same day, so it must add none of the reports.
        for (int start = 0; start < 2; start++) {
            launch(null);
            Jobs.idleUntil(() -> SharedPrefs.getLong("STATISTICS_ROOT_UPLOAD_TIME", 0) > 0);
        }
        // The report string is the failure message, naming the event whose count is off.
        for (int i = 0; i < reports.length; i++) assertEquals(reports[i], before[i] + 1, events(reports[i]));
    }

    @Test
    public void networkSplashShowsAfterTheMainScreenFetchedItAndSkipsOrOpensItsTarget() throws Exception {
        SharedPrefs.putString(SplashActivity.firstStartKey, "1.0");
        launch(null);
        // The first launch only fetches the splash data. Splashes appear from the next launch on,
        // once SPLASH_PULL_TIME is set.
        Jobs.idleUntil(() -> SharedPrefs.get("SPLASH_PULL_TIME", 0L) > 0);

        // 501 (a game's, with skip) shows first; skip goes on to the main screen.
        phone.closeAll();
        phone.open(phone.launcher(), -1);
        Activity splash = phone.top();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.wf).getVisibility());
        // Count taken before clicking wg, which must add exactly one skip event for splash_501.
        int skips = events("Xmodgames_AD_Flash_Click_Skip splash_501");
        splash.findViewById(R.id.wg).performClick();
        phone.follow();
        assertEquals(skips + 1, events("Xmodgames_AD_Flash_Click_Skip splash_501"));
        assertTrue(phone.stack.get(0).get() instanceof MainActivity);

        // 502 (a page's, no skip) opens its page outside the app.
        phone.closeAll();
        phone.open(phone.launcher(), -1);
        assertEquals(View.GONE, phone.top().findViewById(R.id.wg).getVisibility());
        phone.top().findViewById(R.id.wf).performClick();
        // The outside page is started from the application context, so that start is recorded on
        // the application's shadow.
        assertEquals("http://www.vendor.example/farmweek.html", shadowOf(app).peekNextStartedActivity().getDataString());

        // 501 again: its image opens the game's detail.
        phone.closeAll();
        phone.open(phone.launcher(), -1);
        phone.top().findViewById(R.id.wf).performClick();
        phone.follow();
        assertTrue(phone.top() instanceof NewBaseDetailActivity);
        assertNotNull(Screens.find(phone.top().getWindow().getDecorView(), "Castle Clash Demo"));
    }

    @Test
    public void pushNotificationOpensItsTarget() throws Exception {
        // A type 1 push with a package opens that game's detail, and the push id event must be
        // recorded once.
        Intent push = new Intent().putExtra("NOTIFICATION_ID", 7L).putExtra("NOTIFICATION_EXTRA",
                "{\"type\":1,\"app_name\":\"Castle Clash Demo\",\"pkg_name\":\"com.example.castleclash\"}");
        int launches = events("Xmodgames_Push_LaunchApp_PushID 7");
        launch(push);
        assertTrue(phone.top() instanceof NewBaseDetailActivity);
        assertNotNull(Screens.find(phone.top().getWindow().getDecorView(), "Castle Clash Demo"));
        assertEquals(launches + 1, events("Xmodgames_Push_LaunchApp_PushID 7"));

        // While the main screen runs, a push only opens its target: here a page outside the app.
        SharedPrefs.putString(SplashActivity.firstStartKey, "1.0");
        launch(null);
        // The launcher intent is opened again on top of the running main screen. The type 6 URL
        // must be the next activity started.
        phone.open(phone.launcher().putExtra("NOTIFICATION_EXTRA", "{\"type\":6,\"url\":\"http://www.vendor.example/news\"}"), -1);
        assertEquals("http://www.vendor.example/news", shadowOf(app).peekNextStartedActivity().getDataString());
    }
}

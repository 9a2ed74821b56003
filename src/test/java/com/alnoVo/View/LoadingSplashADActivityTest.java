/*
 * Tests LoadingSplashADActivity, which reads a type, a package and an activity id from its intent,
 * starts the matching screen and finishes. Types 1, 2 and 4 open the detail page with the loaded
 * item in LinkLauncher's shared launch state; type 2 also sets isFromMod. Type 3 with id 401 opens
 * the promotion dialog. An unknown package or id, or type 7, starts nothing.
 */
package com.alnoVo.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alnoVo.DialogView.BannerActivityDialogActivity;
import com.alnoVo.Jobs;
import com.alnoVo.View.Base.NewBaseDetailActivity;
import com.alnoVo.ad.LinkLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The target of a splash ad or a push: what it opens for each kind (KEY_SPLASH_AD_TYPE). */
@RunWith(RobolectricTestRunner.class)
public class LoadingSplashADActivityTest {

    @Before
    public void server() throws Exception {
        Jobs.server();
    }

    /**
     * Sets all four extras and runs queued work until the screen finishes. KEY_APP_NAME is always
     * x, so the names asserted later come from the looked-up data.
     */
    private static Activity open(int type, String pkg, int activityId) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoadingSplashADActivity.class)
                .putExtra("KEY_SPLASH_AD_TYPE", type).putExtra("KEY_APP_NAME", "x").putExtra("KEY_PKG_NAME", pkg)
                .putExtra("KEY_ACTIVITY_ID", activityId);
        final Activity screen = Robolectric.buildActivity(LoadingSplashADActivity.class, intent).setup().get();
        Jobs.idleUntil(screen::isFinishing);
        return screen;
    }

    private static String started(Activity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Reduces the intent to its class name, with " mod" appended when isFromMod is true, so
        // one comparison checks both. It returns null when nothing was started.
        return next == null ? null : next.getComponent().getClassName() + (next.getBooleanExtra("isFromMod", false) ? " mod" : "");
    }

    @Test
    public void gamesModsAndToolsOpenTheirDetailPage() throws Exception {
        assertEquals(NewBaseDetailActivity.class.getName(), started(open(1, "com.example.castleclash", 0)));
        assertEquals("com.example.castleclash", LinkLauncher.LaunchState.getInstance().getActionInfo().getPackageName());
        // The loaded game must carry assist data.
        assertTrue(LinkLauncher.LaunchState.getInstance().getActionInfo().hasAssist());

        assertEquals(NewBaseDetailActivity.class.getName() + " mod", started(open(2, "com.example.castleclash", 0)));
        assertEquals(NewBaseDetailActivity.class.getName(), started(open(4, "com.example.speedtool", 0)));
        // For type 4, the shared state holds the tool's game entry with its base name.
        assertEquals("Speed Tool", LinkLauncher.LaunchState.getInstance().getActionInfo().getGame().getBaseInfo().getName());
    }

    @Test
    public void aPromotionOpensAsItsLinkSays() throws Exception {
        Activity screen = open(3, null, 401);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(BannerActivityDialogActivity.class.getName(), next.getComponent().getClassName());
        // the dialog reads the promotion's content as bytes
        assertTrue(next.getByteArrayExtra("activity_content_key").length > 0);
    }

    @Test
    public void somethingUnknownOpensNothing() throws Exception {
        // Each case still finishes, because open waits for that, but without starting any
        // activity.
        assertNull(started(open(1, "com.example.unknown", 0)));
        assertNull(started(open(3, null, 999)));
        assertNull(started(open(7, null, 0)));
    }
}

/*
 * Exercises ActivityCenter's refresh from the server, its on-disk cache of serialized
 * CachedActivity lists, and the alerts that present unread activities one at a time. Each test
 * starts with the cache file deleted and the server running. refresh() waits for the refresh
 * broadcast that carries isActivityRefresh true. Shown state is kept per activity id, and
 * confirming the banner dialog marks the activity read and opens its mod's detail page.
 */
package com.alnoVo.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import com.alnoVo.DialogView.BannerActivityDialogActivity;
import com.alnoVo.Jobs;
import com.alnoVo.View.AssistDetailActivity;
import com.alnoVo.ad.LinkLauncher;
import com.garrofen.ResourceIds;
import com.proto.data.ActivityProto.ActivityInfo;
import com.xmodlite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityCenterTest {
    /**
     * The cache file ActivityCenter reads and writes. The first test writes a serialized list here
     * to set up an earlier state.
     */
    private static final File CACHE = new File("/data/data/com.xmodlite/activity_content");
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("activity_info", Context.MODE_PRIVATE);
    private final ActivityCenter center = ActivityCenter.getInstance();

    @Before
    public void clean() throws Exception {
        // The parent directory must exist before the test can write the cache file.
        CACHE.getParentFile().mkdirs();
        CACHE.delete();
        Jobs.server();
    }

    private void refresh() throws InterruptedException {
        // A one-element array lets the anonymous receiver set a flag that the lambda below can
        // read.
        final boolean[] refreshed = new boolean[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshed[0] = intent.getBooleanExtra("isActivityRefresh", false);
            }
        }, new IntentFilter("com.alnoVo.action.refresh.activity"));
        center.refreshActivities();
        // A broadcast whose extra is false does not end the wait; only a true one does.
        Jobs.idleUntil(() -> refreshed[0]);
    }

    private String ids() {
        StringBuilder s = new StringBuilder();
        for (ActivityInfo a : center.getActivities()) s.append(a.getId()).append(' ');
        return s.toString().trim();
    }

    private static ActivityCenter.CachedActivity cached(int id, long end) {
        // The end time is in seconds, the same unit as now in the test below.
        return ActivityCenter.CachedActivity.fromActivity(ActivityInfo.newBuilder().setId(id).setTypeValue(103).setEndTime(end).build());
    }

    @Test
    public void keepsCurrentTypesDropsDeletedAndExpiredAndCachesThem() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        List<ActivityCenter.CachedActivity> old = new ArrayList<>();
        old.add(cached(404, now + 3600)); // ended on the server: it comes as a delete
        old.add(cached(499, now - 1));    // expired here
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(CACHE))) {
            out.writeObject(old);
        }
        // An alert flag for the expired id, which the refresh must remove along with the activity.
        prefs.edit().putBoolean("Activity_Alert_Show_499", true).commit();

        refresh();
        // The server's ids replace the cached ones: 404 came as a delete and 499 ended a second
        // ago, so only 401 to 403 remain.
        assertEquals("401 402 403", ids());
        assertFalse(prefs.contains("Activity_Alert_Show_499"));
        // Nothing new on the server now: the list comes from the cache.
        refresh();
        assertEquals("401 402 403", ids());
    }

    @Test
    public void alertsDialogsUntilReadAndToastsOnce() throws Exception {
        refresh();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // All three refreshed activities start unshown.
        assertTrue(center.hasUnshownActivities());

        center.showAlert(screen);
        // The first alert opens the banner dialog for 401 and passes the activity to it as
        // serialized proto bytes.
        Intent dialog = shadowOf(screen).getNextStartedActivity();
        assertEquals(BannerActivityDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(401, ActivityInfo.parseFrom(dialog.getByteArrayExtra("activity_content_key")).getId());

        // With 401 marked, the next alert, for 402, is a toast instead of a dialog, and it marks
        // 402 shown.
        center.markShown(401);
        center.showAlert(screen);
        // Idles the looper so any posted work runs before the toast is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedCustomToast("Long-press a game to remove it.", ResourceIds.ViewIds.tv_toast));
        assertTrue(center.isShown(402));

        // The last unread activity, 403, opens the dialog again.
        center.showAlert(screen);
        dialog = shadowOf(screen).getNextStartedActivity();
        // The banner dialog's confirm marks it read and opens its mod's detail page.
        Activity banner = Robolectric.buildActivity(BannerActivityDialogActivity.class, dialog).setup().get();
        banner.findViewById(R.id.c5).performClick();
        assertTrue(center.isShown(403));
        assertFalse(center.hasUnshownActivities());
        assertEquals(AssistDetailActivity.class.getName(), shadowOf(banner).getNextStartedActivity().getComponent().getClassName());
        // The detail launch state carries mod uid 1001, the mod that activity 403 points to.
        assertEquals(1001, LinkLauncher.LaunchState.getInstance().getDetailInfo().getUid());
    }
}

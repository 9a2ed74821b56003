/*
 * Exercises the push path in three parts. It checks how SplashActivity routes the payload in
 * NOTIFICATION_EXTRA, how a message broadcast becomes a notification that reopens the splash, and
 * how a bind broadcast updates the stored push tags. route starts a real splash with the payload
 * and flattens the next started intent into a single string that can be compared. The Before step
 * resets the server and phone state so that each test starts fresh.
 */
package com.alnoVo.Receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alnoVo.DanMuKu.upload.UploadRecordManager;
import com.alnoVo.Jobs;
import com.alnoVo.View.SplashActivity;
import com.garrofen.utils.prefs.SharedPrefs;
import com.xmodlite.host.StandInGameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void server() throws Exception {
        Jobs.server();
    }

    /** Where the splash sends a push payload: the screen and its extras. */
    private String route(String payload) {
        // The flattened form is "Screen number pkg activityId". The number is KEY_SPLASH_AD_TYPE,
        // or uid when that extra is absent, or -1 when both are absent.
        Intent intent = new Intent(app, SplashActivity.class).putExtra("NOTIFICATION_EXTRA", payload);
        Intent next = shadowOf(Robolectric.buildActivity(SplashActivity.class, intent).setup().get()).getNextStartedActivity();
        if (next == null) return null;
        // An intent with no component is implicit, so it is shown as its action and data instead.
        if (next.getComponent() == null) return next.getAction() + " " + next.getDataString();
        // Strips everything up to the last dot, keeping only the simple class name.
        String to = next.getComponent().getShortClassName().replaceAll(".*\\.", "");
        return to + " " + next.getIntExtra("KEY_SPLASH_AD_TYPE", next.getIntExtra("uid", -1)) + " "
                + next.getStringExtra("KEY_PKG_NAME") + " " + next.getIntExtra("KEY_ACTIVITY_ID", 0);
    }

    @Test
    public void payloadsRouteByType() {
        String game = ",\"app_name\":\"Castle Clash Demo\",\"pkg_name\":\"com.example.castleclash\"}";
        // Types 1 and 2 keep their number as the ad type, and 3 carries an activity id. Type 4
        // goes to the mod history by uid, 5 becomes ad type 4 with its package, and 6 opens its
        // URL with ACTION_VIEW. Text that is not JSON falls back to the guide.
        assertEquals("LoadingSplashADActivity 1 com.example.castleclash 0", route("{\"type\":1" + game));
        assertEquals("LoadingSplashADActivity 2 com.example.castleclash 0", route("{\"type\":2" + game));
        assertEquals("LoadingSplashADActivity 3 null 401", route("{\"type\":3,\"activity_id\":401}"));
        assertEquals("HistoryPluginActivity 1001 null 0", route("{\"type\":4,\"uid\":1001}"));
        assertEquals("LoadingSplashADActivity 4 com.example.speedtool 0", route("{\"type\":5,\"pkg_name\":\"com.example.speedtool\"}"));
        assertEquals(Intent.ACTION_VIEW + " http://www.vendor.example/x.html", route("{\"type\":6,\"url\":\"http://www.vendor.example/x.html\"}"));
        assertEquals("GuideActivity -1 null 0", route("not json"));
    }

    @Test
    public void aPushMessageIsANotificationThatOpensTheSplash() {
        // The broadcast is addressed to this package only. The long id 7 becomes the notification
        // id that is looked up below.
        app.sendBroadcast(new Intent(PushHelper.ACTION_MESSAGE).setPackage(app.getPackageName()).putExtra("id", 7L)
                .putExtra("title", "New mod").putExtra("description", "Auto Collect 1.1").putExtra("message", "{\"type\":4,\"uid\":1001}"));
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertEquals("New mod", shadowOf(n).getContentTitle().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        // Feeding the saved extra back through route shows that tapping the notification leads
        // where the payload says.
        assertEquals("HistoryPluginActivity 1001 null 0", route(open.getStringExtra("NOTIFICATION_EXTRA")));
    }

    @Test
    public void bindingSyncsTheTagsWhenTheirTimeHasCome() throws Exception {
        StandInGameActivity.install(app, "com.example.castleclash", "Castle Clash Demo", "1.4.2");
        // The next sync time is stored in seconds; setting it 60 s ahead means this first bind
        // must leave the tags empty.
        SharedPrefs.put("BAIDU_PUSH_TAG_NEXT_GET_TIME", (int) (System.currentTimeMillis() / 1000) + 60);
        bind();
        assertEquals("", SharedPrefs.getString("BAIDU_PUSH_TAGS", ""));

        // Zero puts the sync time in the past, so this bind fetches the tags. Afterwards the next
        // sync time is more than 86000 s ahead, about a day.
        SharedPrefs.put("BAIDU_PUSH_TAG_NEXT_GET_TIME", 0);
        bind();
        // The tags combine the channel id given to the bind, the installed game's package as both
        // a game tag and a mod tag, and a guest tag.
        assertEquals("channel_c7,game_com.example.castleclash,guest,mod_com.example.castleclash", SharedPrefs.getString("BAIDU_PUSH_TAGS", ""));
        assertTrue(SharedPrefs.get("BAIDU_PUSH_TAG_NEXT_GET_TIME", 0) > System.currentTimeMillis() / 1000 + 86000);
    }

    /** The push service's bind, then waits for the tasks it queued. */
    private void bind() throws Exception {
        app.sendBroadcast(new Intent(PushHelper.ACTION_BIND).setPackage(app.getPackageName())
                .putExtra("user_id", "u7").putExtra("channel_id", "c7"));
        shadowOf(Looper.getMainLooper()).idle();
        final boolean[] done = new boolean[1];
        // Queues a marker after the bind's work and waits for it to run; this only proves the
        // earlier tasks finished if the executor runs tasks in order.
        UploadRecordManager.getInstance().execute(() -> done[0] = true);
        Jobs.idleUntil(() -> done[0]);
    }
}

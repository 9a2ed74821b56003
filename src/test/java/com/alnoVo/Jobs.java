package com.alnoVo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;

import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.Utility;
import com.alnoVo.View.MainActivity;
import com.alnoVo.ad.ConnectionManager;
import com.alnoVo.ad.ExternAdManager;
import com.alnoVo.download.http.HttpSender;
import com.alnoVo.pkgstate.PackageStateManager;
import com.proto.model.GameProto;
import com.xmodlite.host.StandInGameActivity;
import com.xmodlite.server.StandInServer;
import com.xmodlite.start.PhoneStart;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** What the download and mod jobs' tests share: the stand-in server, the phone's storage, waiting. */
public final class Jobs {
    private static final String PLUGINS = "/data/data/com.xmodlite/app_plugin/";
    private Jobs() {
    }

    /**
     * Starts the stand-in server (once) and points the app at it; a fresh phone: storage mounted, no
     * downloads, no package states, no mod folders, no game started yet.
     */
    public static String server() throws IOException {
        String url = StandInServer.start();
        System.setProperty("xmod.server", url);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (Object key : new ArrayList<Object>(ConnectionManager.getTasks().keySet())) ConnectionManager.remove((String) key);
        PackageStateManager.serverPackageMap.clear();
        // A new phone counts game starts (every seventh shows the launch ad) from nothing.
        try {
            java.lang.reflect.Field launches = ExternAdManager.class.getDeclaredField("launchTimes");
            launches.setAccessible(true);
            launches.setInt(ExternAdManager.getInstance(), 0);
            // FileProvider keeps the folders of the first phone it served; each phone has its own.
            java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        PackageStateManager.upgradeMap.clear();
        Utility.RemoveFile(PLUGINS);
        return url;
    }

    /**
     * A fresh phone (server, as above) with Castle Clash installed, started as a user starts it:
     * the app from its launcher, past the guide and the promotion, then the game's Start in My
     * Games; the overlay's service runs over the game.
     */
    public static PhoneStart gameStartedFromMyGames() throws Exception {
        server();
        Application app = RuntimeEnvironment.getApplication();
        // Statics outlive the phone of an earlier test in this sandbox (on a phone, a game's exit
        // ends the overlay's process).
        MainActivity.isActive = false;
        DanmuViewManager.windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        DanmuViewManager.sHidden = false;
        StandInGameActivity.install(app, "com.example.castleclash", "Castle Clash Demo", "1.4.2");
        PhoneStart phone = new PhoneStart();
        phone.open(phone.launcher(), -1);
        phone.follow();
        for (int i = 0; i < 6 && !(phone.top() instanceof StandInGameActivity); i++) {
            if (!phone.tap("Start")) phone.tap("OK");
            phone.follow();
        }
        assertTrue(phone.top() instanceof StandInGameActivity);
        return phone;
    }

    /** The phone's overlay and screens closed, and nobody logged in (the app keeps its login in accounts.plist). */
    public static void closedAndLoggedOut(PhoneStart phone) {
        phone.closeAll();
        DanmuViewManager.dialogShowing = false;
        loggedOut();
    }

    /** Nobody logged in, in memory or in the file the app keeps its login in. */
    public static void loggedOut() {
        AccountStore.logout(RuntimeEnvironment.getApplication());
        new File("/data/data/com.xmodlite/accounts.plist").delete();
        AccountStore.setLoginData(null);
    }

    /** The server's answer to a request of the app's (as the logged-in user): its data, or the failure's code. */
    public static Object ask(java.util.function.Consumer<com.alnoVo.download.http.ResultCallback> request) {
        java.util.concurrent.atomic.AtomicReference<Object> answer = new java.util.concurrent.atomic.AtomicReference<>();
        request.accept(new com.alnoVo.download.http.ResultCallback() {
            @Override
            public void onSuccess(int code, Object data) {
                answer.set(data == null ? code : data);
            }

            @Override
            public void onFailure(int code, Object data) {
                answer.set(code);
            }
        });
        try {
            idleUntil(() -> answer.get() != null);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return answer.get();
    }

    /** The view (or a list's row, as its adapter makes it) that is wanted; null if none. */
    public static android.view.View find(android.view.View view, java.util.function.Predicate<android.view.View> wanted) {
        if (wanted.test(view)) return view;
        android.widget.Adapter rows = view instanceof android.widget.AdapterView ? ((android.widget.AdapterView<?>) view).getAdapter() : null;
        int n = rows != null ? rows.getCount() : view instanceof android.view.ViewGroup ? ((android.view.ViewGroup) view).getChildCount() : 0;
        for (int i = 0; i < n; i++) {
            android.view.View found = find(rows != null ? rows.getView(i, null, (android.view.ViewGroup) view)
                    : ((android.view.ViewGroup) view).getChildAt(i), wanted);
            if (found != null) return found;
        }
        return null;
    }

    /** A finger pulls the list's end up, after it is scrolled to the end. */
    public static void pullUp(com.alnoVo.Widget.ExListView.ExListView list) {
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        list.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 100, 600, 0));
        list.onTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 100, 100, 0));
        list.onTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, 100, 100, 0));
    }

    /** The MD5 of a download URL in hex: the key of its download. */
    public static String md5(String url) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8))));
    }

    /** Runs the main looper until done holds (background downloads and requests), at most 10 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The Mods tab's row of a game's mod, as the server lists it. */
    public static GameProto.SoftData modRow(String pkg, int uid) throws IOException {
        byte[] reply = HttpSender.post("https://api.apphub.example/datalist.php",
                GameProto.SoftListRequest.newBuilder().setFrom(0).setTo(20).build().toByteArray());
        for (GameProto.SoftData row : GameProto.SoftListResponse.parseFrom(reply).getSoftDataList()) {
            if (row.getPackageName().equals(pkg) && row.getAssist().getUid() == uid) return row;
        }
        throw new AssertionError("no mod " + uid + " for " + pkg);
    }

    /** A mod's folder, which the game side reads. */
    public static File pluginDir(int uid) {
        return new File(PLUGINS + uid);
    }
}

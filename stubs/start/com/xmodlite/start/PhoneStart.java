// Start program: plays the phone's part in Robolectric. It starts the stand-in server, points the
// app at it (xmod.server), launches the activity that the manifest's LAUNCHER intent names, runs the
// main looper, starts each activity the app starts (closing those that finish), and prints what
// each screen shows: the activity, its visible texts and its list rows. The user's taps come from
// -Dtaps (visible texts, in order; default "Start,OK,Mods,More": the guide's button, the promotion
// pop-up's button, then two tabs). A game the app starts opens as a screen, its process running in
// the front; a service the app starts is created and started with the app's intent, and the
// windows it adds to the WindowManager (the in-game overlay) are printed after the screen, as
// "== window <class>". A tap may also name such a window by its class (ControlFloatView: the
// overlay's ball); taps reach the overlay's windows before the screen under them. As the platform,
// the phone has storage with room free, creates a service the app binds and hands it its binder,
// and allows the screen capture the app asks for (StandInScreenCapture); its media recorder writes
// what it recorded (StandInMediaRecorder); its media store lists the pictures on its storage
// (StandInMediaStore); its screencap tool (/system/bin/screencap, written here)
// copies the screen as the phone last drew it. -Dprefs=key=true,... sets switches the app reads
// from its preferences; -Dapps=package=Label,... installs other apps on the phone beside the game.
// Run: mvn -B test -Dtest=PhoneStart   (a runner, not a test: surefire runs it only when named)
package com.xmodlite.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.xmodlite.host.StandInGameActivity;
import com.xmodlite.host.StandInMediaRecorder;
import com.xmodlite.host.StandInMediaStore;
import com.xmodlite.host.StandInScreenCapture;
import com.xmodlite.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInMediaRecorder.class)
public class PhoneStart {

    /** The app's activities on screen, the top one last. */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The request code each activity was started with (-1: no result wanted). */
    private final Map<ActivityController<?>, Integer> requests = new HashMap<>();
    /** The app's services that run, by class. */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** The game whose process runs, and whether it is in the front. */
    private String game;
    private boolean gameInFront;
    private int startId;
    /** Whether follow prints each screen: the start does, tests that use this phone need not. */
    public boolean printing;
    private final Application app = RuntimeEnvironment.getApplication();
    private int toasts;

    {
        // The phone's storage: 8 GiB, 2 GiB of it free (blocks of 4 KiB).
        ShadowStatFs.registerStats("/", 2 << 20, 1 << 19, 1 << 19);
        // A service of the app that the app binds is created and its binder handed to the connection.
        System.setProperty("robolectric.bindRealServices", "true");
        // The phone's media store lists the pictures on its storage.
        Robolectric.setupContentProvider(StandInMediaStore.class, android.provider.MediaStore.AUTHORITY);
    }

    @Test
    public void start() throws Exception {
        printing = true;
        String server = StandInServer.start();
        System.setProperty("xmod.server", server);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A phone where nobody has logged in to the app yet (the app keeps its login in this file).
        new java.io.File("/data/data/com.xmodlite/accounts.plist").delete();
        // Switches the app keeps in its preferences, as a phone that has them set (-Dprefs=key=true,...).
        for (String pref : System.getProperty("prefs", "").split(",")) {
            if (pref.contains("=")) com.garrofen.utils.prefs.SharedPrefs.putBoolean(pref.substring(0, pref.indexOf('=')),
                    Boolean.parseBoolean(pref.substring(pref.indexOf('=') + 1)));
        }
        // The phone has one game of the server's seed installed, from the server's apk of it.
        StandInGameActivity.installFromServer(app, server, "com.example.castleclash", "Castle Clash Demo", "1.4.2");
        // Other apps on the phone beside it (-Dapps=package=Label,...), installed as the game is.
        for (String other : System.getProperty("apps", "").split(",")) {
            if (other.contains("=")) StandInGameActivity.install(app, other.substring(0, other.indexOf('=')),
                    other.substring(other.indexOf('=') + 1), "1.0");
        }
        try {
            open(launcher(), -1);
            follow();
            for (String tap : System.getProperty("taps", "Start,OK,Mods,More").split(",")) {
                // The user waits up to a few seconds for what is still loading to show.
                for (int i = 0; i < 10; i++) {
                    if (tap(tap.trim())) {
                        follow();
                        break;
                    }
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                    Thread.sleep(200);
                }
            }
        } finally {
            StandInServer.stop();
        }
    }

    /** The intent of the activity that the manifest's LAUNCHER filter names. */
    public Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /**
     * Taps the visible view that shows text, or the window of that class, in the topmost window
     * that shows it: the overlay's windows (a page in the shared container counts as a window of
     * its own) first, the last added first, then the screen's dialog, then the top screen. The tap
     * clicks the clickable view around the text, or the list row it is in, or else (and always a
     * text field) touches the view as a finger does.
     */
    public boolean tap(String text) {
        List<View> roots = overlay();
        roots.add(0, top().getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) roots.add(1, dialog.getWindow().getDecorView());
        // "hint=text" types the text into the field showing that hint.
        int typed = text.indexOf('=');
        for (int i = roots.size() - 1; typed > 0 && i >= 0; i--) {
            EditText field = field(roots.get(i), text.substring(0, typed));
            if (field != null) {
                if (printing) System.out.println("-- type \"" + text + "\"");
                field.setText(text.substring(typed + 1));
                return true;
            }
        }
        View view = null;
        // In a window, a button showing the text goes before a label showing it.
        for (int i = roots.size() - 1; i >= 0 && view == null; i--) {
            view = find(roots.get(i), text, true);
            if (view == null) view = find(roots.get(i), text, false);
        }
        if (view == null) return false;
        if (printing) System.out.println("-- tap \"" + text + "\"");
        // A text field is touched, as a finger does (no click of what holds it).
        for (View v = view; !(view instanceof EditText) && v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.isClickable() && v.hasOnClickListeners()) return v.performClick();
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                return list.performItemClick(v, position, list.getItemIdAtPosition(position));
            }
        }
        // A finger on the view's middle: down, a move on the spot, up, to the window it is in.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x, y, 0));
        return window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The windows that the app added to the WindowManager itself (not its screens' and pop-ups'). */
    public List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> windows = new ArrayList<>();
        for (View view : wm.getViews()) {
            if (!view.getClass().getSimpleName().endsWith("DecorView")) windows.add(view);
        }
        return windows;
    }

    /** The game goes to the background, as when the user leaves it, or comes back to the front. */
    public void gameInFront(boolean front) {
        gameInFront = front;
        processes();
    }

    /** The game's process ends. */
    public void gameExits() {
        game = null;
        processes();
    }

    private void processes() {
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
        list.add(new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null));
        if (game != null) {
            ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(game, 4242, null);
            p.importance = gameInFront ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
            list.add(p);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(list);
    }

    /** Creates (once) and starts each service the app started, and destroys those it stopped. */
    private boolean services() throws Exception {
        boolean changed = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; changed = true) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> c = services.get(type);
            if (c == null) {
                c = Robolectric.buildService(type, intent).create();
                services.put(type, c);
            }
            c.withIntent(intent).startCommand(0, ++startId);
            if (printing) System.out.println("-- service started: " + type.getName());
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; changed = true) {
            ServiceController<? extends Service> c = services.remove(Class.forName(intent.getComponent().getClassName()));
            if (c != null) c.destroy();
        }
        return changed;
    }

    /** Closes every screen, the top one first, and ends the services, as when the app's task is removed. */
    public void closeAll() {
        for (int top = stack.size() - 1, i = top; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.remove(i);
            (i == top ? c.pause().stop() : c).destroy();
            requests.remove(c);
        }
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        services.clear();
    }

    /** Starts the activity the intent names on top of the current one, or says where it would go. */
    public void open(Intent intent, int requestCode) throws Exception {
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        if (target != null && target.activityInfo.name.equals(StandInGameActivity.class.getName())) {
            game = target.activityInfo.packageName;
            gameInFront = true;
            processes();
        } else if (intent.getComponent() != null && intent.getComponent().equals(((MediaProjectionManager)
                app.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent().getComponent())) {
            // The system's screen-capture consent: the user allows it.
            if (printing) System.out.println("-- screen capture allowed");
            shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, StandInScreenCapture.consent());
            return;
        } else if (target == null || !target.activityInfo.packageName.equals(app.getPackageName())) {
            if (printing) System.out.println("-- leaves the app: " + intent);
            return;
        }
        if (!stack.isEmpty()) {
            if (printing) print(top());
            stack.get(stack.size() - 1).pause().stop();
        }
        Class<? extends Activity> type = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
        stack.add(Robolectric.buildActivity(type, intent).setup());
        requests.put(stack.get(stack.size() - 1), requestCode);
    }

    /** Runs the main looper (and waits for background threads) until the screens stop changing. */
    public void follow() throws Exception {
        for (int quiet = 0; quiet < 20 && !stack.isEmpty(); quiet++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
            ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
            Intent started = next == null ? shadowOf(app).getNextStartedActivity() : null;
            if (next != null) {
                shadowOf(app).getNextStartedActivity();
                open(next.intent, next.requestCode);
                quiet = 0;
            } else if (started != null) {
                open(started, -1);
                quiet = 0;
            }
            if (services()) quiet = 0;
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (!c.get().isFinishing()) continue;
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                (wasTop ? c.pause().stop() : c).destroy();
                if (requests.remove(c) >= 0 && i > 0) {
                    shadowOf(stack.get(i - 1).get()).receiveResult(c.get().getIntent(),
                            shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                }
                if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
                quiet = 0;
            }
        }
        if (!stack.isEmpty()) screen(top());
        if (!printing) return;
        if (stack.isEmpty()) System.out.println("-- the app closed");
        else print(top());
        for (View window : overlay()) {
            System.out.println("== window " + window.getClass().getSimpleName());
            show("texts", window);
        }
    }

    /**
     * The phone's screen for its screencap tool (/system/bin/screencap -p file, a stand-in written
     * here that copies the picture): the top screen, drawn to /system/screen.png as it settles.
     */
    private void screen(Activity activity) throws java.io.IOException {
        java.io.File tool = new java.io.File("/system/bin/screencap");
        if (!tool.exists()) {
            tool.getParentFile().mkdirs();
            java.nio.file.Files.write(tool.toPath(),
                    "#!/bin/sh\n# Stand-in for the phone's screencap: the screen PhoneStart drew.\ncp /system/screen.png \"$2\"\n".getBytes());
            tool.setExecutable(true);
        }
        View decor = activity.getWindow().getDecorView();
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(Math.max(decor.getWidth(), 1),
                Math.max(decor.getHeight(), 1), android.graphics.Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(shot));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream("/system/screen.png")) {
            shot.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shot.recycle();
    }

    /** The visible windows that the app shows over the screens, those in a shared container one by one. */
    public List<View> overlay() {
        List<View> shown = new ArrayList<>();
        for (View window : windows()) {
            if (window.getVisibility() != View.VISIBLE) continue;
            if (window.getClass() != android.widget.FrameLayout.class) {
                shown.add(window);
                continue;
            }
            for (int i = 0; i < ((ViewGroup) window).getChildCount(); i++) {
                View inner = ((ViewGroup) window).getChildAt(i);
                if (inner.getVisibility() == View.VISIBLE) shown.add(inner);
            }
        }
        return shown;
    }

    private void print(Activity activity) {
        System.out.println("== " + activity.getClass().getName());
        show("texts", activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            show("dialog", dialog.getWindow().getDecorView());
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            View view = ShadowToast.getLatestToast().getView();
            if (view == null) System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
            else show("toast", view);
        }
    }

    private void show(String what, View root) {
        List<String> texts = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        collect(root, texts, rows);
        System.out.println("   " + what + ": " + String.join(" | ", texts));
        for (String row : rows) System.out.println("   row: " + row);
    }

    /** Visible texts of view into texts; an adapter view's rows, each as one line, into rows. */
    private void collect(View view, List<String> texts, List<String> rows) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                List<String> row = new ArrayList<>();
                collect(adapter.getView(i, null, (ViewGroup) view), row, rows);
                if (!row.isEmpty()) rows.add(String.join(" | ", row));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, rows);
            }
        }
    }

    /**
     * The visible view showing text (or described by it, or of that class), or the nearest
     * clickable view (or list row) around it; null if none. With clickable, only text that is
     * itself clickable (a button) counts.
     */
    private View find(View view, String text, boolean clickable) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (clickable && view instanceof TextView && !view.isClickable()) return null;
        if (view.getClass().getSimpleName().equals(text)) return view;
        CharSequence described = view.getContentDescription();
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || described != null && text.contentEquals(described)) {
            while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
                view = (View) view.getParent();
            }
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, clickable);
            if (found != null) return found;
        }
        return null;
    }

    /** The visible text field showing the hint; null if none. */
    private EditText field(View view, String hint) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof EditText && ((EditText) view).getHint() != null && hint.contentEquals(((EditText) view).getHint())) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }
}

// Start program: plays the phone's part in Robolectric. It starts the stand-in server, points the
// app at it (xmod.server), launches the activity that the manifest's LAUNCHER intent names, runs the
// main looper, starts each activity the app starts (closing those that finish), and prints what
// each screen shows: the activity, its visible texts and its list rows. The user's taps come from
// -Dtaps (visible texts, in order; default "Start,OK,Mods,More": the guide's button, the promotion
// pop-up's button, then two tabs).
// Run: mvn -B test -Dtest=PhoneStart   (a runner, not a test: surefire runs it only when named)
package com.xmodlite.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.xmodlite.host.StandInGameActivity;
import com.xmodlite.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PhoneStart {

    /** The app's activities on screen, the top one last. */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The request code each activity was started with (-1: no result wanted). */
    private final Map<ActivityController<?>, Integer> requests = new HashMap<>();
    /** Whether follow prints each screen: the start does, tests that use this phone need not. */
    public boolean printing;
    private final Application app = RuntimeEnvironment.getApplication();
    private int toasts;

    @Test
    public void start() throws Exception {
        printing = true;
        System.setProperty("xmod.server", StandInServer.start());
        // The phone has one game of the server's seed installed.
        StandInGameActivity.install(app, "com.example.castleclash", "Castle Clash Demo", "1.4.2");
        try {
            open(launcher(), -1);
            follow();
            for (String tap : System.getProperty("taps", "Start,OK,Mods,More").split(",")) {
                if (tap(tap.trim())) follow();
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

    /** Clicks the top screen's visible view that shows text, or the clickable view around it. */
    public boolean tap(String text) {
        View view = find(top().getWindow().getDecorView(), text);
        if (view == null) return false;
        if (printing) System.out.println("-- tap \"" + text + "\"");
        return view.performClick();
    }

    /** Closes every screen, the top one first, as when the app's task is removed. */
    public void closeAll() {
        for (int top = stack.size() - 1, i = top; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.remove(i);
            (i == top ? c.pause().stop() : c).destroy();
            requests.remove(c);
        }
    }

    /** Starts the activity the intent names on top of the current one, or says where it would go. */
    public void open(Intent intent, int requestCode) throws Exception {
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        if (target == null || !target.activityInfo.packageName.equals(app.getPackageName())) {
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
            if (next != null) {
                shadowOf(app).getNextStartedActivity();
                open(next.intent, next.requestCode);
                quiet = 0;
            }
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
        if (!printing) return;
        if (stack.isEmpty()) System.out.println("-- the app closed");
        else print(top());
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

    /** The visible view showing text, or the nearest clickable view around it; null if none. */
    private View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}

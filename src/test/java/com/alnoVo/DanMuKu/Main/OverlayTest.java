/*
 * Robolectric tests that drive the in-game overlay through the PhoneStart harness from
 * Jobs.gameStartedFromMyGames. They tap labels or view names, call follow, and read the overlay's
 * windows as a list of classes from bottom to top. DanmuViewManager keeps its tag stack and
 * dialogShowing flag in static fields, and the speed state is static as well. Setup therefore
 * resets the speed before each game start, and teardown closes everything and clears the dialog
 * flag.
 */
package com.alnoVo.DanMuKu.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alnoVo.DanMuKu.View.ConfirmDialogView;
import com.alnoVo.DanMuKu.View.MainPanelView;
import com.alnoVo.DanMuKu.View.SpeedControlView;
import com.alnoVo.DanMuKu.View.floating.ControlFloatView;
import com.alnoVo.GameSpeed.GameSpeedView;
import com.alnoVo.Jobs;
import com.garrofen.ResourceIds;
import com.xmodlite.R;
import com.xmodlite.host.StandInGameActivity;
import com.xmodlite.start.PhoneStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The in-game overlay over a game started from My Games: the ball, the main panel, the window stack. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PhoneStart phone;

    @Before
    public void gameStartedFromMyGames() throws Exception {
        // The tests treat 1000 as normal speed, so each one starts from it.
        SpeedControlView.resetState();
        StandInGameActivity.speed = 1000;
        phone = Jobs.gameStartedFromMyGames();
    }

    @After
    public void closeOverlay() {
        phone.closeAll();
        // dialogShowing is static, so it is cleared here and no test starts with it set.
        DanmuViewManager.dialogShowing = false;
    }

    private List<Class<?>> windows() {
        List<Class<?>> classes = new ArrayList<>();
        for (View window : phone.overlay()) classes.add(window.getClass());
        return classes;
    }

    @Test
    public void ballOverTheGameOpensThePanelAndBackReturnsToIt() throws Exception {
        assertEquals(Arrays.asList(ControlFloatView.class), windows());
        assertEquals("com.example.castleclash", DanMuKuService.gamePkgName);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's notification under 274656 must be posted while the game runs; the exit
        // test expects it gone.
        assertNotNull(shadowOf(nm).getNotification(274656));
        // The game's forum group comes from the server.
        Jobs.idleUntil(() -> DanMuKuService.instance.speedInfo != null);
        assertEquals("Castle Clash Demo", DanMuKuService.instance.speedInfo.getGameName());

        assertTrue(phone.tap("ControlFloatView"));
        phone.follow();
        assertEquals(Arrays.asList(MainPanelView.class), windows());
        View panel = phone.overlay().get(0);
        assertEquals("Castle Clash Demo", ((TextView) panel.findViewById(R.id.tp)).getText().toString());
        assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) panel.getLayoutParams()).gravity);

        assertTrue(phone.tap("Back"));
        phone.follow();
        assertEquals(Arrays.asList(ControlFloatView.class), windows());
    }

    @Test
    public void overlayFollowsTheGameToTheBackgroundBackAndExit() throws Exception {
        // Sending the game to the background must empty the overlay and clear gameRunning;
        // bringing it back must show only the ball again.
        phone.gameInFront(false);
        Jobs.idleUntil(() -> phone.overlay().isEmpty());
        assertFalse(DanMuKuService.gameRunning);

        phone.gameInFront(true);
        Jobs.idleUntil(() -> !phone.overlay().isEmpty());
        assertEquals(Arrays.asList(ControlFloatView.class), windows());

        // Started again, the service listens for the time once; at exit, no more.
        app.startService(new Intent(app, DanMuKuService.class));
        phone.follow();
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_TIME_TICK)).size());
        phone.gameExits();
        // follow throws Exception, so inside the lambda it is wrapped in an AssertionError, which
        // is unchecked, to fail the test from within the wait.
        Jobs.idleUntil(() -> {
            try {
                phone.follow();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return phone.services.isEmpty();
        });
        // After exit nothing of the overlay may be left: no windows, no TIME_TICK receiver, an
        // empty package name and no notification.
        assertTrue(phone.windows().isEmpty());
        assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_TIME_TICK)).size());
        assertEquals("", DanMuKuService.gamePkgName);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(274656));
    }

    @Test
    public void windowStackShowsPopsAndGoesBackToATag() throws Exception {
        // In the tags, 1000 is the base under the ball, 1001 is the main panel and 1401 is the
        // login dialog; the second login call adds no second 1401.
        DanmuViewManager.showView(1001);
        DanmuViewManager.showLoginDialog();
        // A second dialog waits until the first is gone.
        DanmuViewManager.showLoginDialog();
        // The dialog stacks over the panel, which stays on screen under it.
        assertEquals(Arrays.asList(MainPanelView.class, ConfirmDialogView.class), windows());
        assertEquals(Arrays.asList(1000, 1001, 1401), new ArrayList<Object>(DanmuViewManager.sTagStack));

        // Tapping the button labelled R.string.a8 must close the dialog and clear dialogShowing.
        assertTrue(phone.tap(app.getString(R.string.a8)));
        assertEquals(Arrays.asList(MainPanelView.class), windows());
        assertFalse(DanmuViewManager.dialogShowing);

        // A turn of the screen builds the shown windows anew from their tags.
        View panel = phone.overlay().get(0);
        // The configuration is a copy with landscape set and is passed straight to the service;
        // the panel must come back as a new instance of the same class, with the stack unchanged.
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        DanMuKuService.instance.onConfigurationChanged(turned);
        assertEquals(Arrays.asList(MainPanelView.class), windows());
        assertNotSame(panel, phone.overlay().get(0));
        assertEquals(Arrays.asList(1000, 1001), new ArrayList<Object>(DanmuViewManager.sTagStack));

        // backToView(1000) must remove both the dialog and the panel above the base, leaving only
        // the ball.
        DanmuViewManager.showDialog("Title", "Text", "No", "Yes", null, null, false);
        DanmuViewManager.backToView(1000);
        assertEquals(Arrays.asList(ControlFloatView.class), windows());
        assertEquals(Arrays.asList(1000), new ArrayList<Object>(DanmuViewManager.sTagStack));

        // Back to the panel under the dialog keeps the tags below it; popping the base view shows it again.
        DanmuViewManager.showView(1001);
        DanmuViewManager.showLoginDialog();
        // backToView(1001) drops only the dialog above the panel.
        DanmuViewManager.backToView(1001);
        assertEquals(Arrays.asList(MainPanelView.class), windows());
        assertEquals(Arrays.asList(1000, 1001), new ArrayList<Object>(DanmuViewManager.sTagStack));
        DanmuViewManager.popView();
        // Only the base tag is left for this second pop, and the stack still holds it afterwards.
        DanmuViewManager.popView();
        assertEquals(Arrays.asList(ControlFloatView.class), windows());
        assertEquals(Arrays.asList(1000), new ArrayList<Object>(DanmuViewManager.sTagStack));
    }

    @Test
    public void speedPanelSetsTheGamesSpeedAndTheGameOpensItsOwnSpeedWindow() throws Exception {
        // The speed panel is reached from the ball through the main panel's speed entry.
        phone.tap("ControlFloatView");
        phone.follow();
        assertTrue(phone.tap(app.getString(R.string.panel_speed)));
        phone.follow();
        assertEquals(Arrays.asList(SpeedControlView.class), windows());

        // The expected numbers fit speed = 1000 × (1 + scale) above zero and 1000 / (1 − scale)
        // below, cut to a whole number: scale 2 gives 3000, 100 gives 101000, 0.3 gives 1300, −0.5
        // gives 666 and −100 gives 9.
        phone.tap(app.getString(R.string.speed_faster));
        phone.tap(app.getString(R.string.speed_faster));
        phone.follow();
        View panel = phone.overlay().get(0);
        assertEquals("2", ((TextView) panel.findViewById(R.id.f9)).getText().toString());
        assertEquals(3000, StandInGameActivity.speed);
        // Off sets the normal speed and keeps the scale for on.
        panel.findViewById(R.id.fe).performClick();
        phone.follow();
        assertEquals(1000, StandInGameActivity.speed);
        panel.findViewById(R.id.fe).performClick();
        phone.follow();
        assertEquals(3000, StandInGameActivity.speed);
        // fd must close the speed panel and return to the main panel.
        panel.findViewById(R.id.fd).performClick();
        phone.follow();
        assertEquals(Arrays.asList(MainPanelView.class), windows());

        // The game hosts the app's speed window; without the game-side library it says so.
        assertTrue(phone.tap("FloatWindowSmallView"));
        assertEquals(View.VISIBLE, GameSpeedView.bigView.getVisibility());
        // A touch beside it closes the panel; a tap without a move, off where the last move was, opens it.
        View small = GameSpeedView.smallView, window = small.getRootView();
        int[] at = new int[2];
        // getLocationInWindow gives coordinates within the window, the same frame that the root
        // view's dispatchTouchEvent uses.
        small.getLocationInWindow(at);
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0], at[1] - 100, 0));
        assertEquals(View.VISIBLE, small.getVisibility());
        // obtain takes down time, event time, action, x, y and meta state; the up comes 50 ms
        // after the down at the same point, so it counts as a tap without a move.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, at[0] + 1, at[1] + 1, 0));
        assertEquals(View.VISIBLE, GameSpeedView.bigView.getVisibility());
        assertTrue(phone.tap(app.getString(R.string.speed_faster)));
        phone.follow();
        // The message is read from the toast's own view through tv_toast.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(ResourceIds.ViewIds.tv_toast);
        assertEquals(app.getString(R.string.speed_library_missing), toast.getText().toString());
    }

    @Test
    public void speedScaleStepsInBandsAndMapsBothSidesOfZero() throws Exception {
        // The panel is built directly, outside the overlay; the first element of what add and
        // decreaseScale return is the scale now shown.
        SpeedControlView panel = new SpeedControlView(app);
        StringBuilder steps = new StringBuilder();
        for (int i = 0; i < 12; i++) steps.append(panel.add()[0]).append(' ');
        // The scale moves in steps of 1 up to 5, then steps of 5 up to 20, then to 30, 50 and 100,
        // where it stays; the down steps mirror these values below zero.
        assertEquals("1 2 3 4 5 10 15 20 30 50 100 100 ", steps.toString());
        assertEquals(101000, sentSpeed());
        SpeedControlView.resetState();
        steps.setLength(0);
        for (int i = 0; i < 12; i++) steps.append(panel.decreaseScale()[0]).append(' ');
        assertEquals("-1 -2 -3 -4 -5 -10 -15 -20 -30 -50 -100 -100 ", steps.toString());
        assertEquals(9, sentSpeed());

        // Fine steps of 0.1 add up exactly; -0.5 slows the game to 10/15 of its speed.
        SpeedControlView.resetState();
        // Setting modeFlag to 1 switches to steps of 0.1, whose returned parts join with a dot
        // into 0.3 after three steps.
        SpeedControlView.modeFlag = 1;
        panel.add();
        panel.add();
        assertEquals("0.3", String.join(".", panel.add()));
        assertEquals(1300, sentSpeed());
        SpeedControlView.setScale(-0.5f);
        assertEquals(666, sentSpeed());
    }

    /** The speed the game got last. */
    private static int sentSpeed() {
        // Idling the main looper runs the work queued there, so a speed change posted to it
        // reaches StandInGameActivity.speed before the read.
        shadowOf(Looper.getMainLooper()).idle();
        return StandInGameActivity.speed;
    }
}

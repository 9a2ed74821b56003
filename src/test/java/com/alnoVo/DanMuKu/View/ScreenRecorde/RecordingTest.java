/*
 * Robolectric tests of screen recording, started from the panel's Record entry, with
 * StandInMediaRecorder registered as a shadow. Each test begins at the recording bar.
 * startRecording and stop lead through the capture to the review page, and the tests then check
 * the video file, its database row, toasts, free-space and Android-version checks, the stop when
 * space runs out, playback and delete, and the quality and camera settings. The path field holds
 * the last recording so the teardown can delete its file and row. The static window, shown, texts
 * and waitFor helpers take the PhoneStart as an argument, while the instance versions pass this
 * test's phone.
 */
package com.alnoVo.DanMuKu.View.ScreenRecorde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alnoVo.DanMuKu.Aidl.UserVideo;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.View.ConfirmDialogView;
import com.alnoVo.DanMuKu.View.VideoPlayView;
import com.alnoVo.DanMuKu.View.floating.CameraPreviewView;
import com.alnoVo.DanMuKu.View.floating.ControlFloatView;
import com.alnoVo.Jobs;
import com.alnoVo.database.UserVideoDao;
import com.xmodlite.R;
import com.xmodlite.host.StandInMediaRecorder;
import com.xmodlite.start.PhoneStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Recording the screen from the overlay over a game started from My Games: the recording bar (1702) and on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInMediaRecorder.class)
public class RecordingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PhoneStart phone;
    /**
     * Output path of the recording started in this test; it stays null if none was started, and
     * then nothing is cleaned up.
     */
    private String path;

    /** The game runs; the ball opens the panel, whose Record entry opens the recording bar. */
    @Before
    public void recordingBarOverAStartedGame() throws Exception {
        phone = Jobs.gameStartedFromMyGames();
        assertTrue(phone.tap("ControlFloatView"));
        phone.follow();
        assertTrue(phone.tap(app.getString(R.string.panel_record)));
        phone.follow();
        assertNotNull(window(ScreenRecordControlView.class));
    }

    @After
    public void closeAll() {
        phone.closeAll();
        // dialogShowing is static and outlives the test, so it is reset to false for the next one.
        DanmuViewManager.dialogShowing = false;
        if (path != null) {
            UserVideoDao.getInstance(app).delete(app, path);
            new File(path).delete();
        }
    }

    private <T> T window(Class<T> type) {
        return window(phone, type);
    }

    private List<String> shown() {
        return shown(phone);
    }

    static <T> T window(PhoneStart phone, Class<T> type) {
        // The first window of that type in overlay order, or null if none is shown.
        for (View w : phone.overlay()) if (type.isInstance(w)) return type.cast(w);
        return null;
    }

    /** The visible texts of the overlay's windows, their lists' rows too. */
    static List<String> shown(PhoneStart phone) {
        List<String> texts = new ArrayList<>();
        for (View w : phone.overlay()) texts(w, texts);
        return texts;
    }

    static void texts(View v, List<String> into) {
        // An invisible view is skipped together with everything inside it.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) into.add(((TextView) v).getText().toString());
        // An AdapterView's rows are built through getView instead of being read as children, so
        // rows that are not laid out are read too.
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                texts(list.getAdapter().getView(i, null, (ViewGroup) v), into);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), into);
        }
    }

    /** Runs the main looper, its clock too, until done holds: at most 10 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds, each advancing the main looper's clock by 100 ms (10 s in all) and
        // sleeping 50 ms of real time so that work on other threads can go on.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Checks once more after the last round, so a condition that holds at the end still
        // passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Starts recording from the bar (the phone allows the capture); the timer runs. The video's path. */
    private String startRecording() throws Exception {
        assertTrue(phone.tap(app.getString(R.string.record_ctrl_record)));
        phone.follow();
        assertNotNull(window(ScreenRecordView.class));
        assertNotNull(window(ScreenRecordHintView.class));
        // Stored in the field as well, so the teardown deletes the file even if a later assertion
        // fails.
        return path = NewScreenRecorderActivity.currentRecorder.getOutputPath();
    }

    /** A tap on the timer stops the recording; the file is finished and the review page opens. */
    private ScreenRecordShareView stop() throws Exception {
        assertTrue(phone.tap("ScreenRecordView"));
        phone.follow();
        ScreenRecordShareView review = window(ScreenRecordShareView.class);
        assertNotNull(review);
        return review;
    }

    @Test
    public void recordingIsStoppedSavedAndListedInMyVideos() throws Exception {
        String path = startRecording();
        stop();
        // A finished recording is non-empty and leaves no .tmp file behind.
        assertTrue(new File(path).length() > 0);
        assertFalse(new File(path + ".tmp").exists());
        String title = "Castle run " + System.nanoTime();
        assertTrue(phone.tap(app.getString(R.string.record_title_hint) + "=" + title));
        assertTrue(phone.tap(app.getString(R.string.ki)));
        phone.follow();
        List<String> toast = new ArrayList<>();
        texts(ShadowToast.getLatestToast().getView(), toast);
        assertTrue(toast.contains(app.getString(R.string.ne)));
        assertNotNull(window(ControlFloatView.class));

        UserVideo saved = UserVideoDao.getInstance(app).getByPath(app, path);
        assertEquals(title, saved.getVideoName());
        assertEquals(6, saved.getVideoShareState());
        // The stored size is an int, so the file length is cast to int for the comparison.
        assertEquals((int) new File(path).length(), saved.getVideoSize());
        assertEquals("com.example.castleclash", saved.getGamePkgName());

        // The ball, Record, then the bar's videos button: the manager lists it.
        phone.tap("ControlFloatView");
        phone.follow();
        phone.tap(app.getString(R.string.panel_record));
        phone.follow();
        assertTrue(phone.tap(app.getString(R.string.record_ctrl_videos)));
        phone.follow();
        assertNotNull(window(ScreenRecordManageView.class));
        Jobs.idleUntil(() -> shown().contains(title));
    }

    @Test
    public void recordingStartsOnlyWithFreeSpaceAndOnASupportedAndroid() throws Exception {
        // Less than 100 MB free: a dialog, and the capture is not asked for.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 20000 / 4, 20000 / 4);
        phone.tap(app.getString(R.string.record_ctrl_record));
        phone.follow();
        assertTrue(shown().contains(app.getString(R.string.bn)));
        // The capture activity must not be on top, which shows the capture was never asked for.
        assertFalse(phone.top() instanceof NewScreenRecorderActivity);
        assertNull(window(ScreenRecordView.class));
        phone.tap(app.getString(R.string.ix));
        phone.follow();

        // SDK_INT is a static field changed by reflection; the finally block restores it and the
        // storage state so later tests see the real values.
        int sdk = Build.VERSION.SDK_INT;
        try {
            // Below Android 5 the SD card is checked too, and below Android 4 nothing records.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            phone.tap(app.getString(R.string.record_ctrl_record));
            phone.follow();
            assertTrue(shown().contains(app.getString(R.string.bm)));
            phone.tap(app.getString(R.string.ix));
            phone.follow();
            // Below Android 4 recording is refused with its own message and no timer window
            // appears.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 13);
            phone.tap(app.getString(R.string.record_ctrl_record));
            phone.follow();
            assertTrue(shown().contains(app.getString(R.string.jr)));
            assertNull(window(ScreenRecordView.class));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        }
    }

    @Test
    public void recordingStopsByItselfWhenSpaceRunsOut() throws Exception {
        String path = startRecording();
        // 10 free blocks at 4096 bytes is about 40 KB, so the next space check stops the
        // recording.
        ShadowStatFs.registerStats("/", 1000, 10, 10);
        // The timer checks the space every second; the review page says why it stopped.
        waitFor(() -> shown().contains(app.getString(R.string.es)));
        // The file stopped this way is still finished and non-empty.
        assertTrue(new File(path).length() > 0);
    }

    @Test
    public void reviewPlaysTheRecordingAndDeletesIt() throws Exception {
        String path = startRecording();
        stop();
        assertTrue(phone.tap(app.getString(R.string.record_play)));
        phone.follow();
        assertNotNull(window(VideoPlayView.class));
        // Closes the player window to go back to the review page.
        DanmuViewManager.popView();
        phone.follow();

        // Cancel offers the panel; its delete removes the file and goes back to the ball.
        assertTrue(phone.tap(app.getString(R.string.a8)));
        assertTrue(phone.tap(app.getString(R.string.record_delete)));
        phone.follow();
        assertFalse(new File(path).exists());
        assertNull(UserVideoDao.getInstance(app).getByPath(app, path));
        assertNotNull(window(ControlFloatView.class));
    }

    @Test
    public void settingsChooseHighQualityAndTheFrontCamera() throws Exception {
        // Registers a camera at id 0 so the settings offer a camera to switch to.
        ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        assertTrue(phone.tap(app.getString(R.string.kr)));
        phone.follow();
        assertNotNull(window(ScreenRecordSettingsView.class));
        assertTrue(phone.tap(app.getString(R.string.record_setting_quality_switch)));
        assertTrue(phone.tap(app.getString(R.string.record_setting_camera_switch)));
        DanmuViewManager.popView();
        phone.follow();

        String path = startRecording();
        // The camera preview is shown only while recording and is gone once it stops.
        assertNotNull(window(CameraPreviewView.class));
        stop();
        assertNull(window(CameraPreviewView.class));
        // The recorder was set to 2 Mbps.
        assertTrue(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8").contains(" 2000000 bps"));
    }
}

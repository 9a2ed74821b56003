/*
 * Takes a screenshot on a fresh worker thread and reports the saved PNG path, or an error code,
 * through ScreenCaptureCallback. captureScreen claims the shared capturing flag under a lock, has
 * ScreenshotTaker write the file, and on pre-M devices rewrites it rotated by the display
 * rotation. When the capture starts, startTimeout arms a 20-second timer that reports
 * RESULT_TIMEOUT from the timer thread if capturing is still set. Clearing the flag is always
 * posted to the main looper one second late, so a new request inside that second gets
 * RESULT_CAPTURING.
 */
package com.alnoVo.DanMuKu.Tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.garrofen.utils.BitmapProcessor;
import com.garrofen.utils.BitmapSaver;
import com.garrofen.utils.ImageLoader;
import com.garrofen.utils.ScreenshotTaker;
import com.garrofen.utils.log.Logger;
import com.garrofen.utils.common.listener.ScreenshotListener;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class ScreenCapture
{

    /**
     * Codes passed to onError; RESULT_SUCCESSFUL never reaches it, because that result selects
     * onSuccess instead.
     */
    private static final int RESULT_SUCCESSFUL = 1001;
    private static final int RESULT_FAILED = 1002;
    /** A capture still running after 20 seconds; the user has been told. */
    public static final int RESULT_TIMEOUT = 1003;
    private static final int RESULT_CAPTURING = 1004;

    private static ScreenCapture instance;
    /**
     * Set true only inside the synchronized block in captureScreen; cleared only through
     * setCapturing, which applies the change one second later on the main thread.
     */
    public volatile boolean capturing = false;

    private Context context;
    private String screenshotPath;
    /**
     * Per-thread copy of the path, so the worker reads the file it wrote even if another capture
     * has overwritten screenshotPath meanwhile.
     */
    private final ThreadLocal<String> threadScreenshotPath = new ThreadLocal<String>();
    private Timer timer;

    private ScreenCapture(Context context) {
        this.context = context;
    }

    /**
     * The Context from the first call is kept for the singleton's lifetime; contexts passed on
     * later calls are ignored.
     */
    public static ScreenCapture getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ScreenCapture(context);
        }
        return instance;
    }

    /**
     * The callback runs on this worker thread (a timeout's on the timer's), not the main thread.
     * Unless the request was rejected as already capturing, any pending timeout timer is cancelled
     * once captureScreen returns.
     */
    public void takeScreenshot(final ScreenCaptureCallback screenCaptureCallback)
    {
        new Thread()
        {
            public void run()
            {
                int resultCode = captureScreen(screenCaptureCallback);

                // A RESULT_CAPTURING request started no capture, so the timer belongs to the
                // capture still running and must stay armed; the timer is also null if onStart
                // never fired.
                if (timer != null && resultCode != RESULT_CAPTURING)
                {
                    timer.cancel();
                }

                if (resultCode == RESULT_SUCCESSFUL){
                    screenCaptureCallback.onSuccess(threadScreenshotPath.get());
                }else {
                    screenCaptureCallback.onError(resultCode);
                }
            };
        }.start();
    }

    private int captureScreen(final ScreenCaptureCallback screenCaptureCallback)
    {
        synchronized (this)
        {
            if (capturing)
            {
                return RESULT_CAPTURING;
            }
            capturing = true;
        }

        // Reads the window service from DanMuKuService.instance, so that service must already
        // exist before any capture.
        WindowManager wm = (WindowManager) DanMuKuService.instance.getSystemService(Context.WINDOW_SERVICE);

        int rotation = wm.getDefaultDisplay().getRotation();

        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        // Surface rotation constants run 0 to 3, so ROTATION_90 (1) gives -90 and ROTATION_0 gives
        // 0, which skips the rotate step below.
        int rotate = rotation * -90;
        File file = new File(createScreenshotPath());
        screenshotPath = file.getAbsolutePath();
        threadScreenshotPath.set(screenshotPath);

        // The listener's onStart arms the timeout, and the returned boolean alone decides whether
        // the file is post-processed.
        boolean isShotSucc = ScreenshotTaker.getInstance().takeScreenshot(context, file.getAbsolutePath(), new ScreenshotListener()
        {
            @Override
            public void onStart()
            {
                startTimeout(screenCaptureCallback);
            };
        });

        // Runs before the rotation step, and the flag actually drops one second later on the main
        // thread.
        setCapturing(false);

        Logger.debug("ScreenShotService", "isShotSucc " + isShotSucc);

        if (isShotSucc)
        {
            if (rotate % 360 != 0)
            {
                try
                {
                    Bitmap bitmap = ImageLoader.loadBitmap(file.getAbsolutePath(), 960);

                    Matrix matrix = new Matrix();

                    // On M and later the matrix stays identity, so the file is rewritten from the
                    // reloaded bitmap without rotation.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    {
                        matrix.postRotate(rotate);
                    }
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                    // Overwrites the original PNG in place, so the path handed to onSuccess is the
                    // same in both branches.
                    if (BitmapSaver.saveToFile(rotatedBitmap, file))
                    {
                        BitmapProcessor.recycle(rotatedBitmap);
                        BitmapProcessor.recycle(bitmap);
                        return RESULT_SUCCESSFUL;
                    }
                    else
                    {
                        BitmapProcessor.recycle(rotatedBitmap);
                        BitmapProcessor.recycle(bitmap);
                        return RESULT_FAILED;
                    }
                }
                catch (Exception e)
                {
                    // Any failure while loading, rotating or saving becomes RESULT_FAILED.
                    return RESULT_FAILED;
                }
            }
            else
            {
                return RESULT_SUCCESSFUL;
            }
        }
        return RESULT_FAILED;

    }

    private String createScreenshotPath()
    {
        return "/sdcard/com.xmodlite/screenshot/screenshot_" + System.currentTimeMillis() + ".png";
    }

    // Gives up on the capture if it is still running after 20 seconds
    private void startTimeout(final ScreenCaptureCallback screenCaptureCallback)
    {
        // Each call replaces the timer field, which the worker thread cancels once captureScreen
        // returns.
        timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // Only a capture still flagged after 20 seconds is reported; a finished capture
                // whose delayed clear has already run is left alone.
                if (capturing)
                {
                    setCapturing(false);
                    Handler handler = new Handler(context.getMainLooper());
                    handler.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            Toast.makeText(context, "Capture Failed", Toast.LENGTH_LONG).show();
                        }
                    });
                    // The caller shows its windows again (the toast above has told the user).
                    screenCaptureCallback.onError(RESULT_TIMEOUT);
                }
                // The timer cancels itself whether or not it reported a timeout.
                if (timer != null)
                {
                    timer.cancel();
                    timer = null;
                }
            }
        }, 1000 * 20);
    }

    /**
     * The parameter shadows the field, hence the ScreenCapture.this qualifier below; the
     * one-second delay means capturing keeps its old value until the main thread runs the post.
     */
    private void setCapturing(final boolean capturing)
    {
        Handler handler1 = new Handler(context.getMainLooper());
        handler1.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                ScreenCapture.this.capturing = capturing;
            }
        }, 1000);
    }

    /**
     * onSuccess receives the absolute file path; onError receives RESULT_FAILED, RESULT_CAPTURING
     * or RESULT_TIMEOUT.
     */
    public interface ScreenCaptureCallback{
        void onError(int resultCode);
        void onSuccess(String filePath);
    }
}

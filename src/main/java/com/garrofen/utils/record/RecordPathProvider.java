package com.garrofen.utils.record;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.garrofen.utils.DirectoryCreator;
import com.garrofen.utils.log.Logger;
import com.garrofen.utils.system.RootChecker;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Where recordings go, /sdcard/com.xmodlite/videos/video_<ms>.mp4, and the recorder used below API
 * 21, where there is no MediaProjection: the system's screenrecord tool (Android 4.4 on) run in a
 * shell, through su when the device is rooted. Stopping sends it SIGINT, so that it finishes the
 * file. The static helpers read a recording's thumbnail and length back from its file.
 */
public class RecordPathProvider {
    private static final String TAG = "RecordPathProvider";
    private static final String VIDEO_DIR = "/sdcard/com.xmodlite/videos";

    /** Told whether the recording has started. */
    public interface Callback {
        void onSuccess();

        void onFailure();
    }

    private String outputPath;
    private String pid;
    private Process process;
    private com.garrofen.utils.listener.RecordStateListener listener;

    public RecordPathProvider(Context context) {
    }

    /** A new path in the video folder (made if missing), named by the current time. */
    public String getVideoPath() {
        DirectoryCreator.create(VIDEO_DIR);
        return VIDEO_DIR + "/video_" + System.currentTimeMillis() + ".mp4";
    }

    /** The path this recorder writes to: the same from the first call until stop, a new one after. */
    public synchronized String getOutputPath() {
        if (outputPath == null) outputPath = getVideoPath();
        return outputPath;
    }

    /** Told onReady when a recording has ended, by stop or on its own, and its file is complete. */
    public synchronized void setListener(com.garrofen.utils.listener.RecordStateListener listener) {
        this.listener = listener;
    }

    /**
     * Starts screenrecord on a background thread. onSuccess comes when it is still running a second
     * later; onFailure when it cannot be run or has exited by then (no tool, no permission).
     */
    public void start(final Callback callback) {
        final String path = getOutputPath();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process shell = null;
                try {
                    // The shell prints its pid and becomes screenrecord, so the pid is the recorder's.
                    shell = exec("echo $$\nexec screenrecord '" + path + "' >/dev/null 2>&1\n");
                    String id = new BufferedReader(new InputStreamReader(shell.getInputStream())).readLine();
                    boolean stopped;
                    synchronized (RecordPathProvider.this) {
                        // stop clears outputPath, so a change means stop came before the pid was read.
                        stopped = !path.equals(outputPath);
                        if (!stopped) {
                            process = shell;
                            pid = id;
                        }
                    }
                    if (stopped) {
                        if (id != null && !hasExited(shell)) {
                            exec("kill -2 " + id + "\nexit\n").waitFor();
                        } else {
                            shell.destroy();
                        }
                        shell.waitFor();
                        return;
                    }
                    Thread.sleep(1000);
                    if (id == null || hasExited(shell)) {
                        synchronized (RecordPathProvider.this) {
                            if (process == shell) process = null;
                        }
                        callback.onFailure();
                        return;
                    }
                    callback.onSuccess();
                    shell.waitFor();
                    com.garrofen.utils.listener.RecordStateListener l;
                    synchronized (RecordPathProvider.this) {
                        l = listener;
                    }
                    if (l != null && new File(path).length() > 0) l.onReady();
                } catch (IOException e) {
                    Logger.error(TAG, e);
                    callback.onFailure();
                } catch (InterruptedException e) {
                    if (shell != null) shell.destroy();
                    callback.onFailure();
                }
            }
        }).start();
    }

    /**
     * Stops the recording on a background thread and waits until screenrecord has finished the
     * file; stopListener (may be null) is then told, on that thread.
     */
    public void stop(final RecordStateListener stopListener) {
        final Process shell;
        final String id;
        synchronized (this) {
            shell = process;
            id = pid;
            process = null;
            pid = null;
            outputPath = null;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (shell != null && id != null && !hasExited(shell)) {
                        exec("kill -2 " + id + "\nexit\n").waitFor();
                        shell.waitFor();
                    }
                } catch (IOException e) {
                    Logger.error(TAG, e);
                    shell.destroy();
                } catch (InterruptedException e) {
                    shell.destroy();
                }
                if (stopListener != null) stopListener.onRecordStopped();
            }
        }).start();
    }

    /** A frame of the video, about 512x384, or null when the file cannot be read. */
    public static Bitmap getVideoThumbnail(String path) {
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /** getVideoThumbnail as a BitmapDrawable, or null. */
    public static Drawable getThumbnail(String path) {
        Bitmap bitmap = getVideoThumbnail(path);
        return bitmap == null ? null : new BitmapDrawable(Resources.getSystem(), bitmap);
    }

    /** The video's length in milliseconds, or 0 when the file cannot be read. */
    public static long getVideoDuration(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, Uri.fromFile(new File(path)));
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : Long.parseLong(ms);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                Logger.error(TAG, e);
            }
        }
    }

    /** A shell (su on a rooted device) that runs commands and then ends. */
    private static Process exec(String commands) throws IOException {
        Process shell = Runtime.getRuntime().exec(RootChecker.isRooted() ? "su" : "sh");
        try (OutputStream in = shell.getOutputStream()) {
            in.write(commands.getBytes());
        }
        return shell;
    }

    private static boolean hasExited(Process process) {
        try {
            process.exitValue();
            return true;
        } catch (IllegalThreadStateException e) {
            return false;
        }
    }
}

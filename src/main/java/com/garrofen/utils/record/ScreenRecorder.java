package com.garrofen.utils.record;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.garrofen.utils.DirectoryCreator;
import com.garrofen.utils.log.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Records the screen into an MP4 file (H.264, no sound) from API 21 on: the MediaProjection mirrors
 * the screen onto a VirtualDisplay whose surface is the MediaRecorder's input. While recording, the
 * file is written at previewPath; when the recording ends it is moved to the output path. The
 * recording ends at stop, or when the system stops the projection.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenRecorder {
    private static final String TAG = "ScreenRecorder";
    private static final int FRAME_RATE = 30;

    /** The file written while recording: the output path with ".tmp" added. */
    public final String previewPath;

    private final String outputPath;
    private final int width;
    private final int height;
    private final int bitrate;
    private final int dpi;
    private final MediaProjection projection;
    private final Context context;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private boolean recording;
    private com.garrofen.utils.listener.RecordStateListener listener;

    private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            finish();
        }
    };

    /** bitrate in bits per second; dpi is the virtual display's density. */
    public ScreenRecorder(String path, int width, int height, int bitrate, int dpi, MediaProjection projection,
                          Context context) {
        this.outputPath = path;
        this.previewPath = path + ".tmp";
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.dpi = dpi;
        this.projection = projection;
        this.context = context;
    }

    public String getOutputPath() {
        return outputPath;
    }

    /** Told onReady when the recording has ended, by stop or by the system, and the file is complete. */
    public synchronized void setListener(com.garrofen.utils.listener.RecordStateListener listener) {
        this.listener = listener;
    }

    /** Sets up the recorder and the virtual display; false (with everything released) on failure. */
    public synchronized boolean prepare() {
        try {
            File file = new File(previewPath);
            if (file.getParentFile() != null) DirectoryCreator.create(file.getParent());
            mediaRecorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? new MediaRecorder(context) : new MediaRecorder();
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoSize(width, height);
            mediaRecorder.setVideoFrameRate(FRAME_RATE);
            mediaRecorder.setVideoEncodingBitRate(bitrate);
            mediaRecorder.setOutputFile(previewPath);
            mediaRecorder.prepare();
            // From API 34 on a projection needs its callback before it creates a display.
            projection.registerCallback(projectionCallback, new Handler(Looper.getMainLooper()));
            virtualDisplay = projection.createVirtualDisplay(TAG, width, height, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
            return true;
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, e);
            release();
            return false;
        }
    }

    public synchronized void start() {
        mediaRecorder.start();
        recording = true;
    }

    /** Ends the recording and releases the projection; stopListener (may be null) is told afterwards. */
    public void stop(RecordStateListener stopListener) {
        finish();
        if (stopListener != null) stopListener.onRecordStopped();
    }

    /** Runs once: the file is moved to the output path, or deleted when no frames were written. */
    private synchronized void finish() {
        if (mediaRecorder == null) return;
        File file = new File(previewPath);
        if (recording) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                Logger.error(TAG, e);
                file.delete();
            }
            recording = false;
        }
        release();
        if (file.length() == 0) file.delete();
        else if (file.renameTo(new File(outputPath)) && listener != null) listener.onReady();
    }

    private void release() {
        if (mediaRecorder != null) mediaRecorder.release();
        mediaRecorder = null;
        if (virtualDisplay != null) virtualDisplay.release();
        virtualDisplay = null;
        projection.unregisterCallback(projectionCallback);
        projection.stop();
    }
}

// Stand-in for the device's media recorder (a Robolectric shadow over its own, which records the
// settings only): when the recording stops, the encoder's output is written to the output file, as
// many bytes as the bitrate gives for the time recorded. Here no frames reach the recorder's surface,
// so the file holds what was recorded (size, rate and length), padded to that size.
// PhoneStart and the recorder's tests run with it (@Config(shadows = StandInMediaRecorder.class)).
package com.xmodlite.host;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@Implements(MediaRecorder.class)
public class StandInMediaRecorder extends ShadowMediaRecorder {

    private long started;

    @Implementation
    @Override
    protected void start() {
        super.start();
        started = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        long ms = SystemClock.uptimeMillis() - started;
        byte[] what = ("H.264 " + getVideoWidth() + "x" + getVideoHeight() + " " + getVideoFrameRate() + " fps "
                + getVideoEncodingBitRate() + " bps, " + ms + " ms\n").getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(what);
            out.write(new byte[(int) Math.max(0, getVideoEncodingBitRate() / 8 * ms / 1000 - what.length)]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

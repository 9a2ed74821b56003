/*
 * Uploads pictures through ImageUploadTask to the local server and checks that the result map,
 * keyed by local path, holds one entry per readable file. Each picture is a solid-colour 32x24
 * bitmap written to the cache directory. Two colours therefore give two different files and two
 * different keys.
 */
package com.alnoVo.DanMuKu.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.alnoVo.Jobs;
import com.garrofen.utils.BitmapSaver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

/** Pictures uploaded by ImageUploadTask (nothing in the app calls it, so it is run itself). */
@RunWith(RobolectricTestRunner.class)
public class ImageUploadTaskTest {

    /**
     * The file name is the colour integer, so each colour gets its own file and a repeated call
     * for the same colour overwrites it.
     */
    private static String picture(int color) {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), color + ".png");
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        BitmapSaver.save(bitmap, file);
        return file.getPath();
    }

    private static Map upload(String... paths) {
        Map[] got = {null};
        // run() executes on this thread here, so the callback has already set got[0] by the time
        // upload returns.
        new ImageUploadTask(Arrays.asList(paths), result -> got[0] = result).run();
        return got[0];
    }

    @Test
    public void readablePicturesAreStoredAndServedUnderTheirKeysTheOthersLeftOut() throws Exception {
        String server = Jobs.server();
        String red = picture(Color.RED), blue = picture(Color.BLUE);
        // The missing middle path is skipped rather than failing the whole batch: three paths go
        // in and two entries come out.
        Map result = upload(red, "/sdcard/no-such-picture.png", blue);
        assertEquals(2, result.size());
        String[] keys = new String[2];
        for (int i = 0; i < 2; i++) {
            ImageUploadTask.UploadEntry entry = (ImageUploadTask.UploadEntry) result.get(i == 0 ? red : blue);
            assertEquals(32, entry.getWidth());
            // The server serves the compressed picture it got under its key, the picture's md5.
            keys[i] = entry.getServerInfo().getFileKey();
            // Downloads the stored bytes again and hashes them with MD5, formatted as 32 lowercase
            // hex digits, so the result can be compared with the key.
            try (InputStream in = new URL(server + "/files/up_" + keys[i]).openStream()) {
                assertEquals(keys[i], String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(in.readAllBytes()))));
            }
        }
        assertNotEquals(keys[0], keys[1]);
        // Nothing readable: the server refuses the empty request and the map stays empty.
        assertTrue(upload("/sdcard/no-such-picture.png").isEmpty());
    }
}

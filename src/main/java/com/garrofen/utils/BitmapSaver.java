/*
 * Static helpers for file input and output: reading a whole file into bytes, writing a stream or
 * byte array with its folder made first, deleting, downloading over HTTP through a temporary file,
 * and saving a Bitmap as PNG or JPEG. Reads and writes of streams go through copy(), an 8 KB
 * buffered loop. The several same-purpose names just forward to one implementation each.
 */
package com.garrofen.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Files on disk: bytes, bitmaps and downloads. */
public class BitmapSaver {

    /**
     * Throws IOException when the file is missing or unreadable; readFile turns that into null.
     */
    public static byte[] read(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        }
    }

    /** The file's bytes, or null when it cannot be read. */
    public static byte[] readFile(String path) {
        try {
            return read(path);
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] readBytes(File file) {
        return readFile(file.getPath());
    }

    /** Writes everything left in in to path, creating its folder; in stays open. */
    public static boolean writeFile(String path, InputStream in) throws IOException {
        File file = new File(path);
        // A bare file name has no parent, so no folder is made. DirectoryCreator's result is not
        // checked, so a folder that could not be made shows up as the FileOutputStream failing.
        if (file.getParentFile() != null) DirectoryCreator.create(file.getParent());
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        // Returns only true; a failure is reported by the exception instead.
        return true;
    }

    public static void write(byte[] data, String path) throws IOException {
        writeFile(path, new ByteArrayInputStream(data));
    }

    public static boolean ensureDir(String path) {
        return DirectoryCreator.create(path);
    }

    public static boolean delete(File file) {
        return file != null && file.delete();
    }

    public static boolean deleteFile(File file) {
        return delete(file);
    }

    /**
     * A null path gives false rather than an exception.
     */
    public static boolean deleteFile(String path) {
        return path != null && delete(new File(path));
    }

    /** GETs url into path (through a temporary file); false on any failure or a non-200 reply. */
    public static boolean download(String url, String path) {
        // The body goes to path + ".tmp" and is renamed only when complete, so path never holds a
        // partial download; for example "a.png" is written as "a.png.tmp" first.
        File tmp = new File(path + ".tmp");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Any code other than 200 returns false before any file is created.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            try (InputStream in = conn.getInputStream()) {
                writeFile(tmp.getPath(), in);
            }
            return tmp.renameTo(new File(path));
        } catch (IOException e) {
            // Removes a partly written temporary file so the next attempt starts fresh.
            tmp.delete();
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** PNG when the name ends in .png, JPEG (quality 90) otherwise; false on failure. */
    public static boolean saveToFile(Bitmap bitmap, File file) {
        if (bitmap == null) return false;
        if (file.getParentFile() != null) DirectoryCreator.create(file.getParent());
        // The name check ignores case, so "A.PNG" is saved as PNG; for PNG the quality of 90 has
        // no effect.
        boolean png = file.getName().toLowerCase().endsWith(".png");
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean save(Bitmap bitmap, File file) {
        return saveToFile(bitmap, file);
    }

    public static boolean saveBitmap(Bitmap bitmap, File file) {
        return saveToFile(bitmap, file);
    }

    /** Asks the media scanner to add the file, so the gallery shows it. */
    public static void refreshGallery(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }
}

// Stand-in for the phone's media store (the platform's provider of authority "media"), which
// PhoneStart installs on the phone it plays. Like a device's media scanner, it lists the pictures
// on the phone's storage (/sdcard, where the app and the phone keep their files): every picture
// file under it, each with an id that stays its own, its path, its folder's name and its time,
// newest first when the query orders by date_modified DESC. The phone has made no thumbnails: that
// query has no rows.
package com.xmodlite.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInMediaStore extends ContentProvider {

    /** The phone's storage. */
    public static final File STORAGE = new File("/sdcard");
    private static final Map<String, Long> ids = new HashMap<>();

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
        MatrixCursor rows = new MatrixCursor(columns);
        if (!uri.getPath().endsWith("/images/media")) return rows;
        List<File> pictures = new ArrayList<>();
        collect(STORAGE, pictures);
        pictures.sort(Comparator.comparingLong(File::lastModified));
        if (order != null && order.trim().toUpperCase().endsWith("DESC")) Collections.reverse(pictures);
        for (File picture : pictures) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case MediaStore.Images.Media._ID:
                        row[i] = id(picture);
                        break;
                    case MediaStore.Images.Media.DATA:
                        row[i] = picture.getPath();
                        break;
                    case MediaStore.Images.Media.BUCKET_DISPLAY_NAME:
                        row[i] = picture.getParentFile().getName();
                        break;
                    case MediaStore.Images.Media.DATE_MODIFIED:
                        row[i] = picture.lastModified() / 1000;
                        break;
                }
            }
            rows.addRow(row);
        }
        return rows;
    }

    private static synchronized long id(File picture) {
        return ids.computeIfAbsent(picture.getPath(), path -> (long) ids.size() + 1);
    }

    private static void collect(File dir, List<File> pictures) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName().toLowerCase();
            if (files[i].isDirectory()) {
                collect(files[i], pictures);
            } else if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".gif")
                    || name.endsWith(".webp") || name.endsWith(".bmp")) {
                pictures.add(files[i]);
            }
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}

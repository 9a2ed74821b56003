package com.garrofen.utils;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtils {

    /** Whether external storage has at least this many bytes free for the app. */
    public static boolean hasFreeSpace(long bytes) {
        try {
            return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes() >= bytes;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}

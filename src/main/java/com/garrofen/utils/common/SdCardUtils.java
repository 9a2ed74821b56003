package com.garrofen.utils.common;

import android.os.Environment;

public class SdCardUtils {

    /** Whether external storage is mounted for reading and writing. */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

/*
 * Holds the apk directory path on external storage, built once in a static initializer and ending
 * in a separator.
 */
package com.dalrevio.config;

import android.os.Environment;

import java.io.File;

public class ApkPaths {
    public static final String APK_DIR;

    static {
        APK_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator + "com.xmodlite" + File.separator + "apk" + File.separator;
    }
}

package com.garrofen.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;

public class ApkUtils {

    /**
     * How the apk at path stands to the device: 1 when its package is installed with the same or a
     * newer version code, 2 when with an older one, 0 when not installed, -1 when unreadable.
     */
    public static int getInstallState(Context context, String path) {
        PackageInfo apk = context.getPackageManager().getPackageArchiveInfo(path, 0);
        if (apk == null) return -1;
        if (!AppInstallChecker.isInstalled(context, apk.packageName)) return 0;
        return AppInstallChecker.isInstalled(context, apk.packageName, apk.versionCode) ? 1 : 2;
    }

    /** Hands the apk to the system installer. */
    public static void install(Context context, File apk) {
        LinkOpener.open(context, apk);
    }
}

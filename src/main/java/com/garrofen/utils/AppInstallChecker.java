/*
 * Answers install and version questions about a package through one PackageManager lookup. An
 * empty name and an unknown package both count as not installed.
 */
package com.garrofen.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class AppInstallChecker {

    public static boolean isInstalled(Context context, String packageName) {
        return info(context, packageName) != null;
    }

    /** Installed with at least this version code. */
    public static boolean isInstalled(Context context, String packageName, int versionCode) {
        PackageInfo info = info(context, packageName);
        // Example: installed code 5 against required 5 gives true, and against 6 gives false.
        return info != null && info.versionCode >= versionCode;
    }

    /** Installed, and its version name is older than latestVersion. */
    public static boolean isUpdateAvailable(Context context, String packageName, String versionName, String latestVersion) {
        // Compares the two given version names with VersionComparator; the installed package's own
        // version is not read here.
        return isInstalled(context, packageName) && VersionComparator.compare(versionName, latestVersion) < 0;
    }

    private static PackageInfo info(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) return null;
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}

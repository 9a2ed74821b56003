/*
 * Package helpers: one opens the system installer for an APK file, and two ask PackageManager
 * whether a package is installed and whether its version code reaches a given minimum.
 */
package com.alnoVo.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.garrofen.utils.LinkOpener;
import com.garrofen.utils.log.Logger;

import java.io.File;

public class PackageUtils
{

    public static void installApk(Context context, File file)
    {
        // A null or missing file does nothing, and an exception while starting the installer is
        // caught, so callers get no signal whether the installer opened.
        if (file != null && file.exists())
        {
            Logger.debug("AUTOINSTALL", "APP" + file.getAbsolutePath());
            try
            {
                Intent intent = new Intent();
                // NEW_TASK lets the installer start from a non-Activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                // The installer reads the file through the app's FileProvider.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(LinkOpener.fileUri(context, file), "application/vnd.android.package-archive");
                context.startActivity(intent);
            }
            catch (Exception e)
            {

            }
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean result = false;
        // A null or empty name returns false without a lookup; an unknown package throws
        // NameNotFoundException, which also yields false.
        if (!TextUtils.isEmpty(packageName)) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(packageName,
                        0);
                if (info != null) {
                    result = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    public static boolean isPackageVersionAtLeast(Context context, String packageName, int versioncode) {
        boolean result = false;
        if (!TextUtils.isEmpty(packageName)) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(packageName,
                        0);
                if (info != null) {
                    // Compares versionCode inclusively: installed 120 with minimum 120 is true,
                    // 119 is false, and a missing package is false.
                    if (info.versionCode >= versioncode) result = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}

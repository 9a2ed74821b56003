package com.garrofen.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.FileUriExposedException;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Opens what a link names: a URI with a scheme (web page, market://, intent) in the app that
 * handles it, an installed package by launching it, a local file in its viewer (an apk in the
 * installer). Each returns false when nothing could open it.
 */
public class LinkOpener {

    public static boolean open(Context context, String target) {
        if (target == null || target.trim().isEmpty()) return false;
        target = target.trim();
        if (target.startsWith("/")) return open(context, new File(target));
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(target);
        if (intent == null) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target.contains(":") ? target : "http://" + target));
        return start(context, intent);
    }

    public static boolean openUrl(Context context, String url) {
        return open(context, url);
    }

    public static boolean open(Context context, File file) {
        if (!file.exists()) return false;
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase();
        String type = "apk".equals(ext) ? "application/vnd.android.package-archive"
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri(context, file), type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return start(context, intent);
    }

    /**
     * The address under which another app may read the file. From Android 7 a file:// address may
     * not leave the app, so it is the app's FileProvider's; the intent that carries it needs
     * FLAG_GRANT_READ_URI_PERMISSION.
     */
    public static Uri fileUri(Context context, File file) {
        return Build.VERSION.SDK_INT >= 24
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file)
                : Uri.fromFile(file);
    }

    private static boolean start(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException | FileUriExposedException e) {
            return false;
        }
    }
}

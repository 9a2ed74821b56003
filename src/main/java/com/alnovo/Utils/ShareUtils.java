/*
 * Shares the app's manifest label and its Play Store link, built from the package name, as plain
 * text through a chooser.
 */
package com.alnoVo.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ShareUtils {

    /** Opens the system share sheet with the app's name and its store page. */
    public static void share(Context context) {
        String text = context.getApplicationInfo().loadLabel(context.getPackageManager())
                + " https://play.google.com/store/apps/details?id=" + context.getPackageName();
        Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text), null);
        // Starting an activity from a non-Activity context needs a new task, or startActivity
        // throws.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * Same as share.
     */
    public static void shareApp(Context context) {
        share(context);
    }
}

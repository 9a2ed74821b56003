package com.alnoVo.DanMuKu.Tool;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;

/**
 * The browsers on the device: the activities that open an http link.
 */
public class BrowserUtils {

    /** In the package manager's order; empty when the device has no browser. */
    public static ArrayList<ActivityInfo> getBrowserActivities(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        ArrayList<ActivityInfo> browsers = new ArrayList<ActivityInfo>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            browsers.add(info.activityInfo);
        }
        return browsers;
    }
}

/*
 * Holds an installed app's package name, label, version name and icon, all set once in the
 * constructor and only read back. Nothing is checked, so a null passed in is returned as is.
 */
package com.alnoVo.Model;

import android.graphics.drawable.Drawable;

/**
 * An app installed on the device.
 */
public class AppInfo {
    private final String packageName;
    private final String appName;
    private final String versionName;
    /**
     * The Drawable is kept by reference.
     */
    private final Drawable icon;

    public AppInfo(String packageName, String appName, String versionName, Drawable icon) {
        this.packageName = packageName;
        this.appName = appName;
        this.versionName = versionName;
        this.icon = icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public String getVersionName() {
        return versionName;
    }

    public Drawable getIcon() {
        return icon;
    }
}

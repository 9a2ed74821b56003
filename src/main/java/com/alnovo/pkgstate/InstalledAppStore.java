/*
 * Lists the device's non-system packages into a list and a map keyed by package name. load()
 * rebuilds both together; getApps() and find() only read them, so both are empty until load() has
 * run.
 */
package com.alnoVo.pkgstate;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alnoVo.Model.AppInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The apps installed on the device (system apps left out), filled by load().
 */
public class InstalledAppStore {
    private final Context context;
    private final List<AppInfo> apps = new ArrayList<>();
    /**
     * Holds the same AppInfo objects as apps, so find() answers a lookup without scanning the
     * list.
     */
    private final Map<String, AppInfo> appMap = new HashMap<>();

    public InstalledAppStore(Context context) {
        this.context = context;
    }

    public synchronized void load() {
        apps.clear();
        appMap.clear();
        PackageManager pm = context.getPackageManager();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            ApplicationInfo app = info.applicationInfo;
            // Skips entries without application info and any app flagged as a system app.
            if (app == null || (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            AppInfo appInfo = new AppInfo(info.packageName, String.valueOf(pm.getApplicationLabel(app)),
                    info.versionName, pm.getApplicationIcon(app));
            apps.add(appInfo);
            appMap.put(info.packageName, appInfo);
        }
    }

    /**
     * The list returned is the one load() clears and refills, so a later load() changes what the
     * caller holds.
     */
    public List<AppInfo> getApps() {
        return apps;
    }

    public AppInfo find(String packageName) {
        return appMap.get(packageName);
    }
}

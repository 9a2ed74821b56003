package com.alnoVo.View;

import android.app.Application;
import android.util.DisplayMetrics;

import com.alnoVo.Receiver.PackageChangeReceiver;
import com.alnoVo.pkgstate.InstalledAppStore;

import java.io.File;

/**
 * The application: its context, the screen metrics and the app's folders, set at start, and the
 * store of installed apps.
 */
public class xxApplication extends Application {
    public static xxApplication appContext;
    public static float screenDensity;
    public static int screenWidth;
    public static int screenHeight;
    /** One-based row of My Games' promo row (the fourth, where the native ad row goes too). */
    public static int defaultAdPosition = 4;
    /** Folders, each ending in "/": the app's own, where downloads (and plugin zips) go, and scratch files. */
    public static String appDir;
    public static String downloadDir;
    public static String tempDir;

    private InstalledAppStore installedAppStore;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenDensity = dm.density;
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        File base = getExternalFilesDir(null);
        appDir = (base != null ? base : getFilesDir()).getPath() + "/";
        downloadDir = appDir + "download/";
        tempDir = appDir + "temp/";
        new File(downloadDir).mkdirs();
        new File(tempDir).mkdirs();
        installedAppStore = new InstalledAppStore(this);
        PackageChangeReceiver.register(this);
    }

    public InstalledAppStore getInstalledAppStore() {
        return installedAppStore;
    }
}

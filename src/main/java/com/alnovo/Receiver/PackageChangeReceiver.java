package com.alnoVo.Receiver;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.alnoVo.View.xxApplication;

/**
 * An app was installed or removed: the installed-app store is read again, then the app's screens
 * hear of it on "com.alnoVo.download_change" with name "installrecerver" or "uninstallReceriver"
 * and the package in "package".
 */
public class PackageChangeReceiver extends BroadcastReceiver {

    /** Registered at run time (the system no longer hands these broadcasts to manifest receivers). */
    public static void register(Application app) {
        if (Build.VERSION.SDK_INT >= 28 && !app.getPackageName().equals(Application.getProcessName())) {
            return;
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        app.registerReceiver(new PackageChangeReceiver(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String pkg = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
        // An update sends "removed" (replacing) before "added": only the "added" is passed on.
        if (pkg == null || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
                && Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            return;
        }
        xxApplication.appContext.getInstalledAppStore().load();
        boolean added = Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction());
        context.sendBroadcast(new Intent("com.alnoVo.download_change").setPackage(context.getPackageName())
                .putExtra("name", added ? "installrecerver" : "uninstallReceriver")
                .putExtra("package", pkg));
    }
}

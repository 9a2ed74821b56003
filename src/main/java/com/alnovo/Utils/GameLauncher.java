package com.alnoVo.Utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.alnoVo.Model.AppInfo;
import com.alnoVo.Model.AppInfo2;
import com.alnoVo.Model.ProtoHolder;
import com.alnoVo.View.xxApplication;
import com.alnoVo.database.UserGameDao;
import com.alnoVo.database.UserPluginDao;
import com.garrofen.utils.log.Logger;
import com.garrofen.utils.process.ProcessChecker;
import com.proto.model.GameProto;

import java.util.List;

/**
 * Starts a game through its own launch intent together with the in-game overlay (DanMuKuService),
 * and looks after the overlay's helper processes (":floatview", ":upload").
 */
public class GameLauncher {
    /** The overlay service's class name (DanMuKuService.serviceTag). */
    public static final String SERVICE = "com.alnoVo.DanMuKu.Main.DanMuKuService";

    /** Starts the game with its mod when the stored mod of the game is switched on. */
    public static boolean handleStartGame(String packageName, Context context, String appName) {
        int uid = new UserGameDao(context).getPluginUid(packageName);
        ProtoHolder mod = uid == -1 ? null : new UserPluginDao(context).getPlugin(uid);
        return start(packageName, context, appName, mod != null && mod.getSwitch() == 1 ? mod : null);
    }

    /** Starts the game with the overlay but without its mod. */
    public static boolean startGameService(String packageName, Context context) {
        AppInfo app = xxApplication.appContext.getInstalledAppStore().find(packageName);
        return start(packageName, context, app != null ? app.getAppName() : packageName, null);
    }

    /** Opens the app's launch activity; false when the package has none. */
    public static boolean launch(String packageName, Context context, String appName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Logger.error("GameLauncher", "no launch intent for " + appName + " (" + packageName + ")");
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    /** Starts the overlay again with no game extras: it goes on with the game it saved. */
    public static void startDanMuKuService(String serviceTag, Context context) {
        context.startService(new Intent().setClassName(context, serviceTag));
    }

    /** The extras are the ones DanMuKuService.onStartCommand reads; mod gives uid, wording and control. */
    private static boolean start(String packageName, Context context, String appName, ProtoHolder mod) {
        if (!launch(packageName, context, appName)) {
            return false;
        }
        AppInfo2 game = new UserGameDao(context).getGameByPackage(packageName);
        GameProto.SoftData soft = game != null ? game.getSoftData() : null;
        if (soft == null) {
            soft = GameProto.SoftData.newBuilder().setPackageName(packageName).build();
        }
        context.startService(new Intent().setClassName(context, SERVICE)
                .putExtra("GamePkgName", packageName)
                .putExtra("GameAppName", appName)
                .putExtra("GamePluginUid", mod != null ? mod.getIndex() : -1)
                .putExtra("GameSpeedWording", mod != null && mod.getProto() != null ? mod.getProto().getActivityText() : "")
                .putExtra("GameFloatViewControl", mod != null ? 1 : 0)
                .putExtra("GameSoftDataV2", soft.toByteArray()));
        return true;
    }

    public static boolean isUploadRunning(Context context) {
        return ProcessChecker.isProcessRunning(context, context.getPackageName() + ":upload");
    }

    /** Whether the package declares an enabled service in its ":upload" process. */
    public static boolean isServiceEnabled(Context context) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            for (int i = 0; services != null && i < services.length; i++) {
                if (services[i].enabled && (context.getPackageName() + ":upload").equals(services[i].processName)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("GameLauncher", e);
        }
        return false;
    }

    /** Kills this app's processes named with the suffix; true when one was found. */
    public static boolean killProcessSuffix(Context context, String suffix) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        boolean found = false;
        for (int i = 0; list != null && i < list.size(); i++) {
            if (list.get(i).processName.equals(context.getPackageName() + suffix)) {
                android.os.Process.killProcess(list.get(i).pid);
                found = true;
            }
        }
        return found;
    }
}

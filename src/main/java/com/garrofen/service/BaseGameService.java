package com.garrofen.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.garrofen.utils.log.Logger;

import java.util.List;

/**
 * A service that follows a started game. Its worker thread asks the platform once a second how
 * the game's process stands and calls, on the main thread, onGameForeground when the game comes
 * to the front, onGameBackground when it leaves the front and onGameExit once its process is gone.
 */
public abstract class BaseGameService extends Service {

    /** Package of the game followed; empty when none. */
    public static String gamePkgName = "";
    public boolean serviceStarted = false;
    public Thread workerThread = new Thread("GameWatcher") {
        @Override
        public void run() {
            watchGame();
        }
    };

    private static final String CHANNEL = "game_service";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public abstract void onGameForeground();

    public abstract void onGameBackground();

    public abstract void onGameExit();

    /**
     * The game counts as gone only once it has been seen running, so a game still starting is not
     * taken for an exit.
     */
    private void watchGame() {
        boolean seen = false;
        boolean foreground = true;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            ActivityManager.RunningAppProcessInfo process = findGameProcess();
            if (process == null) {
                if (seen) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onGameExit();
                        }
                    });
                    return;
                }
                continue;
            }
            seen = true;
            final boolean front = process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            if (front != foreground) {
                foreground = front;
                Logger.debug("BaseGameService", gamePkgName + (front ? " foreground" : " background"));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (front) {
                            onGameForeground();
                        } else {
                            onGameBackground();
                        }
                    }
                });
            }
        }
    }

    private ActivityManager.RunningAppProcessInfo findGameProcess() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null || gamePkgName == null || gamePkgName.length() == 0) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (gamePkgName.equals(process.processName)) {
                return process;
            }
        }
        return null;
    }

    /** Shows an ongoing notification that opens the activity. */
    public void postNotification(Context context, int id, int icon, String title, String text, Class<?> activity) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent intent = new Intent(context, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setSmallIcon(icon).setContentTitle(title).setContentText(text).setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE));
        nm.notify(id, builder.build());
    }

    public void cancelNotification(int id) {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    @Override
    public void onDestroy() {
        workerThread.interrupt();
        super.onDestroy();
    }
}

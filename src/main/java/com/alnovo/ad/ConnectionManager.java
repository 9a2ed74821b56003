package com.alnoVo.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.alnoVo.DialogView.ConnectyChangeWindowActivity;
import com.alnoVo.Model.GameEntry;
import com.alnoVo.View.xxApplication;
import com.alnoVo.database.FileManager;
import com.alnoVo.download.DownloadTask;
import com.garrofen.utils.NetworkUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download tasks of this run, each under its key: the hash of its download URL, which also
 * names its file and its download_change broadcasts. The unfinished ones (running or stopped) are
 * the states that a network change offers to resume or pause (ConnectyChangeWindowActivity).
 */
public class ConnectionManager {
    private static final Map<String, DownloadTask> tasks = Collections.synchronizedMap(new HashMap<String, DownloadTask>());
    private static final Map<String, DownloadTask> states = new ConcurrentHashMap<>();
    private static Context listening;

    public static Map getTasks() {
        return tasks;
    }

    /** A download stored by an earlier run gets its task back (stopped, or done) when first asked for. */
    public static DownloadTask getTask(String key) {
        if (!tasks.containsKey(key)) {
            GameEntry stored = new FileManager(xxApplication.appContext).find(key);
            if (stored != null) {
                addTask(key, new DownloadTask(xxApplication.appContext, stored.getSoftData().getSoftInfo()));
            }
        }
        return tasks.get(key);
    }

    public static Map getStates() {
        return states;
    }

    public static void addTask(String key, DownloadTask task) {
        tasks.put(key, task);
        updateTask(key);
        listen();
    }

    public static void startTask(String key) {
        DownloadTask task = getTask(key);
        if (task != null) {
            task.startDownload();
            updateTask(key);
        }
    }

    /** The task stops; it tells updateTask itself. */
    public static void pauseTask(String key) {
        DownloadTask task = getTask(key);
        if (task != null) {
            task.cancel();
        }
    }

    public static void remove(String key) {
        tasks.remove(key);
        if (key != null) states.remove(key);
    }

    /** Called by a task when its state changes: running (0) and stopped (3) tasks are unfinished. */
    public static void updateTask(String key) {
        DownloadTask task = tasks.get(key);
        if (task != null && (task.state == 0 || task.state == 3)) {
            states.put(key, task);
        } else if (key != null) {
            states.remove(key);
        }
    }

    /**
     * The task's download record was deleted: the task stops, its file goes, and its rows show the
     * app installed (state 1) or not downloaded (state 8).
     */
    public static void onFileDeleted(String key, boolean installed) {
        DownloadTask task = getTask(key);
        if (task != null) {
            task.cancel();
            task.targetFile.delete();
        }
        remove(key);
        Intent intent = new Intent("com.alnoVo.download_change");
        intent.putExtra("name", key);
        intent.putExtra("state", installed ? 1 : 8);
        xxApplication.appContext.sendBroadcast(intent);
    }

    /**
     * Once a download is added: a network change while some are unfinished asks to resume or pause
     * them, and an app installed from a downloaded apk completes its task.
     */
    private static synchronized void listen() {
        if (listening == xxApplication.appContext) return;
        listening = xxApplication.appContext;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                    onInstalled(intent.getData().getSchemeSpecificPart());
                } else if (!isInitialStickyBroadcast() && !states.isEmpty() && NetworkUtils.isNetworkAvailable(context)) {
                    context.startActivity(new Intent(context, ConnectyChangeWindowActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        };
        listening.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        IntentFilter added = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        added.addDataScheme("package");
        listening.registerReceiver(receiver, added);
    }

    /** The downloaded (state 2) tasks of the package become installed (state 1), and their rows hear so. */
    private static void onInstalled(String packageName) {
        synchronized (tasks) {
            for (Map.Entry<String, DownloadTask> entry : tasks.entrySet()) {
                DownloadTask task = entry.getValue();
                if (task.state == 2 && packageName.equals(task.taskInfo.getSoftInfo().getPackageName())) {
                    task.state = 1;
                    xxApplication.appContext.sendBroadcast(new Intent("com.alnoVo.download_change")
                            .putExtra("name", entry.getKey()).putExtra("state", 1));
                }
            }
        }
    }
}

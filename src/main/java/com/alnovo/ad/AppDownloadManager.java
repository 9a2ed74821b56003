package com.alnoVo.ad;

import android.content.Context;

import com.alnoVo.Model.AppInfo;
import com.alnoVo.Model.DownloadItem;
import com.alnoVo.View.xxApplication;
import com.alnoVo.Widget.ProgressButton;
import com.alnoVo.pkgstate.InstalledAppStore;
import com.dalrevio.MultiApkBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Clones installed apps (MultiApkBuilder.repackApk: a copy under a new package and name), one at a
 * time. Keeps the list of apps that can be cloned, the task running or finished, its progress and,
 * once it succeeded, the signed apk waiting to be installed.
 */
public class AppDownloadManager {

    public interface DownloadListener {
        void onProgress(int percent);

        void onFinish(boolean isSuccess, String filepath);

        void onStateChanged();
    }

    private static AppDownloadManager instance;

    private final List<DownloadItem> items = new ArrayList<>();
    private DownloadListener listener;
    private DownloadItem current;
    private String filePath;
    private int progress;
    private boolean downloading;
    /** Counts started tasks: the callbacks of a stopped one are ignored. */
    private int run;

    public static synchronized AppDownloadManager getInstance() {
        if (instance == null) instance = new AppDownloadManager();
        return instance;
    }

    /** The installed apps (system apps and this app left out), the current task's row kept. */
    public synchronized List<DownloadItem> getTaskList() {
        InstalledAppStore store = xxApplication.appContext.getInstalledAppStore();
        store.load();
        items.clear();
        for (AppInfo app : store.getApps()) {
            if (app.getPackageName().equals(xxApplication.appContext.getPackageName())) continue;
            boolean isCurrent = current != null && current.getAppInfo().getPackageName().equals(app.getPackageName());
            items.add(isCurrent ? current : new DownloadItem(app));
        }
        return items;
    }

    /**
     * Clones the app on the calling thread (a worker): the copy is named name and gets the package
     * name plus the time. Does nothing while another clone runs or for an app not in the list.
     */
    public void startDownload(Context context, String packageName, String name) {
        final DownloadItem item;
        final int myRun;
        synchronized (this) {
            item = find(packageName);
            if (item == null || downloading) return;
            myRun = ++run;
            current = item;
            filePath = null;
            progress = 0;
            downloading = true;
            item.setButtonState(ProgressButton.ButtonState.BUTTON_STATE_PROCESS);
        }
        if (listener != null) listener.onStateChanged();
        MultiApkBuilder.repackApk(context, packageName, name, new MultiApkBuilder.ProgressListener() {
            @Override
            public void onProgress(int percent) {
                if (myRun != run) return;
                progress = percent;
                if (listener != null) listener.onProgress(percent);
            }

            @Override
            public void onFinished(boolean success, String apkPath) {
                synchronized (AppDownloadManager.this) {
                    if (myRun != run) return;
                    downloading = false;
                    filePath = success ? apkPath : null;
                    item.setButtonState(success ? ProgressButton.ButtonState.BUTTON_STATE_COMPLETE
                            : ProgressButton.ButtonState.BUTTON_STATE_FAILED);
                }
                if (listener != null) listener.onFinish(success, apkPath);
            }
        });
    }

    /** Stops following the running task: its later progress and result are dropped. */
    public synchronized void stop() {
        if (downloading) {
            run++;
            downloading = false;
            if (current != null) current.setButtonState(ProgressButton.ButtonState.BUTTON_STATE_NORMAL);
        }
    }

    /** Forgets the task and its file and sets every row back to its start, unless a task runs. */
    public synchronized void reset() {
        if (downloading) return;
        current = null;
        filePath = null;
        progress = 0;
        for (DownloadItem item : items) item.setButtonState(ProgressButton.ButtonState.BUTTON_STATE_NORMAL);
    }

    /** A finished clone waits in its row (Open installs it) until the user takes it. */
    public synchronized void enqueue(String path) {
        filePath = path;
        if (current != null) current.setButtonState(ProgressButton.ButtonState.BUTTON_STATE_COMPLETE);
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void unregister() {
        listener = null;
    }

    public synchronized boolean hasTask() {
        return current != null;
    }

    public synchronized DownloadItem getCurrentTask() {
        return current;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public int getProgress() {
        return progress;
    }

    /** The package of the finished clone whose file is ready, null before. */
    public synchronized String getPackageName() {
        return filePath != null && current != null ? current.getAppInfo().getPackageName() : null;
    }

    public synchronized String getFilePath() {
        return filePath;
    }

    /** The name of the current task's app, which the failure message names. */
    public synchronized String getCount() {
        return current != null ? current.getAppInfo().getAppName() : "";
    }

    private DownloadItem find(String packageName) {
        for (DownloadItem item : items) {
            if (item.getAppInfo().getPackageName().equals(packageName)) return item;
        }
        return null;
    }
}

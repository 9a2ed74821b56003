/*
 * Downloads one plugin file (APK or ZIP) into a shared download folder, naming it after a hash of
 * its URL. A partial file is resumed with an HTTP Range request, and the finished file is
 * installed: an APK goes to the package installer, while a ZIP is extracted under the app's
 * private app_plugin folder and recorded in UserPluginDao. The constructor measures any existing
 * file, sets downloadedBytes and broadcasts the starting state. startDownload either installs a
 * file that is already complete, or sets state to RUNNING and starts DownloadThread together with
 * a ticker that asks the handler for a progress refresh every 1.5 s. State changes are announced
 * with com.alnoVo.download_change broadcasts, and the download loop checks state after every chunk
 * and stops once it leaves RUNNING.
 */
package com.alnoVo.download;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.proto.model.ForumProto;
import com.proto.model.PluginProto;
import com.xmodlite.R;
import com.alnoVo.ad.ConnectionManager;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.Utils.PackageUtils;
import com.alnoVo.Utils.Utility;
import com.alnoVo.View.xxApplication;
import com.alnoVo.database.FileManager;
import com.alnoVo.database.UserPluginDao;
import com.garrofen.utils.AppInstallChecker;
import com.garrofen.utils.BitmapSaver;
import com.garrofen.utils.DirectoryCreator;
import com.garrofen.utils.archive.ZipExtractor;
import com.garrofen.utils.common.FileHashUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 所有的下载文件存到统一的文件夹中
 * 每个下载文件名由下载地址计算得出
 */
public class DownloadTask {

    public int retryLimit = 4;
    public static int mode = 7;


    /**
     * The worker streams the URL into targetFile. It reads and writes the outer task's fields
     * (downloadedBytes, state, targetFile, targetFileStream) directly rather than keeping its own
     * copies.
     */
    class DownloadThread extends Thread {
        String url;
        int startOffset = 0;
        int contentLength;

        public DownloadThread(String url, int startOffset, int contentLength) {
            this.url = url;
            this.startOffset = startOffset;
            this.contentLength = contentLength;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            FileOutputStream fos = null;

            try {

                URL url = new URL(this.url);
                connection = (HttpURLConnection) url.openConnection();
                // The resume point is the outer downloadedBytes, which startDownload refreshed
                // from the file on disk. For example, with 4096 bytes already saved the request
                // carries Range: bytes=4096-.
                if (downloadedBytes != 0) {
                    startOffset = downloadedBytes;
                }
                // 断点续传: 从已下载的位置开始
                connection.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);

                inputStream = connection.getInputStream();
                byte[] readBytes = new byte[1024];
                int readSize = 0;
                // The file is opened for append only when the server answers 206 Partial Content.
                // Any other code, such as 200 from a server that ignores Range, truncates the file
                // and rewrites it from byte 0, so a full body never lands after stale bytes.
                fos = new FileOutputStream(targetFile, connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL);

                while ((readSize = inputStream.read(readBytes)) != -1) {
                    fos.write(readBytes, 0, readSize);
                    // After each chunk of up to 1024 bytes the loop checks state. Once state is
                    // not RUNNING, the streams are closed and the thread returns without marking
                    // DOWNLOADED or installing, which leaves the partial file in place for a later
                    // resume.
                    if (state != RUNNING) {
                        inputStream.close();
                        fos.flush();
                        fos.close();
                        if (targetFileStream != null) {
                            targetFileStream.close();
                        }
                        return;
                    }
                }
                // Reaching the end of the stream counts as complete, and downloadedBytes is set to
                // the expected size from the task info rather than to the number of bytes written.
                downloadedBytes = totalBytes;
                inputStream.close();
                fos.flush();
                fos.close();
                if (targetFileStream != null) {
                    targetFileStream.close();
                }

            } catch (MalformedURLException e) {
                notifyError(MESSAGE_FAIL_NETWORK);
                EventTracker.reportModInstallFailed(context, taskInfo.getSoftInfo().getId(), "1", "NETWORK_ERROR");
                e.printStackTrace();
                return;
            } catch (IOException e) {
                // IOExceptions are sorted by their message text. A message containing "write
                // failed" is reported as no space on storage; any other message, or none, is
                // reported as a file error. Each path stops the task through notifyError and
                // returns before the DOWNLOADED step.
                if (e.getMessage() != null) {
                    if (e.getMessage().contains("write failed")) {
                        notifyError(MESSAGE_SDCARD_NOSPACE);
                        EventTracker.reportModInstallFailed(context, taskInfo.getSoftInfo().getId(), "1", "SDCARD_NOSPACE");
                    } else {
                        mode = 0;
                        notifyError(MESSAGE_FAIL_FILE);
                        EventTracker.reportModInstallFailed(context, taskInfo.getSoftInfo().getId(), "1", "FILE_ERROR");
                    }
                } else {
                    notifyError(MESSAGE_FAIL_FILE);
                    EventTracker.reportModInstallFailed(context, taskInfo.getSoftInfo().getId(), "1", "FILE_ERROR");
                }
                e.printStackTrace();
                return;
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // The catch-all also covers a null connection, which happens when the URL
                    // could not be built or opened.
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Only a loop that reached the end of the stream gets here, because every error and
            // stop path returns earlier. The state becomes DOWNLOADED before installPlugin runs on
            // this worker thread.
            state = DOWNLOADED;

            ConnectionManager.updateTask(taskName);

            installPlugin();


        }
    }

    // 正在下载
    private static final int RUNNING = 0;
    // 已安装
    private static final int COMPLETE = 1;
    // 已下载完毕, 未安装
    private static final int DOWNLOADED = 2;
    // 已停止(暂停或失败)
    private static final int STOPPED = 3;
    // 初始状态
    private static final int IDLE = 7;

    /**
     * These codes are passed to notifyError, which puts each one both in the broadcast's "message"
     * extra and in the handler's what value.
     */
    private static final int MESSAGE_SDCARD_NOSPACE = 4;
    private static final int MESSAGE_FAIL_FILE = 7;
    private static final int MESSAGE_FAIL_NETWORK = 3;


    /**
     * The field is volatile because the caller, the worker, the ticker and the handler all write
     * it, and two of them poll it in loops.
     */
    public volatile int state = IDLE;
    /**
     * downloadedBytes holds the bytes on disk, taken from targetFileStream.available(). totalBytes
     * holds the size declared in the task info.
     */
    public int downloadedBytes = 0;
    public int totalBytes = 0;
    public PluginProto.PluginInfo taskInfo;

    String taskName = "error";
    private String downloadUrl;
    FileManager fileStore;

    private UserPluginDao installedList;
    private String cacheDir;
    private String downloadDir;
    Context context;
    public File targetFile;

    /**
     * This read stream is opened on targetFile only so that available() can give the file length
     * for progress. It is reopened whenever the file is recreated.
     */
    FileInputStream targetFileStream;

    Intent broadcastIntent;

    public DownloadTask(Context context, PluginProto.PluginInfo taskInfo) {
        this.context = context;
        this.taskInfo = taskInfo;

        // The shared app and download directories on external storage are set the first time any
        // task is built, and later tasks reuse them.
        if (xxApplication.appDir == null) {
            xxApplication.appDir = Environment.getExternalStorageDirectory().toString() + "/"
                    + context.getPackageName() + "/";
            xxApplication.downloadDir = xxApplication.appDir + "download/";
        }


        this.fileStore = new FileManager(context);

        try {
            // taskName is the URL's hash as a string, so the same URL always maps to the same file
            // and a new task finds an earlier partial download. If hashing fails, the name stays
            // "error".
            this.taskName = String.valueOf(FileHashUtils.computeHash(taskInfo.getSoftInfo().getFile().getUrl()));
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.cacheDir = xxApplication.appDir;

        this.downloadDir = xxApplication.downloadDir;
        DirectoryCreator.create(this.cacheDir);
        DirectoryCreator.create(this.downloadDir);

        totalBytes = taskInfo.getSoftInfo().getFile().getSize();
        downloadUrl = taskInfo.getSoftInfo().getFile().getUrl();
        targetFile = new File(this.downloadDir + getFileName());

        installedList = new UserPluginDao(context);

        //intent与广播关联
        broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alnoVo.download_change");


        if (targetFile.exists()) {
            //判断是否下载完毕 如果下载完毕判断是否安装

            try {
                targetFileStream = new FileInputStream(targetFile);
                downloadedBytes = targetFileStream.available();

                // A file whose size equals the expected size is finished. If the package is
                // installed at this version code, COMPLETE is broadcast; otherwise DOWNLOADED is
                // broadcast.
                if (downloadedBytes == totalBytes) {

                    if (AppInstallChecker.isInstalled(context, taskInfo.getSoftInfo().getPackageName(), taskInfo.getSoftInfo().getVersionCode())) {
                        //安装过了发广播
                        broadcastComplete(broadcastIntent);
                        Log.e("已安装广播1", "已安装广播1");
                    } else {
                        //没有安装 发送下载完毕消息
                        broadcastDownloading(broadcastIntent);

                    }

                } else {
                    // A file larger than expected is deleted and counted as 0. Any shorter file is
                    // kept for resume, and the task is announced as STOPPED.
                    if (downloadedBytes > totalBytes) {
                        targetFile.delete();
                        downloadedBytes = 0;
                    }

                    //下载暂停
                    broadcastStateChange(broadcastIntent);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }


        } else {

            try {
                // With no file yet, an empty one is created so the read stream can open and
                // progress can be measured from the first byte.
                targetFile.createNewFile();
                targetFileStream = new FileInputStream(targetFile);
                downloadedBytes = 0;

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * The extension follows the file type: .zip for FT_ZIP, and .apk for FT_APK or any other type.
     * For example, a ZIP task named 12345 uses 12345.zip.
     */
    public String getFileName() {

        if (this.taskInfo.getSoftInfo().getFile().getFileType() == ForumProto.FileType.FT_APK) {
            return this.taskName + ".apk";

        } else if (taskInfo.getSoftInfo().getFile().getFileType() == ForumProto.FileType.FT_ZIP) {
            return this.taskName + ".zip";
        }
        return this.taskName + ".apk";

    }

    /**
     * Returns true only when a download thread was started. It returns false when the task is
     * already COMPLETE, when a DOWNLOADED file was sent to install, on file errors, and when
     * external storage is unmounted for a non-ZIP file.
     */
    public boolean startDownload() {
        boolean result = false;

        if (state == COMPLETE) {
            return result;
        }

        if (targetFile.exists()) {
            try {
                if (targetFileStream != null) {
                    targetFileStream.close();
                }
                targetFileStream = new FileInputStream(targetFile);
                downloadedBytes = targetFileStream.available();
                // A DOWNLOADED state means the bytes are all present, so the file is installed
                // instead of fetched. A ZIP is extracted to app_plugin/<uid>/, recorded and then
                // deleted, and an APK is handed to the installer.
                if (state == DOWNLOADED) {
                    //下载完了 安装

                    if (taskInfo.getSoftInfo().getFile().getFileType() == ForumProto.FileType.FT_ZIP) {

                        File pluginZipFile = targetFile;
                        String targetFolder = "/data/data/" + context.getPackageName() + "/" + "app_plugin" + "/" + this.taskInfo.getUid() + "/";


                        ZipExtractor.extract(taskInfo.getUid(), pluginZipFile, context, targetFolder);


                        installedList.add(taskInfo.getUid(), taskInfo);
                        fileStore.delete(this.taskName);
                        // 广播状态改变
                        broadcastComplete(broadcastIntent);

                        Log.e("已安装广播3", "已安装广播3");

                        targetFile.delete();


                    } else {
                        PackageUtils.installApk(context, targetFile);
                        //用户点击安装按钮
                        EventTracker.reportInstallClick(context, taskInfo.getSoftInfo().getId());
                        //安装完成
                        EventTracker.reportInstallSucceed(context, taskInfo.getSoftInfo().getId());

                    }

                    return result;
                }

            } catch (Exception e) {
                e.printStackTrace();
                if (state == DOWNLOADED) {
                    notifyError(MESSAGE_FAIL_FILE);
                    return result;
                }
            }
        } else {
            targetFile = new File(this.downloadDir + getFileName());

            try {
                targetFile.createNewFile();
                if (targetFileStream != null) {
                    targetFileStream.close();
                }
                targetFileStream = new FileInputStream(targetFile);
                downloadedBytes = targetFileStream.available();
                // A freshly created file puts the resume point at 0.
                downloadedBytes = 0;

            } catch (IOException e) {
                return result;
            }
        }

        // Without mounted external storage, a non-ZIP download is stopped with a toast. A ZIP is
        // instead redirected to a file in the app's private data folder.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            if (taskInfo.getSoftInfo().getFile().getFileType() != ForumProto.FileType.FT_ZIP) {
                //noinspection ResourceType
                Toast.makeText(this.context, context.getResources().getString(R.string.qj), Toast.LENGTH_LONG).show();
                broadcastStateChange(broadcastIntent);
                return result;
            }

            targetFile = new File("/data/data/" + context.getPackageName() + "/" + getFileName());
        }

        // state must be RUNNING before either thread starts, because both loops exit as soon as
        // they see any other value.
        state = RUNNING;
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The ticker posts message 0 every 1500 ms while RUNNING, so the handler refreshes
                // downloadedBytes and broadcasts progress. It ends by itself once state changes.
                while (state == RUNNING) {
                    try {
                        sleep(1500);
                        if (state == RUNNING) {
                            handler.sendEmptyMessage(0);
                        }
                    } catch (InterruptedException e) {
                        broadcastStateChange(broadcastIntent);
                        e.printStackTrace();
                    }
                }
            }
        }.start();

        //将已下载的文件进行断点续传
        new DownloadThread(downloadUrl, 0, totalBytes).start();
        result = true;

        return result;

    }


    /**
     * Stopping goes through broadcastStateChange, which sets STOPPED, so the worker and the ticker
     * exit after their current chunk or sleep. A task that is already STOPPED gets no new
     * broadcast.
     */
    public void cancel() {
        mode = 3;
        broadcastStateChange(broadcastIntent);
    }


    private void installPlugin() {


        // For an APK, the file is handed to the installer, the task is marked DOWNLOADED and the
        // download and install events are reported. The state stays DOWNLOADED, so a later
        // startDownload reinstalls the file instead of downloading it again.
        if (taskInfo.getSoftInfo().getFile().getFileType() == ForumProto.FileType.FT_APK) {
            //直接安装
            PackageUtils.installApk(context, targetFile);
            broadcastDownloading(broadcastIntent);

            EventTracker.reportDownloadSucceed(context, taskInfo.getSoftInfo().getId());
            //用户点击安装按钮
            EventTracker.reportInstallClick(context, taskInfo.getSoftInfo().getId());
            //安装完成
            EventTracker.reportInstallSucceed(context, taskInfo.getSoftInfo().getId());

        } else if (taskInfo.getSoftInfo().getFile().getFileType() == ForumProto.FileType.FT_ZIP) {


            String targetFolder = "/data/data/" + context.getPackageName() + "/" + "app_plugin" + "/" + this.taskInfo.getUid() + "/";


            try {
                // Errors while creating the directory are ignored, because the extraction below
                // reports its own failure.
                BitmapSaver.ensureDir(targetFolder);
            } catch (Exception e) {
            }

            //解压失败时上报并结束
            try {
                // If extraction fails, the event is reported and the method returns, so state
                // stays DOWNLOADED and nothing is recorded or broadcast.
                ZipExtractor.extract(taskInfo.getUid(), targetFile, context, targetFolder);
            } catch (Exception err) {
                EventTracker.reportModInstallFailed(context, taskInfo.getSoftInfo().getId(), "2", "解压异常");
                err.printStackTrace();
                return;
            }

            // A new plugin is added and reported to the assistant JSON with code 1. An existing
            // one is deleted and re-added with code 3, so the stored record always matches this
            // taskInfo.
            if (installedList.getPlugin(taskInfo.getUid()) == null) {
                installedList.add(taskInfo.getUid(), taskInfo);
                Utility.doUpdateAssistantJSON(1, new int[]{taskInfo.getUid()});
            } else {
                installedList.delete(taskInfo.getUid());
                installedList.add(taskInfo.getUid(), taskInfo);
                Utility.doUpdateAssistantJSON(3, new int[]{taskInfo.getUid()});
            }


            Log.e("已安装广播2", "已安装广播2");
            // 广播状态改变
            broadcastComplete(broadcastIntent);
            handler.sendEmptyMessage(6);


            fileStore.delete(this.taskName);

        }


    }


    /**
     * The task is stopped only once: if it is already STOPPED, repeated errors send no further
     * broadcast. The new Intent carries the state, name and message code, with "total" holding the
     * bytes on disk and "len" the expected size. The same code is also posted to the handler.
     */
    private void notifyError(int message) {
        if (state == STOPPED) {
            return;
        }

        state = STOPPED;

        ConnectionManager.updateTask(taskName);

        broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alnoVo.download_change");
        broadcastIntent.putExtra("state", state);
        broadcastIntent.putExtra("total", downloadedBytes);
        broadcastIntent.putExtra("len", totalBytes);
        broadcastIntent.putExtra("name", taskName);
        broadcastIntent.putExtra("message", message);
        handler.sendEmptyMessage(message);

        context.sendBroadcast(broadcastIntent);


    }

    /**
     * This works like notifyError but without a message code. Because the Intent parameter is
     * reassigned, the caller's intent is left unchanged and each broadcast starts with fresh
     * extras.
     */
    private void broadcastStateChange(Intent broadcastIntent) {
        if (state != STOPPED) {
            state = STOPPED;

            ConnectionManager.updateTask(taskName);

            broadcastIntent = new Intent();
            broadcastIntent.setAction("com.alnoVo.download_change");
            broadcastIntent.putExtra("state", state);
            broadcastIntent.putExtra("total", downloadedBytes);
            broadcastIntent.putExtra("len", totalBytes);
            broadcastIntent.putExtra("name", taskName);

            context.sendBroadcast(broadcastIntent);

        }
    }

    /**
     * This sets DOWNLOADED and reports both total and len as the full size, which means 100%
     * progress. It writes into the Intent it receives, and callers pass the shared broadcastIntent
     * field, so extras added earlier (such as uid) stay on it.
     */
    private void broadcastDownloading(Intent broadcastIntent) {

        state = DOWNLOADED;

        broadcastIntent.putExtra("name", taskName);
        broadcastIntent.putExtra("state", state);
        broadcastIntent.putExtra("total", totalBytes);
        broadcastIntent.putExtra("len", totalBytes);
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * This progress broadcast is sent only while RUNNING. For example, 2048 bytes of 8192 gives
     * total 2048 and len 8192.
     */
    private void broadcastPaused(Intent broadcastIntent) {

        if (state != RUNNING) {
            return;
        }

        broadcastIntent.putExtra("name", taskName);
        broadcastIntent.putExtra("state", state);
        broadcastIntent.putExtra("total", downloadedBytes);
        broadcastIntent.putExtra("len", totalBytes);

        context.sendBroadcast(broadcastIntent);

    }

    /**
     * Setting COMPLETE makes later startDownload calls return false at once. The broadcast carries
     * the name, the plugin uid and the state.
     */
    private void broadcastComplete(Intent broadcastIntent) {
        state = COMPLETE;

        broadcastIntent.putExtra("name", taskName);
        broadcastIntent.putExtra("uid", taskInfo.getUid());
        broadcastIntent.putExtra("state", state);
        context.sendBroadcast(broadcastIntent);
    }


    /**
     * The Handler is created with no Looper argument, so it runs on the thread that built the
     * task. Only what=0, the progress tick, does any work.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        if (targetFile != null && targetFile.exists()) {
                            //获取长度
                            try {
                                // available() on the stream opened at the start gives the file's
                                // current length while the worker appends to it.
                                downloadedBytes = targetFileStream.available();
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A "Bad file number" error means the read stream can no longer be
                                // used. The task is stopped with a file error, and the file is
                                // deleted and recreated empty with a new stream, so the next start
                                // begins from byte 0.
                                if (e.getMessage().contains("Bad file number")) {
                                    notifyError(MESSAGE_FAIL_FILE);

                                    //恢复以前正常的操作
                                    targetFile.delete();
                                    targetFile = new File(downloadDir + getFileName());
                                    targetFile.createNewFile();
                                    targetFileStream = new FileInputStream(targetFile);
                                    downloadedBytes = 0;

                                }

                            }

                        }

                        // Progress is broadcast only with a nonzero count, a known size and a
                        // RUNNING task. Any exception during a tick is swallowed, which skips that
                        // one broadcast.
                        if (downloadedBytes != 0 && totalBytes != 0 && state == RUNNING) {
                            broadcastPaused(broadcastIntent);
                        }
                    } catch (Exception ex) {
                        // 出错时跳过本次进度广播
                    }
                    break;

                default:
                    break;
            }
        }
    };


}

package com.alnoVo.DanMuKu.Main;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alnoVo.DanMuKu.Aidl.IFileShareCallback;
import com.alnoVo.DanMuKu.Aidl.IUploadService;
import com.alnoVo.DanMuKu.Aidl.UserVideo;
import com.garrofen.utils.log.Logger;

/**
 * The upload process's service (":upload"). DanMuKuService binds it, registers its share callback
 * and hands it the recorded videos to share, pauses and cancels them by path; the Uploader of this
 * process does the work, one video at a time.
 */
public class FileUploadService extends Service {

    private final IUploadService.Stub binder = new IUploadService.Stub() {
        @Override
        public void registerCallback(IFileShareCallback cb) {
            Uploader.getInstance(FileUploadService.this).setIFileShareCallback(cb);
        }

        @Override
        public void setStopped(boolean stop) {
            Uploader.getInstance(FileUploadService.this).setDanmuKuClosed(stop);
        }

        @Override
        public void addTask(UserVideo video) {
            Logger.debug("FileUploadService", "addTask " + video.getVideoPath());
            Uploader.getInstance(FileUploadService.this).addToUploadQueue(video);
        }

        @Override
        public void pauseTask(String videoPath, int priority) {
            Logger.debug("FileUploadService", "pauseTask " + videoPath);
            Uploader.getInstance(FileUploadService.this).pauseUpload(videoPath, priority);
        }

        @Override
        public void cancel(String videoPath, int priority) {
            Uploader.getInstance(FileUploadService.this).cancelUpload(videoPath, priority);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

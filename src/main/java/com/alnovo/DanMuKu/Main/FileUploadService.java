package com.alnoVo.DanMuKu.Main;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alnoVo.DanMuKu.Aidl.IFileShareCallback;
import com.alnoVo.DanMuKu.Aidl.IUploadService;
import com.alnoVo.DanMuKu.Aidl.UserVideo;
import com.garrofen.utils.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The upload process's service (":upload"). DanMuKuService binds it, registers its share callback
 * and hands it the recorded videos to share, pauses and cancels them by path.
 */
public class FileUploadService extends Service {

    private IFileShareCallback callback;
    private boolean stopped = false;
    private final List<UserVideo> tasks = new ArrayList<UserVideo>();

    private final IUploadService.Stub binder = new IUploadService.Stub() {
        @Override
        public void registerCallback(IFileShareCallback cb) {
            callback = cb;
        }

        @Override
        public void setStopped(boolean stop) {
            stopped = stop;
        }

        @Override
        public void addTask(UserVideo video) {
            Logger.debug("FileUploadService", "addTask " + video.getVideoPath());
            synchronized (tasks) {
                tasks.add(video);
            }
        }

        @Override
        public void pauseTask(String videoPath, int priority) {
            Logger.debug("FileUploadService", "pauseTask " + videoPath);
        }

        @Override
        public void cancel(String videoPath, int priority) {
            synchronized (tasks) {
                for (int i = tasks.size() - 1; i >= 0; i--) {
                    if (tasks.get(i).getVideoPath().equals(videoPath)) {
                        tasks.remove(i);
                    }
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

package com.alnoVo.DanMuKu.upload.task;

import com.alnoVo.DanMuKu.Aidl.UserVideo;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.database.UserVideoDao;
import com.garrofen.utils.log.Logger;

import java.util.List;

/**
 * Started with the overlay for a logged-in user: hands the recorded videos that are waiting to be
 * shared (share state 3) back to the upload service.
 */
public class UploadDaemon implements Runnable {

    /** How long to wait for the service's start command, in steps of 100 ms. */
    private static final int WAIT_STEPS = 100;

    @Override
    public void run() {
        // DanMuKuService starts this thread in onCreate; its instance is set by onStartCommand,
        // which comes after: wait for it (10 s at most).
        DanMuKuService service = DanMuKuService.instance;
        for (int i = 0; service == null && i < WAIT_STEPS; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            service = DanMuKuService.instance;
        }
        if (service == null) {
            return;
        }
        List waiting = UserVideoDao.getInstance(service).getByShareState(service, 3);
        Logger.debug("UploadDaemon", "waiting videos: " + waiting.size());
        for (Object video : waiting) {
            service.addUploadTask((UserVideo) video);
        }
    }
}

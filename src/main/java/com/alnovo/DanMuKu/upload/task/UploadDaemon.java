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

    @Override
    public void run() {
        DanMuKuService service = DanMuKuService.instance;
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

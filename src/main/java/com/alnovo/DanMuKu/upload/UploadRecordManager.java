package com.alnoVo.DanMuKu.upload;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs background tasks one at a time, in the order they were handed over, on one daemon thread.
 */
public class UploadRecordManager {

    private static final UploadRecordManager instance = new UploadRecordManager();

    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "UploadRecordManager");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static UploadRecordManager getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    /** Drops the tasks still waiting; the one running goes on. */
    public void clear() {
        executor.getQueue().clear();
    }
}

package com.alnoVo.ad;

import android.os.Handler;
import android.os.Looper;

/**
 * A one-shot timer on the main thread: after the delay it tells its listener the key it was made
 * for, unless cancelled before.
 */
public class PhotoPickModule {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout;
    private final long delayMillis;

    public PhotoPickModule(long delayMillis, final PhotoPickParam listener, final String key) {
        this.delayMillis = delayMillis;
        this.timeout = new Runnable() {
            @Override
            public void run() {
                listener.onTimeout(key);
            }
        };
    }

    public void start() {
        handler.postDelayed(timeout, delayMillis);
    }

    public void cancel() {
        handler.removeCallbacks(timeout);
    }

    public interface PhotoPickParam {
        void onTimeout(String key);
    }
}

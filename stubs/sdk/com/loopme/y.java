// Stand-in for LoopMe: an interstitial (the SDK's obfuscated LoopMeInterstitial) that loads one placeholder ad locally.
package com.loopme;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class y {
    private final String appKey;
    private Listener listener;
    private boolean ready;
    private boolean showing;

    public y(Context context, String appKey) {
        this.appKey = appKey;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Loads on the main thread: an app key gives the placeholder ad, none gives an error. */
    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready = !TextUtils.isEmpty(appKey);
                if (listener == null) return;
                if (ready) listener.a(y.this);
                else listener.a(y.this, new x("no app key"));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** Shows the loaded ad once; it has to be loaded again for the next show. */
    public void show() {
        if (!ready) return;
        ready = false;
        showing = true;
        if (listener != null) listener.b(this);
    }

    public void dismiss() {
        if (!showing) return;
        showing = false;
        if (listener != null) listener.c(this);
    }

    public void destroy() {
        ready = false;
        showing = false;
        listener = null;
    }

    public interface Listener {
        /** loaded */
        void a(y ad);

        /** failed to load */
        void a(y ad, x error);

        /** shown */
        void b(y ad);

        /** hidden */
        void c(y ad);

        /** clicked */
        void d(y ad);

        /** video reached its end */
        void g(y ad);
    }
}

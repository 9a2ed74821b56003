// Stand-in for Facebook Audience Network: the common type of the ads handed to listeners; here it
// also holds the placeholder load that every ad shares.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public abstract class Ad {
    final String placementId;
    AdListener listener;
    boolean loaded;
    boolean destroyed;

    Ad(String placementId) {
        this.placementId = placementId;
    }

    /** Loads on the main thread: a placement id gives the placeholder ad, none gives an error. */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;
                loaded = !TextUtils.isEmpty(placementId);
                if (listener == null) return;
                if (loaded) listener.onAdLoaded(Ad.this);
                else listener.onError(Ad.this, new AdError("no placement id"));
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        listener = null;
    }
}

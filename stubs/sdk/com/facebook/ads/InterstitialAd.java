// Stand-in for Facebook Audience Network: an interstitial that loads one placeholder ad locally.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends Ad {
    public InterstitialAd(Context context, String placementId) {
        super(placementId);
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public boolean show() {
        if (!loaded || destroyed) return false;
        if (listener != null) ((InterstitialAdListener) listener).onInterstitialDisplayed(this);
        return true;
    }
}

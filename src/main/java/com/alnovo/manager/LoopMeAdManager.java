package com.alnoVo.manager;

import android.view.ViewGroup;

import com.loopme.w;
import com.loopme.x;
import com.loopme.y;
import com.alnoVo.View.xxApplication;
import com.alnoVo.ad.DayFlagStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one LoopMe interstitial and one banner per app key. An interstitial shown stays shown
 * until the app comes back to the foreground; banners pause when it goes to the background.
 */
public class LoopMeAdManager {

    private final Map<String, y> interstitials = new HashMap<>();
    private final Map<String, w> banners = new HashMap<>();

    /** Loads the key's interstitial unless one is loaded already; the listener follows it from then on. */
    public void loadInterstitial(String appKey, InterstitialListener listener) {
        y ad = interstitials.get(appKey);
        if (ad == null) {
            ad = new y(xxApplication.appContext, appKey);
            interstitials.put(appKey, ad);
        }
        if (!ad.isReady()) {
            ad.setListener(listener);
            ad.load();
        }
    }

    public boolean isInterstitialLoaded(String appKey) {
        y ad = interstitials.get(appKey);
        return ad != null && ad.isReady();
    }

    public void showInterstitial(String appKey) {
        y ad = interstitials.get(appKey);
        if (ad != null) {
            ad.show();
        }
    }

    /** Loads a new banner for the key in place of the old one; the caller binds its view when loaded. */
    public void loadBanner(String appKey, ViewGroup adHolder, BannerListener listener) {
        w old = banners.remove(appKey);
        if (old != null) {
            old.destroy();
        }
        w ad = new w(adHolder.getContext(), appKey);
        ad.setListener(listener);
        banners.put(appKey, ad);
        ad.load();
    }

    /** The user is back: an interstitial still shown has been closed. */
    public void onAppForeground() {
        for (y ad : interstitials.values()) {
            ad.dismiss();
        }
    }

    public void onAppBackground() {
        for (w ad : banners.values()) {
            ad.A();
        }
    }

    /** Interstitial events; a load failure switches LoopMe off for the day (DayFlagStore). */
    public static class InterstitialListener implements y.Listener {
        @Override
        public void a(y ad) {
        }

        @Override
        public void a(y ad, x error) {
            DayFlagStore.markFailed(xxApplication.appContext);
        }

        @Override
        public void b(y ad) {
        }

        @Override
        public void c(y ad) {
        }

        @Override
        public void d(y ad) {
        }

        @Override
        public void g(y ad) {
        }
    }

    /** Banner events; a load failure switches LoopMe off for the day (DayFlagStore). */
    public static class BannerListener implements w.Listener {
        @Override
        public void a(w ad) {
        }

        @Override
        public void a(w ad, x error) {
            DayFlagStore.markFailed(xxApplication.appContext);
        }

        @Override
        public void b(w ad) {
        }

        @Override
        public void d(w ad) {
        }

        @Override
        public void f(w ad) {
        }
    }

    /** What the banner's user hears: loaded (bind the view to it), failed, or hidden. */
    public interface BannerCallback {
        void onBannerLoaded(w ad);

        void onBannerFailed();

        void onBannerHidden();
    }
}

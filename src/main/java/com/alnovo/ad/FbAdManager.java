/*
 * Caches Facebook ads per placement ID: interstitials in one map, and native ads in entries that
 * hold the ad, the caller's callback, a timeout timer and a load state. A load starts only when
 * nothing is cached for the placement, so repeated requests reuse the existing object and its
 * first listener. Shown interstitials are also tracked in a second map, so they can be destroyed
 * and uncached without touching unshown ones. Native results pass through onNativeLoaded and
 * onNativeFailed, which set the state and forward to the current callback; a repeated loadNativeAd
 * replays a finished result.
 */
package com.alnoVo.ad;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.alnoVo.View.xxApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FbAdManager {

    /**
     * Every interstitial created by loadInterstitial, keyed by placement ID, whether loaded,
     * loading or shown.
     */
    private Map<String, InterstitialAd> interstitialAds = new HashMap<>();
    /**
     * The subset of interstitialAds on which show was called.
     */
    private Map<String, InterstitialAd> shownInterstitials = new HashMap<>();
    private Map<String, NativeAdEntry> nativeAds = new HashMap<>();

    /** 加载插屏广告 */
    public void loadInterstitial(String adKey, InterstitialAdListener listener) {
        // The listener is attached only on creation. A later call for the same key keeps the first
        // listener, even if it passes a different or null one.
        InterstitialAd interstitialAd = interstitialAds.get(adKey);
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(xxApplication.appContext, adKey);
            interstitialAd.setAdListener(listener);
            interstitialAds.put(adKey, interstitialAd);
            interstitialAd.loadAd();
        }
    }

    /** 是否加载成功（是否可显示插屏广告） */
    public boolean isInterstitialLoaded(String adKey) {
        InterstitialAd interstitialAd = interstitialAds.get(adKey);
        // False for an unknown key and for an ad that has not finished loading.
        return interstitialAd != null && interstitialAd.isAdLoaded();
    }

    /** 显示插屏广告 */
    public void showInterstitial(String adKey) {
        InterstitialAd interstitialAd = interstitialAds.get(adKey);
        if (interstitialAd != null) {
            interstitialAd.show();
            // Recording the ad here lets destroyShownInterstitials destroy and uncache it later.
            shownInterstitials.put(adKey, interstitialAd);
        }
    }

    /** 销毁所有显示过的插屏广告 */
    public void destroyShownInterstitials() {
        // keySet is a live view of shownInterstitials, so it must be walked before clear() empties
        // it.
        Set<String> keys = shownInterstitials.keySet();
        for (InterstitialAd ad : shownInterstitials.values()) {
            ad.destroy();
        }
        for (String key : keys) {
            interstitialAds.remove(key);
        }
        shownInterstitials.clear();
    }

    /** 清除缓存的插屏广告 */
    public void removeInterstitial(String adKey) {
        InterstitialAd interstitialAd = interstitialAds.remove(adKey);
        if (interstitialAd != null)
            interstitialAd.destroy();
        // Also dropped from shownInterstitials, so destroyShownInterstitials will not destroy it a
        // second time.
        shownInterstitials.remove(adKey);
    }

    public void destroyNativeAd(String adKey) {
        NativeAdEntry entry = nativeAds.remove(adKey);
        if (entry != null && entry.timer != null) {
            entry.timer.cancel();
        }
        if (entry != null && entry.nativeAd != null) {
            entry.nativeAd.destroy();
        }
    }

    public void destroyAllAds() {
        for (InterstitialAd ad : interstitialAds.values()) {
            ad.destroy();
        }
        interstitialAds.clear();
        shownInterstitials.clear();
        for (NativeAdEntry ad : nativeAds.values()) {
            if (ad.timer != null) {
                ad.timer.cancel();
            }
            // loadNativeAd always sets nativeAd when it creates an entry, so this call has an
            // object to act on.
            ad.nativeAd.destroy();
        }
        nativeAds.clear();
    }

    /**
     * @param adKey    Native广告的placement ID
     * @param callback 加载结果回调
     */
    public void loadNativeAd(final String adKey, NativeAdCallback callback) {
        // New placement: the timer starts before loadAd, so the timeout covers the whole load, and
        // the entry is stored before loading so that listener callbacks can find it.
        if (nativeAds.get(adKey) == null) {
            final NativeAd na = new NativeAd(xxApplication.appContext, adKey);
            AdListener listener = new com.facebook.ads.AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    cancelNativeTimer(adKey);
                    onNativeFailed(adKey);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    cancelNativeTimer(adKey);
                    onNativeLoaded(adKey);
                }

                @Override
                public void onAdClicked(Ad ad) {
                    onNativeClicked(adKey);
                }
            };
            na.setAdListener(listener);
            final NativeAdEntry entry = new NativeAdEntry();
            entry.nativeAd = na;
            entry.state = NativeAdEntry.STATE_NOT_LOADED;
            entry.callback = callback;
            // 启动加载定时器
            entry.timer = startNativeTimer(adKey);
            nativeAds.put(adKey, entry);
            na.loadAd();
        } else {
            // Existing placement: the new callback replaces the old one. A finished state is
            // replayed at once, while NOT_LOADED waits for the listener or the timer.
            final NativeAdEntry entry = nativeAds.get(adKey);
            entry.callback = callback;
            int state = entry.state;
            if (state == NativeAdEntry.STATE_LOADED) {
                onNativeLoaded(adKey);
            } else if (state == NativeAdEntry.STATE_FAILED) {
                onNativeFailed(adKey);
            }
        }
    }

    /** 10秒内未加载完成则按失败处理 */
    private PhotoPickModule startNativeTimer(String adKey) {
        // The timeout takes the same route as onError, through onNativeFailed, for the key handed
        // to the timer.
        PhotoPickModule timer = new PhotoPickModule(10 * 1000, new PhotoPickModule.PhotoPickParam() {
            @Override
            public void onTimeout(String key) {
                onNativeFailed(key);
            }
        }, adKey);
        timer.start();
        return timer;
    }

    private void cancelNativeTimer(String adKey) {
        NativeAdEntry entry = nativeAds.get(adKey);
        if (entry != null && entry.timer != null) {
            entry.timer.cancel();
        }
    }

    private void onNativeLoaded(String adKey) {
        // Called from the listener and replayed by loadNativeAd. It needs the entry to still be
        // cached, so events arriving after destroyNativeAd are dropped.
        final NativeAdEntry entry = nativeAds.get(adKey);
        if (entry != null) {
            entry.state = NativeAdEntry.STATE_LOADED;
            if (entry.nativeAd != null && entry.callback != null) {
                entry.callback.onNativeAdLoaded(entry.nativeAd);
            }
        }
    }

    /**
     * Reached from both onError and the timeout. A load finishing after the timeout still switches
     * the state to loaded and calls onNativeAdLoaded after onFailed.
     */
    private void onNativeFailed(String adKey) {
        final NativeAdEntry entry = nativeAds.get(adKey);
        if (entry != null) {
            entry.state = NativeAdEntry.STATE_FAILED;
            if (entry.nativeAd != null && entry.callback != null) {
                entry.callback.onFailed();
            }
        }
    }

    private void onNativeClicked(String adKey) {
        final NativeAdEntry entry = nativeAds.get(adKey);
        if (entry != null && entry.nativeAd != null && entry.callback != null) {
            entry.callback.onNativeAdClicked(entry.nativeAd);
        }
    }

    /**
     * One per native placement. state starts at NOT_LOADED and is overwritten by each later load,
     * error or timeout event.
     */
    static class NativeAdEntry {
        static final int STATE_NOT_LOADED = 0;
        static final int STATE_LOADED = 1;
        static final int STATE_FAILED = 2;

        NativeAd nativeAd;
        NativeAdCallback callback;
        PhotoPickModule timer;
        int state;
    }

    public interface NativeAdCallback {
        void onFailed();

        void onNativeAdLoaded(NativeAd ad);

        void onNativeAdClicked(NativeAd ad);
    }

    /** 插屏广告监听器的空实现 */
    public static class InterstitialAdapter implements InterstitialAdListener {
        /**
         * Subclasses such as the listener in ExternAdManager.showFbExitAd override only the
         * methods they need.
         */
        @Override
        public void onError(Ad ad, AdError adError) {
        }

        @Override
        public void onAdLoaded(Ad ad) {
        }

        @Override
        public void onAdClicked(Ad ad) {
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
        }
    }
}

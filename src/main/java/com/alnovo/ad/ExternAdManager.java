/*
 * Decides when third-party interstitial, banner and native ads are loaded and shown. Each ad key's
 * settings come from a built-in JSON default, and a cached remote JSON overrides it key by key.
 * Construction runs once through the lazy holder. It parses both configs, may start a background
 * refresh of the remote config, and reads the persisted launch count and the on/off switches. The
 * lifecycle hooks onAppStart, onAppLaunched, onAppForeground and onAppBackground drive preloading
 * and showing, trying the LoopMe manager first and FbAdManager second. The launch counter and the
 * daily exit-ad mark live in the "extern_ad" preferences, and exitAdShown is shared with the
 * Facebook listener to label display and click events.
 */
package com.alnoVo.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.loopme.b.b_2;
import com.loopme.w;
import com.loopme.x;
import com.loopme.y;
import com.alnoVo.DanMuKu.upload.UploadRecordManager;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.Utils.FbAdSwitch;
import com.alnoVo.download.http.HttpClient2;
import com.alnoVo.manager.LoopMeAdManager;
import com.alnoVo.View.xxApplication;
import com.garrofen.utils.NetworkUtils;
import com.garrofen.utils.ToastHelper;
import com.garrofen.utils.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternAdManager {

    /**
     * Settings for one config key, filled by parseConfig. A field absent from the JSON stays 0 or
     * the empty string, and enabled is true only when "control" reads as 1.
     */
    static class AdConfig {
        boolean enabled;
        int frequency;
        String placementId; // Facebook 广告位ID
        String appKey; // loopMe 广告配置段唯一标识
        /**
         * Counted in minutes. Only the XM_AD_Controll entry of the cached remote config is read
         * for this, in initConfigs.
         */
        int updateInterval; // 检查配置更新的间隔
    }

    private SharedPreferences prefs;

    /**
     * Built-in defaults parsed from DEFAULT_CONFIG. They are consulted only for keys that the
     * remote map lacks.
     */
    private Map<String, AdConfig> configs;
    /**
     * The remote config last saved in preferences. An entry here replaces the default entry of the
     * same key as a whole; fields are not merged one by one.
     */
    private Map<String, AdConfig> remoteConfigs;
    /**
     * Minutes that must pass after the last fetch before fetchRemoteConfig downloads again. It
     * stays 0 when the cached remote config has no XM_AD_Controll entry.
     */
    private int updateInterval;

    /**
     * Read once at construction from DayFlagStore. When false, every LoopMe load in this class is
     * skipped.
     */
    private boolean loopMeReady;
    private LoopMeAdManager loopMeAds;
    private FbAdManager fbAds;
    /**
     * Facebook switch read once at construction, so a later change to FbAdSwitch is not seen by
     * this instance.
     */
    private boolean adEnabled;

    /**
     * Result of the latest tryShowExitAd call. The listener in showFbExitAd reads it to report a
     * Facebook display or click as an exit event rather than a launch event.
     */
    private boolean exitAdShown;
    /**
     * Launches counted by onAppLaunched and persisted under "key_today_launch_times". It is
     * compared against the LM_LaunchApp frequency to choose between showing, preloading or only
     * counting.
     */
    private int launchTimes;
    /**
     * Holds the empty string until the listener registered in registerExtraInfoListener delivers a
     * value.
     */
    private String extraInfo = "";

    /**
     * Holder idiom: the JVM creates the instance once, on the first getInstance call, without
     * explicit locking.
     */
    private static class InstanceHolder {
        private static final ExternAdManager instance = new ExternAdManager();
    }

    public static ExternAdManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Order matters here. initConfigs must run before fetchRemoteConfig because it sets
     * updateInterval from the cached remote config, and that value decides whether a download
     * starts.
     */
    private ExternAdManager() {
        prefs = xxApplication.appContext.getSharedPreferences("extern_ad", Context.MODE_PRIVATE);
        initConfigs();
        fetchRemoteConfig();
        registerExtraInfoListener();
        launchTimes = prefs.getInt("key_today_launch_times", 0);
        adEnabled = FbAdSwitch.isOn();
        loopMeReady = DayFlagStore.isAvailable(xxApplication.appContext);
        loopMeAds = null == loopMeAds ? new LoopMeAdManager() : loopMeAds;
        fbAds = null == fbAds ? new FbAdManager() : fbAds;
    }

    /** 初始化默认配置，并读取缓存的远程配置 */
    private void initConfigs() {
        // Each default entry enables its key with "control" set to "1". Facebook keys carry
        // placementID, LoopMe keys carry AppKey, and LM_LaunchApp sets frequency to 7.
        final String DEFAULT_CONFIG = "{\"FB_LaunchApp_Exit\":{\"control\":\"1\",\"placementID\":\"FB_PLACEMENT_ID_1\"},\"FB_Mod_Top\":{\"control\":\"1\",\"placementID\":\"FB_PLACEMENT_ID_2\"},\"FB_MyGame_Lucky\":{\"control\":\"1\",\"placementID\":\"FB_PLACEMENT_ID_3\"},\"MC_Detail_Download\":{\"control\":\"1\"},\"FB_MyGame_List\":{\"control\":\"1\",\"placementID\":\"FB_PLACEMENT_ID_4\"},\"LM_LaunchApp\":{\"control\":\"1\",\"AppKey\":\"LOOPME_APP_KEY_1\",\"frequency\":\"7\"},\"FB_MyGame_Banner\":{\"control\":\"1\",\"placementID\":\"FB_PLACEMENT_ID_5\"},\"LM_MyGame_Banner\":{\"control\":\"1\",\"AppKey\":\"LOOPME_APP_KEY_2\"},\"FB_Detail_Mod_Installed\":{\"control\":\"1\",\"placementID\":\"FB_PLACEMENT_ID_6\"},\"FB_Mod_List\":{\"control\":\"1\",\"placementID\":\"FB_PLACEMENT_ID_7\"},\"LM_XM_Exit\":{\"control\":\"1\",\"AppKey\":\"LOOPME_APP_KEY_3\"},\"XM_AD_Controll\":{\"channelID\":\"88\",\"updateInterval\":\"0\"}}";
        configs = parseConfigs(DEFAULT_CONFIG);

        // On first run the stored string is empty, so JSON parsing fails, remoteConfigs becomes an
        // empty map and only the defaults apply.
        remoteConfigs = parseConfigs(prefs.getString("key_config_str", ""));

        AdConfig adcidConfig = remoteConfigs.get("XM_AD_Controll");
        if (adcidConfig != null) {
            updateInterval = adcidConfig.updateInterval;
        }
    }

    /**
     * Fetches the remote config at most once per updateInterval minutes. Example: with lastGetTime
     * 1000 and updateInterval 60, at nowTime 1059 the cached string is reparsed, and at 1060 a
     * download starts. With updateInterval 0, every construction downloads. A downloaded body is
     * only written to preferences along with the fetch time; it reaches remoteConfigs when
     * initConfigs runs in a later construction.
     */
    private void fetchRemoteConfig() {
        final String URL = "http://api.example/a_control_d.php?pt=102&cid=88&lt=1";
        int lastGetTime = prefs.getInt("key_config_get_time", 0);
        // Whole minutes since the epoch, truncated to int. This matches the unit of updateInterval
        // and of the stored fetch time.
        final int nowTime = (int) (System.currentTimeMillis() / (1000 * 60));
        if (lastGetTime + updateInterval > nowTime) {
            remoteConfigs = parseConfigs(prefs.getString("key_config_str", ""));
        } else {
            // The network work runs off the calling thread at background priority. The thread
            // writes only to preferences and never to the config maps.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    BufferedReader reader = null;
                    String remoteConfigStr = null;
                    try {
                        HttpClient client = new DefaultHttpClient();
                        HttpResponse response = client.execute(new HttpGet(HttpClient2.rewrite(URL)));
                        // The response body is decoded as UTF-8 and read line by line.
                        reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                        StringBuffer sb = new StringBuffer();
                        String line = "";
                        String NL = System.getProperty("line.separator");
                        while (null != (line = reader.readLine())) {
                            // Lines are rejoined with the platform separator. The trailing
                            // separator is trimmed off before saving.
                            sb.append(line + NL);
                        }
                        reader.close();
                        remoteConfigStr = sb.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (null != remoteConfigStr) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("key_config_get_time", nowTime);
                        editor.putString("key_config_str", remoteConfigStr.trim());
                        editor.apply();
                    }
                }
            }).start();
        }
    }

    /** 以adKey从远程或默认配置查找对应的AdConfig */
    private AdConfig findConfig(String adKey) {
        // The remote entry wins as a whole. Example: a remote LM_LaunchApp entry without frequency
        // yields frequency 0, which getFrequency turns into 1 rather than the default 7.
        AdConfig config = remoteConfigs.get(adKey);
        return null == config ? configs.get(adKey) : config;
    }

    /**
     * Builds a key-to-AdConfig map from a JSON object whose values are objects. Invalid JSON,
     * including the empty string, yields an empty map. A value that is not an object ends the
     * loop, keeping the entries parsed before it.
     */
    private Map<String, AdConfig> parseConfigs(String source) {
        Map<String, AdConfig> configs = new HashMap<>();
        try {
            JSONObject root = new JSONObject(source);
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                AdConfig config = parseConfig(root.getJSONObject(key));
                if (null != config) configs.put(key, config);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return configs;
    }

    private AdConfig parseConfig(JSONObject configObj) {
        // optInt also accepts numeric strings such as "1", which is the form every number takes in
        // the config. Missing or non-numeric fields give 0, and missing string fields give the
        // empty string.
        int control = configObj.optInt("control");
        String placementId = configObj.optString("placementID");
        String appKey = configObj.optString("AppKey");
        int frequency = configObj.optInt("frequency");
        int updateInterval = configObj.optInt("updateInterval");
        AdConfig config = new AdConfig();
        config.enabled = (control == 1);
        config.placementId = placementId;
        config.appKey = appKey;
        config.frequency = frequency;
        config.updateInterval = updateInterval;
        return config;
    }

    /**
     * An unknown key counts as disabled.
     */
    public boolean isEnabled(String adKey) {
        AdConfig config = findConfig(adKey);
        return config != null && config.enabled;
    }

    /**
     * Returns the empty string for an unknown key. It also does so for entries with no
     * placementID, such as the LoopMe ones.
     */
    public String getPlacementId(String key) {
        AdConfig config = findConfig(key);
        return null != config ? config.placementId : "";
    }

    public String getAppKey(String key) {
        AdConfig config = findConfig(key);
        return null != config ? config.appKey : "";
    }

    /**
     * The result is never below 1, so it can safely serve as a modulo divisor. An unknown key, or
     * a missing, zero or negative frequency, gives 1.
     */
    public int getFrequency(String key) {
        AdConfig config = findConfig(key);
        int frequency = null != config ? config.frequency : 0;
        frequency = frequency >= 1 ? frequency : 1;
        return frequency;
    }

    /**
     * With a network, requests LoopMe loads for the launch and exit keys; showLaunchAd and
     * showExitAd only load, they do not display. The Facebook load is attempted whether or not a
     * network is present.
     */
    public void onAppStart() {
        if (NetworkUtils.isNetworkAvailable(xxApplication.appContext)) {
            if (isEnabled("LM_LaunchApp") && loopMeReady) {
                showLaunchAd();
            }
            if (isEnabled("LM_XM_Exit") && loopMeReady) {
                showExitAd();
            }
        }
        showFbExitAd();
    }

    /**
     * 每frequency次启动尝试显示一次启动广告（优先LoopMe，然后Facebook），都未就绪时本次启动不计数
     *
     * @return 广告显示情况（展示则返回true，未展示则返回false）
     */
    public boolean onAppLaunched() {
        // Treats launchTimes+1 as the number of this launch. Example with frequency 7: at
        // launchTimes 6, 7%7 is 0, so it tries to show. At launchTimes 7, 8%7 is 1, so it
        // refreshes the caches for the next cycle. Any other value only counts the launch. With
        // frequency 1, every launch takes the show branch.
        boolean adShown = false;
        int frequency = getFrequency("LM_LaunchApp");
        if ((launchTimes + 1) % frequency == 0) {// 显示启动广告
            String appKey = getAppKey("LM_LaunchApp");
            if (isEnabled("LM_LaunchApp") && loopMeAds.isInterstitialLoaded(appKey)) {
                adShown = true;
                loopMeAds.showInterstitial(appKey);
            } else if (isEnabled("FB_LaunchApp_Exit") && fbAds.isInterstitialLoaded(getPlacementId("FB_LaunchApp_Exit"))) {
                adShown = true;
                fbAds.showInterstitial(getPlacementId("FB_LaunchApp_Exit"));
                EventTracker.reportFbMyGameLaunchShow(xxApplication.appContext);
            } else {// 启动广告均未就绪，释放Facebook插屏缓存并重新加载
                // Dropping the cached Facebook interstitial lets showFbExitAd create and load a
                // new one, since FbAdManager.loadInterstitial skips placements that are already
                // cached.
                fbAds.removeInterstitial(getPlacementId("FB_LaunchApp_Exit"));
                showFbExitAd();
                // Returning before the increment keeps launchTimes unchanged, so the next launch
                // lands on the show branch again.
                return false;
            }
        } else if ((launchTimes + 1) % frequency - 1 == 0) {
            // 启动刷新广告缓存（loopMe和fb）
            if (NetworkUtils.isNetworkAvailable(xxApplication.appContext) && isEnabled("LM_LaunchApp")) {
                showLaunchAd();
            }
            showFbExitAd();
        }
        // Reached only when an ad was shown or none was due; the count is saved right away.
        launchTimes++;
        prefs.edit().putInt("key_today_launch_times", launchTimes).apply();
        return adShown;
    }

    /**
     * Requests a LoopMe interstitial load for the LM_LaunchApp app key. The attached listener
     * reports the load result, play, click and play duration; this method does not display the ad.
     */
    private void showLaunchAd() {
        final String adKey = getAppKey("LM_LaunchApp");
        loopMeAds.loadInterstitial(adKey, new LoopMeAdManager.InterstitialListener() {

            // Elapsed realtime recorded when b runs. A value of 0 means no play is being timed.
            private long startTime;

            @Override
            public void b(y ad) {
                super.b(ad);
                startTime = SystemClock.elapsedRealtime();
                EventTracker.reportLoompeLaunchPlay(xxApplication.appContext);
            }

            @Override
            public void a(y ad) {
                super.a(ad);
                EventTracker.reportLoompeLaunchInitResult(xxApplication.appContext, "0", "");
                if (Logger.isDebug) ToastHelper.show(xxApplication.appContext, "Loop Me LaunchGame Ad Load Success");
            }

            @Override
            public void a(y rewardedVideo, x error) {
                super.a(rewardedVideo, error);
                EventTracker.reportLoompeLaunchInitResult(xxApplication.appContext, "1", error.a());
                if (Logger.isDebug) ToastHelper.show(xxApplication.appContext, "Loop Me LaunchGame Ad Load Failed");
            }

            @Override
            public void d(y ad) {
                super.d(ad);
                EventTracker.reportLoompeLaunchPlayClick(xxApplication.appContext);
            }

            @Override
            public void g(y ad) {
                super.g(ad);
                finishReport();
            }

            @Override
            public void c(y ad) {
                super.c(ad);
                finishReport();
            }

            // Shared by g and c. Example: if b ran at 10000 ms and g at 25500 ms, 15 s is reported
            // (integer division). Resetting to 0 keeps the second of the two callbacks from
            // reporting again.
            private void finishReport() {
                if (startTime != 0) {
                    long playTime = (SystemClock.elapsedRealtime() - startTime) / 1000;
                    EventTracker.reportLoompeLaunchPlayFinish(xxApplication.appContext, String.valueOf(playTime));
                    startTime = 0;
                }
            }
        });
        // Reported right after the load request is issued, before any listener result.
        EventTracker.reportLoompeLaunchInit(xxApplication.appContext);
    }

    /**
     * Mirrors showLaunchAd, but loads the LM_XM_Exit app key and reports the exit events.
     */
    private void showExitAd() {
        final String adKey = getAppKey("LM_XM_Exit");
        loopMeAds.loadInterstitial(adKey, new LoopMeAdManager.InterstitialListener() {

            private long startTime;

            @Override
            public void b(y ad) {
                super.b(ad);
                startTime = SystemClock.elapsedRealtime();
                EventTracker.reportLoompeExitPlay(xxApplication.appContext);
            }

            @Override
            public void a(y ad) {
                super.a(ad);
                EventTracker.reportLoompeExitInitResult(xxApplication.appContext, "0", "");
                if (Logger.isDebug) ToastHelper.show(xxApplication.appContext, "Loop Me ExitApp Ad Load Success");
            }

            @Override
            public void a(y rewardedVideo, x error) {
                super.a(rewardedVideo, error);
                EventTracker.reportLoompeExitInitResult(xxApplication.appContext, "1", error.a());
                if (Logger.isDebug) ToastHelper.show(xxApplication.appContext, "Loop Me ExitApp Ad Load Fail");
            }

            @Override
            public void d(y ad) {
                super.d(ad);
                EventTracker.reportLoompeExitPlayClick(xxApplication.appContext);
            }

            @Override
            public void g(y ad) {
                super.g(ad);
                finishReport();
            }

            @Override
            public void c(y ad) {
                super.c(ad);
                finishReport();
            }

            private void finishReport() {
                if (startTime != 0) {
                    long playTime = (SystemClock.elapsedRealtime() - startTime) / 1000;
                    EventTracker.reportLoompeExitPlayFinish(xxApplication.appContext, String.valueOf(playTime));
                    startTime = 0;
                }
            }
        });
        EventTracker.reportLoompeExitInit(xxApplication.appContext);
    }

    /** 尝试显示退出广告（每天一次），优先LoopMe，然后Facebook
     *
     * @return 退出广告是否显示 */
    public boolean tryShowExitAd() {
        // Allows at most one shown exit ad per day of the year. The day is stored only when an ad
        // is shown, so failed attempts may retry on the same day. The default 0 never equals
        // DAY_OF_YEAR (1 to 366), so the first call is allowed.
        int dayOfRecordExit = prefs.getInt("key_exit_record_day", 0);
        int nowDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // Reset on every call, so Facebook listener events after a later launch show are reported
        // as launch events.
        exitAdShown = false;
        if (dayOfRecordExit != nowDay) {
            String adKey = getAppKey("LM_XM_Exit");
            if (isEnabled("LM_XM_Exit") && loopMeAds.isInterstitialLoaded(adKey)) {
                exitAdShown = true;
                loopMeAds.showInterstitial(adKey);
            } else if (isEnabled("FB_LaunchApp_Exit") && fbAds.isInterstitialLoaded(getPlacementId("FB_LaunchApp_Exit"))) {
                exitAdShown = true;
                fbAds.showInterstitial(getPlacementId("FB_LaunchApp_Exit"));
            }
        }
        if (exitAdShown) prefs.edit().putInt("key_exit_record_day", nowDay).apply();
        return exitAdShown;
    }

    public boolean isExitAdShown() {
        return exitAdShown;
    }

    /**
     * Shown Facebook interstitials are destroyed and removed from the cache, so later loads create
     * new ones. The caches are reloaded when launchTimes is a multiple of the frequency, for
     * example 14 with frequency 7.
     */
    public void onAppForeground() {
        loopMeAds.onAppForeground();
        fbAds.destroyShownInterstitials();
        if (launchTimes % getFrequency("LM_LaunchApp") == 0) {
            if (NetworkUtils.isNetworkAvailable(xxApplication.appContext) && isEnabled("LM_LaunchApp")) {
                showLaunchAd();
            }
            showFbExitAd();
        }
    }

    /**
     * Destroys every cached Facebook ad, native ones included, so a later show needs a fresh load.
     */
    public void onAppBackground() {
        loopMeAds.onAppBackground();
        fbAds.destroyAllAds();
    }

    /**
     * 由loopMe加载Banner广告，若loopMe加载失败，则由广告调用方自行处理（传入的callback仅用来通知处理结果）
     *
     * @param adHolder 承载广告View的容器
     * @param callback 广告加载或播放状态回调
     */
    public void showBanner(final ViewGroup adHolder, final LoopMeAdManager.BannerCallback callback) {
        // onBannerFailed is called synchronously when there is no network, the key is disabled or
        // LoopMe is unavailable. Otherwise the result arrives through the listener's two a
        // overrides.
        if (NetworkUtils.isNetworkAvailable(xxApplication.appContext) && isEnabled("LM_MyGame_Banner") && loopMeReady) {
            final String adKey = getAppKey("LM_MyGame_Banner");
            loopMeAds.loadBanner(adKey, adHolder, new LoopMeAdManager.BannerListener() {

                private long startTime;

                @Override
                public void a(w ad) {
                    super.a(ad);
                    callback.onBannerLoaded(ad);
                    EventTracker.reportLoompeBannerInitResult(xxApplication.appContext, "0", "");
                    if (Logger.isDebug) ToastHelper.show(xxApplication.appContext, "Loop Me Banner Ad Load Success");
                }

                @Override
                public void a(w rewardedVideo, x error) {
                    super.a(rewardedVideo, error);
                    callback.onBannerFailed();
                    EventTracker.reportLoompeBannerInitResult(xxApplication.appContext, "1", error.a());
                    if (Logger.isDebug) ToastHelper.show(xxApplication.appContext, "Loop Me Banner Ad Load Failed");
                }

                @Override
                public void b(w ad) {
                    super.b(ad);
                    startTime = SystemClock.elapsedRealtime();
                    EventTracker.reportLoompeBannerPlay(xxApplication.appContext);
                }

                @Override
                public void f(w ad) {
                    super.f(ad);
                    callback.onBannerHidden();
                    // Seconds since b recorded startTime, reported each time f runs.
                    long playTime = (SystemClock.elapsedRealtime() - startTime) / 1000;
                    EventTracker.reportLoompeBannerPlayFinish(xxApplication.appContext, String.valueOf(playTime));
                }

                @Override
                public void d(w ad) {
                    super.d(ad);
                    EventTracker.reportLoompeBannerPlayClick(xxApplication.appContext);
                }
            });
            EventTracker.reportLoompeBannerInit(xxApplication.appContext);
        } else {
            callback.onBannerFailed();
        }
    }

    /**
     * Loads the Facebook interstitial for FB_LaunchApp_Exit only when both the global switch and
     * the key allow it. FbAdManager attaches the listener only when it creates a new ad, so a call
     * made while one is cached changes nothing.
     */
    private void showFbExitAd() {
        if (adEnabled && isEnabled("FB_LaunchApp_Exit")) {
            fbAds.loadInterstitial(getPlacementId("FB_LaunchApp_Exit"), new FbAdManager.InterstitialAdapter() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    // The same placement serves both launch and exit, so exitAdShown decides which
                    // event is reported.
                    if (exitAdShown) {
                        EventTracker.reportFbMyGameExitShow(xxApplication.appContext);
                    } else {
                        EventTracker.reportFbMyGameLaunchShow(xxApplication.appContext);
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    if (exitAdShown) {
                        EventTracker.reportFbMyGameExitClick(xxApplication.appContext);
                    } else {
                        EventTracker.reportFbMyGameLaunchClick(xxApplication.appContext);
                    }
                }
            });
        }
    }

    /**
     * Requests a Facebook native ad for the key's placement. When the switch or key is off,
     * onFailed is called immediately; otherwise FbAdManager later delivers the load, failure or
     * timeout, and click results.
     */
    public void showInterstitialWithCallback(String adKey, FbAdManager.NativeAdCallback callback) {
        if (adEnabled && isEnabled(adKey)) {
            fbAds.loadNativeAd(getPlacementId(adKey), callback);
        } else {
            callback.onFailed();
        }
    }

    public void destroyAd(String adKey) {
        fbAds.destroyNativeAd(getPlacementId(adKey));
    }

    public void loadInterstitial(String adKey) {
        // Loads with no listener. If the placement is already cached, for example by showFbExitAd,
        // nothing happens.
        if (adEnabled && isEnabled(adKey))
            fbAds.loadInterstitial(getPlacementId(adKey), null);
    }

    public boolean isInterstitialReady(String adKey) {
        // Unlike loadInterstitial, this method and the two below skip the switch and key checks
        // and act only on what FbAdManager has cached for the placement.
        return fbAds.isInterstitialLoaded(getPlacementId(adKey));
    }

    public void showAd(String adKey) {
        fbAds.showInterstitial(getPlacementId(adKey));
    }

    public void removeAd(String adKey) {
        fbAds.removeInterstitial(getPlacementId(adKey));
    }

    private void registerExtraInfoListener() {
        // Builds a b_2 from the app context and this listener and runs it through
        // UploadRecordManager. The string passed to a replaces extraInfo.
        final b_2.a_2 listener = new b_2.a_2() {

            @Override
            public void a(String info) {
                extraInfo = info;
            }
        };
        UploadRecordManager.getInstance().execute(new b_2(xxApplication.appContext, listener));
    }

    public String getExtraInfo() {
        return extraInfo;
    }
}

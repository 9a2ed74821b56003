/*
 * Shows the user's game list under a paged banner row, and fills the banner and one list slot with
 * ads. Control runs mostly through the handler's numbered messages. A refresh sends message 6,
 * which builds a new package state loader; its callback sends 5 to load the sorted games into the
 * adapter, then 9 or 10 to end the refresh with a toast. Banner pages come from BannerStore plus a
 * LoopMe banner or, when that fails, a Facebook native ad. Message 2 rebuilds them, and message 1
 * advances them every 3 seconds while the pager is idle. List clicks turn list positions back into
 * gameList indices by subtracting header rows and stepping over an ad row.
 */
package com.alnoVo.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.proto.model.AdProto;
import com.proto.model.GameProto.SoftData;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.loopme.LoopMeBannerView;
import com.loopme.v;
import com.loopme.w;
import com.tendcloud.tenddata.TCAgent;
import com.xmodlite.R;
import com.alnoVo.DialogView.DialogHelper;
import com.alnoVo.Model.AppInfo2;
import com.alnoVo.Model.ProtoHolder;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.Utils.FbAdSwitch;
import com.alnoVo.Utils.GameLauncher;
import com.alnoVo.View.AddMyGameListActivity;
import com.alnoVo.View.Base.NewBaseDetailActivity;
import com.alnoVo.View.xxApplication;
import com.alnoVo.Widget.CustomeViewPager;
import com.alnoVo.Widget.DynamicHeightImageView;
import com.alnoVo.Widget.ExListView.ExListView;
import com.alnoVo.Widget.GameSpeedSwitch;
import com.alnoVo.Widget.banner.BannerHelper;
import com.alnoVo.Widget.banner.BannerStore;
import com.alnoVo.adapter.GuidePagerAdapter;
import com.alnoVo.adapter.PluginListAdapter;
import com.alnoVo.database.UserGameDao;
import com.alnoVo.database.UserPluginDao;
import com.alnoVo.download.DataListLoader;
import com.alnoVo.download.http.ResultCallback;
import com.alnoVo.ad.ConfigManager;
import com.alnoVo.ad.ExternAdManager;
import com.alnoVo.ad.FbAdManager;
import com.alnoVo.manager.LoopMeAdManager;
import com.alnoVo.ad.LinkLauncher.LaunchState;
import com.alnoVo.pkgstate.PackageStateManager;
import com.alnoVo.Utils.ReceiverUtils;
import com.garrofen.utils.ToastHelper;
import com.garrofen.utils.log.Logger;
import com.garrofen.utils.process.ProcessChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the list's pull listener, so pulling the list down calls onRefresh.
 */
public class MyGameFragment extends Fragment implements ExListView.PullLoadListener {
    protected View rootView;
    protected Activity activity;
    UserGameDao adManager;
    UserPluginDao localManager;
    /**
     * Static, so it is shared by every instance. Message 5 replaces it with the sorted packages,
     * and the code reads its items as AppInfo2 and allows null entries.
     */
    public static ArrayList gameList;
    public View loadingView;
    View emptyView, footerView, emptyAdView, retryView;
    public ExListView gameListView;
    public PluginListAdapter gameAdapter;
    com.alnoVo.pkgstate.PackageStateManager gameDataLoader;
    public static boolean isRefreshing = false;
    /**
     * Starts at 1, and initListView adds one for each of the two header views it adds, giving 3.
     * It is subtracted from list positions to get gameList indices.
     */
    private int headerCount = 1;
    private LinearLayout topBar;


    FrameLayout bannerContainer;
    GuidePagerAdapter bannerAdapter;
    /**
     * Pages of the banner pager in display order. Message 2 clears and refills it, and puts an ad
     * page at index 0 when one exists.
     */
    private ArrayList bannerViews = null;
    private CustomeViewPager bannerPager = null;
    /**
     * Index of the current banner page, which wraps back to 0 after the last page.
     */
    private int bannerIndex = 0;
    private ViewGroup indicatorLayout = null;
    /**
     * Records the last refresh outcome as the message code 9 or 10. refreshAdvertise uses it to
     * decide whether an empty list counts as an error.
     */
    private int refreshType;
    /**
     * Indicator slots kept across banner rebuilds. It is never shrunk, so it can be longer than
     * the current page count.
     */
    private ArrayList indicatorViews = null;
    private BannerHelper bannerHelper = null;
    /**
     * These three fields store a launch request that was held back while
     * ExternAdManager.onAppLaunched returned true. handlePendingAction replays it on the next
     * resume and then clears it. pendingName holds the target URLs string.
     */
    private ProtoHolder pendingItem;
    private String pendingPackage;
    private String pendingName;
    private NativeAd fbBannerAd;
    private w loopMeController;
    private LoopMeBannerView loopMeBannerView;
    /**
     * Only the first Facebook list ad that loads is kept. Later loads still send message 11 but do
     * not replace it.
     */
    private NativeAd fbListAd;
    private RelativeLayout fbAdContainer;
    /**
     * True from a LoopMe banner load until it is hidden. While it is true, message 2 keeps the
     * banner pager from auto-scrolling.
     */
    private boolean loopMeLoaded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Start time for the debug log of how long view creation took.
        long t1 = System.currentTimeMillis();
        // The order matters. initBannerView must run before initListView, which adds
        // bannerContainer as a list header and focuses bannerPager. onRefresh needs the list and
        // its listeners in place. initLoopMeBanner shows its ad inside bannerContainer.
        rootView = inflater.inflate(R.layout.ea, container, false);
        // Cached once here. Every later helper, listener and handler case uses this field rather
        // than calling getActivity again.
        activity = getActivity();
        initAdManagers();
        initBannerView();
        initListView();
        setListListeners();
        registerChangeReceiver();
        // Starts the first load at once. If another instance is already refreshing, the shared
        // flag makes this call do nothing.
        onRefresh();
        initLoopMeBanner();
        Logger.debug("MyGameFragment", "onCreateView time " + (System.currentTimeMillis() - t1));
        return rootView;
    }

    private void initLoopMeBanner() {
        // Asks for a LoopMe banner to be shown in bannerContainer. Its callbacks decide whether
        // the Facebook banner is tried instead.
        ExternAdManager.getInstance().showBanner(bannerContainer, new LoopMeAdManager.BannerCallback() {
            @Override
            public void onBannerLoaded(w controller) {
                Logger.info("MyGameFragment", "load loop me banner ad success");
                // The controller and banner view are kept for the pause and resume calls and for
                // message 2, which puts the banner view first among the pager pages.
                loopMeController = controller;
                loopMeBannerView = new LoopMeBannerView(activity);
                loopMeController.a(loopMeBannerView);
                loopMeLoaded = true;
                // Message 2 rebuilds the pager so it includes the new banner page.
                handler.sendEmptyMessage(2);
            }

            @Override
            public void onBannerFailed() {
                Logger.info("MyGameFragment", "load loop me banner ad failed");
                // A failed LoopMe load falls back to a Facebook native banner. A successful one
                // never requests it.
                initFbBanner();
            }

            @Override
            public void onBannerHidden() {
                loopMeLoaded = false;
                // Turns auto-rotation back on, because message 1 only advances pages while
                // scrollEnabled is true.
                bannerPager.scrollEnabled = true;
            }
        });
    }

    private void initFbBanner() {
        // This placement name is the same one destroyed in onDestroy.
        ExternAdManager.getInstance().showInterstitialWithCallback("FB_MyGame_Banner",
                new FbAdManager.NativeAdCallback() {
                    @Override
                    public void onNativeAdLoaded(NativeAd ad) {
                        Logger.info("MyGameFragment", "load fb banner ad success");
                        fbBannerAd = ad;
                        // Builds fbAdContainer first, so the message 2 rebuild that follows can
                        // add it as a pager page.
                        bindFbBannerAd();
                        handler.sendEmptyMessage(2);
                        EventTracker.reportFbMyGameBannerShow(activity, ad.getAdTitle());
                    }

                    @Override
                    public void onFailed() {
                        Logger.info("MyGameFragment", "load fb banner ad failed");
                    }

                    @Override
                    public void onNativeAdClicked(NativeAd ad) {
                        EventTracker.reportFbMyGameBannerClick(activity, ad.getAdTitle());
                    }
                });
    }


    private void registerChangeReceiver() {
        // Unregisters any earlier receiver first, so a repeated onCreateView on the same fragment
        // does not leave two receivers running.
        if (changeReceiver != null) {
            activity.unregisterReceiver(changeReceiver);
        }
        changeReceiver = new GameChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Download changes and plugin switches are handled by GameChangeReceiver, which turns them
        // into messages 6 and 5.
        intentFilter.addAction("com.alnoVo.download_change");
        intentFilter.addAction("com.alnoVo.plugin_switch");
        ReceiverUtils.registerInApp(activity, changeReceiver, intentFilter);
    }

    private void initFooter() {
        // The footer and the empty view both open the add-games screen through onAddClick.
        footerView = View.inflate(activity, R.layout.ec, null);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddClick(v);
            }
        });
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddClick(v);
            }
        });
    }

    void showInstallDialog(final int currentPosition, final SoftData softData, boolean isDeleted) {
        // A dialog appears only when isDeleted is true. With false, the call shows nothing.
        if (isDeleted) {
            DialogHelper.showThreeButtonDialog(activity, isDeleted, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The first button has no action of its own.
                            return;
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The list is reloaded only when removeLocalPackage reports success.
                            if (gameDataLoader.removeLocalPackage(activity, softData)) {
                                Message msg = Message.obtain();
                                msg.what = 5;
                                // Message 5 changes the selection only when arg1 is non-zero, so a
                                // first visible position of 0 is sent as 1 to keep a selection.
                                msg.arg1 = currentPosition == 0 ? 1 : currentPosition;
                                handler.sendMessage(msg);
                            }
                        }
                    },
                    null);
        }
    }

    private void initBannerView() {
        bannerViews = new ArrayList();
        View view = activity.getLayoutInflater().inflate(R.layout.d, null);

        bannerContainer = (FrameLayout) view.findViewById(R.id.a1);
        // The freshly inflated view has not been laid out, so getHeight gives 0 here. Message 20
        // in onStart sets the real height from the window width.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerContainer.getHeight());
        bannerContainer.setLayoutParams(params);
        bannerPager = (CustomeViewPager) view.findViewById(R.id.a2);

        //indicatorLayout
        indicatorViews = new ArrayList();
        indicatorLayout = (ViewGroup) view.findViewById(R.id.a4);

        //helper
        bannerHelper = new BannerHelper(activity);
        // The helper is sized from BannerStore's count at creation time. Message 2 reads the count
        // again each time it rebuilds.
        bannerHelper.setCount(BannerStore.bannerCount);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Message 20 sizes the banner from the window width now that the activity is available.
        handler.sendEmptyMessage(20);
        // Starts the rotation chain. Each time the pager returns to idle, BannerPageListener
        // schedules the next step.
        scheduleBannerSwitch();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void scheduleBannerSwitch() {
        // Message 1 does not reschedule itself. The next one is queued when the page change it
        // causes settles back to idle.
        handler.sendEmptyMessageDelayed(1, 3000);
    }

    @Override
    public void onDestroy() {
        // Banner resources are released first, and then the receiver and both Facebook placements
        // loaded by this fragment are torn down.
        bannerHelper.release();
        super.onDestroy();
        if (changeReceiver != null) {
            activity.unregisterReceiver(changeReceiver);
        }

        ExternAdManager.getInstance().destroyAd("FB_MyGame_List");
        ExternAdManager.getInstance().destroyAd("FB_MyGame_Banner");
    }

    @Override
    public void onRefresh() {
        // isRefreshing is static, so it is shared by every instance. While a load is in progress,
        // further onRefresh calls do nothing. The flag is cleared by finishLoading and by message
        // 5.
        if (!isRefreshing) {
            isRefreshing = true;
            // The load starts after 200 ms, on the handler's thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Message 6 reloads local package state while DataListLoader fetches the
                    // remote data list.
                    handler.sendEmptyMessage(6);
                    DataListLoader.loadDataList(activity, new ResultCallback() {
                        @Override
                        public void onFailure(int code, Object error) {
                            // On failure the banner pager is rebuilt whatever BannerStore holds,
                            // which keeps any ad page already loaded.
                            handler.sendEmptyMessage(2);
                        }

                        @Override
                        public void onCancel() {
                            // The banner pager is rebuilt from these callbacks when BannerStore
                            // holds banners.
                            if (BannerStore.bannerCount > 0) {
                                handler.sendEmptyMessage(2);
                            }
                        }

                        @Override
                        public void onSuccess(int size, Object data) {
                            if (BannerStore.bannerCount > 0) {
                                handler.sendEmptyMessage(2);
                            }
                        }
                    });
                }
            }, 200);
        }
    }

    class GameChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // The install and uninstall names both trigger a full package reload through message
            // 6.
            if (arg1.hasExtra("name")) {
                if (arg1.getExtras().getString("name")
                        .equals("installrecerver")) {
                    handler.sendEmptyMessage(6);
                } else if (arg1.getExtras().getString("name")
                        .equals("uninstallReceriver")) {
                    handler.sendEmptyMessage(6);
                }
            } else if (arg1.hasExtra("plugin_switch")) {
                // arg1 0 reloads the list without changing the selection.
                Message msg = Message.obtain();
                msg.what = 5;
                msg.arg1 = 0;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Null until registerChangeReceiver runs. onDestroy unregisters it only if it was set.
     */
    private GameChangeReceiver changeReceiver;

    private void initListView() {
        loadingView = rootView.findViewById(R.id.p9);
        // The first loader is built without a callback, and its sorted packages fill the list
        // before any refresh completes. Message 6 replaces it.
        gameDataLoader = new com.alnoVo.pkgstate.PackageStateManager();
        topBar = (LinearLayout) rootView.findViewById(R.id.mn);
        topBar.setVisibility(View.GONE);
        gameList = gameDataLoader.getSortedPackages();
        bannerPager.requestFocus();
        gameListView = (ExListView) rootView.findViewById(R.id.vg);
        // Pull-to-refresh is enabled and pull-to-load is disabled here, which is why onLoadMore
        // can stay empty.
        gameListView.setPullRefreshEnable(true);
        gameListView.setPullLoadEnable(false);
        gameListView.setDividerHeight(0);
        gameListView.setHeaderDividersEnabled(false);
        // The banner header is added as not selectable, so it takes no item clicks.
        gameListView.addHeaderView(bannerContainer, null, false);
        headerCount++;
        emptyView = rootView.findViewById(R.id.vh);
        emptyView.setVisibility(View.GONE);
        initFooter();

        gameListView.addFooterView(footerView);
        Log.e("userGameList.sieze", gameList.size() + "");

        // With no games at start, the add prompt shows instead of the footer. updateEmptyState
        // keeps this state in step after each reload.
        if (gameList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.GONE);
        }

        // A second header holds the empty-list ad placeholder and the retry button. Both stay
        // hidden until updateEmptyState shows one of them.
        View v = View.inflate(activity, R.layout.ed, null);
        emptyAdView = v.findViewById(R.id.vn);
        emptyAdView.setVisibility(View.GONE);
        retryView = v.findViewById(R.id.vl);
        retryView.setVisibility(View.GONE);
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the loading view and retries. The shared refresh flag makes this a no-op
                // if a refresh is still running.
                loadingView.setVisibility(View.VISIBLE);
                onRefresh();
            }
        });
        gameListView.addHeaderView(v);
        headerCount++;
    }

    private void initAdManagers() {
        localManager = new UserPluginDao(activity);
        adManager = new UserGameDao(activity);
    }

    private void setListListeners() {

        gameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // With an ad row in the list, positions past the fourth game row are shifted down
                // by one. For example, with headerCount 3, position 8 gives 8 - 3 = 5, which is
                // above 3, so position becomes 7 and the game index is 4.
                if (gameAdapter.hasAdView()) {
                    if ((position - headerCount) > 3) {
                        position--;
                    }
                }

                // Rows outside gameList, such as headers, the footer and the ad row, or a game
                // without soft data, open nothing.
                if ((position - headerCount) >= 0
                        && (position - headerCount) < gameList.size()
                        && gameList.get(position - headerCount) != null
                        && ((AppInfo2) gameList.get(position - headerCount))
                        .getSoftData() != null) {
                    RelativeLayout autoDownload = (RelativeLayout) view.findViewById(R.id.mq);
                    if (autoDownload != null) {
                        // The bounds check keeps the write inside expandedFlags when it is shorter
                        // than gameList.
                        if ((position - headerCount) < gameAdapter.expandedFlags.length) {
                            gameAdapter.expandedFlags[position - headerCount] = true;
                        }
                        autoDownload.setVisibility(View.INVISIBLE);
                    }
                    EventTracker.reportMyGameModDetail(activity, ((AppInfo2) gameList.get(position - headerCount)).getName());

                    SoftData infoData = ((AppInfo2) gameList.get(position - headerCount)).getSoftData();
                    Bundle bundle = new Bundle();
                    // The selected game reaches the detail activity through the LaunchState
                    // singleton. The bundle put in the intent is empty.
                    LaunchState.getInstance().setActionInfo(infoData);
                    Intent intent = new Intent(activity, NewBaseDetailActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                }
            }
        });

        gameListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The same ad row shift as for clicks is applied, so long presses map to the same
                // game index.
                if (gameAdapter.hasAdView()) {
                    if ((position - headerCount) > 3) {
                        position--;
                    }
                }
                // Header and footer rows, the promo row and a game without soft data leave the
                // long press unconsumed.
                if ((position - headerCount) < 0 || (position - headerCount) >= gameList.size()
                        || gameList.get(position - headerCount) == null
                        || ((AppInfo2) gameList.get(position - headerCount)).getSoftData() == null) {
                    return false;
                } else {
                    SoftData dataInfo = ((AppInfo2) gameList.get(position - headerCount)).getSoftData();
                    // Only a game with a local package gets the remove dialog. Otherwise
                    // showInstallDialog shows nothing, yet the press is still consumed.
                    if (gameDataLoader.hasLocalPackage(activity, dataInfo)) {
                        showInstallDialog(gameListView.getFirstVisiblePosition(), dataInfo, true);
                    } else {
                        showInstallDialog(gameListView.getFirstVisiblePosition(), dataInfo, false);
                    }
                }
                return true;
            }
        });

        // Routes the list's pull-to-refresh to onRefresh.
        gameListView.setXListViewListener(this);

    }

    @Override
    public void onLoadMore() {
    }

    private void finishLoading() {
        // Ends both the refresh and load-more animations, then clears the shared flag so the next
        // onRefresh can run.
        gameListView.stopRefresh();
        gameListView.stopLoadMore();
        gameListView.resetState();
        isRefreshing = false;
    }

    @Override
    public void onResume() {
        if (activity != null) {
            // TCAgent's resume and pause calls are paired with this fragment's lifecycle.
            TCAgent.onResume(activity);
        }
        super.onResume();
        if (loopMeController != null) {
            loopMeController.a((v) null, (View) null);
        }
        // Replays a launch that was held back while the app was away.
        handlePendingAction();
    }

    @Override
    public void onPause() {
        super.onPause();
        TCAgent.onPause(activity);
        if (loopMeController != null) {
            loopMeController.A();
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so
     * every numbered case runs there in posting order.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    // Auto-advance is skipped when there are no pages or when scrolling is
                    // disabled, for example while a LoopMe banner is loaded.
                    if (bannerViews.size() > 0 && bannerPager.scrollEnabled) {
                        // The index advances and wraps. With 3 pages, index 2 becomes 3 % 3 = 0.
                        bannerIndex = ++bannerIndex % bannerViews.size();
                        bannerPager.setCurrentItem(bannerIndex, true);
                    }
                    break;
                case 2:
                    Logger.debug("MyGameFragment", "INITBANNER");
                    // The pages and indicators are rebuilt from scratch each time, so repeated
                    // message 2 calls do not duplicate them.
                    bannerViews.clear();
                    indicatorLayout.removeAllViews();
                    for (int i = 0; i < BannerStore.bannerCount; i++) {
                        // A page is added only when BannerStore's list is non-empty. Indicators
                        // are still created for every counted banner.
                        if (BannerStore.bannerList.size() != 0) {
                            bannerViews.add(
                                    i,
                                    bannerHelper
                                            .createBannerView((SoftData) BannerStore.bannerList.get(i)));
                        }

                        // Existing indicator slots are reused by index. New ones are added only
                        // when the list is too short.
                        if (indicatorViews.size() <= i) {
                            indicatorViews.add(bannerHelper.createIndicator(i));
                        } else {
                            indicatorViews.set(i, bannerHelper.createIndicator(i));
                        }

                        indicatorLayout
                                .addView(bannerHelper.wrapIndicator(
                                        (View) indicatorViews.get(i), 10, 10));
                    }

                    //ad view
                    if (loopMeBannerView != null) {
                        // At most one ad page is used, and a LoopMe view wins over a Facebook one.
                        // It goes at index 0, so it shows first.
                        bannerViews.add(0, loopMeBannerView);
                    } else if (fbAdContainer != null) {
                        bannerViews.add(0, fbAdContainer);
                    }

                    //indicator
                    if (loopMeBannerView != null || fbAdContainer != null) {
                        // The ad page's indicator takes the slot after the last banner indicator,
                        // at index bannerCount.
                        int index = BannerStore.bannerCount;
                        if (indicatorViews.size() <= index) {
                            indicatorViews.add(bannerHelper.createIndicator(index));
                        } else {
                            indicatorViews.set(index, bannerHelper.createIndicator(index));
                        }
                        indicatorLayout
                                .addView(bannerHelper.wrapIndicator(
                                        (View) indicatorViews.get(index), 10, 10));
                    }
                    // A single indicator is hidden. indicatorViews keeps slots from earlier
                    // rebuilds, so its size can exceed the number of current pages.
                    if (indicatorViews.size() == 1) {
                        indicatorLayout.setVisibility(View.GONE);
                    } else {
                        indicatorLayout.setVisibility(View.VISIBLE);
                    }

                    if (bannerViews.size() != 0) {
                        // A new adapter and listener are set on each rebuild, and the pager is
                        // reset to the first page below.
                        bannerAdapter = new GuidePagerAdapter(bannerViews);
                        bannerPager.setAdapter(bannerAdapter);
                        bannerPager.setOnPageChangeListener(new BannerPageListener());

                        // Auto-scroll needs more than one page and no loaded LoopMe banner.
                        if (bannerViews.size() != 1 // 有图片在轮播
                                && (loopMeBannerView == null || !loopMeLoaded)) {
                            bannerPager.scrollEnabled = true;
                        } else {
                            bannerPager.scrollEnabled = false;
                        }

                        if (loopMeBannerView != null && loopMeController != null) {
                            loopMeController.a((v) null, (View) null);
                        }

                        bannerIndex = 0;
                        bannerPager.setCurrentItem(bannerIndex);
                    }

                    break;

                case 5:
                    // Takes the latest sorted packages from the loader that message 6 created.
                    gameList = gameDataLoader.getSortedPackages();
                    GameSpeedSwitch.saveSpeedFilter(gameList);
                    // The adapter's current plugin ad is read before any reload, so it can be
                    // reused below when no Facebook ad is used.
                    AdProto.AdInfo nativeItem = null;

                    if (gameAdapter != null) {
                        nativeItem = gameAdapter.getPlugin();
                    }

                    // The adapter is created and attached only once. Later reloads just swap its
                    // items.
                    if (gameAdapter == null) {
                        gameAdapter = new PluginListAdapter(activity, gameList);
                        gameAdapter.setListener(new PluginListAdapter.ItemActionListener() {
                            @Override
                            public void onPluginAction(String packageName, String targetUrls, ProtoHolder proto) {
                                // While ExternAdManager.onAppLaunched returns true, the launch is
                                // stored for onResume rather than run now.
                                if (ExternAdManager.getInstance().onAppLaunched()) {
                                    pendingItem = proto;
                                    pendingPackage = packageName;
                                    pendingName = targetUrls;
                                } else {
                                    handleInstall(packageName, targetUrls, proto);
                                }
                            }
                        });
                        gameListView.setAdapter(gameAdapter);
                    } else {
                        gameAdapter.setItems(gameList);
                    }
                    // Clearing the flag here lets pull-to-refresh start again as soon as the list
                    // is loaded, before message 9 or 10 arrives.
                    isRefreshing = false;
                    NewBaseDetailActivity.clearShownGuides();

                    if (msg.arg1 != 0) {
                        // Clamps the requested row to the last game's list row, counting header
                        // rows, e.g. arg1 10 with 6 games and 3 headers selects 8.
                        if (msg.arg1 > gameList.size() - 1 + headerCount) {
                            gameListView.setSelection(gameList.size() - 1 + headerCount);
                        } else {
                            gameListView.setSelection(msg.arg1);
                        }
                    }

                    // The ad slot is chosen in this order: a Facebook list ad when its placement
                    // is enabled and the switch is on, then the plugin ad already shown, then the
                    // first ad from ConfigManager.
                    if (ExternAdManager.getInstance().isEnabled("FB_MyGame_List") && FbAdSwitch.isOn()) {
                        loadFbListAd();
                    } else if (nativeItem != null) {
                        setAdData(nativeItem);
                    } else {
                        loadLocalAdvertise();
                    }
                    updateEmptyState(false);

                    break;
                case 6:
                    retryView.setVisibility(View.GONE);
                    emptyAdView.setVisibility(View.GONE);
                    // Each reload replaces the loader. Success and failure both reload the list
                    // through message 5 first, and then end with message 9 or 10.
                    gameDataLoader = new com.alnoVo.pkgstate.PackageStateManager(activity, new PackageStateManager.PackageStateCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            handler.sendEmptyMessage(5);
                            handler.sendEmptyMessage(9);
                        }

                        @Override
                        public void onFailure(Object result) {
                            handler.sendEmptyMessage(5);
                            handler.sendEmptyMessage(10);
                        }

                    });
                    break;
                case 7:
                    finishLoading();
                    break;
                case 8:
                    ToastHelper.show(activity, R.string.gz);
                    break;
                case 9:
                    refreshType = 9;
                    // The toast is shown only while the fragment is attached and the app is in the
                    // foreground, since getString needs an attached fragment. Otherwise this case
                    // does nothing.
                    if (activity != null
                            && isAdded() && ProcessChecker.isRunningForeground(activity, activity.getPackageName())) {

                        finishLoading();
                        try {
                            // The text joins the server package count and the total package count
                            // with string resources. An extra line goes above it in the toast's
                            // own layout.
                            Toast toast = Toast.makeText(activity, gameDataLoader.getServerPackageCount() + " " + getString(R.string.k0) + "\uff0c" + gameDataLoader.getTotalPackageCount() + " " + getString(R.string.k2), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            LinearLayout ll = (LinearLayout) toast.getView();
                            TextView tv = new TextView(activity);
                            tv.setText(activity.getResources().getString(R.string.k1));
                            tv.setTextSize(16);
                            tv.setGravity(Gravity.CENTER);
                            tv.setTextColor(Color.WHITE);
                            ll.addView(tv, 0);
                            toast.show();
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 10:
                    refreshType = 10;
                    finishLoading();
                    // On failure a local ad is loaded only when no Facebook list ad has loaded.
                    // Passing true lets an empty list show the retry button.
                    if (gameAdapter != null && (fbListAd == null || !fbListAd.isAdLoaded())) {
                        loadLocalAdvertise();
                    }
                    updateEmptyState(true);
                    ToastHelper.show(activity, R.string.io);
                    break;
                case 11:
                    if (gameAdapter != null) {
                        // The plugin item is cleared so the Facebook native ad alone fills the ad
                        // row, at position 3.
                        gameAdapter.setPluginItem(null, -1);
                        gameAdapter.setNativeAd(fbListAd, 3);
                        gameAdapter.notifyDataSetChanged();
                    }
                    updateEmptyState(false);
                    break;
                case 12:
                    refreshAdvertise();
                    break;
                case 20:
                    // The application's stored screen width is used when no activity is attached.
                    // Otherwise the display width replaces it.
                    int windowWidth = (int) xxApplication.screenWidth;
                    Logger.debug("MyGameFragment", "UPDATE_BANNER_WH xxApplication.mWidth "
                            + xxApplication.screenWidth);
                    if (getActivity() != null) {
                        windowWidth = getActivity().getWindowManager().getDefaultDisplay()
                                .getWidth();
                        Logger.debug("MyGameFragment", "UPDATE_BANNER_WH getActivity.getWidth() "
                                + windowWidth);
                    }

                    ViewGroup.LayoutParams layoutParams = bannerContainer.getLayoutParams();
                    // The banner height keeps a 2.2:1 width-to-height ratio. For example, 1080 /
                    // 2.2 = 490.9, which becomes 490.
                    layoutParams.height = (int) (windowWidth / (2.2));
                    bannerContainer.setLayoutParams(layoutParams);

                    layoutParams = bannerPager.getLayoutParams();
                    layoutParams.height = (int) (windowWidth / (2.2));
                    bannerPager.setLayoutParams(layoutParams);
                    break;
                case 21:
                    onEmptyTick();
                    break;
                default:
                    break;
            }
        }
    };


    private class BannerPageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
            // ViewPager reports 0 for idle, 1 for dragging and 2 for settling. Pending
            // auto-advance is cancelled during a drag or settle and scheduled again once idle.
            switch (arg0) {
                case 0:
                    scheduleBannerSwitch();
                    break;
                case 1:
                    handler.removeMessages(1);
                    break;
                case 2:
                    handler.removeMessages(1);
                    break;

                default:
                    break;
            }

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int selectId) {
            try {
                if (bannerPager.scrollEnabled) {
                    // The modulo keeps the index inside bannerViews when the pager reports a
                    // larger position.
                    int arg0 = selectId % bannerViews.size();

                    bannerIndex = arg0;
                    bannerHelper.setSelected(bannerIndex);
                    for (int i = 0; i < indicatorViews.size(); i++) {
                        // Only the indicator at the selected index gets the selected drawable, and
                        // every other slot gets the normal one.
                        if (arg0 != i) {
                            ((ImageView) indicatorViews.get(i))
                                    .setBackgroundResource(R.drawable.a9);
                        } else {
                            ((ImageView) indicatorViews.get(arg0))
                                    .setBackgroundResource(R.drawable.a_);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void refreshAdvertise() {
        // The ad is skipped when the adapter is missing or already shows an ad view. Message 12,
        // sent on Facebook failure, comes here.
        if (gameAdapter == null || gameAdapter.hasAdView()) {
            return;
        }
        // The ad goes at the default position, unless the first game is null or pinned, in which
        // case it moves to slot 1.
        int place = xxApplication.defaultAdPosition;
        if (gameList.size() > 0) {
            if (gameList.get(0) == null || ((AppInfo2) gameList.get(0)).isPinned()) {
                place = 1;
            }
        }
        Logger.debug("MyGameFragment", "refreshAdvertise");
        // Only the first ad returned by getAds(1) is used.
        java.util.List ads = ConfigManager.getInstance(activity)
                .getAds(1);
        if (ads != null && ads.size() > 0) {
            // hasAd decides whether updateEmptyState may show the retry button.
            hasAd = true;
            gameAdapter.setPluginItem((AdProto.AdInfo) ads.get(0),
                    place);
            EventTracker.reportAdMyGameShow(activity, ((AdProto.AdInfo) ads.get(0)).getName());
        } else {
            hasAd = false;
            gameAdapter.setPluginItem(null, -1);
            gameAdapter.notifyDataSetChanged();
        }
        // An empty list counts as an error only when the last refresh ended with message 10.
        updateEmptyState(refreshType == 10);
    }

    private void loadLocalAdvertise() {
        // Unlike refreshAdvertise, this keeps any plugin ad already set and does not touch the
        // empty state.
        if (gameAdapter == null || gameAdapter.getPlugin() != null) {
            return;
        }
        int place = xxApplication.defaultAdPosition;
        if (gameList.size() > 0) {
            if (gameList.get(0) == null || ((AppInfo2) gameList.get(0)).isPinned()) {
                place = 1;
            }
        }
        java.util.List ads = ConfigManager.getInstance(activity)
                .getAds(1);
        if (ads != null && ads.size() > 0) {
            hasAd = true;
            gameAdapter.setPluginItem((AdProto.AdInfo) ads.get(0),
                    place);
            EventTracker.reportAdMyGameShow(activity, ((AdProto.AdInfo) ads.get(0)).getName());
        } else {
            hasAd = false;
            gameAdapter.setPluginItem(null, -1);
            gameAdapter.notifyDataSetChanged();
        }
    }

    private void setAdData(AdProto.AdInfo nativeItem) {
        // Uses the same placement rule as the local ad loaders.
        int place = xxApplication.defaultAdPosition;
        if (gameList.size() > 0) {
            if (gameList.get(0) == null || ((AppInfo2) gameList.get(0)).isPinned()) {
                place = 1;
            }
        }
        if (gameAdapter != null) {
            gameAdapter.setPluginItem(nativeItem, place);
        }
    }

    private void onEmptyTick() {
    }

    private void updateEmptyState(boolean isError) {
        // Needs gameAdapter to be set when the list is empty, because it asks the adapter for an
        // ad view.
        if (gameList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.GONE);
            gameListView.setDividerHeight(0);
            if (gameAdapter.hasAdView()) {
                emptyAdView.setVisibility(View.GONE);
            } else {
                // The empty-list ad placeholder appears only when the adapter has no ad view of
                // its own.
                emptyAdView.setVisibility(View.VISIBLE);
            }
            loadingView.setVisibility(View.GONE);

            // Retry replaces the placeholder only on an error with no ad available.
            if (!hasAd && isError) {
                retryView.setVisibility(View.VISIBLE);
                emptyAdView.setVisibility(View.GONE);
            }

        } else {
            emptyAdView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            footerView.setVisibility(View.VISIBLE);
            gameListView.setDividerHeight(1);
            loadingView.setVisibility(View.GONE);
            retryView.setVisibility(View.GONE);
        }
    }

    /**
     * Set by the two local ad loaders and read by updateEmptyState. Its default is false.
     */
    boolean hasAd = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK, and 2001 is the request code used by onAddClick.
        if (resultCode == -1) {
            if (requestCode == 2001) {//从AddMyGameListActivity返回
                Message msg = Message.obtain();
                msg.what = 5;
                // 999 is larger than any expected list, so message 5 clamps it to the last game's
                // row.
                msg.arg1 = 999;
                handler.sendMessage(msg);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onAddClick(View v) {
        EventTracker.reportMyGameAdd(activity);
        Intent intent = new Intent(activity, AddMyGameListActivity.class);
        // Started from the fragment, so the result comes back to this onActivityResult.
        startActivityForResult(intent, 2001);
    }

    private void handlePendingAction() {
        if (pendingPackage != null) {
            // The stored launch runs 1 second after resume and clears itself afterwards.
            // onAppForeground is called right away.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleInstall(pendingPackage, pendingName, pendingItem);
                    pendingItem = null;
                    pendingPackage = null;
                    pendingName = null;
                }
            }, 1000);
            ExternAdManager.getInstance().onAppForeground();
        }
    }

    private void handleInstall(String packageName, String targetUrls, ProtoHolder proto) {
        if (proto != null) {
            // A switch value of 1 starts the game through handleStartGame, and any other value
            // starts the game service. Both cases report true, while a null proto reports false.
            if (proto.getSwitch() == 1) {

                GameLauncher.handleStartGame(targetUrls, activity, packageName);
            } else {
                GameLauncher.startGameService(targetUrls, activity);
            }
            EventTracker.reportGameLaunch(activity, packageName, true);
        } else {
            GameLauncher.startGameService(targetUrls, activity);
            EventTracker.reportGameLaunch(activity, packageName, false);
        }
    }

    private void loadFbListAd() {
        ExternAdManager.getInstance().showInterstitialWithCallback("FB_MyGame_List",
                new FbAdManager.NativeAdCallback() {

                    @Override
                    public void onNativeAdLoaded(NativeAd ad) {
                        // Only the first loaded ad is stored and reported as shown.
                        if (fbListAd == null) {
                            fbListAd = ad;
                            EventTracker.reportFbMyGameListShow(activity, fbListAd.getAdTitle());
                        }
                        // Message 11 places fbListAd in the adapter even when a later load
                        // arrives.
                        handler.sendEmptyMessage(11);
                    }

                    @Override
                    public void onFailed() {
                        // A failed Facebook load falls back to a local ad through message 12.
                        handler.sendEmptyMessage(12);
                    }

                    @Override
                    public void onNativeAdClicked(NativeAd ad) {
                        // The click is reported with the stored list ad's title, not the title of
                        // the ad passed in.
                        EventTracker.reportFbMyGameListClick(activity, fbListAd.getAdTitle());
                    }
                });
    }

    /*
     * fb ad view
     */
    private void bindFbBannerAd() {
        // Builds fbAdContainer from the ad's icon, title, body, cover image and call to action.
        // Message 2 then adds it as the first banner page.
        if (fbBannerAd != null) {
            // 创建广告view
            fbAdContainer = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.ba, bannerContainer, false);
            // Registers the container with the ad so that clicks on it go through the Facebook
            // SDK.
            fbBannerAd.registerViewForInteraction(fbAdContainer);

            // icon
            ImageView icon = (ImageView) fbAdContainer.findViewById(R.id.j1);
            if (fbBannerAd.getAdIcon() != null) {
                NativeAd.downloadAndDisplayImage(fbBannerAd.getAdIcon(), icon);
            }

            // title
            TextView title = (TextView) fbAdContainer.findViewById(R.id.j3);
            if (fbBannerAd.getAdTitle() != null) {
                title.setText(fbBannerAd.getAdTitle());
            }

            // body
            TextView body = (TextView) fbAdContainer.findViewById(R.id.j4);
            if (fbBannerAd.getAdBody() != null) {
                body.setText(fbBannerAd.getAdBody());
            }

            // image
            DynamicHeightImageView image = (DynamicHeightImageView) fbAdContainer.findViewById(R.id.j0);
            if (fbBannerAd.getAdCoverImage() != null) {
                int width = fbBannerAd.getAdCoverImage().getWidth();
                // The image view's height follows the cover image's shape. For example, 628 / 1200
                // = 0.523 for a 1200x628 cover.
                double ratio = (double) fbBannerAd.getAdCoverImage().getHeight() / width;
                image.setHeightRatio(ratio);
                NativeAd.downloadAndDisplayImage(fbBannerAd.getAdCoverImage(), image);
            }

            // call to action
            TextView cta = (TextView) fbAdContainer.findViewById(R.id.j2);
            if (fbBannerAd.getAdCallToAction() != null) {
                cta.setText(fbBannerAd.getAdCallToAction());
            }

            // ad choice logo
            AdChoicesView adChoicesView = new AdChoicesView(activity, fbBannerAd, true);
            adChoicesView.setBackgroundResource(R.drawable.ac);
            if (adChoicesView.getLayoutParams() != null) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(adChoicesView.getLayoutParams());
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                fbAdContainer.addView(adChoicesView, lp);
            } else {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                fbAdContainer.addView(adChoicesView, lp);
            }
        }
    }
}

/*
 * Shows a detail screen for one game package and its optional assist package, using a
 * GameProto.SoftData that loadData takes from the LinkLauncher launch state. onCreate runs a fixed
 * order: bind views, size the banner, create listeners and the FileManager and UserPluginDao, load
 * data and the state flags, build the tab pager, then sync both download controllers and register
 * DownloadReceiver. Clicks only post message codes to messageHandler, which starts, pauses or
 * resumes ConnectionManager tasks keyed by the hashed mark names, launches the game, or starts the
 * assist install. DownloadReceiver turns the resulting broadcasts back into controller, button and
 * tab updates. The flags isInstalled, isUpdate, isPluginInstalled and isOutdated are shared by tab
 * building, button rendering and the receiver.
 */
package com.alnoVo.View.Base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.proto.model.AppProto;
import com.proto.model.ForumProto;
import com.proto.model.GameProto;
import com.xmodlite.R;
import com.alnoVo.DialogView.DialogHelper;
import com.alnoVo.DialogView.PluginInstallingDialogActivity;
import com.alnoVo.Model.AppInfo;
import com.alnoVo.Model.ProtoHolder;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.Utils.GameLauncher;
import com.alnoVo.View.HistoryPluginActivity;
import com.alnoVo.View.ToolActivity;
import com.alnoVo.View.xxApplication;
import com.alnoVo.Widget.ExDetailDownloadController;
import com.alnoVo.Widget.ExDetailDownloadController.DownloadState;
import com.alnoVo.Widget.CustomeViewPager;
import com.alnoVo.Widget.TitleIndicator;
import com.alnoVo.Widget.XxTopbar;
import com.alnoVo.Widget.banner.BannerHelper;
import com.alnoVo.adapter.GuidePagerAdapter;
import com.alnoVo.adapter.TabAdapter;
import com.alnoVo.common.GlobalData;
import com.alnoVo.database.FileManager;
import com.alnoVo.database.UserPluginDao;
import com.alnoVo.download.DownloadTask;
import com.alnoVo.fragment.AppInfoFragment;
import com.alnoVo.fragment.PluginDetailFragment;
import com.alnoVo.fragment.WebFragment;
import com.alnoVo.ad.ConnectionManager;
import com.alnoVo.ad.LinkLauncher;
import com.alnoVo.ad.TipWindow;
import com.alnoVo.pkgstate.PackageStateManager;
import com.alnoVo.Utils.ReceiverUtils;
import com.garrofen.utils.AppInstallChecker;
import com.garrofen.utils.ImageLoader;
import com.garrofen.utils.ToastHelper;
import com.garrofen.utils.VersionComparator;
import com.garrofen.utils.prefs.SharedPrefs;
import com.garrofen.utils.common.FileHashUtils;
import com.garrofen.utils.log.Logger;
import com.garrofen.utils.system.RootChecker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NewBaseDetailActivity
        extends BaseActivity
        implements ViewPager.OnPageChangeListener {

    /**
     * Static, so it is shared by every instance of this screen until clearShownGuides empties it.
     * initTabs adds a package name here the first time an assist package meets the guide
     * conditions; each branch there passes the same arguments to configureTabs, so the list only
     * records which packages have been seen.
     */
    private static ArrayList shownGuideIds = new ArrayList();
    public Class firstTabClass;
    public String secondTabTitle;
    public String firstTabTitle;

    /**
     * 轮播图
     */
    private ArrayList screenshotViews = null;
    private CustomeViewPager screenshotPager = null;
    /**
     * Index of the screenshot page now shown. Message 200 advances it modulo the page count, and
     * the carousel listener resets it whenever a page is selected.
     */
    private int screenshotIndex = 0;
    private ViewGroup dotContainer = null;
    /**
     * Holds one dot per screenshot URL, in the same order as screenshotViews, so a dot's index
     * always matches its page index.
     */
    private ImageView[] dotViews = null;
    private BannerHelper dotIndicator = null;
    private ArrayList screenshotUrls;
    private GuidePagerAdapter screenshotAdapter;

    //tab 管理
    protected ArrayList tabInfos = new ArrayList();
    private TabAdapter tabAdapter = null;
    /**
     * Index of the selected tab page. configureTabs sets it from buildTabs and then from the
     * intent's "tab" extra, and onPageSelected updates it on every selection.
     */
    protected int currentTab = 0;
    private int savedTabIndex = 0;
    public boolean initialized = false;
    protected boolean tabsLocked = false;
    public boolean fromWeb = false;

    protected XxTopbar topBar;
    protected TextView nameText;
    protected TextView titleText;
    protected TextView versionText;
    protected ImageView iconImage;
    public TitleIndicator titleIndicator;
    protected ViewPager viewPager;
    protected ImageView toggleImage;
    protected TextView progressText;
    protected ImageView cancelImage;
    protected ProgressBar progressBar;
    protected TextView actionButton;
    protected ImageView favoriteImage;
    protected RelativeLayout guideLayout;
    protected ExDetailDownloadController downloadController;
    protected ExDetailDownloadController.DownloadState downloadState;
    protected RelativeLayout footerLayout;
    protected ImageView actionImage;
    protected ImageView bannerImage;

    protected View guideTarget;

    /**
     * isOutdated is true when the assist uid is in PackageStateManager.upgradeMap, or when the
     * recorded plugin version compares lower than the offered one. refreshPluginState can
     * overwrite it.
     */
    public boolean isOutdated = false;
    /**
     * isUpdate is true when the installed game reports a newer version available and the proto
     * carries a file URL or a download URL.
     */
    public boolean isUpdate = false;
    public boolean isPluginInstalled = false;
    public boolean isInstalled = false;

    public UserPluginDao pluginInstallManager;
    public FileManager downloadManager;
    public Intent pluginSwitchIntent;
    public Context context;
    public Class secondTabClass;
    public GameProto.SoftData softwareInfo;
    public Bundle extras;

    /**
     * String form of FileHashUtils.hash of the assist file URL. It is the FileManager key and the
     * base of the leftover zip name. It stays null if hashing throws.
     */
    public String assistFileName;
    public String gameFileName;

    /**
     * Copies of the hashed file names. They serve as ConnectionManager task keys and are matched
     * against the "name" extra of download broadcasts.
     */
    protected String assistMarkName;
    protected String gameMarkName;

    private DownloadReceiver downloadReceiver;
    List pendingTabs = new ArrayList();
    /**
     * Both stay -1 until configureTabs assigns them. A value of -1 means the tab is absent, and
     * selectTabSilently and selectTabsSilentlyIfNeeded skip it.
     */
    private int detailTabIndex = -1;
    private int updateTabIndex = -1;
    /**
     * Built in onCreate as vertical translations that last 300 ms each.
     */
    Animation slideInAnimation;
    Animation slideOutAnimation;
    private ExDetailDownloadController bottomDownloadController;
    protected RelativeLayout contentHeader;
    private View coverView;
    private View bottomView;

    private LinearLayout installProgressLayout;

    /**
     * Handles every click action on the thread that created the activity. Code 0 shows a toast,
     * 101 toggles the assist task, 102 handles the action button, 106 drives the game download
     * from either controller, and 200 advances the screenshot carousel.
     */
    Handler messageHandler = new Handler() {

        // Time of the last accepted or rejected message 106, used for the one-second debounce
        // below.
        private long lastClickTime;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Message 0 shows the R.string.r_ toast for a long duration.
                case 0:
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.r_), Toast.LENGTH_LONG).show();
                    break;
                case 101:
                    // A task in state 0, which setDownloadControllerState treats as DOWNLOADING,
                    // is cancelled and shows drawable jm. A task in any other state is restarted
                    // and shows drawable jn. Nothing happens when no task is registered under
                    // assistMarkName.
                    if (ConnectionManager.getTask(assistMarkName) != null) {
                        if (ConnectionManager.getTask(assistMarkName).state == 0) {
                            toggleImage.setBackgroundDrawable(getResources()
                                    .getDrawable(R.drawable.jm));
                            ConnectionManager.getTask(assistMarkName).cancel();
                        } else {
                            toggleImage.setBackgroundDrawable(getResources()
                                    .getDrawable(R.drawable.jn));
                            ConnectionManager.getTask(assistMarkName).startDownload();

                        }

                    }

                    break;

                case 102:

                    // The branch depends on the button's current label. R.string.h1 restarts the
                    // registered assist task. R.string.h5, which updateActionButton sets once the
                    // plugin is recorded as installed, does nothing. Any other label goes through
                    // the install checks below.
                    if (actionButton.getText().toString().equals(getResources().getString(R.string.h1))) {
                        ConnectionManager.getTask(assistMarkName).startDownload();
                    } else if (actionButton.getText().toString().equals(getResources().getString(R.string.h5))) {

                    } else {
                        // If the file is missing, or any link in the getter chain is null, the
                        // code shows the R.string.dg toast and stops. Both cases end the same way.
                        try {
                            if (softwareInfo.getAssist().getBaseInfo().getFile() == null) {
                                Toast.makeText(context, R.string.dg, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } catch (NullPointerException e) {
                            Toast.makeText(context, R.string.dg, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The game package must be installed before its assist. If it is not, a
                        // dialog shows the game's info, and its click handler selects tab page 0.
                        if (!AppInstallChecker.isInstalled(context, softwareInfo.getPackageName())) {
                            DialogHelper.showAppInfoDialog(context, getString(R.string.ce), AppProto.AppDetail.newBuilder().setSoftware(softwareInfo.getGame()).build(), new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onPageSelected(0);
                                }
                            });
                            return;
                        }

                        // An assist file with an empty URL is rejected with the same R.string.dg
                        // toast, but with a long duration.
                        if (softwareInfo.getAssist().getBaseInfo().getFile().getUrl().length() == 0) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.dg), Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (actionButton.getText().toString().equals(getResources().getString(R.string.lw))) {
                        }

                        // Drops any FileManager record still held for the assist, so the install
                        // below starts without an earlier entry.
                        if (downloadManager.find(assistFileName) != null) {
                            downloadManager.delete(assistFileName);
                        }
                        // Both tracking events fire before the install begins, even if the user
                        // then chooses ToolActivity in the dialog below.
                        EventTracker.reportInstallMod(context, softwareInfo.getAssist().getBaseInfo().getName());
                        EventTracker.reportModDetailInstall(context, softwareInfo.getAssist().getBaseInfo().getName(),
                                softwareInfo.getAssist().getBaseInfo().getVersion());

                        // The path is built by plain concatenation of the download directory and the
                        // hashed name. Any leftover zip from an earlier attempt is deleted before
                        // installing.
                        File syncFile = new File(xxApplication.downloadDir + assistFileName + ".zip");
                        if (syncFile.exists()) {
                            syncFile.delete();
                        }

                        // On a non-rooted device, the first install of each calendar day shows a
                        // dialog first. Its first listener opens ToolActivity and its second
                        // continues with startInstall. Later installs that day, and every install
                        // on a rooted device, go straight to startInstall.
                        if (isFirstRootlessToday()) {
                            DialogHelper.showMessageDialog(context, null,
                                    context.getString(R.string.q9),
                                    context.getString(R.string.d0),
                                    context.getString(R.string.ix),
                                    new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(context, ToolActivity.class);
                                            context.startActivity(intent);
                                        }
                                    }, new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            startInstall();
                                        }
                                    }, false, true);

                        } else {
                            startInstall();
                        }
                    }
                    break;
                // Both download controllers post this code, so a tap on either one drives the same
                // game task.
                case 106:

                    // Clicks within 1000 ms of the previous click are dropped, and the timestamp
                    // is still updated. For example, clicks at 0, 600 and 1300 ms: the second is
                    // dropped (600 < 1000), and the third is dropped as well, because 1300 - 600 =
                    // 700.
                    long currentClickTime = System.currentTimeMillis(); // 获取系统时间
                    if (currentClickTime - lastClickTime < 1 * 1000) {
                        lastClickTime = currentClickTime;

                        return;
                    }
                    lastClickTime = currentClickTime;
                    // Acts on the state of the top controller and mirrors each new state onto the
                    // bottom one. STOPING resumes the task, DOWNLOADFINISH calls startDownload on
                    // it again, DOWNLOADING pauses it with cancel, INSTALLED launches the game,
                    // and every other state starts a new download.
                    if (downloadController.state == DownloadState.STOPING) {
                        downloadController.setDownloadState(DownloadState.DOWNLOADING);
                        bottomDownloadController.setDownloadState(DownloadState.DOWNLOADING);
                        if (ConnectionManager.getTask(gameMarkName) != null) {
                            ConnectionManager.startTask(gameMarkName);
                        }
                    } else if (downloadController.state == DownloadState.DOWNLOADFINISH) {
                        if (ConnectionManager.getTask(gameMarkName) != null) {
                            ConnectionManager.getTask(gameMarkName).startDownload();
                        }
                    } else if (downloadController.state == DownloadState.DOWNLOADING) {
                        // 正在下载的处理
                        downloadController.setDownloadState(DownloadState.STOPING);
                        bottomDownloadController.setDownloadState(DownloadState.STOPING);
                        if (ConnectionManager.getTask(gameMarkName) != null) {
                            ConnectionManager.getTask(gameMarkName).cancel();
                        }
                    } else if (downloadController.state == DownloadState.INSTALLED) {
                        // 已经安装的处理
                        if (softwareInfo.getGame() != null) {
                            // Launches by package name. A game proto with no name falls back to
                            // the literal "null" label, and the package name is used for tracking
                            // instead.
                            GameLauncher.handleStartGame(softwareInfo.getPackageName(), context,
                                    softwareInfo.getGame().getBaseInfo().getName());
                            EventTracker.reportModDetailLaunch(context, softwareInfo.getGame().getBaseInfo().getName(), isPluginInstalled);
                        } else {
                            GameLauncher.handleStartGame(softwareInfo.getPackageName(), context, "null");
                            EventTracker.reportModDetailLaunch(context, softwareInfo.getPackageName(), isPluginInstalled);
                        }
                    } else {
                        // A new download needs a non-empty file URL. If FileManager already holds
                        // a record under gameFileName, the click does nothing, so repeated taps
                        // never register a second task under gameMarkName.
                        if (softwareInfo.getGame().getBaseInfo().getFile() != null
                                && softwareInfo.getGame().getBaseInfo().getFile().getUrl().length() != 0) {
                            if (isUpdate) {
                                EventTracker.reportModDetailUpdate(context, softwareInfo.getGame().getBaseInfo().getName(),
                                        softwareInfo.getGame().getBaseInfo().getVersion());
                            }
                            if (downloadManager.find(gameFileName) == null) {
                                downloadController.setDownloadState(DownloadState.DOWNLOADING);
                                bottomDownloadController.setDownloadState(DownloadState.DOWNLOADING);
                                // Records the file, registers a DownloadTask for the game under
                                // gameMarkName, and starts it. Progress then arrives through
                                // DownloadReceiver.
                                downloadManager.add(gameFileName, softwareInfo);
                                ConnectionManager.addTask(gameMarkName, new DownloadTask(
                                        getApplicationContext(), softwareInfo.getGame()));
                                ConnectionManager.startTask(gameMarkName);
                                EventTracker.reportDownloadClick(context, softwareInfo.getGame().getBaseInfo().getName());
                                EventTracker.reportModDetailDownload(context, softwareInfo.getGame().getBaseInfo().getName());
                            }
                        }
                        // 没有安装包地址时用外部下载地址打开
                        else {
                            // Without a file URL, the external download URL is opened with an
                            // ACTION_VIEW intent. An empty URL, or a failure to start an activity,
                            // shows the R.string.dg toast instead.
                            String downloadUrl = softwareInfo.getGame().getBaseInfo().getDownloadUrl();
                            if (downloadUrl != null && downloadUrl.length() > 0) {
                                Logger.info("NewBaseDetailActivity", "DownloadUrl " + downloadUrl);
                                try {
                                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(downloadUrl));
                                    context.startActivity(intent);
                                } catch (Exception e) {
                                    Toast.makeText(context, R.string.dg, Toast.LENGTH_LONG)
                                            .show();
                                }
                            } else {
                                Toast.makeText(context, R.string.dg, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }

                    break;

                //自动轮播消息
                case 200:
                    // Advances one page with wrap-around. With 3 screenshots, index 2 becomes (2 +
                    // 1) % 3 = 0. When scrolling is disabled (a single screenshot), the tick is
                    // ignored. The next tick is scheduled by PageChangeListener once the page
                    // settles back to idle.
                    if (screenshotViews != null && screenshotPager != null) {
                        if (screenshotViews.size() > 0 && screenshotPager.scrollEnabled) {
                            screenshotIndex = (screenshotIndex + 1) % screenshotViews.size();
                            screenshotPager.setCurrentItem(screenshotIndex, true);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Code 7 slides guideLayout in with R.anim.l, but only when the assist file URL contains
     * "http". Code 8 plays R.anim.m on it and sets it to GONE when that animation starts.
     */
    Handler bottomAnimHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 显示底部栏
                case 7:
                    if (softwareInfo != null
                            && softwareInfo.getAssist().getBaseInfo().getFile().getUrl().contains("http")) {
                        Animation animation = AnimationUtils.loadAnimation(NewBaseDetailActivity.this, R.anim.l);
                        guideLayout.setVisibility(View.VISIBLE);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }
                        });
                        guideLayout.startAnimation(animation);
                    }
                    break;
                // 隐藏底部栏
                case 8: {
                    Animation animation = AnimationUtils.loadAnimation(NewBaseDetailActivity.this, R.anim.m);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            guideLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }
                    });
                    guideLayout.startAnimation(animation);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * The call order matters. initListeners must read extras and create downloadManager and
     * pluginInstallManager before loadData uses them, and loadData must set softwareInfo and the
     * flags before initTabs, showUserGuide and refreshDownloadStates read them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a);
        initViews();
        // Slide distance equals the R.dimen.c pixel size times xxApplication.screenDensity. For
        // example, 48 px at density 2.0 gives 96 px for both the slide-in and slide-out
        // translation.
        int height = (int)(getResources().getDimension(R.dimen.c) * xxApplication.screenDensity);
        slideInAnimation = new TranslateAnimation(0, 0, height, 0);
        slideOutAnimation = new TranslateAnimation(0, 0, 0, height);
        slideInAnimation.setDuration(300);
        slideOutAnimation.setDuration(300);

        initBanner();
        initListeners();
        loadData();
        initTabs();

        showUserGuide();
        refreshDownloadStates();
        registerDownloadReceiver();

    }

    /**
     * Binds every view field and sets context to this activity. The contentHeader top margin from
     * R.dimen.al is provisional, because sizeCoverView replaces the header's layout params once a
     * cover is sized.
     */
    protected void initViews() {
        topBar = (XxTopbar) findViewById(R.id.z);
        tabInfos.clear();
        nameText = (TextView) findViewById(R.id.ba);
        titleText = (TextView) findViewById(R.id.a8);
        versionText = (TextView) findViewById(R.id.a_);
        iconImage = (ImageView) findViewById(R.id.ad);

        guideLayout = (RelativeLayout) findViewById(R.id.a0);
        guideTarget = findViewById(R.id.aq);
        installProgressLayout = (LinearLayout) findViewById(R.id.aj);

        footerLayout = (RelativeLayout) findViewById(R.id.at);

        context = this;

        topBar = (XxTopbar) findViewById(R.id.z);
        titleIndicator = (TitleIndicator) findViewById(R.id.a);
        viewPager = (ViewPager) findViewById(R.id.d);

        toggleImage = (ImageView) findViewById(R.id.an);
        progressText = (TextView) findViewById(R.id.am);
        cancelImage = (ImageView) findViewById(R.id.ao);
        progressBar = (ProgressBar) findViewById(R.id.ag);
        actionButton = (TextView) findViewById(R.id.al);
        favoriteImage = (ImageView) findViewById(R.id.ap);
        actionImage = (ImageView) findViewById(R.id.rp);
        downloadController = (ExDetailDownloadController) findViewById(R.id.ab);

        contentHeader = (RelativeLayout) findViewById(R.id.a6);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = (int) getResources().getDimension(R.dimen.al);
        contentHeader.setLayoutParams(params);

        coverView = findViewById(R.id.a1);

        bottomView = findViewById(R.id.ar);
        bottomDownloadController = (ExDetailDownloadController) findViewById(R.id.as);
        // The bottom controller runs in simple mode but receives the same states as the top
        // controller throughout this class.
        bottomDownloadController.setIsSimpleMode(true);
    }

    /**
     * Waits for layout passes, because the tips are anchored to actionButton and guideTarget. The
     * two-step tip shows at most once per install, through the preference flag. On any later pass,
     * or on the first pass when the guide is not needed, the listener removes itself.
     * onPageSelected offers the same tip when the user reaches the detail tab later.
     */
    private void showUserGuide() {
        actionButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (!SharedPrefs.getBoolean("is_showed_detail_user_guide_by_v200", false)
                        && isGuideNeeded()) {
                    TipWindow.TipItem tip1 = new TipWindow.TipItem(actionButton, getString(R.string.mg), true);
                    TipWindow.TipItem tip2 = new TipWindow.TipItem(guideTarget, getString(R.string.mh), true);
                    TipWindow.getInstance().showTips(context, tip1, tip2);
                    SharedPrefs.putBoolean("is_showed_detail_user_guide_by_v200", true);
                } else {
                    actionButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * True only when an assist exists, a second tab was configured, and the pager shows the detail
     * tab. While detailTabIndex is still -1, the last check never matches.
     */
    private boolean isGuideNeeded() {
        return softwareInfo.hasAssist()
                && secondTabClass != null
                && secondTabTitle != null
                && viewPager.getCurrentItem() == detailTabIndex;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Listens only for the "com.alnoVo.download_change" action, registered through ReceiverUtils.
     * Any exception from registration is ignored, so the screen then gets no live download
     * updates.
     */
    private void registerDownloadReceiver() {
        downloadReceiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.alnoVo.download_change");
        try {
            ReceiverUtils.registerInApp(this, downloadReceiver, filter);
        } catch (Exception ex) {
        }
    }

    /**
     * 恢复轮播
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Restarts the carousel only when setupScreenshots has built the pager and its page list.
        if (screenshotPager != null && screenshotViews != null) {
            scheduleCarousel();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 注销注册的广播接收器
     */
    @Override
    protected void onDestroy() {
        // Unregisters the receiver and ignores any exception thrown while doing so.
        super.onDestroy();
        if (downloadReceiver != null) {
            try {
                unregisterReceiver(downloadReceiver);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Routes each broadcast by its "name" extra: assistMarkName for assist install progress,
     * gameMarkName for game download progress, "installrecerver" and "uninstallReceriver" for
     * package changes, and any other name for a plugin state refresh. Integer "state" codes use
     * the same meaning as the task states read in setDownloadControllerState.
     */
    class DownloadReceiver extends BroadcastReceiver {

        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {

            String name = intent.getExtras().getString("name");

            Logger.info("NewBaseDetailActivity", "onReceive name " + name);
            Logger.info("NewBaseDetailActivity", "onReceive assistReceiverMarkName " + assistMarkName);
            Logger.info("NewBaseDetailActivity", "onReceive gameReceiverMarkName " + gameMarkName);
            if (intent.hasExtra("state"))
                Logger.info("NewBaseDetailActivity", "onReceive state " + intent.getExtras().getInt("state"));

            if ((name != null)) {

                // Assist states work as follows. 0 shows the same R.string.h6 label that
                // startInstall sets. 3 re-enables the button and re-reads plugin state. 2 fills
                // the progress bar and resets the install state. 1 marks the plugin installed and
                // jumps to the detail tab without animation.
                if (name.equals(assistMarkName)) {
                    // 辅助下载
                    if (intent.getExtras().getInt("state") == 0) {

                        actionButton.setText(R.string.h6);
                    } else if (intent.getExtras().getInt("state") == 3) {
                        installProgressLayout.setVisibility(View.GONE);
                        actionButton.setClickable(true);
                        refreshPluginState();
                        updateActionButton();
                    } else if (intent.getExtras().getInt("state") == 2) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        resetInstallState();
                    } else if (intent.getExtras().getInt("state") == 1) {

                        // When the assist was outdated, its uid is taken out of upgradeMap, so
                        // later screens no longer treat it as an upgrade.
                        if (isOutdated) {
                            if (PackageStateManager.upgradeMap.containsKey(softwareInfo
                                    .getAssist().getUid())) {
                                PackageStateManager.upgradeMap.remove(Integer.valueOf(softwareInfo.getAssist()
                                        .getUid()));
                            }
                        }

                        actionButton.setTextColor(context.getResources()
                                .getColor(R.color.c0));
                        actionButton.setText(R.string.h5);
                        actionButton.setBackgroundDrawable(context.getResources()
                                .getDrawable(R.drawable.ig));
                        resetInstallState();
                        selectTabSilently(detailTabIndex);
                    }

                }
                // 游戏下载
                else if (name.equals(gameMarkName)) {
                    // For the game download, state 0 carries live byte counts in "len" and
                    // "total", which are passed to both controllers.
                    if (intent.getExtras().getInt("state") == 0) {
                        bottomDownloadController.setProgress(intent.getExtras().getInt("len")
                                , intent.getExtras().getInt("total"));
                        downloadController.setProgress(intent.getExtras().getInt("len")
                                , intent.getExtras().getInt("total"));

                    } else if (intent.getExtras().getInt("state") == 3) {
                        // State 3 is the paused state. Its byte counts are read from the
                        // DownloadTask registered under this name rather than from the extras. A
                        // "message" extra also shows the R.string.di toast.
                        bottomDownloadController.updateProgress(DownloadState.STOPING,
                                ((DownloadTask) ConnectionManager.getTasks().get(name)).totalBytes,
                                ((DownloadTask) ConnectionManager.getTasks().get(name)).downloadedBytes);

                        downloadController.updateProgress(DownloadState.STOPING,
                                ((DownloadTask) ConnectionManager.getTasks().get(name)).totalBytes,
                                ((DownloadTask) ConnectionManager.getTasks().get(name)).downloadedBytes);
                        if (intent.hasExtra("message")) {
                            ToastHelper.show(NewBaseDetailActivity.this.context, R.string.di);
                        }
                    } else if (intent.getExtras().getInt("state") == 2) {

                        // State 2 means the download finished. A progress of 1 of 1 fills both
                        // bars, and the R.string.dm toast is shown.
                        bottomDownloadController.updateProgress(DownloadState.DOWNLOADFINISH, 1, 1);
                        downloadController.updateProgress(DownloadState.DOWNLOADFINISH, 1, 1);
                        ToastHelper.show(NewBaseDetailActivity.this.context, R.string.dm);
                    } else if (intent.getExtras().getInt("state") == 1) {
                        bottomDownloadController.updateProgress(DownloadState.INSTALLED, 1, 1);
                        downloadController.updateProgress(DownloadState.INSTALLED, 1, 1);
                    } else if (intent.getExtras().getInt("state") == 7) {
                        // State 7 shows a waiting state on both controllers, with no progress
                        // update.
                        bottomDownloadController.setDownloadState(DownloadState.WAITNG);
                        downloadController.setDownloadState(DownloadState.WAITNG);
                    }

                } else if (name.equals("installrecerver")) {
                    // Reacts only when the installed package matches this screen's game. It then
                    // recomputes both controllers through refreshDownloadStates, which also
                    // refreshes isInstalled.
                    String pkg = intent.getExtras().getString("package");
                    if (softwareInfo != null && pkg.equals(softwareInfo.getPackageName())) {
                        bottomDownloadController.setDownloadState(DownloadState.INSTALLED);
                        downloadController.setDownloadState(DownloadState.INSTALLED);
                        refreshDownloadStates();
                    }
                } else if (name.equals("uninstallReceriver")) {
                    refreshDownloadStates();
                } else {
                    refreshPluginState();
                    updateActionButton();
                }
            }
        }

    }

    /**
     * Applies the same state calculation to the top and bottom controllers so the two always
     * agree.
     */
    protected void refreshDownloadStates() {
        setDownloadControllerState(downloadController);
        setDownloadControllerState(bottomDownloadController);
    }

    /**
     * Works in two phases. First, the install status picks a base state. Then any task registered
     * under gameMarkName overrides it with live progress. As a side effect, isInstalled is
     * recomputed.
     */
    void setDownloadControllerState(ExDetailDownloadController dc) {
        if (softwareInfo != null) {
            isInstalled = AppInstallChecker.isInstalled(context,
                    softwareInfo.getPackageName());
            // True when either the file URL or the external download URL is non-empty. For
            // example, an empty file URL with a set download URL still counts as downloadable.
            boolean needDownload = softwareInfo.getGame().getBaseInfo().getFile().getUrl()
                    .length() > 0
                    || softwareInfo.getGame().getBaseInfo().getDownloadUrl().length() > 0;
            // When softwareInfo is set, every combination reaches exactly one branch. Downloadable
            // and not installed gives UNDOWNLOAD. Installed gives INSTALLED or UPDATE, depending
            // on isUpdate. Not installed with no URLs at all gives NONE and hides the controller.
            if (needDownload && isInstalled == false) {
                Logger.info("NewBaseDetailActivity", "need download~~~~~~~~");
                dc.setDownloadState(DownloadState.UNDOWNLOAD);
                dc.setVisibility(View.VISIBLE);
            } else if (isUpdate == false && isInstalled == true) {
                dc.setDownloadState(DownloadState.INSTALLED);
                dc.setVisibility(View.VISIBLE);
            } else if (isUpdate == true && isInstalled == true) {
                dc.setDownloadState(DownloadState.UPDATE);
                dc.setVisibility(View.VISIBLE);
            } else if (isInstalled == false
                    && softwareInfo.getGame().getBaseInfo().getFile().getUrl()
                    .length() == 0) {
                dc.setDownloadState(DownloadState.NONE);
                dc.setVisibility(View.GONE);
            }
        }

        // Task state 2 maps to DOWNLOADFINISH, 0 to DOWNLOADING, 1 to INSTALLED, 3 to STOPING and
        // 7 to WAITNG. Downloading, paused and waiting carry the task's byte counts. Any other
        // code leaves the phase-one state in place.
        if (ConnectionManager.getTasks().containsKey(gameMarkName)) {
            if (((DownloadTask) ConnectionManager.getTasks().get(gameMarkName)).state == 2) {
                dc.updateProgress(DownloadState.DOWNLOADFINISH, 1, 1);
            } else if (((DownloadTask) ConnectionManager.getTasks().get(gameMarkName)).state == 0) {
                dc.updateProgress(DownloadState.DOWNLOADING,
                        ((DownloadTask) ConnectionManager.getTasks().get(gameMarkName)).totalBytes,
                        ((DownloadTask) ConnectionManager.getTasks().get(gameMarkName)).downloadedBytes);
            } else if (((DownloadTask) ConnectionManager.getTasks().get(gameMarkName)).state == 1) {
                dc.updateProgress(DownloadState.INSTALLED, 1, 1);
            } else if (((DownloadTask) ConnectionManager.getTasks().get(gameMarkName)).state == 3) {
                dc.updateProgress(DownloadState.STOPING,
                        ((DownloadTask) ConnectionManager.getTasks().get(gameMarkName)).totalBytes,
                        ((DownloadTask) ConnectionManager.getTasks().get(gameMarkName)).downloadedBytes);
            } else if (((DownloadTask) ConnectionManager.getTasks().get(gameMarkName)).state == 7) {
                dc.updateProgress(DownloadState.WAITNG,
                        ((DownloadTask) ConnectionManager.getTasks().get(gameMarkName)).totalBytes,
                        ((DownloadTask) ConnectionManager.getTasks().get(gameMarkName)).downloadedBytes);
            }
        }
    }

    /**
     * The static banner is sized like the cover. setupScreenshots hides it when screenshots exist.
     */
    protected void initBanner() {
        bannerImage = (ImageView) findViewById(R.id.a5);
        sizeCoverView(bannerImage);
    }

    /**
     * Values above 5 are divided by 10. loadData passes score / 10, so a score of 45 arrives as
     * 4.5 and is used as is, while a score of 60 arrives as 6.0 and becomes 0.6.
     */
    protected void showRating(float rating) {
        RatingBar ratingBar = (RatingBar) findViewById(R.id.aa);
        if (rating > 5) {
            rating = rating / 10;
        }
        ratingBar.setRating(rating);
    }

    /**
     * Sets initialized and builds the plugin_switch intent that resetInstallState reuses. It also
     * creates the two managers and reads the launch extras, which loadData then checks. Each click
     * listener only posts a message code, so all click work runs in messageHandler.
     */
    private void initListeners() {
        initialized = true;
        pluginSwitchIntent = new Intent();
        pluginSwitchIntent.setAction("com.alnoVo.plugin_switch");
        downloadManager = new FileManager(this);
        pluginInstallManager = new UserPluginDao(this);
        topBar.setTitle("Details");
        topBar.setLeftButton(R.drawable.c9, new OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        topBar.setRightButton(R.drawable.fc, new OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        try {
            extras = getIntent().getExtras();
        } catch (Exception ex) {
        }
        toggleImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                messageHandler.sendEmptyMessage(101);
            }
        });
        cancelImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                messageHandler.sendEmptyMessage(103);
            }
        });
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                messageHandler.sendEmptyMessage(102);
            }
        });
        downloadController.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                messageHandler.sendEmptyMessage(106);
            }
        });
        bottomDownloadController.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                messageHandler.sendEmptyMessage(106);
            }
        });
    }

    /**
     * The proto is taken from the LinkLauncher singleton and cleared at once, so a later detail
     * screen cannot pick up the same object. The screen finishes when either the extras or the
     * proto are missing. finish does not stop onCreate, which is why initTabs checks softwareInfo
     * again.
     */
    protected void loadData() {
        if (extras != null) {
            softwareInfo = LinkLauncher.LaunchState.getInstance().getActionInfo();
            LinkLauncher.LaunchState.getInstance().setActionInfo((GameProto.SoftData) null);
            if (softwareInfo == null) {
                finish();
                return;
            }
            // isUpdate is first set from membership in serverPackageMap. When the game is in the
            // installed-app store, the value is recomputed and replaced below.
            if (PackageStateManager.serverPackageMap != null
                    && PackageStateManager.serverPackageMap.containsKey(softwareInfo.getPackageName())) {
                isUpdate = true;
            }
            AppInfo appInfo = (AppInfo) xxApplication.appContext.getInstalledAppStore()
                    .find(softwareInfo.getPackageName());
            // For an installed game, isUpdate requires both a newer version reported by
            // AppInstallChecker and a download URL. If reading the URLs throws, isUpdate ends up
            // false.
            if (appInfo != null) {
                boolean hasNewVersion = AppInstallChecker.isUpdateAvailable(context, softwareInfo.getPackageName(),
                        appInfo.getVersionName(), softwareInfo.getGame().getBaseInfo().getVersion());
                boolean hasDownloadUrl;
                try {
                    hasDownloadUrl = softwareInfo.getGame().getBaseInfo().getFile().getUrl().length() > 0
                            || softwareInfo.getGame().getBaseInfo().getDownloadUrl().length() > 0;
                } catch (Exception ex) {
                    Logger.error("NewBaseDetailActivity", ex.getMessage());
                    hasDownloadUrl = false;
                }
                isUpdate = hasNewVersion && hasDownloadUrl;
            }
            // "isFromWeb" defaults to false. When it is true, the title, version and icon are
            // replaced with the proto values further down.
            fromWeb = extras.getBoolean("isFromWeb", false);
            isInstalled = AppInstallChecker.isInstalled(context, softwareInfo.getPackageName());
            // Membership of the assist uid in upgradeMap sets isOutdated. refreshPluginState,
            // called just below when an assist exists, can overwrite it.
            if (PackageStateManager.upgradeMap != null) {
                if (PackageStateManager.upgradeMap.containsKey(softwareInfo.getAssist().getUid())) {
                    isOutdated = true;
                } else {
                    isOutdated = false;
                }
            }
            // guideLayout is hidden when there is no assist, or when the game has a file URL and
            // tab 0 is current.
            if (softwareInfo.hasAssist()) {
                if (softwareInfo.getGame().getBaseInfo().getFile().getUrl().length() != 0 && currentTab == 0) {
                    guideLayout.setVisibility(View.GONE);
                }
            } else {
                guideLayout.setVisibility(View.GONE);
            }
            if (softwareInfo.getAssist() != null) {
                refreshPluginState();
            }
            // Hashing the URL yields the FileManager key and the task mark name. If an IOException
            // occurs, the name stays null, and the mark name below copies that null.
            try {
                assistFileName = String.valueOf(FileHashUtils.hash(
                        softwareInfo.getAssist().getBaseInfo().getFile().getUrl()));
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                gameFileName = String.valueOf(FileHashUtils.hash(
                        softwareInfo.getGame().getBaseInfo().getFile().getUrl()));
            } catch (IOException e) {
                e.printStackTrace();
            }
            gameMarkName = gameFileName;
            assistMarkName = assistFileName;
            String version;
            String appName;
            if (appInfo != null) {
                version = appInfo.getVersionName();
                appName = appInfo.getAppName();
                // Names of 9 or more characters are cut to 9 and given "..". For example,
                // "1.2.3.4567b" becomes "1.2.3.456..", and a name of exactly 9 characters also
                // gains "..".
                if (version.length() >= 9) {
                    version = version.substring(0, 9) + "..";
                }
                try {
                    if (getApplication().getPackageManager() != null) {
                        ApplicationInfo applicationInfo = getApplication().getPackageManager()
                                .getApplicationInfo(appInfo.getPackageName(), 0);
                        iconImage.setImageDrawable(applicationInfo.loadIcon(getApplication().getPackageManager()));
                    } else {
                        iconImage.setImageResource(R.drawable.bz);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // For a game that is not installed, the name, version and icon come from the
                // proto. R.drawable.eu is the image placeholder and the fallback when the icon URL
                // is empty.
                appName = softwareInfo.getGame().getBaseInfo().getName();
                version = softwareInfo.getGame().getBaseInfo().getVersion();
                if (softwareInfo.getGame().getIcon().getUrl().length() != 0) {
                    ImageLoader.getInstance().displayImage(softwareInfo.getGame().getIcon().getUrl(), iconImage,
                            R.drawable.eu);
                } else {
                    iconImage.setBackgroundResource(R.drawable.eu);
                }
            }
            // An available update with a file URL shows both versions as "installed ->offered" and
            // puts the top controller in UPDATE.
            if (isUpdate && softwareInfo.getGame().getBaseInfo().getFile().getUrl().length() != 0) {
                versionText.setText(version + " ->" + softwareInfo.getGame().getBaseInfo().getVersion());
                downloadController.setDownloadState(DownloadState.UPDATE);
            } else {
                versionText.setText(version);
            }
            titleText.setText(appName);
            topBar.setTitle(appName);
            if (fromWeb) {
                titleText.setText(softwareInfo.getGame().getBaseInfo().getName());
                if (softwareInfo.getGame().getBaseInfo().getVersion().length() != 0) {
                    versionText.setText(softwareInfo.getGame().getBaseInfo().getVersion());
                } else {
                    versionText.setText(getString(R.string.lp));
                }
                if (softwareInfo.getGame().getIcon().getUrl().length() != 0) {
                    ImageLoader.getInstance().displayImage(softwareInfo.getGame().getIcon().getUrl(), iconImage,
                            R.drawable.eu);
                } else {
                    iconImage.setImageResource(R.drawable.eu);
                }
            }
            // The raw score is divided by 10 before showRating applies its own scaling.
            showRating(softwareInfo.getGame().getScore() / 10.0F);
            updateActionButton();
        } else if (extras == null) {
            // Finishes when the launch carried no extras at all.
            finish();
        }
        if (softwareInfo != null) {
            // Game screenshots come first, then assist screenshots. Duplicate URLs are skipped,
            // and at most 5 are kept. For example, game A, B, C, D and assist B, E, F give A, B,
            // C, D, E.
            screenshotUrls = new ArrayList();
            if (softwareInfo.getGame().getScreenshotsCount() != 0
                    || softwareInfo.getAssist().getScreenshotsCount() != 0) {
                List gameShots = softwareInfo.getGame().getScreenshotsList();
                List assistShots = softwareInfo.getAssist().getScreenshotsList();
                List allShots = new ArrayList();
                allShots.addAll(gameShots);
                allShots.addAll(assistShots);
                // 最多取 5 张不重复的截图
                for (ForumProto.PictureInfo picture : (List<ForumProto.PictureInfo>) allShots) {
                    if (screenshotUrls.size() < 5 && !screenshotUrls.contains(picture.getUrl())) {
                        screenshotUrls.add(picture.getUrl());
                    }
                }
                setupScreenshots();
            }
        }
    }

    /**
     * Builds the tab pager only when data was loaded. The branches below differ only in whether
     * the package is added to shownGuideIds. Each one configures PluginDetailFragment as the
     * second tab with title R.string.o and no first-tab class.
     */
    private void initTabs() {
        if (softwareInfo != null) {
            if (softwareInfo.getGame().getBaseInfo().getFile().getUrl()
                    .length() == 0) {
                if (actionButton.getText().toString()
                        .equals(getResources().getString(R.string.d_))
                        || isOutdated) {
                    if (softwareInfo.hasAssist()
                            && shownGuideIds
                            .contains(softwareInfo
                                    .getPackageName()) == false) {
                        configureTabs(null, null,
                                false,
                                PluginDetailFragment.class,
                                getResources().getString(
                                        R.string.o),
                                false);
                        shownGuideIds
                                .add(softwareInfo.getPackageName());
                    } else {
                        configureTabs(null, null,
                                false,
                                PluginDetailFragment.class,
                                getResources().getString(
                                        R.string.o),
                                false);
                    }
                } else {
                    configureTabs(null, null, false,
                            PluginDetailFragment.class,
                            getResources().getString(
                                    R.string.o), false);
                }
            } else {
                if (actionButton.getText().toString()
                        .equals(getResources().getString(R.string.d_))
                        || isOutdated) {
                    if (softwareInfo.hasAssist()
                            && shownGuideIds
                            .contains(softwareInfo
                                    .getPackageName()) == false) {
                        configureTabs(null, null,
                                false,
                                PluginDetailFragment.class,
                                getResources().getString(
                                        R.string.o),
                                false);
                        shownGuideIds
                                .add(softwareInfo.getPackageName());
                    } else {
                        configureTabs(null, null,
                                false,
                                PluginDetailFragment.class,
                                getResources().getString(
                                        R.string.o),
                                false);
                    }
                } else {
                    configureTabs(null, null, false,
                            PluginDetailFragment.class,
                            getResources().getString(
                                    R.string.o), false);
                }
            }

            // Assist URLs without "http" keep the guide layout hidden, whatever tab is selected
            // later.
            if (softwareInfo.getAssist().getBaseInfo().getFile()
                    .getUrl().contains("http") == false && guideLayout != null) {
                guideLayout.setVisibility(View.GONE);
            }

            // "isFromMod" opens the detail tab only when it is not the first page. Otherwise
            // currentTab is used, which configureTabs may have taken from the "tab" extra.
            if (getIntent().getBooleanExtra("isFromMod", false) && detailTabIndex > 0) {
                onPageSelected(detailTabIndex);
            } else {
                onPageSelected(currentTab);
            }

            // May move away from the page selected above, depending on install and update state.
            selectTabsSilentlyIfNeeded();
        }

    }

    private void selectTabsSilentlyIfNeeded() {
        // 游戏已安装且可更新时切到应用信息页
        if (updateTabIndex >= 0 && isInstalled && isUpdate) {
            // An installed game with an update moves to the app info tab. The detail check below
            // runs afterwards, so when both hold, the detail tab wins.
            if (viewPager.getCurrentItem() != updateTabIndex)
                titleIndicator.setCurrentTab(updateTabIndex, true);
        }
        // 插件未安装或已过期时切到插件详情页
        if (detailTabIndex >= 0 && (!isPluginInstalled || isOutdated)) {
            if (viewPager.getCurrentItem() != detailTabIndex)
                titleIndicator.setCurrentTab(detailTabIndex, true);
        }
    }

    /**
     * Moves the indicator without animation. A negative index means the tab was never configured
     * and is ignored.
     */
    private void selectTabSilently(int position) {
        if (position >= 0) {
            titleIndicator.setCurrentTab(position, false);
        }
    }

    /**
     * Builds one page view and one dot per collected URL and hides the static banner. The dot row
     * is hidden for 0 or 1 screenshots, and a single screenshot also disables scrolling, so
     * message 200 leaves it alone.
     */
    private void setupScreenshots() {

        bannerImage.setVisibility(View.GONE);

        //图片列表
        screenshotViews = new ArrayList();

        screenshotPager = (CustomeViewPager) findViewById(R.id.a2);

        int totalDots = screenshotUrls.size();

        if (totalDots == 0) {
            findViewById(R.id.a3).setVisibility(View.VISIBLE);
        }

        dotViews = new ImageView[totalDots];

        //轮播图导航点
        dotContainer = (ViewGroup) findViewById(R.id.a4);

        try {
            dotContainer.removeAllViews();
        } catch (Exception ex) {
        }

        if (totalDots <= 1) {
            dotContainer.setVisibility(View.GONE);
        }

        // Without layout params, a row 15 × density px high is assumed. The params are then cast
        // to FrameLayout.LayoutParams to pin the row to the top center, 10 × density px down. For
        // example, at density 3 that is 30 px.
        if (dotContainer.getLayoutParams() == null) {
            dotContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (15 * xxApplication.screenDensity)));
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dotContainer.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.topMargin = (int) (10 * xxApplication.screenDensity);

        dotIndicator = new BannerHelper(this);
        dotIndicator.setCount(totalDots);

        for (int i = 0; i < totalDots; i++) {
            screenshotViews.add(dotIndicator.createScreenshotView((String) screenshotUrls.get(i)));

            dotViews[i] = dotIndicator.createIndicator(i);
            dotContainer.addView(dotIndicator.wrapIndicator(dotViews[i], 10, 10));

        }

        // The pager listener is set after the adapter. From then on, each page settle reschedules
        // the auto-advance.
        screenshotAdapter = new GuidePagerAdapter(screenshotViews);
        screenshotPager.setAdapter(screenshotAdapter);

        PageChangeListener listener = new PageChangeListener();
        screenshotPager.setOnPageChangeListener(listener);

        if (screenshotUrls.size() == 1) {
            screenshotPager.scrollEnabled = false;
        }

        // Both the cover view and the screenshot pager get the same height. The pager is sized
        // last, so its height decides the header margin.
        sizeCoverView(coverView);
        sizeCoverView(screenshotPager);
    }

    /**
     * The view height is set to the display width divided by 2.2. For example, a 1080 px width
     * gives (int) 490.9 = 490. contentHeader is then placed R.dimen.ap pixels above that bottom
     * edge, so it overlaps the cover. A null view leaves everything unchanged.
     */
    private void sizeCoverView(View coverView) {
        if (coverView != null) {
            ViewGroup.LayoutParams params = coverView.getLayoutParams();
            params.height = (int) (getWindowManager().getDefaultDisplay().getWidth() / 2.2);
            coverView.requestLayout();

            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int offset = getResources().getDimensionPixelOffset(R.dimen.ap);
            params1.topMargin = params.height - offset;
            contentHeader.setLayoutParams(params1);
        }
    }

    /**
     * Drives the carousel timer from user scrolling and keeps the dots in sync with the visible
     * page.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Idle (0) queues the next tick. Dragging (1) or settling (2) cancels a pending tick, so
         * the auto-advance never moves a page the user is touching.
         */
        @Override
        public void onPageScrollStateChanged(int arg0) {
            switch (arg0) {
                case 0:
                    scheduleCarousel();
                    break;
                case 1:
                    messageHandler.removeMessages(200);
                    break;
                case 2:
                    messageHandler.removeMessages(200);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        /**
         * 被选中
         */
        @Override
        public void onPageSelected(int position) {
            // Positions above 0 are reduced modulo the page count. The matching dot gets drawable
            // a_ and the others a9. Any exception, such as a list not yet built, is swallowed.
            try {
                if (position > 0) {
                    position = position % screenshotViews.size();
                }

                screenshotIndex = position;
                dotIndicator.setSelected(position);
                for (int i = 0; i < dotViews.length; i++) {

                    if (position == i) {
                        dotViews[position].setBackgroundResource(R.drawable.a_);
                    } else {
                        dotViews[i].setBackgroundResource(R.drawable.a9);
                    }
                }
            } catch (Exception ex) {
            }

        }
    }

    /**
     * 启动轮播程序
     */
    private void scheduleCarousel() {
        // Removing before sending keeps at most one pending tick. The next page advance happens 3
        // seconds after the last scheduling.
        messageHandler.removeMessages(200);
        messageHandler.sendEmptyMessageDelayed(200, 3000L);
    }

    /**
     * Decides which tabs exist and records their indices. If there is neither a downloadable game
     * nor a configured assist tab, a single page at index 0 shows with the indicator hidden.
     * Otherwise the game info tab, when present, takes index 0 and the assist tab follows it.
     * buildTabs appends a web tab when a link URL exists.
     */
    protected final void configureTabs(Class tab1Klass, String tab1Title, boolean activateTab1,
                                       Class tab2Klass, String tab2Title, boolean activateTab2) {
        guideLayout = (RelativeLayout) findViewById(R.id.a0);
        //判断有无下载Url
        boolean hasDownloadUrl = (softwareInfo.getGame().getBaseInfo()
                .getFile().getUrl()
                .length() > 0)
                || (softwareInfo.getGame().getBaseInfo()
                .getDownloadUrl().length() > 0);
        // The game info tab needs a game proto and either a file URL or an external download URL.
        boolean isGameObject = (softwareInfo
                .getGame() != null) && hasDownloadUrl;

        tabsLocked = activateTab2;
        // The assist tab needs an assist in the proto and a class and title for the tab. In the
        // calls from initTabs, this reduces to hasAssist.
        boolean tab2Configured = softwareInfo.hasAssist()
                && tab2Klass != null && tab2Title != null;

        // In this branch, secondTabClass still takes whatever class was passed. With the arguments
        // from initTabs, buildTabs therefore adds the PluginDetailFragment page at index 0.
        if (tab2Configured == false && isGameObject == false) {
            secondTabClass = tab2Klass;
            secondTabTitle = tab2Title;
            detailTabIndex = 0;
        } else {
            //应用信息对象
            if (isGameObject) {
                firstTabClass = AppInfoFragment.class;
                firstTabTitle = this
                        .getResources()
                        .getString(
                                R.string.lf);
                updateTabIndex = 0;
            }

            //插件详情对象
            if (tab2Configured) {
                secondTabClass = tab2Klass;
                secondTabTitle = tab2Title;

                // For example, with an assist and a downloadable game, the tabs are [R.string.lf,
                // R.string.o], with updateTabIndex 0 and detailTabIndex 1.
                detailTabIndex = isGameObject ? 1 : 0;
            }
        }

        // The indicator is set up with the index from buildTabs before the "tab" extra can replace
        // currentTab. The later onPageSelected call brings the indicator in line with it.
        currentTab = buildTabs(tabInfos);
        titleIndicator.setup(currentTab, tabInfos, viewPager);
        Intent loadIntent = getIntent();
        if (loadIntent != null) {
            currentTab = loadIntent.getIntExtra("tab", currentTab);
        }

        // The adapter receives the same tabInfos list that the indicator uses, so page positions
        // and tab positions match.
        tabAdapter = new TabAdapter(this, getSupportFragmentManager(), tabInfos,
                softwareInfo);
        NewBaseDetailActivity.this.tabAdapter.notifyDataSetChanged();
        viewPager.setAdapter(tabAdapter);
        viewPager.setOnPageChangeListener(this);
        // Keeping as many off-screen pages as there are tabs keeps every tab fragment alive while
        // the user switches tabs.
        viewPager.setOffscreenPageLimit(tabInfos.size());

        if (tab2Configured == false && isGameObject == false)
            titleIndicator.setVisibility(View.GONE);
        else
            titleIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * The indicator scroll offset equals (page width + page margin) × position + pixel offset. For
     * example, a width of 1080, a margin of 0, position 1 and an offset of 200 give 1280.
     */
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        titleIndicator.scrollTo(
                ((viewPager.getWidth()) + viewPager.getPageMargin()) * arg0 + arg2);
    }

    /**
     * Called by the pager and also directly by initTabs and dialog handlers. Selecting the tab
     * titled R.string.la reloads the web home URL. The bottom areas and the one-time guide tip
     * then follow the selected tab's title.
     */
    @Override
    public void onPageSelected(int arg0) {
        titleIndicator.setSelectedTab(arg0);
        currentTab = arg0;

        if (tabInfos != null) {
            if (tabInfos.get(arg0) != null
                    && ((TitleIndicator.TabInfo) tabInfos.get(arg0)).getTitle() != null) {

                if (tabInfos.get(arg0) != null
                        && ((TitleIndicator.TabInfo) tabInfos.get(arg0)).getTitle() != null) {
                    if (((TitleIndicator.TabInfo) tabInfos.get(arg0)).getTitle()
                            .equals(getResources().getString(R.string.la))) {
                        WebFragment.loadHomeUrl();
                    }
                }

                if (tabInfos.get(arg0) != null) {
                    //进度逻辑处理
                    Boolean tabDetial = (softwareInfo.hasAssist())
                            && ((TitleIndicator.TabInfo) tabInfos
                            .get(arg0))
                            .getTitle()
                            .equals(getResources()
                                    .getString(
                                            R.string.o));

                    // On the assist detail tab, guideLayout shows and bottomView hides.
                    setBottomVisible(tabDetial);

                    if (!tabDetial) {
                        boolean hasDownloadUrl = softwareInfo.getGame().getBaseInfo()
                                .getFile().getUrl().length() > 0
                                || softwareInfo.getGame().getBaseInfo()
                                .getDownloadUrl().length() > 0;

                        // On other tabs, both areas show only on the game info tab (title
                        // R.string.lf) with a download URL. On any other tab, guideLayout is
                        // hidden and bottomView is left as it was.
                        boolean isGameObject = softwareInfo
                                .getGame() != null && hasDownloadUrl
                                && ((TitleIndicator.TabInfo) tabInfos
                                .get(arg0))
                                .getTitle()
                                .equals(getResources()
                                        .getString(
                                                R.string.lf));

                        showBottomLayout(isGameObject);
                    }
                }
                selectTabSilently(arg0);

                // A width above 0 means guideTarget has been laid out, so the tip can anchor to
                // it. The preference flag limits the tip to one showing, shared with
                // showUserGuide.
                if (guideTarget.getWidth() > 0
                        && !SharedPrefs.getBoolean("is_showed_detail_user_guide_by_v200", false)
                        && isGuideNeeded()) {
                    TipWindow.TipItem tip1 = new TipWindow.TipItem(actionButton, getString(R.string.mg), true);
                    TipWindow.TipItem tip2 = new TipWindow.TipItem(guideTarget, getString(R.string.mh), true);
                    TipWindow.getInstance().showTips(context, tip1, tip2);
                    SharedPrefs.putBoolean("is_showed_detail_user_guide_by_v200", true);
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // 滚动停止时记录当前tab
        if (state == 0) {
            // Records the tab when scrolling comes to rest.
            savedTabIndex = currentTab;
        }
    }

    /**
     * Appends the first, second and web tabs in that order, skipping absent ones. TabInfo indices
     * therefore run from 0 without gaps. It always returns 0 as the initial tab.
     */
    protected int buildTabs(List tabInfos) {
        int index = 0;

        if (this.firstTabClass != null)
            tabInfos.add(new TitleIndicator.TabInfo(index++, firstTabTitle, false, firstTabClass));

        if (secondTabClass != null)
            tabInfos.add(new TitleIndicator.TabInfo(index++, secondTabTitle, false, secondTabClass));

        // 辅助status
        Bundle bundle = new Bundle();
        if (softwareInfo.hasAssist()) {
            bundle.putBoolean("hasAssist", true);
        } else {
            bundle.putBoolean("hasAssist", false);
        }

        //外链tab
        if (softwareInfo.getLinkUrl().length() != 0) {
            // The link URL is stored in the static GlobalData.webUrl before the web tab is added.
            GlobalData.webUrl = softwareInfo.getLinkUrl();
            tabInfos.add(new TitleIndicator.TabInfo(index++,
                    this.context.getResources().getString(R.string.la),
                    WebFragment.class));
        }
        return 0;
    }

    /**
     * Sends fixed subject and body strings through a system chooser titled R.string.ks.
     */
    protected void share() {
        EventTracker.reportAppShare(context);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.ks));
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                context.getResources().getString(R.string.kt));
        shareIntent = Intent.createChooser(shareIntent, context.getResources()
                .getString(R.string.ks));
        context.startActivity(shareIntent);
    }

    /**
     * Resets the screen's flags and proto, then finishes. Both the top-bar back button and the
     * hardware BACK key come here.
     */
    protected void back() {
        isOutdated = false;
        initialized = false;
        softwareInfo = null;
        currentTab = 0;
        finish();
    }

    /**
     * Disables the action button for the length of the install and passes the assist mark name and
     * serialized assist proto to PluginInstallingDialogActivity. The button is enabled again when
     * DownloadReceiver gets assist state 3, 2 or 1.
     */
    private void startInstall() {
        actionButton.setClickable(false);
        installProgressLayout.setVisibility(View.GONE);
        actionButton.setText(R.string.h6);
        Intent intent = new Intent(NewBaseDetailActivity.this,
                PluginInstallingDialogActivity.class);
        intent.putExtra("assistReceiverMarkName", assistMarkName);
        intent.putExtra("SoftwareObject", softwareInfo.getAssist().toByteArray());
        startActivity(intent);
    }

    /**
     * Re-enables the button and drops the assist uid from upgradeMap. It then creates a new
     * UserPluginDao and broadcasts plugin_switch with the extra set to true.
     */
    private void resetInstallState() {
        actionButton.setClickable(true);
        installProgressLayout.setVisibility(View.GONE);
        PackageStateManager.upgradeMap.remove(Integer.valueOf(softwareInfo.getAssist().getUid()));
        pluginSwitchIntent.putExtra("plugin_switch", true);
        pluginInstallManager = new UserPluginDao(this);
        sendBroadcast(pluginSwitchIntent);
    }

    /**
     * Empties the static list, so initTabs treats each package as not yet seen.
     */
    public static void clearShownGuides() {
        shownGuideIds.clear();
    }

    /**
     * When true, guideLayout shows and bottomView hides. When false, only guideLayout hides and
     * bottomView keeps its state.
     */
    private void setBottomVisible(Boolean isvisible) {
        if (isvisible) {
            guideLayout.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.GONE);
        } else {
            guideLayout.setVisibility(View.GONE);
        }
    }

    /**
     * When true, both areas show. When false, only guideLayout hides, as in setBottomVisible.
     */
    private void showBottomLayout(Boolean isvisible) {

        if (isvisible) {
            guideLayout.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);
        } else {
            guideLayout.setVisibility(View.GONE);
        }

    }

    /**
     * 跳转到历史插件列表页面
     */
    public void historyList(View v) {
        // Needs the game installed, as the install path does. The history list opens only while
        // the button is clickable (no install under way), with request code 1, which
        // onActivityResult handles.
        if (!AppInstallChecker.isInstalled(context,
                softwareInfo.getPackageName())) {
            DialogHelper.showAppInfoDialog(context, getString(R.string.ce), AppProto.AppDetail.newBuilder().setSoftware(softwareInfo.getGame()).build(), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPageSelected(0);
                }
            });
            return;
        }

        if (actionButton.isClickable() && softwareInfo != null && softwareInfo.getAssist() != null) {
            EventTracker.reportModHistoryClick(context, softwareInfo.getGame().getBaseInfo().getName());
            Intent intent = new Intent(context, HistoryPluginActivity.class);
            intent.putExtra("uid", softwareInfo.getAssist().getUid());
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the history list re-reads the plugin record, because another version may
        // have been installed there.
        if (requestCode == 1) {
            refreshPluginState();
            updateActionButton();
        }
    }

    /**
     * 更新安装按钮状态
     */
    private void updateActionButton() {
        // Installed plugins get the R.string.h5 label, color c0 and drawable ig. Others get
        // R.string.d_, color al and drawable ih.
        if (isPluginInstalled) {
            actionButton.setText(getResources().getString(R.string.h5));

            actionButton.setTextColor(getResources().getColor(R.color.c0));
            actionButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ig));

        } else {

            actionButton.setText(getResources().getString(R.string.d_));
            actionButton.setTextColor(getResources().getColor(R.color.al));
            actionButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ih));
        }

        // Whenever isOutdated is set, the label ends as R.string.lw, because the inner condition
        // includes isOutdated. Result code 111 is also set for the caller.
        if (isOutdated) {
            setResult(111);
            if (actionButton.getText().toString().equals(getResources().getString(R.string.d_))
                    || isOutdated) {

                actionButton.setTextColor(getResources().getColor(R.color.al));
                actionButton.setText(getResources().getString(R.string.lw));
                actionButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ih));

            }
        }

    }

    /**
     * 刷新插件安装状态
     */
    private void refreshPluginState() {
        if (softwareInfo != null) {
            // Looks up the recorded plugin by assist uid. No record means not installed and not
            // outdated.
            ProtoHolder holder = pluginInstallManager.getPlugin(softwareInfo.getAssist().getUid());
            if (holder != null) {
                // Equal version strings mean installed and current. A recorded version lower per
                // VersionComparator means installed but outdated, as with "1.0" against "1.2". A
                // higher recorded version matches neither branch, so both flags keep their earlier
                // values.
                if (holder.getProto().getBaseInfo().getVersion().equals(softwareInfo.getAssist().getBaseInfo().getVersion())) {
                    isPluginInstalled = true;
                    isOutdated = false;
                } else if (VersionComparator.compare(holder.getProto().getBaseInfo().getVersion(),
                        softwareInfo.getAssist().getBaseInfo().getVersion()) < 0) {
                    isPluginInstalled = true;
                    isOutdated = true;
                }

            } else {
                isPluginInstalled = false;
                isOutdated = false;
            }
        }
    }

    /**
     * BACK is consumed and routed to back(). Every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * @return true the first time a non-root user installs a mod today
     */
    private boolean isFirstRootlessToday() {
        // A rooted device always gets false, and the stored time is not touched.
        if (RootChecker.isRooted())
            return false;
        Calendar clNow = Calendar.getInstance();
        long nNow = System.currentTimeMillis();
        long nLast = SharedPrefs.getLong("THE_DAY_NO_ROOT_USER_INSTALL_MOD", 0L);
        // A stored value of 0, as on the first call, stores the current time and returns true.
        if (nLast <= 0) {
            SharedPrefs.putLong("THE_DAY_NO_ROOT_USER_INSTALL_MOD", nNow);
            return true;
        } else {
            // Both times are read through the same default-zone Calendar. For example, a last
            // install on day 365 of one year and a current day 1 of the next year differ in both
            // fields, so the call returns true.
            clNow.setTimeInMillis(nNow);
            int nDayNow = clNow.get(Calendar.DAY_OF_YEAR);
            int nYearNow = clNow.get(Calendar.YEAR);
            clNow.setTimeInMillis(nLast);
            // A different day-of-year or year counts as a new day. The stored time updates only when true
            // is returned, so later calls on the same day return false.
            if (nDayNow != clNow.get(Calendar.DAY_OF_YEAR) || nYearNow != clNow.get(Calendar.YEAR)) {
                SharedPrefs.putLong("THE_DAY_NO_ROOT_USER_INSTALL_MOD", nNow);
                return true;
            }
        }
        return false;
    }

}

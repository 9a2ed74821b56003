/*
 * Backs a two-page screen-recording panel. One page lists recorded videos from UserVideoDao with
 * upload controls. The other pages through shared videos fetched by ForumRequester. Database
 * reads, thumbnail decoding and request callbacks hand their results to localHandler,
 * sharedHandler or the listener's main-looper handler, which then update the lists and adapters.
 * localVideos and videoMap hold the same UserVideo objects, so progress and state pushed by
 * DanMuKuService through shareStateListener update rows in place by path. switchTab loads
 * whichever page is shown, and onStop unhooks the listener and action 1018 and nulls the local
 * list and map, which the handlers check before acting.
 */
package com.alnoVo.DanMuKu.View.ScreenRecorde;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.protocol.forum.ForumMessage;
import com.xmodlite.R;
import com.alnoVo.DanMuKu.Aidl.UserVideo;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.DanMuKu.Main.ActionDispatcher;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.DialogHelper;
import com.alnoVo.DanMuKu.Main.MessageListener;
import com.alnoVo.DanMuKu.View.ShareFacebookActivity;
import com.alnoVo.DanMuKu.View.ScreenRecorde.listener.ShareStateListener;
import com.alnoVo.DanMuKu.adapter.FeedAdapter;
import com.alnoVo.DanMuKu.adapter.UserVideoAdapter;
import com.alnoVo.DanMuKu.request.ForumRequester;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.Utils.GameLauncher;
import com.alnoVo.Widget.ExListView.ExListView;
import com.alnoVo.prefs.PrefStore;
import com.alnoVo.database.UserVideoDao;
import com.alnoVo.download.http.ResultCallback;
import com.garrofen.utils.common.FileHashUtils;
import com.garrofen.utils.NetworkUtils;
import com.garrofen.utils.keyboard.KeyboardUtils;
import com.garrofen.utils.prefs.SharedPrefs;
import com.garrofen.utils.log.Logger;
import com.garrofen.utils.record.RecordPathProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint({"InflateParams", "HandlerLeak"})
public class ScreenRecordManageView extends BaseMiddleView implements MessageListener, ExListView.PullLoadListener {
    // Rows of the local page. It is null until the first load and again after onStop, and
    // switchTab treats a null or empty list as a cue to reload from the database.
    private List localVideos;
    // Feed items currently shown. sharedHandler replaces it with a first-page or refresh result
    // and appends to it for load-more.
    private List sharedVideos;
    private ViewPager viewPager;
    private View localView;
    private View sharedView;
    // Holds exactly two pages, local at index 0 and shared at index 1, matching the positions used
    // by switchTab and the page-change listener.
    private List pageViews;
    private ScreenPagerAdapter pagerAdapter;
    // Three worker threads that decode thumbnails in parallel after each local load.
    private ExecutorService threadPool;
    // Maps each video path to the same UserVideo object held in localVideos, so service callbacks
    // that only know a path can update a row in place. onStop sets it to null.
    private Map videoMap;

    //本地视频
    private View localContent;
    private View localTabSelected;
    private View localTab;
    private ListView localListView;
    private View localPanel;
    private View localPanelButton;
    private View localPanelCancel;
    private UserVideoDao videoStore;
    private UserVideoAdapter localAdapter;
    // Set by the row share action and read later when the panel's action button opens the video
    // manager.
    private String selectedVideoPath;

    //视频社区
    private ExListView sharedListView;
    private FeedAdapter sharedAdapter;
    private View sharedTab;
    private View sharedTabSelected;
    private View sharedTabButton;
    private View shareDialog;
    private View shareDialogButton;
    private View shareDialogCancel;
    private TextView loginHintText;
    // Feed item whose share dialog was opened last. onShareFacebookClick reads its URL, title and
    // thumbnail.
    private ForumMessage.MessageInfo shareVideo;

    private View notLoginView;
    private View sharedEmptyView;

    //状态
    private LoadState loadState = LoadState.INIT;
    private TabMode tabMode = TabMode.LOCAL_VIDEO;
    // Set when action 1018 arrives while the local page is showing, so the next switch to the
    // shared page reloads even if items are cached.
    private boolean needRefresh = false;

    // The panel root and the cancel button both hide the panel, so a tap anywhere on the panel
    // outside its action button dismisses it. Only the cancel button reports a tracking event.
    private View.OnClickListener localPanelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.qd:
                    localPanel.setVisibility(View.GONE);
                    break;
                case R.id.qe:
                    openVideoManager();
                    break;
                case R.id.qf:
                    EventTracker.reportLocalShareCancel(context);
                    localPanel.setVisibility(View.GONE);
                    break;
            }
        }
    };

    // Follows the same pattern for the shared dialog: qd is the dialog itself, ra starts the
    // external share and qf cancels with a tracking event.
    private View.OnClickListener sharedPanelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.qd:
                    shareDialog.setVisibility(View.GONE);
                    break;
                case R.id.ra:
                    onShareFacebookClick();
                    break;
                case R.id.qf:
                    EventTracker.reportSharedVideoShareCancel(context);
                    shareDialog.setVisibility(View.GONE);
                    break;
            }
        }
    };

    // Built with the no-argument Handler constructor, so it runs on the looper of the thread that
    // constructs this view. loadLocalVideos and the thumbnail tasks post to it.
    private Handler localHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // onStop nulls videoMap, so messages that arrive after the page has stopped are
            // dropped here.
            if (videoMap == null)
                return;
            switch (msg.what) {
                case 0:
                    // Message 0 carries the full list read from the database. The share listener
                    // is registered only at this point, and by then the background thread has
                    // already filled the map that its callbacks look up.
                    localVideos = (List) msg.obj;
                    localAdapter.setVideos(localVideos);
                    DanMuKuService.instance.setScreenRecordListener(shareStateListener);
                    //更新状态
                    final List videos = new ArrayList(localVideos);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (UserVideo video : (List<UserVideo>) videos) {
                                int shareState = video.getVideoShareState();
                                if (shareState == 4 || shareState == 2) {
                                    videoStore.updateShareState(context, video.getVideoPath(), 6);
                                }
                            }
                        }
                    }).start();
                    break;
                // Message 2 means the database had no videos. The listener is still registered,
                // and an empty list is installed with the no-data text.
                case 2:
                    DanMuKuService.instance.setScreenRecordListener(shareStateListener);
                    localVideos = new ArrayList();
                    showContent();
                    setNoDataText(context.getString(R.string.ei));
                    localAdapter.setVideos(localVideos);
                    break;
                // Message 1 follows the queued thumbnail tasks and message 3 follows each finished
                // thumbnail. Both only redraw, since the items were already changed in place.
                case 1:
                case 3:
                    if (localAdapter != null) localAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    // Receives the outcome of loadVideos. Message 0 replaces the list and 1 appends a page.
    // Message 2 means an empty page, 3 is the failure with code 408, and 4 is any other failure,
    // with its code in arg1.
    private Handler sharedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Loading and pull indicators are stopped before the tab check, so they do not keep
            // spinning when the user has moved back to the local page, where the result is then
            // discarded.
            hideLoading();
            sharedListView.stopRefresh();
            sharedListView.stopLoadMore();
            if (tabMode == TabMode.LOCAL_VIDEO)
                return;
            switch (msg.what) {
                case 0:
                    hideEmptyView();
                    if (sharedVideos != null)
                        sharedVideos.clear();
                    sharedVideos = (List) msg.obj;
                    // Pages hold up to 15 items. A full page enables load-more and a shorter one
                    // marks the end: 15 items keeps it on, 9 turns it off.
                    sharedListView.setPullLoadEnable(sharedVideos.size() >= 15);
                    if (sharedAdapter != null) {
                        sharedAdapter.setItems(sharedVideos);
                    }
                    break;
                case 1:
                    List infos = (List) msg.obj;
                    sharedListView.setPullLoadEnable(infos.size() >= 15);
                    if (sharedVideos != null)
                        sharedVideos.addAll(infos);
                    if (sharedAdapter != null)
                        sharedAdapter.setItems(sharedVideos);
                    break;
                case 2:
                    // Handles an empty page in three ways. With nothing listed yet, it shows the
                    // no-data text. If the empty page answered a load-more, it ends load-more.
                    // Otherwise, as after a refresh, it only queues a notice.
                    if (sharedVideos == null || sharedVideos.isEmpty()) {
                        showContent();
                        setNoDataText(context.getString(R.string.eh));
                    } else if (loadState == LoadState.LOADING) {
                        sharedListView.setPullLoadEnable(false);
                    } else {
                        enqueueInfo(context.getString(R.string.nk));
                    }
                    break;
                case 3:
                    // With nothing listed, the retry view appears, and tapping it reloads the
                    // first page. With items already shown, they stay and a notice is queued.
                    if (sharedVideos == null || sharedVideos.isEmpty()) {
                        showErrorView();
                    } else {
                        enqueueInfo(context.getString(R.string.eg));
                    }
                    break;
                case 4:
                    // Code 1002 opens the session dialog. Any other code is appended to the
                    // message, so a code of 500 yields the text followed by code:500.
                    if (msg.arg1 == 1002) {
                        DanmuViewManager.showSessionDialog();
                    } else {
                        enqueueInfo(context.getString(R.string.ed) + "code:" + msg.arg1);
                    }
                    break;
            }
        }
    };

    // Row callbacks from UserVideoAdapter. Each action that needs the file checks it through
    // ensureVideoExists, which offers to drop a missing video instead of acting.
    public UserVideoAdapter.VideoActionListener videoActionListener = new UserVideoAdapter.VideoActionListener() {
        @Override
        public void share(UserVideo video) {
            EventTracker.reportLocalVideoShare(context);
            // Requires a logged-in account first, then an existing file. Only then is the path
            // remembered and the share panel shown.
            if (isNetworkAvailable() && ensureVideoExists(video)) {
                selectedVideoPath = video.getVideoPath();
                localPanel.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onCancel(final UserVideo video) {
            //取消分享
            Logger.debug("ScreenRecordManageView", "取消任务 :" + video);
            if (video == null || !ensureVideoExists(video))
                return;
            // The tracked event depends on the state before cancelling: 0 and 3 report different
            // events, and other states report none.
            if (video.getVideoShareState() == 0)
                EventTracker.reportUploadCancel(context);
            else if (video.getVideoShareState() == 3)
                EventTracker.reportWaitingCancel(context);
            int shareState = video.getVideoShareState();
            // The service receives the state read before it is overwritten. After that the state
            // becomes 6 both on the object and in the database.
            DanMuKuService.instance.cancelUploadTask(video, shareState);
            video.setVideoShareState(6);
            videoStore.updateShareState(context, video.getVideoPath(), 6);
            if (localAdapter != null) localAdapter.notifyDataSetChanged();
        }

        @Override
        public void onStart(final UserVideo video) {
            //开始上传

            Logger.debug("ScreenRecordManageView", "swithUpload");
            Logger.debug("ScreenRecordManageView", "userVideo:" + video.toString());

            if (video == null || !ensureVideoExists(video))
                return;

            // Toggles the upload. State 0 pauses and becomes 1, state 1 queues the video again and
            // becomes 3, and state 3 is paused back to 1. Any other state only gets a redraw.
            switch (video.getVideoShareState()) {
                case 0://暂停上传
                    EventTracker.reportUploadPause(context);
                    int shareState = video.getVideoShareState();
                    DanMuKuService.instance.pauseUploadTask(video, shareState);
                    video.setVideoShareState(1);
                    break;
                case 1://开始上传
                    EventTracker.reportUploadResume(context);
                    DanMuKuService.instance.addUploadTask(video);
                    video.setVideoShareState(3);
                    break;
                case 3://取消等待和暂停
                    video.setVideoShareState(1);
                    // The state is set to 1 before it is read, so the service receives 1 here
                    // rather than 3.
                    int shareState1 = video.getVideoShareState();
                    DanMuKuService.instance.pauseUploadTask(video, shareState1);
                    video.setVideoShareState(1);
                    break;
            }


            if (localAdapter != null) localAdapter.notifyDataSetChanged();
        }

        @Override
        public void onItemClick(UserVideo video) {
            EventTracker.reportLocalVideoPlay(context);
            if (video == null || !ensureVideoExists(video))
                return;
            // Local playback passes the file path and sets useNativeModule, while feed URLs are
            // opened without that flag.
            DialogHelper.ShareRequest request = new DialogHelper.ShareRequest();
            request.videoPath = video.getVideoPath();
            request.useNativeModule = true;
            DanmuViewManager.showView(1706, request);
        }

        @Override
        public void onDelete(final UserVideo video) {
            EventTracker.reportLocalVideoCancel(context);
            // The record and file are removed only from the click listener handed to this dialog,
            // through deleteVideo.
            DanmuViewManager.showDialog("", context.getString(R.string.e4), context.getString(R.string.a8),
                    context.getString(R.string.bf), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (video != null)
                                deleteVideo(video);
                        }
                    }, false);
        }

        @Override
        public void onReupload(final UserVideo video) {
            // The first check passes only for a logged-in account and shows the login dialog
            // otherwise. The second requires a live connection and otherwise queues the same
            // notice sharedHandler uses for code 408.
            if (!isNetworkAvailable()
                    || video == null || !ensureVideoExists(video)) {
                return;
            } else if (!NetworkUtils.isConnected(context)) {
                enqueueInfo(context.getString(R.string.eg));
                return;
            }
            // A requeued video moves to state 3, the same as a paused upload that is resumed.
            DanMuKuService.instance.addUploadTask(video);
            video.setVideoShareState(3);
            if (localAdapter != null) {
                localAdapter.notifyDataSetChanged();
            }
        }
    };

    // Receives upload callbacks from DanMuKuService. Each callback packs its data into a Message
    // for the handler below, so rows change only on the main looper.
    private ShareStateListener shareStateListener = new ShareStateListener() {
        // Field initializers run after the superclass constructor, so context must already be
        // assigned there when this handler is built.
        Handler handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        Bundle data = (Bundle) msg.obj;
                        String videoPath = data.getString("videoPath");
                        double process = data.getDouble("process", 0d);
                        Logger.debug("ScreenRecordManageView", "videoPath " + videoPath);
                        Logger.debug("ScreenRecordManageView", "process " + process);
                        // Both checks matter after onStop. localVideos is null then, which ends
                        // the condition before videoMap, also null, is read.
                        if (localVideos != null && !localVideos.isEmpty() && videoMap.containsKey(videoPath)) {
                            UserVideo userVideo = (UserVideo) videoMap.get(videoPath);
                            // Progress is applied only to videos whose upload state is 0, and such
                            // a video is also set to share state 0.
                            if (userVideo != null && userVideo.getUploadState() == 0) {
                                userVideo.setVideoShareState(0);
                                userVideo.setProgress(process);
                            }
                            if (localAdapter != null) {
                                localAdapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    case 1:
                        data = (Bundle) msg.obj;
                        videoPath = data.getString("videoPath");
                        String url = data.getString("videoUrl");
                        // A finished upload stores the URL and share state 2 only when the upload
                        // state is 0. The database row is set to 6 for any matching video.
                        if (localVideos == null || localVideos.isEmpty() || !videoMap.containsKey(videoPath))
                            return;
                        UserVideo userVideo = (UserVideo) videoMap.get(videoPath);
                        if (userVideo != null) {
                            if (userVideo.getUploadState() == 0) {
                                userVideo.setVideoUrl(url);
                                userVideo.setVideoShareState(2);
                            }
                            videoStore.updateShareState(context, videoPath, 6);
                        }
                        if (localAdapter != null) {
                            localAdapter.notifyDataSetChanged();
                        }
                        break;
                    case 2:
                        data = (Bundle) msg.obj;
                        videoPath = data.getString("videoPath");
                        int shareState = data.getInt("shareState");
                        Logger.debug("ScreenRecordManageView", "videoPath " + videoPath);
                        Logger.debug("ScreenRecordManageView", "shareState " + shareState);
                        if (videoMap == null || !videoMap.containsKey(videoPath))
                            return;
                        UserVideo video = (UserVideo) videoMap.get(videoPath);
                        if (video != null) {
                            // State 4 changes the object only at upload state 0, and it always
                            // writes 6 to the database. Every other state goes to the object alone
                            // and leaves the database unchanged.
                            if (shareState == 4) {
                                if (video.getUploadState() == 0)
                                    video.setVideoShareState(shareState);
                                videoStore.updateShareState(context, videoPath, 6);
                            } else {
                                video.setVideoShareState(shareState);
                            }
                        }
                        if (localAdapter != null) {
                            localAdapter.notifyDataSetChanged();
                        }
                        break;
                    case 3:
                        // Handles an invalid login. At upload state 0 the row shows state 4 and
                        // the session dialog opens, and the database gets 6 either way.
                        String videoPath2 = (String) msg.obj;
                        if (videoMap != null && videoMap.containsKey(videoPath2)) {
                            UserVideo userVideo2 = (UserVideo) videoMap.get(videoPath2);
                            if (userVideo2 != null) {
                                if (userVideo2.getUploadState() == 0) {
                                    userVideo2.setVideoShareState(4);
                                    DanmuViewManager.showSessionDialog();
                                }
                                videoStore.updateShareState(context, videoPath2, 6);
                            }
                            if (localAdapter != null) {
                                localAdapter.notifyDataSetChanged();
                            }
                        }
                        break;
                }
            }
        };

        @Override
        public void onProgress(String videoPath, double process) {
            // Message.obtain takes a pooled message. Progress and path travel in a Bundle under
            // the keys that handler case 0 reads.
            Message msg = Message.obtain();
            msg.what = 0;
            Bundle data = new Bundle();
            data.putDouble("process", process);
            data.putString("videoPath", videoPath);
            msg.obj = data;
            handler.sendMessage(msg);
        }

        @Override
        public void onShareStateChanged(String videoPath, int shareState, String videoUrl) {
            Logger.debug("ScreenRecordManageView", "updateShareState");
            Logger.debug("ScreenRecordManageView", "videoPath:" + videoPath);
            Logger.debug("ScreenRecordManageView", "shareState:" + shareState);
            Message msg = Message.obtain();
            final Bundle data = new Bundle();
            // State 2 is the only state sent with a URL, and it goes to handler case 1. All other
            // states go to case 2 together with the state number.
            if (shareState == 2) {
                data.putString("videoUrl", videoUrl);
                data.putString("videoPath", videoPath);
                msg.what = 1;
                msg.obj = data;
                handler.sendMessage(msg);
            } else {
                data.putString("videoPath", videoPath);
                data.putInt("shareState", shareState);
                msg.what = 2;
                msg.obj = data;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onLoginInvalid(String videoPath) {
            Logger.debug("ScreenRecordManageView", "loginInvailed loginInvailed, msg what 3,videoPath=" + videoPath);
            Message msg = Message.obtain();
            msg.what = 3;
            msg.obj = videoPath;
            handler.sendMessage(msg);
        }
    };
    // Actions from feed rows: share remembers the item for the dialog, and play chooses between
    // the remote URL and a local copy.
    private FeedAdapter.FeedActionListener adapterActionListener = new FeedAdapter.FeedActionListener() {
        @Override
        public void share(ForumMessage.MessageInfo message) {
            EventTracker.reportSharedVideoShare(context);
            shareVideo = message;
            shareDialog.setVisibility(View.VISIBLE);
        }

        @Override
        public void onActionClick(String videoUrl) {
            EventTracker.reportSharedVideoPlay(context);
            // Online, a non-empty URL is streamed. Offline, a database record with the same URL
            // whose file exists is played locally with useNativeModule; otherwise the URL is still
            // tried.
            if (NetworkUtils.isConnected(context)) {
                if (!TextUtils.isEmpty(videoUrl)) {
                    DialogHelper.ShareRequest request = new DialogHelper.ShareRequest();
                    request.videoPath = videoUrl;
                    DanmuViewManager.showView(1706, request);
                }
            } else {
                UserVideo userVideo = videoStore.getByUrl(context, videoUrl);
                if (userVideo != null && new File(userVideo.getVideoPath()).exists()) {
                    DialogHelper.ShareRequest request = new DialogHelper.ShareRequest();
                    request.videoPath = userVideo.getVideoPath();
                    request.useNativeModule = true;
                    DanmuViewManager.showView(1706, request);
                } else if (!TextUtils.isEmpty(videoUrl)) {
                    DialogHelper.ShareRequest request = new DialogHelper.ShareRequest();
                    request.videoPath = videoUrl;
                    DanmuViewManager.showView(1706, request);
                }
            }
        }
    };

    // Order matters here. initViews creates pagerAdapter and the list adapters, which initTabs
    // hands to the ViewPager and switchTab uses. bindTabClicks needs the tab views that initTabs
    // looks up.
    public ScreenRecordManageView(Context context) {
        super(context, null);
        setActionBarTitle(getResString(R.string.na));
        showLeftButton();
        hideRightButtons();
        View rootView = LayoutInflater.from(context).inflate(R.layout.d8, null);
        initViews();
        initTabs(rootView);
        bindTabClicks();
        addContentView(rootView);
    }

    private void initViews() {
        // Both page layouts reuse the ids qc, qd and qf, so each lookup runs on its own page root
        // to keep the two apart.
        localView = View.inflate(context, R.layout.d7, null);
        sharedView = View.inflate(context, R.layout.da, null);
        pageViews = new ArrayList();
        pageViews.add(localView);
        pageViews.add(sharedView);
        pagerAdapter = new ScreenPagerAdapter();
        videoStore = UserVideoDao.getInstance(context);
        threadPool = Executors.newFixedThreadPool(3);
        videoMap = new HashMap();

        //绑定上传服务
        if (DanMuKuService.instance.uploadService == null
                && GameLauncher.isServiceEnabled(context)) {
            DanMuKuService.instance.bindUploadService(null);
        }

        //本地视频
        localAdapter = new UserVideoAdapter(context, videoActionListener);
        sharedAdapter = new FeedAdapter(context, adapterActionListener);
        localListView = (ListView) localView.findViewById(R.id.qc);
        localPanel = localView.findViewById(R.id.qd);
        localPanelButton = localView.findViewById(R.id.qe);
        localPanelCancel = localView.findViewById(R.id.qf);
        localPanel.setOnClickListener(localPanelClickListener);
        localPanelButton.setOnClickListener(localPanelClickListener);
        localPanelCancel.setOnClickListener(localPanelClickListener);

        //Shared videos
        sharedListView = (ExListView) sharedView.findViewById(R.id.qc);
        shareDialog = sharedView.findViewById(R.id.qd);
        shareDialogButton = sharedView.findViewById(R.id.ra);
        shareDialogCancel = sharedView.findViewById(R.id.qf);
        sharedListView.setXListViewListener(this);
        sharedListView.setPullLoadEnable(true);
        sharedListView.setPullRefreshEnable(true);
        shareDialog.setOnClickListener(sharedPanelClickListener);
        shareDialogButton.setOnClickListener(sharedPanelClickListener);
        shareDialogCancel.setOnClickListener(sharedPanelClickListener);
        notLoginView = sharedView.findViewById(R.id.rb);
        notLoginView.setVisibility(View.GONE);
        loginHintText = (TextView) sharedView.findViewById(R.id.rc);
        String unLoggedHint = getResString(R.string.ek);
        String emptyHint = getResString(R.string.ej);
        // Only the first string gets the underline and colour. With a hint of 6 characters, both
        // spans cover 0 to 6, and the text appended after it stays plain.
        final SpannableString ss = new SpannableString(unLoggedHint + emptyHint);
        ss.setSpan(new UnderlineSpan(), 0, unLoggedHint.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(context.getResources().
                        getColor(R.color.e)), 0, unLoggedHint.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        loginHintText.setText(ss);
        sharedEmptyView = sharedView.findViewById(R.id.rd);
        localListView.setAdapter(localAdapter);
        sharedListView.setAdapter(sharedAdapter);
        loginHintText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens view 1801 with a flag that is true when a last user name is stored.
                DanmuViewManager.showView(1801, !TextUtils.isEmpty(AccountStore.getLastUserName()));
            }
        });
        sharedEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the error view hides it and retries the first page of 15.
                hideErrorView();
                loadVideos(LoadState.INIT, 0, 15);
            }
        });
    }

    private void initTabs(View rootView) {
        localTabSelected = rootView.findViewById(R.id.qj);
        localContent = rootView.findViewById(R.id.qk);
        localTab = rootView.findViewById(R.id.qi);
        sharedTabButton = rootView.findViewById(R.id.qm);
        sharedTab = rootView.findViewById(R.id.qn);
        sharedTabSelected = rootView.findViewById(R.id.qo);
        localTabSelected.setSelected(true);
        localContent.setVisibility(View.VISIBLE);
        sharedTab.setSelected(false);
        sharedTabSelected.setVisibility(View.GONE);
        // An empty listener makes this view clickable, so taps on it are consumed here instead of
        // passing on.
        rootView.findViewById(R.id.qg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        viewPager = (ViewPager) rootView.findViewById(R.id.qq);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Swiping keeps the tab state in step: page 0 selects the local tab, and any other
                // page selects the shared one.
                TabMode tabMode = position == 0
                        ? TabMode.LOCAL_VIDEO
                        : TabMode.SHARED_FORUM;
                switchTab(tabMode);
            }
        });
        // This initial switch starts the first local load.
        switchTab(TabMode.LOCAL_VIDEO);
    }

    private void bindTabClicks() {
        View.OnClickListener tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.qi:
                        // A tap on the tab that is already active does nothing, so it causes no
                        // reload.
                        if (tabMode == TabMode.SHARED_FORUM) {
                            switchTab(TabMode.LOCAL_VIDEO);
                        }
                        break;
                    case R.id.qm:
                        if (tabMode == TabMode.LOCAL_VIDEO) {
                            switchTab(TabMode.SHARED_FORUM);
                        }
                        break;
                }
            }
        };
        localTab.setOnClickListener(tabClickListener);
        sharedTabButton.setOnClickListener(tabClickListener);
    }

    private void loadLocalVideos() {
        // The background thread fills this captured reference rather than reading the field, which
        // onStop sets to null.
        final Map map = videoMap;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a new thread so the database read stays off the view's thread.
                List localVideos = videoStore.getAllVideos(context);
                if (localVideos != null && !localVideos.isEmpty()) {
                    Logger.debug("ScreenRecordManageView", "localVideos:" + localVideos);
                    for (UserVideo userVideo : (List<UserVideo>) localVideos) {
                        map.put(userVideo.getVideoPath(), userVideo);
                    }
                    Logger.debug("ScreenRecordManageView", "mShareMap:" + String.valueOf(videoMap));
                    // Posts in a fixed order: message 0 installs the list, then one thumbnail task
                    // per video is queued, then message 1 follows. Each finished thumbnail sends
                    // message 3, so rows redraw as images arrive.
                    Message message = Message.obtain();
                    message.obj = localVideos;
                    message.what = 0;
                    localHandler.sendMessage(message);
                    for (final UserVideo item : (List<UserVideo>) localVideos) {
                        threadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                Drawable drawable = RecordPathProvider.getThumbnail(item.getVideoPath());
                                // Thumbnails are written straight into the shared UserVideo
                                // objects, so a redraw is enough to show them.
                                item.setThumbnail(drawable);
                                localHandler.sendEmptyMessage(3);
                            }
                        });
                    }
                    Message message2 = Message.obtain();
                    message2.obj = localVideos;
                    message2.what = 1;
                    localHandler.sendMessage(message2);
                } else {
                    localHandler.sendEmptyMessage(2);
                }
            }
        }).start();
    }

    // Only INIT shows the full loading indicator. REFRESH and LOADING rely on the list's own pull
    // indicators, which sharedHandler stops.
    private void loadVideos(final LoadState state, int offset, int count) {
        Logger.debug("ScreenRecordManageView", ("request begin:")
                + offset + " count:" + count);
        if (state == LoadState.INIT) {
            showLoading();
        }
        // Recorded before the request, so sharedHandler can tell an empty load-more page from an
        // empty refresh.
        loadState = state;
        hideEmptyView();
        hideErrorView();
        sharedListView.setPullRefreshEnable(true);

        // The fourth argument is 1 only for load-more and 0 for the first page and refresh. The
        // offset is 0 for those two and the last item's sequence for load-more.
        ForumRequester.requestVideos(0,
                offset,
                count,
                state == LoadState.LOADING ? 1 : 0,
                new ResultCallback() {
                    @Override
                    public void onSuccess(int code, Object o) {
                        ArrayList infos = (ArrayList) o;
                        // An empty result goes to message 2 whatever the load kind, and the
                        // handler then decides by loadState.
                        if (infos.isEmpty()) {
                            sharedHandler.sendEmptyMessage(2);
                            return;
                        }
                        Logger.debug("ScreenRecordManageView", "list:"
                                + infos + " count:" + infos.size());
                        Message msg = Message.obtain();
                        // INIT and REFRESH both map to 0, which replaces the list; LOADING maps to
                        // 1, which appends.
                        switch (state) {
                            case INIT://首次加载数据
                                msg.what = 0;
                                break;
                            case LOADING://加载更多数据
                                msg.what = 1;
                                break;
                            case REFRESH://刷新数据
                                msg.what = 0;
                                break;
                        }
                        msg.arg1 = code;
                        msg.obj = infos;
                        sharedHandler.sendMessage(msg);
                    }

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFailure(int code, Object o) {
                        // Code 408 gets its own message so the handler can show the retry view,
                        // while every other code travels in arg1.
                        if (code == 408) {//没有网络
                            sharedHandler.sendEmptyMessage(3);
                        } else {
                            Message msg = Message.obtain();
                            msg.what = 4;
                            msg.arg1 = code;
                            sharedHandler.sendMessage(msg);
                        }
                    }
                });
    }

    // Opens view 1705 with the path chosen by the last row share, so it relies on that share
    // action having run first.
    private void openVideoManager() {
        EventTracker.reportLocalShareForum(context);
        DialogHelper.RecordEvent event = new DialogHelper.RecordEvent();
        event.videoPath = selectedVideoPath;
        event.eventType = DialogHelper.RecordEvent.RecordEventType.VIDEO_MANAGER;
        DanmuViewManager.showView(1705, event);
    }

    private void onShareFacebookClick() {
        EventTracker.reportSharedVideoFacebook(context);
        // shareVideo stays null until a feed row's share action runs. Until then a fixed notice is
        // shown instead.
        if (shareVideo != null) {
            shareFacebook(shareVideo.getAttachment().getVideo().getUrl(),
                    shareVideo.getTitle(),
                    shareVideo.getAttachment().getVideo().getThumbUrl());
        } else {
            Logger.debug("ScreenRecordManageView", "mShareVideo == null, not share to facebook");
            enqueueInfo("video data error, cant share to facebook");
        }
    }

    // Starts ShareFacebookActivity with the link, title, thumbnail and a text from resources. It
    // records IS_SHARE_FACEBOOK as true before launching.
    private void shareFacebook(String videoUrl, String videoTitle, String videoThumbUrl) {
        Logger.debug("ScreenRecordManageView", "shareFacebook");
        String shareTitle = getResString(R.string.kx);
        Intent intent = new Intent(context, ShareFacebookActivity.class);
        intent.putExtra("SHARE_TO_FACEBOOK_TYPE", 2);
        intent.putExtra("SHARE_TO_FACEBOOK_LINK_TITLE", videoTitle);
        intent.putExtra("SHARE_TO_FACEBOOK_LINK_CONTENT", shareTitle);
        intent.putExtra("SHARE_TO_FACEBOOK_LINK_URL", videoUrl);
        intent.putExtra("SHARE_TO_FACEBOOK_LINK_THUMB_URL", videoThumbUrl);
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context that is
        // not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        new PrefStore(DanMuKuService.instance).putBoolean("IS_SHARE_FACEBOOK", true);
        context.startActivity(intent);
    }

    // Sets the pager page, tab highlight and content visibility for one mode, and loads data only
    // when it is missing or flagged stale.
    private void switchTab(TabMode tabMode) {
        hideEmptyView();
        hideErrorView();
        hideLoading();
        this.tabMode = tabMode;
        switch (tabMode) {
            case LOCAL_VIDEO:
                viewPager.setCurrentItem(0);
                localTabSelected.setSelected(true);
                localContent.setVisibility(View.VISIBLE);
                sharedTab.setSelected(false);
                sharedTabSelected.setVisibility(View.GONE);
                // A null list, as after onStop, or an empty one triggers a reload from the
                // database. Otherwise the cached rows stay.
                if (localVideos == null || localVideos.isEmpty()) {
                    loadLocalVideos();
                } else {
                    hideEmptyView();
                }
                break;
            case SHARED_FORUM:
                viewPager.setCurrentItem(1);
                sharedTab.setSelected(true);
                sharedTabSelected.setVisibility(View.VISIBLE);
                localTabSelected.setSelected(false);
                localContent.setVisibility(View.GONE);
                sharedListView.setVisibility(View.VISIBLE);
                // When logged in, the first page of 15 is fetched if nothing is cached or
                // needRefresh is set, and the flag is cleared first. When logged out, the list and
                // its pull-to-refresh give way to the login prompt.
                if (AccountStore.isLoggedIn(context)) {
                    if (sharedVideos == null || sharedVideos.isEmpty() || needRefresh) {
                        needRefresh = false;
                        loadVideos(LoadState.INIT, 0, 15);
                    }
                } else {
                    notLoginView.setVisibility(View.VISIBLE);
                    sharedListView.setVisibility(View.GONE);
                    sharedListView.setPullRefreshEnable(false);
                }
                break;
        }
    }

    // Returns true when the file is on disk. Otherwise it opens the removal dialog and returns
    // false so the caller stops.
    private boolean ensureVideoExists(UserVideo video) {
        if (new File(video.getVideoPath()).exists()) {
            return true;
        }
        confirmDeleteVideo(video);
        return false;
    }

    // Used for files already gone from disk. On confirm it removes the record, the service task,
    // the list entry and the map entry, but deletes no file.
    private void confirmDeleteVideo(final UserVideo video) {
        DanmuViewManager.showSimpleDialog(context.getString(R.string.fv), context.
                getString(R.string.ix), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoStore.delete(context, video.getVideoPath());
                int shareState = video.getVideoShareState();
                DanMuKuService.instance.cancelUploadTask(video, shareState);
                // Removal is wrapped so that an exception, such as when onStop has already nulled
                // the list and map, does not stop the adapter update below.
                try {
                    localVideos.remove(video);
                    videoMap.remove(video.getVideoPath());
                    if (localVideos.isEmpty()) {
                        showContent();
                        setNoDataText(context.getString(R.string.ei));
                    }
                } catch (Exception ignored) {
                }
                if (localAdapter != null) {
                    localAdapter.removeVideo(video);
                }
            }
        });
    }

    // Returns whether an account is logged in, and shows the login dialog when it is not. It does
    // not test connectivity.
    private boolean isNetworkAvailable() {
        if (AccountStore.isLoggedIn(context)) {
            return true;
        }
        DanmuViewManager.showLoginDialog();
        return false;
    }

    // Removes a confirmed video from the database, list, map and adapter. It then deletes the file
    // and its per-file preference.
    private void deleteVideo(final UserVideo video) {
        videoStore.delete(context, video.getVideoPath());
        localVideos.remove(video);
        videoMap.remove(video.getVideoPath());
        if (localAdapter != null) {
            localAdapter.removeVideo(video);
        }
        if (localVideos.isEmpty()) {
            showContent();
            setNoDataText(context.getString(R.string.ei));
        }
        File localFile = new File(video.getVideoPath());
        if (localFile.exists()) {
            localFile.delete();
            // The preference key is IS_VIDEO_VERTICAL_ followed by the MD5 of the path. It is
            // removed only together with a file that still exists.
            SharedPrefs.remove("IS_VIDEO_VERTICAL_"
                    + FileHashUtils.getMd5(video.getVideoPath()), SharedPrefs.DEFAULT_FILE);
        }
    }

    @Override
    protected void showErrorView() {
        // The shared page's empty view also serves as the error view. Its click handler, set in
        // initViews, retries the load.
        sharedEmptyView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideErrorView() {
        sharedEmptyView.setVisibility(View.GONE);
    }

    @Override
    public void onShow() {
        // Any open soft keyboard is hidden each time the view is shown.
        KeyboardUtils.hideSoftInput(context, this);
        // Action 1018 is received only between onShow and onStop.
        ActionDispatcher.getInstance().register(1018, this);
    }

    @Override
    public void onStop() {
        // Unregistering first stops new service callbacks. The list and map are then nulled, and
        // localHandler and the listener handler check them before acting.
        DanMuKuService.instance.setScreenRecordListener(null);
        ActionDispatcher.getInstance().unregister(1018, this);
        // The list may still be loading when the page goes.
        if (localVideos != null) localVideos.clear();
        localVideos = null;
        videoMap.clear();
        videoMap = null;
    }

    @Override
    protected void onBlankClick() {
        // Goes back to view 1000.
        DanmuViewManager.backToView(1000);
    }

    @Override
    protected void onBack() {
        // Back first closes any open share panel or dialog. Only when both are hidden does it
        // leave the view.
        if (localPanel.getVisibility() != View.VISIBLE
                && shareDialog.getVisibility() != View.VISIBLE) {
            super.onBack();
        } else {
            localPanel.setVisibility(View.GONE);
            shareDialog.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMessage(int what, Object... args) {
        switch (tabMode) {
            case LOCAL_VIDEO:
                needRefresh = true;
                break;
            case SHARED_FORUM:
                sharedListView.setVisibility(View.VISIBLE);
                notLoginView.setVisibility(View.GONE);
                loadVideos(LoadState.INIT, 0, 15);
                break;
        }
    }

    @Override
    public void onRefresh() {
        // A refresh restarts from offset 0 with 15 items and replaces the list.
        loadVideos(LoadState.REFRESH, 0, 15);
    }

    @Override
    public void onLoadMore() {
        if (sharedAdapter.getCount() == 0) {
            sharedListView.stopLoadMore();
            return;
        }
        ForumMessage.MessageInfo info = (ForumMessage.MessageInfo) sharedAdapter
                .getItem(sharedAdapter.getCount() - 1);
        // The sequence of the last shown item is passed as the offset for the next page, so an
        // empty adapter returns early above.
        loadVideos(LoadState.LOADING, info.getSequence(), 15);
    }

    // INIT shows the loading indicator and replaces the list, REFRESH replaces it without the
    // indicator, and LOADING appends. LOADING is the only kind requested with 1 as the fourth
    // argument.
    private enum LoadState {
        INIT,
        LOADING,
        REFRESH
    }

    // LOCAL_VIDEO pairs with pager page 0 and SHARED_FORUM with page 1.
    private enum TabMode {
        LOCAL_VIDEO,
        SHARED_FORUM
    }

    // Serves the two prebuilt pages from pageViews. The view itself is the page key, so
    // isViewFromObject is an identity check.
    private class ScreenPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is inserted at index 0 of the container, and the same View is returned as
            // its key.
            container.addView((View) pageViews.get(position), 0);
            return pageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Parcelable saveState() {
            // Returns no state, so nothing is saved for the pager to restore.
            return null;
        }
    }
}

/*
 * Presents a finished recording so it can be named, described, saved to the local video list,
 * queued for forum upload or deleted. The RecordEvent passed to the constructor picks the
 * action-bar layout and the source of the UserVideo. For VIDEO_MANAGER it is read from
 * UserVideoDao; for STOP_RECORD it is built from the file and the service's current game state.
 * Thumbnail decoding and the database insert run on worker threads and report back to the handler
 * by message code, and the handler drives the next UI step. Save and share both go through
 * saveVideoAsync, whose mode tells the handler whether to stop after the insert or go on to queue
 * the upload.
 */
package com.alnoVo.DanMuKu.View.ScreenRecorde;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.protocol.forum.ForumMessage;
import com.xmodlite.R;
import com.alnoVo.DanMuKu.Aidl.UserVideo;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.DialogHelper.RecordEvent;
import com.alnoVo.DanMuKu.Main.DialogHelper.ShareRequest;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.DanMuKu.request.ForumRequester;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.Utils.Formatter;
import com.alnoVo.database.UserVideoDao;
import com.alnoVo.download.http.ResultCallback;
import com.garrofen.utils.BitmapProcessor;
import com.garrofen.utils.BitmapSaver;
import com.garrofen.utils.common.FileHashUtils;
import com.garrofen.utils.NetworkUtils;
import com.garrofen.utils.StorageUtils;
import com.garrofen.utils.StringUtils;
import com.garrofen.utils.TextFormatter;
import com.garrofen.utils.keyboard.KeyboardUtils;
import com.garrofen.utils.log.Logger;
import com.garrofen.utils.prefs.SharedPrefs;
import com.garrofen.utils.record.RecordPathProvider;

import java.io.File;

@SuppressLint({"InflateParams", "HandlerLeak"})
public class ScreenRecordShareView extends BaseMiddleView {

    private EditText titleEdit;
    private EditText descriptionEdit;
    private View closeButton;
    private ImageView thumbnailView;
    private TextView infoText;
    private View exportButton;
    private View saveButton;
    private View panelView;
    private TextView shareButton;
    private View contentLoadingView;
    private TextView sizeText;
    private TextView durationText;
    private View infoLayout;
    private TextView sourceText;
    private View deleteButton;
    private View hideButton;

    private File videoFile;
    private String videoPath;
    // Overwritten in the constructor; decides the bar layout, how the video is built, what back
    // does and where the view goes after saving.
    private RecordEvent.RecordEventType recordState = RecordEvent.RecordEventType.STOP_RECORD;
    private RecordEvent.StopReason stopReason = RecordEvent.StopReason.NORMAL;
    private BitmapDrawable thumbnailDrawable;
    private UserVideo userVideo;
    private UserVideoDao videoDb;
    // Mirrors panelView's visibility; onBack toggles from this flag alone, so every place that
    // shows or hides the panel sets both.
    private boolean panelShown = false;
    // Set by showLoading and cleared by hideLoading; while true, the left text, right button and
    // back key are ignored.
    private boolean busy = false;

    private TextWatcher titleWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Detached while editing so the setText below does not call back into this watcher.
            titleEdit.removeTextChangedListener(this);
            // If the text is now over 50 display units, the just-inserted span [start,
            // start+count) is cut out. Example: with a 49-unit title, typing 3 units at position
            // 10 gives start 10, count 3, and the text reverts to s[0..10) + s[13..].
            if ((int) StringUtils.getDisplayLength((CharSequence) s.toString()) > 50) {
                titleEdit.setText(s.subSequence(0, start).toString() + s.subSequence(start + count, s.length()).toString());
                titleEdit.setSelection(titleEdit.getText().length());
            }
            titleEdit.addTextChangedListener(this);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable editable) {
        }
    };


    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.debug("ScreenRecordShareView", "msg:" + msg);
            // Codes: 0 upload queued, 1 network or lookup failure, 2 unused by this class's
            // senders, 3 database insert done, 4 insert failed, 5 thumbnail ready.
            switch (msg.what) {
                case 0:
                    // After a fresh recording the view unwinds to id 1000 with a toast; opened
                    // from the video manager it only pops itself.
                    if (recordState == RecordEvent.RecordEventType.STOP_RECORD) {
                        showToast(context.getString(R.string.g1));
                        DanmuViewManager.backToView(1000);
                    } else {
                        DanmuViewManager.popView();
                    }
                    break;
                case 1:
                    hideLoading();
                    enqueueInfo(context.getString(R.string.nk));
                    break;
                case 2:
                    hideLoading();
                    enqueueInfo(context.getString(R.string.f4));
                    break;
                case 3:
                    // arg1 is the mode given to saveVideoAsync: 0 means save only, so the flow
                    // ends here; any other value goes on to the upload queue.
                    if (msg.arg1 == 0) {
                        showToast(context.getString(R.string.ne));
                        DanmuViewManager.backToView(1000);
                    } else {
                        // A forum id below 1 means no game id was known when the video was built
                        // (buildVideoFromFile stores 0 when speedInfo is null), so it is looked up
                        // before queuing.
                        if (userVideo.getVideoForumId() < 1) {
                            fetchVideoInfo(userVideo.getGamePkgName(), userVideo.getGameName());
                        } else {
                            saveVideoRecord();
                        }
                    }
                    break;
                case 4:
                    hideLoading();
                    enqueueInfo(context.getString(R.string.f2));
                    // A failed insert also deletes the recording and unwinds to view 1000 through
                    // deleteLocalFile.
                    deleteLocalFile();
                    break;
                case 5:
                    Bitmap bitmap = (Bitmap) msg.obj;
                    if (bitmap != null) {
                        thumbnailView.setImageBitmap(bitmap);
                    }
                    // The stop-reason notice is shown 500 ms after the thumbnail message, whether
                    // or not a bitmap arrived.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showStopReason();
                        }
                    }, 500);
                    break;
            }
        }
    };

    // data must be a RecordEvent; any other object throws ClassCastException on the next line.
    public ScreenRecordShareView(Context context, Object data) {
        super(context, null);
        RecordEvent event = (RecordEvent) data;
        videoPath = event.videoPath;
        recordState = event.eventType;
        stopReason = event.stopReason;
        switch (recordState) {
            case VIDEO_MANAGER:
                showLeftButton();
                hideRightButtons();
                setActionBarTitle(getResString(R.string.ks));
                break;
            case STOP_RECORD:
            default:
                // STOP_RECORD and any type not listed get left and right text buttons, handled by
                // onLeftTextClick and onRightClick; VIDEO_MANAGER gets only the back button.
                setActionBarLeftText(getResString(R.string.a8));
                setActionBarRightText(getResString(R.string.ki));
                setActionBarTitle(getResString(R.string.ks));
                break;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.d_, null);
        // bindViews must come before initData, which writes to sourceText, sizeText, durationText
        // and titleEdit.
        bindViews(view);
        bindClickListeners();
        initData();
        addContentView(view);
    }

    private void initData() {
        videoDb = UserVideoDao.getInstance(context);
        switch (recordState) {
            case VIDEO_MANAGER:
                videoFile = new File(videoPath);
                userVideo = videoDb.getByPath(context, videoPath);
                break;
            case STOP_RECORD:
                buildVideoFromFile();
                break;
        }

        // infoLayout is hidden only when the video type is 0.
        infoLayout.setVisibility(userVideo.getVideoType() == 0 ? View.GONE : View.VISIBLE);
        String gameName = null;
        // The live service game name takes priority over the one stored with the video.
        if (DanMuKuService.instance.speedInfo != null) {
            gameName = DanMuKuService.instance.speedInfo.getGameName();
        }
        if (gameName == null) {
            gameName = userVideo.getGameName();
        }
        sourceText.setText(context.getString(R.string.ni, gameName));
        durationText.setText(Formatter.formatMegabytes(userVideo.getVideoSize()));
        sizeText.setText(TextFormatter.formatDuration(userVideo.getVideoLength()));
        titleEdit.addTextChangedListener(titleWatcher);

        // the thumbnail is decoded off the main thread and handed to the handler
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Kept in a field so onStop can drop it.
                thumbnailDrawable = (BitmapDrawable) RecordPathProvider.getThumbnail(videoPath);
                Bitmap bitmap = thumbnailDrawable == null ? null : thumbnailDrawable.getBitmap();
                Message msg = new Message();
                msg.what = 5;
                msg.obj = bitmap;
                handler.sendMessage(msg);
            }
        }).start();

    }

    // Assembles a new, unsaved UserVideo for a recording that just stopped, from the file on disk,
    // the prefs and the service's current game.
    private void buildVideoFromFile() {
        videoFile = new File(videoPath);
        Logger.debug("ScreenRecordShareView", "mVideoFile:" + videoFile);
        userVideo = new UserVideo();
        userVideo.setVideoPath(videoPath);
        if (DanMuKuService.instance.speedInfo != null) {
            userVideo.setVideoForumId(DanMuKuService.instance.speedInfo.getGameId());
        } else {
            userVideo.setVideoForumId(0);
        }
        Logger.debug("ScreenRecordShareView", "video lenth:" + RecordPathProvider.getVideoDuration(context, videoPath));
        // The duration is read in milliseconds and stored in whole seconds, truncated: 65,432 ms
        // becomes 65.
        int duration = (int) (RecordPathProvider.getVideoDuration(context, videoPath) / 1000);
        userVideo.setVideoLength(duration);

        Logger.debug("ScreenRecordShareView", "video size:" + videoFile.length());

        userVideo.setVideoSize((int) videoFile.length());

        // Creation time is stored in seconds since the epoch.
        userVideo.setVideoCreateTime((int) (System.currentTimeMillis() / 1000));
        userVideo.setVideoState(0);
        // Share state 6: not being shared, the state the video manager lists with share and delete.
        userVideo.setVideoShareState(6);
        userVideo.setSourceType(6);
        userVideo.setGameName(DanMuKuService.gameAppName);
        userVideo.setGamePkgName(DanMuKuService.gamePkgName);

        // HD flag is the inverse of the quality-normal pref: normal quality (the default) stores
        // 0, HD stores 1.
        userVideo.setVideoIsHd(SharedPrefs.getBoolean("IS_SCREENRECORDER_QUALITY_NORMAL", true, SharedPrefs.DEFAULT_FILE) ? 0 : 1);
    }

    private void showStopReason() {
        // Only MEMY_OUT and TIME_OUT produce a notice; NORMAL and any other reason show nothing.
        switch (stopReason) {
            case MEMY_OUT:
                enqueueInfoRes(R.string.es);
                break;
            case TIME_OUT:
                enqueueInfoRes(R.string.eu);
                break;
        }
    }

    private void bindViews(View view) {
        contentLoadingView = view.findViewById(R.id.r_);
        saveButton = view.findViewById(R.id.r2);
        sizeText = (TextView) view.findViewById(R.id.r3);
        durationText = (TextView) view.findViewById(R.id.ip);
        titleEdit = (EditText) view.findViewById(R.id.io);
        descriptionEdit = (EditText) view.findViewById(R.id.r5);
        // Both fields share one focus listener so onResume can tell which one to refocus.
        titleEdit.setOnFocusChangeListener(focusListener);
        descriptionEdit.setOnFocusChangeListener(focusListener);
        thumbnailView = (ImageView) view.findViewById(R.id.r1);
        infoText = (TextView) view.findViewById(R.id.qz);
        exportButton = view.findViewById(R.id.r0);
        infoLayout = view.findViewById(R.id.in);
        shareButton = (TextView) view.findViewById(R.id.r6);
        sourceText = (TextView) view.findViewById(R.id.r7);

        panelView = view.findViewById(R.id.qd);
        closeButton = view.findViewById(R.id.qf);
        deleteButton = view.findViewById(R.id.r9);
        hideButton = view.findViewById(R.id.r8);
    }

    private void bindClickListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    // Save and export both open view 1706 with a ShareRequest for this video's
                    // path on the native module, then fall into the panel-hiding case.
                    case R.id.r2:
                    case R.id.r0:
                        EventTracker.reportRecordSharePlay(context, DanMuKuService.gameAppName);
                        if (userVideo != null) {
                            ShareRequest req = new ShareRequest();
                            req.videoPath = userVideo.getVideoPath();
                            req.useNativeModule = true;
                            DanmuViewManager.showView(1706, req);
                        }
                        // falls through to hide the panel
                    case R.id.r8:
                        panelView.setVisibility(View.GONE);
                        panelShown = false;
                        break;
                    case R.id.r6:
                        // Share does not hide the panel; the flow continues in shareVideo and the
                        // handler.
                        shareVideo();
                        break;
                    case R.id.r9:
                        deleteVideo();
                        break;
                    case R.id.qf:
                        panelView.setVisibility(View.GONE);
                        panelShown = false;
                        break;
                }
            }
        };
        hideButton.setOnClickListener(listener);
        closeButton.setOnClickListener(listener);
        deleteButton.setOnClickListener(listener);
        saveButton.setOnClickListener(listener);
        shareButton.setOnClickListener(listener);
        exportButton.setOnClickListener(listener);
        contentLoadingView.setOnClickListener(listener);
    }

    @Override
    protected void onLeftTextClick() {
        // The left text button opens the panel instead of leaving the view.
        if (!busy) {
            EventTracker.reportRecordShareCancel(context, DanMuKuService.gameAppName);
            panelView.setVisibility(View.VISIBLE);
            panelShown = true;
        }
    }

    @Override
    protected void onBack() {
        if (!busy) {
            // For a fresh recording, back toggles the panel: first press shows it, second hides
            // it; other types go back normally.
            if (recordState == RecordEvent.RecordEventType.STOP_RECORD) {
                panelView.setVisibility(!panelShown ? View.VISIBLE : View.GONE);
                panelShown = !panelShown;
            } else {
                super.onBack();
            }
        }
    }

    @Override
    protected void onRightClick() {
        if (!busy) {
            // Loading is shown before the storage check, which hides it again when space is short.
            showLoading();
            EventTracker.reportRecordShareSave(context, DanMuKuService.gameAppName);
            if (checkStorageSpace()) {
                // Mode 0: insert into the database, then end in handler case 3 with a toast and a
                // return to view 1000.
                saveVideoAsync(userVideo, 0);
            }
        }
    }

    // Checks run in order: file exists, title non-empty after trimming, enough storage
    // (STOP_RECORD only), logged in, network up; each failing branch ends the loading state.
    private void shareVideo() {
        showLoading();
        EventTracker.reportRecordShareForum(context, DanMuKuService.gameAppName);
        if (!videoFile.exists()) {
            hideLoading();
            enqueueInfo(context.getString(R.string.n_));
            DanmuViewManager.backToView(1000);
        } else {
            String title = titleEdit.getText().toString().trim();
            String description = descriptionEdit.getText().toString().trim();

            if (TextUtils.isEmpty(title)) {
                hideLoading();
                enqueueInfo(context.getString(R.string.nb));
            } else {
                if (recordState != RecordEvent.RecordEventType.STOP_RECORD || checkStorageSpace()) {
                    if (recordState == RecordEvent.RecordEventType.VIDEO_MANAGER) {
                        // From the video manager the new title is written to the database at once,
                        // before login and network are checked.
                        videoDb.updateName(context, videoPath, title);
                    }
                    if (!AccountStore.isLoggedIn(context)) {
                        // Both dialog buttons end the loading state; the second also opens view
                        // 1801, passing whether a previous user name is stored.
                        DanmuViewManager.showDialog("", context.getString(R.string.f5), context.getString(R.string.a8), "Go", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideLoading();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideLoading();
                                DanmuViewManager.showView(1801,
                                        !TextUtils.isEmpty(AccountStore.getLastUserName()));
                            }
                        }, false);
                    } else if (!NetworkUtils.isNetworkAvailable(context)) {
                        // Message 1 hides the loading view and shows the failure notice.
                        handler.sendEmptyMessage(1);
                    } else {
                        KeyboardUtils.hideSoftInput(context, this);
                        // Mode 1: after the insert, the handler goes on to look up the game if
                        // needed and queue the upload.
                        saveVideoAsync(userVideo, 1);
                    }
                }
            }
        }
    }

    private void deleteVideo() {
        deleteLocalFile();
    }

    // Requires at least 100 MiB free (100 × 1024 × 1024 = 104,857,600 bytes); otherwise it hides
    // loading, shows a dialog and returns false.
    private boolean checkStorageSpace() {
        boolean result = true;
        if (!StorageUtils.hasFreeSpace(100 * 1024 * 1024)) {
            hideLoading();
            DanmuViewManager.showDialog(context.getString(R.string.bo), context.getString(R.string.bn), "",
                    context.getString(R.string.ix), null, null, true, false, true);
            result = false;
        }
        return result;
    }

    private void fetchVideoInfo(final String packageName, final String gameName) {
        // Looks up the game by package and name, stores its id on the video and queues the upload;
        // cancel and failure both become message 1.
        ForumRequester.fetchSpeedInfo(packageName, gameName, new ResultCallback() {
            @Override
            public void onSuccess(int resultCode, Object data) {
                ForumMessage.SpeedInfo speedInfo = (ForumMessage.SpeedInfo) data;
                // The service's cached speed info is replaced only when the lookup was for the
                // game currently tracked, so a video from another game does not overwrite it.
                if (DanMuKuService.gamePkgName.equals(packageName)) {
                    DanMuKuService.instance.speedInfo = speedInfo;
                }
                userVideo.setVideoForumId(speedInfo.getGameId());
                saveVideoRecord();
            }

            @Override
            public void onCancel() {
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onFailure(int resultCode, Object data) {
                handler.sendEmptyMessage(1);
            }
        });
    }

    private void saveVideoRecord() {
        Logger.debug("ScreenRecordShareView", "mVideoData" + userVideo.toString());
        if (userVideo != null) {
            String videoDescription = descriptionEdit.getText().toString().trim();
            Logger.debug("ScreenRecordShareView", "videoDescription " + videoDescription);
            // The description is stored under a key built from a fixed prefix plus the MD5 of the
            // video path, so each video keeps its own entry.
            SharedPrefs.putString("VIDEO_DESCRIPTION_PRE" + FileHashUtils.getMd5(userVideo.getVideoPath()), videoDescription,
                    SharedPrefs.DEFAULT_FILE);
            ForumMessage.SpeedInfo info = DanMuKuService.instance.speedInfo;
            // The video flag request is sent only while the cached speed info does not already
            // have flag 1.
            if (info != null && info.getVideoFlag() != 1) {
                setVideoFlag(info.getGameId());
            }
            DanMuKuService.instance.addUploadTask(userVideo);
            // Message 0 closes the view once the upload task has been queued.
            handler.sendEmptyMessage(0);
        }
    }

    // On success the cached speed info is rebuilt with flag 1, so later saves skip the request;
    // cancel and failure leave it unchanged.
    private void setVideoFlag(int gameId) {
        ForumRequester.requestSetVideoFlag(new ResultCallback() {
            @Override
            public void onSuccess(int resultCode, Object data) {
                ForumMessage.SpeedInfo info = ForumMessage.SpeedInfo.newBuilder(DanMuKuService.instance.speedInfo)
                        .setVideoFlag(1).build();
                DanMuKuService.instance.speedInfo = info;
            }

            public void onCancel() {
            }

            public void onFailure(int resultCode, Object data) {
            }
        }, new int[]{gameId});
    }

    private void saveVideoAsync(final UserVideo video, final int mode) {
        String title = titleEdit.getText().toString();
        String description = descriptionEdit.getText().toString().trim();
        // Unlike shareVideo, the title is not trimmed here; an empty one gets a default name.
        video.setVideoName(TextUtils.isEmpty(title) ? "My fantastic game video" : title);
        video.setDescription(TextUtils.isEmpty(description) ? "" : description);

        // The gallery refresh is given the video path with "/mnt" put in front.
        File path = new File("/mnt" + userVideo.getVideoPath());
        BitmapSaver.refreshGallery(context, path);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The insert runs on a worker thread; any exception becomes message 4, success
                    // becomes message 3 with the mode in arg1.
                    videoDb.add(context, video.getVideoName(), video.getVideoForumId(), video.getVideoPath(), video.getVideoSize(),
                            video.getVideoLength(), video.getVideoCreateTime(), video.getVideoState(), video.getGameName(),
                            video.getGamePkgName(), video.getVideoIsHd(), video.getVideoUrl(), video.getVideoShareState());
                    Message msg = Message.obtain();
                    msg.what = 3;
                    msg.arg1 = mode;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    handler.sendEmptyMessage(4);
                }

            }
        }).start();
    }

    // Clears the orientation pref stored for this video, keyed by the MD5 of its path, then
    // deletes the file and unwinds to view 1000; the result of delete is not checked.
    private void deleteLocalFile() {
        SharedPrefs.remove("IS_VIDEO_VERTICAL_" + FileHashUtils.getMd5(videoPath), SharedPrefs.DEFAULT_FILE);
        videoFile.delete();
        DanmuViewManager.backToView(1000);
    }

    @Override
    protected void showLoading() {
        busy = true;
        contentLoadingView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideLoading() {
        busy = false;
        contentLoadingView.setVisibility(View.GONE);
    }

    @Override
    public void onShow() {
        KeyboardUtils.hideSoftInput(context, this);
    }

    @Override
    public void onStop() {
        BitmapProcessor.releaseImage(thumbnailView);
        videoDb.close();
        videoFile = null;
        thumbnailDrawable = null;
        System.gc();
    }

    // Id of the last text field to gain focus, or -1 when none should be refocused.
    private int focusedId = -1;
    // True from the moment a delayed keyboard reopen is scheduled until it runs, so a
    // keyboard-hidden event in between keeps focusedId.
    private boolean refocusPending = false;

    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                focusedId = v.getId();
            }
        }
    };

    @Override
    protected void onKeyboardHidden() {
        super.onKeyboardHidden();
        // Hiding the keyboard forgets the focused field, unless a reopen is pending.
        if (!refocusPending) {
            focusedId = -1;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the title or description had focus when the view was left, the keyboard is reopened
        // on that field 1 second after resuming.
        if (focusedId == R.id.io || focusedId == R.id.r5) {
            refocusPending = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EditText textEdit = focusedId == R.id.io ? titleEdit : descriptionEdit;
                    KeyboardUtils.showSoftInput(context, textEdit);
                    refocusPending = false;
                }
            }, 1000);
        }
    }
}

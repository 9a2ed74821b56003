/*
 * Runs as a long-lived service that follows one game's lifecycle and coordinates overlay views,
 * status broadcasts and a separate upload process. Game-state callbacks post numeric messages to a
 * main-thread handler, which shows or hides the DanmuViewManager views and schedules a delayed
 * media stop. Start commands take game details from the intent, or from saved preferences and a
 * saved protobuf file when restarted without them. Upload actions bind to FileUploadService on
 * demand, queue work until the binder connects, and receive progress through an AIDL callback that
 * updates UserVideoDao and forwards to one ShareStateListener. resetWhenGameExit tears down all
 * shared static state.
 */
package com.alnoVo.DanMuKu.Main;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;

import com.google.protobuf.InvalidProtocolBufferException;
import com.flurry.android.FlurryAgent;
import com.protocol.forum.ForumMessage;
import com.proto.model.GameProto;
import com.xmodlite.R;
import com.alnoVo.DanMuKu.Aidl.IFileShareCallback;
import com.alnoVo.DanMuKu.Aidl.IUploadService;
import com.alnoVo.DanMuKu.Aidl.UserVideo;
import com.alnoVo.DanMuKu.View.ScreenRecorde.NewScreenRecorderActivity;
import com.alnoVo.DanMuKu.View.ScreenRecorde.ScreenRecordView;
import com.alnoVo.DanMuKu.View.ScreenRecorde.listener.ShareStateListener;
import com.alnoVo.DanMuKu.View.floating.SmallFloatView;
import com.alnoVo.DanMuKu.upload.UploadRecordManager;
import com.alnoVo.DanMuKu.data.chat.MediaManager;
import com.alnoVo.DanMuKu.plugin.apk.IXXPlugin;
import com.alnoVo.DanMuKu.request.ForumRequester;
import com.alnoVo.DanMuKu.upload.task.UploadDaemon;
import com.alnoVo.GameSpeed.XXPluginSpeed;
import com.alnoVo.Utils.DeviceUtils;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.GameLauncher;
import com.alnoVo.View.MainActivity;
import com.alnoVo.ad.ConfigManager;
import com.alnoVo.config.ApiEndpoints;
import com.alnoVo.database.UserVideoDao;
import com.alnoVo.download.http.ResultCallback;
import com.garrofen.service.BaseGameService;
import com.garrofen.utils.BitmapSaver;
import com.garrofen.utils.ToastHelper;
import com.garrofen.utils.TextFormatter;
import com.garrofen.utils.config.FloatViewConfig;
import com.garrofen.utils.listener.RecordStateListener;
import com.garrofen.utils.log.Logger;
import com.garrofen.utils.prefs.SharedPrefs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class DanMuKuService extends BaseGameService {
    /**
     * Static handle shared with the rest of the program; set in onStartCommand and by handler
     * message 2, and passed as the Context for DAO, config and bind calls.
     */
    public static DanMuKuService instance = null;
    /**
     * Game uid from the "GamePluginUid" extra, or from preferences when restarted; -1 means none
     * was supplied.
     */
    public static int gameUid = -1;
    public static String gameAppName = "";
    /**
     * Raw integer passed through from the intent and saved and restored with the other game
     * details; not interpreted in this class.
     */
    public static int floatViewControl = 0;
    public static String speedWording = "";
    public static GameProto.SoftData softData;

    /**
     * Set true on start and on foreground, false on background and reset.
     */
    public static boolean gameRunning = false;
    /**
     * Formatted clock text, refreshed at creation and on every ACTION_TIME_TICK.
     */
    public static String currentTime = "0";
    /**
     * Whole-number battery percentage with a trailing "%", written by BatteryLevelReceiver.
     */
    public static String batteryLevel = "0%";

    /**
     * Raw list refilled from ConfigManager on each start command and each return to foreground,
     * always by clearing or recreating first so entries are not duplicated.
     */
    public ArrayList uploadTasks;
    /**
     * Binder proxy to the upload process; null until onServiceConnected, and set back to null by
     * closeUploadProcess so the next upload action rebinds.
     */
    public IUploadService uploadService;
    /**
     * Pending action (possibly a chain of several) to run once the upload service connects;
     * consumed and cleared in onServiceConnected.
     */
    private RecordStateListener uploadReadyCallback;
    private IXXPlugin plugin;

    public ForumMessage.SpeedInfo speedInfo;
    public boolean isRecording = false;
    /**
     * Tracks which side of the foreground/background edge the game is on, so onHomeOut and
     * onHomeIn each run once per transition even when hide or show messages repeat.
     */
    private boolean inBackground = false;

    private ShareStateListener screenRecordListener;

    // 状态处理
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Called before every message so the view manager is ready even if messages arrive
            // before onStartCommand has run.
            DanmuViewManager.initialize();
            switch (message.what) {
                case 0:
                    DanmuViewManager.hideAll();
                    if (!inBackground) {
                        inBackground = true;
                        onHomeOut();
                    }
                    break;
                case 1:
                    DanmuViewManager.showAll();
                    if (inBackground) {
                        inBackground = false;
                        onHomeIn();
                    }
                    break;
                case 2:
                    if (!serviceStarted) {
                        instance = DanMuKuService.this;
                        addSmallFloatView();
                        serviceStarted = true;
                    }
                    // falls through to show the message text
                case 4:
                    ToastHelper.show((String) message.obj);
                    break;
                case 5:
                    MediaManager.getInstance().stop();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Creates the plugin on first call and returns the same object afterwards; it is built from
     * the static instance field, so its value at that first call is what the plugin keeps.
     */
    public IXXPlugin getPlugin() {
        if (plugin == null) {
            plugin = new XXPluginSpeed(DanMuKuService.this.instance);
        }
        return plugin;
    }

    @Override
    public void onGameForeground() {
        handler.sendEmptyMessage(1);
        gameRunning = true;
    }

    @Override
    public void onGameBackground() {
        handler.sendEmptyMessage(0);
        gameRunning = false;
    }

    /**
     * Hides views, stops this service through the application context when an instance exists,
     * then clears all game state; onDestroy runs the same reset again once the stop takes effect.
     */
    @Override
    public void onGameExit() {
        Logger.debug("DanMuKuService", "onGameExit");
        handler.sendEmptyMessage(0);
        if (instance != null) {
            Intent intent = new Intent(instance, DanMuKuService.class);
            getApplicationContext().stopService(intent);
        }

        resetWhenGameExit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("DanMuKuService", "onCreate");
        DeviceUtils.refresh(this.getResources());
        // The upload daemon thread starts here only if an account is logged in at creation time.
        startUploadDaemon(this);

        ToastHelper.init(this);
        // Receivers registered here are unregistered in onDestroy, so creation and destruction
        // must stay paired.
        registerReceivers();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("DanMuKuService", "onStartCommand");
        instance = this;
        // Cleared on every start command; resetWhenGameExit clears it the same way.
        FloatViewConfig.pluginUid = -1;

        // A null intent arrives when the system restarts the service; in that case the game
        // details come only from preferences below.
        if (intent != null) {
            String gamePkg = intent.getStringExtra("GamePkgName");
            String gameName = intent.getStringExtra("GameAppName");
            gameUid = intent.getIntExtra("GamePluginUid", -1);
            speedWording = intent.getStringExtra("GameSpeedWording");
            floatViewControl = intent.getIntExtra("GameFloatViewControl", 0);
            Logger.debug("DanMuKuService", "mGameAssistUid " + gameUid);

            // Soft data is parsed only when a package name came with the intent; a parse failure
            // is printed and leaves the previous softData in place.
            if (gamePkg != null && gamePkg.length() != 0) {
                gamePkgName = gamePkg;
                try {
                    softData = GameProto.SoftData.parseFrom(intent.getByteArrayExtra("GameSoftDataV2"));
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
            }
            if (gameName != null && gameName.length() != 0) {
                gameAppName = gameName;
            }

            // Saves whenever a package name is known after reading the intent, including one kept
            // from an earlier start when this intent carried none.
            if (!TextUtils.isEmpty(gamePkgName)) {
                saveGameInfo(gamePkgName, gameUid, gameAppName, softData, floatViewControl, speedWording);
            }
        }

        // Falls back to saved preferences only when no package name is known, for example after a
        // restart with a null intent.
        if (TextUtils.isEmpty(gamePkgName)) {
            loadGameInfo();
        }
        Logger.debug("DanMuKuService", "mGamePkgName " + gamePkgName);
        Logger.debug("DanMuKuService", "mGameAssistUid " + gameUid);
        Logger.debug("DanMuKuService", "mGameAppName " + gameAppName);

        showNotification();

        DanmuViewManager.initialize();

        gameRunning = true;

        // Attaches the float view once per service life; the flag is set afterwards regardless,
        // and handler message 2 checks the same flag.
        if (!serviceStarted) {
            addSmallFloatView();
        }
        serviceStarted = true;

        // When no upload process is running, records left in in-progress states by a process that
        // died cannot finish, so the three DAO calls move them to failed or pending states; a
        // failure there is logged and the start continues.
        boolean exist = GameLauncher.isUploadRunning(DanMuKuService.instance);
        Logger.debug("DanMuKuService", "Upload service：exist：" + exist);

        if (!exist) {
            try {
                UserVideoDao.getInstance(DanMuKuService.instance).markUploadingAsFailed(DanMuKuService.instance);
                UserVideoDao.getInstance(DanMuKuService.instance).resetInterruptedToPending(DanMuKuService.instance);
                UserVideoDao.getInstance(DanMuKuService.instance).markSharingAsFailed(DanMuKuService.instance);
            } catch (Exception e) {
                Logger.error("DanMuKuService", e.getMessage());
                Logger.error("DanMuKuService", e);
            }
        }

        // Starting the same Thread twice throws IllegalThreadStateException, which this catch
        // absorbs so repeated start commands still finish.
        try {
            workerThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiEndpoints.setBaseUrl(ApiEndpoints.getBaseUrl());

        requestSpeedInfo();

        // Rebuilt here because onHomeIn clears and reuses this list and would throw if it were
        // still null.
        uploadTasks = new ArrayList();
        uploadTasks.addAll(ConfigManager.getInstance(DanMuKuService.instance).getUploadTasks());
        FlurryAgent.onStartSession(this);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes the five scalar values to the default preferences file and the soft data as raw
     * protobuf bytes to a fixed file; loadGameInfo reads the same keys and file back.
     */
    private void saveGameInfo(String gamePkg, int gameUid, String gameName, GameProto.SoftData softData, int floatViewControl, String speedWording) {

        SharedPrefs.put("INIT_SERVICE_GAME_PKG", gamePkg, SharedPrefs.DEFAULT_FILE);
        SharedPrefs.put("INIT_SERVICE_GAME_UID", gameUid, SharedPrefs.DEFAULT_FILE);
        SharedPrefs.put("INIT_SERVICE_GAME_NAME", gameName, SharedPrefs.DEFAULT_FILE);
        SharedPrefs.put("INIT_SERVICE_GAME_FLOAT_VIEW_CONTROL", floatViewControl, SharedPrefs.DEFAULT_FILE);
        SharedPrefs.put("INIT_SERVICE_GAME_SPEED_WORDING", speedWording, SharedPrefs.DEFAULT_FILE);

        // With no soft data the file is left unchanged, so an older file may still be read on a
        // later restart.
        if (softData != null) {
            try {
                BitmapSaver.write(softData.toByteArray(), "/data/data/com.xmodlite/xxSoftData");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restores what saveGameInfo stored; defaults are "", -1 and "" for the first three values,
     * and softData stays unchanged if the file is missing or does not parse, which is only logged.
     */
    private void loadGameInfo() {
        Logger.debug("DanMuKuService", "getGameInfoFromSp mGamePkgName " + gamePkgName);

        gamePkgName = SharedPrefs.get("INIT_SERVICE_GAME_PKG", "", SharedPrefs.DEFAULT_FILE);
        gameUid = SharedPrefs.get("INIT_SERVICE_GAME_UID", -1, SharedPrefs.DEFAULT_FILE);
        gameAppName = SharedPrefs.get("INIT_SERVICE_GAME_NAME", "", SharedPrefs.DEFAULT_FILE);
        try {
            softData = GameProto.SoftData.parseFrom(BitmapSaver.read("/data/data/com.xmodlite/xxSoftData"));
            Logger.debug("DanMuKuService", "mSoftData: " + (softData != null ? (Object) Integer.valueOf(softData.getConfig().getVersion()) : "null"));
        } catch (Exception e) {
            Logger.warn("DanMuKuService", e.getMessage());
            e.printStackTrace();
        }
        // These two reads pass no file argument, unlike the writes in saveGameInfo and the three
        // reads above.
        floatViewControl = SharedPrefs.get("INIT_SERVICE_GAME_FLOAT_VIEW_CONTROL", 0);
        speedWording = SharedPrefs.get("INIT_SERVICE_GAME_SPEED_WORDING", "");

        Logger.debug("DanMuKuService", "mGamePkgName " + gamePkgName);
        Logger.debug("DanMuKuService", "mGameAssistUid " + gameUid);
        Logger.debug("DanMuKuService", "mGameAppName " + gameAppName);
    }

    /**
     * Sends at most one request per call and only while no speed info is held; failure leaves the
     * field null, so a later call tries again.
     */
    public void requestSpeedInfo() {
        if (speedInfo == null) {
            ForumRequester.fetchSpeedInfo(gamePkgName, gameAppName, new ResultCallback() {

                @Override
                public void onSuccess(int actionId, Object result) {
                    speedInfo = ((ForumMessage.SpeedInfo) result);
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onFailure(int actionId, Object result) {
                }
            });
        }

    }

    /**
     * Notification id 274656 must match the one passed to cancelNotification in resetWhenGameExit.
     */
    private void showNotification() {
        postNotification(DanMuKuService.this, 274656, R.drawable.ic_launcher, getResources().getString(R.string.pn),
                getResources().getString(R.string.bd), MainActivity.class);
    }

    /**
     * Detaches every existing view before showing view 1000, so repeated calls do not stack
     * overlays.
     */
    private void addSmallFloatView() {
        Logger.debug("wxj", "addSmallFloatView");
        Logger.debug("wxj", "mGamePkgName " + gamePkgName);

        DanmuViewManager.detachAll();

        Logger.debug("wxj", "mIsSpeedOpen" + SharedPrefs.get("GameSpeedSwitchIsOpen", true));

        DanmuViewManager.showView(1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("DanMuKuService", "onDestroy");
        // Both receivers were registered in onCreate; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        unregisterReceiver(timeTickReceiver);
        unregisterReceiver(batteryLevelReceiver);
        resetWhenGameExit();
    }

    /**
     * Clears game identity, network endpoint values, the saved float-view position, the
     * notification, any unfinished recording, views, the pending media-stop message, media, upload
     * records and the analytics session, then kills the ":floatview" process. All steps share one
     * try, so an exception in any step skips the remaining steps and is only logged.
     */
    private void resetWhenGameExit() {
        try {
            Logger.debug("DanMuKuService", "resetWhenGameExit");
            // Tells the upload process to stop without unbinding; onServiceConnected sets it
            // running again on the next bind.
            if (uploadService != null) uploadService.setStopped(true);
            FloatViewConfig.pluginUid = -1;
            gameAppName = "";
            gamePkgName = "";
            ApiEndpoints.ipAddress = "0.0.0.0";
            ApiEndpoints.networkType = "0";

            // Both coordinates are set to -10 in a single chained assignment.
            SmallFloatView.lastX = SmallFloatView.lastY = -10;

            gameRunning = false;
            cancelNotification(274656);

            deleteScreenRecord();
            DanmuViewManager.destroy();
            handler.removeMessages(5);
            MediaManager.getInstance().stop();
            UploadRecordManager.getInstance().clear();
            FlurryAgent.onEndSession(this);
            serviceStarted = false;

            GameLauncher.killProcessSuffix(this, ":floatview");
        } catch (Exception e) {
            Logger.error("DanMuKuService", e);
        }
    }

    /**
     * Runs only while a recording is marked active and clears the mark first. Before API 21 the
     * file comes from the recorder on the control view; from API 21 it comes from the static
     * recorder on NewScreenRecorderActivity, whose preview file is deleted as well. Each listener
     * is detached before deleting, so no state callback arrives for a removed file.
     */
    private void deleteScreenRecord() {
        try {
            Logger.debug("DanMuKuService", "mIsOnRecording " + isRecording);
            if (isRecording) {
                isRecording = false;
                ScreenRecordView recordView = DanmuViewManager.mRecorderControlView;
                Logger.debug("DanMuKuService", "screenRecordView " + recordView);

                if (recordView != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        recordView.recorder.setListener((RecordStateListener) null);
                        BitmapSaver.deleteFile(recordView.recorder.getOutputPath());
                        Logger.debug("DanMuKuService", "delete success < 21");
                    } else {
                        if (NewScreenRecorderActivity.currentRecorder != null) {
                            NewScreenRecorderActivity.currentRecorder.setListener(null);
                            BitmapSaver.deleteFile(new File(NewScreenRecorderActivity.currentRecorder.getOutputPath()));
                            BitmapSaver.deleteFile(new File(NewScreenRecorderActivity.currentRecorder.previewPath));
                            Logger.debug("DanMuKuService", "delete success >= 21");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("DanMuKuService", "" + e.toString());
        }

    }

    /**
     * Schedules message 5 to stop MediaManager after 600000 ms (10 minutes) in the background;
     * onHomeIn removes it if the game returns first.
     */
    private void onHomeOut() {
        Logger.debug("homeOut", "homeOut");
        handler.sendEmptyMessageDelayed(5, 600000L);
    }

    /**
     * Refreshes device metrics and the upload-task list, dispatches action 1009, cancels the
     * pending media stop and resumes media that is still running.
     */
    private void onHomeIn() {
        Logger.debug("DanMuKuService", "homeIn");
        DeviceUtils.refresh(this.getResources());
        uploadTasks.clear();
        uploadTasks.addAll(ConfigManager.getInstance(DanMuKuService.instance).getUploadTasks());
        ActionDispatcher.getInstance().dispatch(1009, new Object[0]);
        if (handler.hasMessages(5)) handler.removeMessages(5);
        if (MediaManager.getInstance().isRunning()) MediaManager.getInstance().resume();
    }

    private void registerReceivers() {
        // Sets the clock text once now, because ACTION_TIME_TICK is only delivered at minute
        // boundaries.
        currentTime = TextFormatter.formatTime((System.currentTimeMillis() / 1000), TextFormatter.timeFormat);

        IntentFilter timeChangeFilter = new IntentFilter();
        timeChangeFilter.addAction(Intent.ACTION_TIME_TICK);
        DanMuKuService.this.registerReceiver(timeTickReceiver, timeChangeFilter);

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registration delivers the current level
        // to the receiver straight away.
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryLevelReceiver, batteryFilter);
    }

    private BatteryLevelReceiver batteryLevelReceiver = new BatteryLevelReceiver();

    BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each minute tick reformats the time from epoch seconds and dispatches it as action
            // 1002.
            if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                currentTime = TextFormatter.formatTime((System.currentTimeMillis() / 1000), TextFormatter.timeFormat);
                ActionDispatcher.getInstance().dispatch(1002, currentTime);
            }
        }
    };

    /**
     * Turns the level and scale extras into a whole-number percentage and dispatches it as action
     * 1003. Missing extras default to level 0 and scale 100, giving "0%".
     */
    class BatteryLevelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                double rawlevel = intent.getIntExtra("level", 0);
                double scale = intent.getIntExtra("scale", 100);
                // For example, level 3 and scale 4 give 0.75; times 100 that is 75.0, which
                // becomes "75%".
                double level = rawlevel / scale;
                {
                    try {
                        level = level * 100;
                        String percent = String.valueOf(level);
                        // Cutting at the decimal point truncates instead of rounding: level 1 of
                        // scale 3 gives 33.33… and becomes "33%".
                        DanMuKuService.batteryLevel = percent.substring(0, percent.indexOf(".")) + "%";
                        ActionDispatcher.getInstance().dispatch(1003, DanMuKuService.batteryLevel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Starts at -1, which never equals a Configuration orientation value, so the first
     * configuration change always rebuilds the views.
     */
    public int orientation = -1;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Screen metrics are refreshed on every change, but views are rebuilt only when the
        // orientation actually changes.
        DeviceUtils.refresh(this.getResources());
        DanmuViewManager.updateScreenMetrics();

        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            DanmuViewManager.rebuildViews();
        }
    }

    /**
     * A call that comes while the bind is still pending is chained after the waiting one, so every
     * action runs on connect, in the order asked.
     */
    private void ensureUploadService(final RecordStateListener callback) {
        // Does nothing once the service is connected; callers check uploadService themselves
        // before choosing this path.
        if (uploadService == null) {
            final RecordStateListener waiting = uploadReadyCallback;
            uploadReadyCallback = waiting == null ? callback : new RecordStateListener() {
                @Override
                public void onReady() {
                    waiting.onReady();
                    callback.onReady();
                }
            };
            // A bind is requested on every pending call, but onServiceConnected runs the whole
            // chain once and then clears it.
            bindUploadService(null);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Logger.debug("DanMuKuService", "onServiceConnected");
            uploadService = IUploadService.Stub.asInterface(binder);
            try {
                uploadService.registerCallback(fileShareCallback);
                uploadService.setStopped(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            if (uploadReadyCallback != null) {
                // Runs before the field is cleared; uploadService is already set at this point, so
                // a queued action that calls back into the upload methods goes straight to the
                // service and does not re-queue.
                uploadReadyCallback.onReady();
                uploadReadyCallback = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.debug("DanMuKuService", "onServiceDisconnected");
        }
    };

    /**
     * The View parameter is unused, so this can also be wired as a click handler; binding uses
     * BIND_AUTO_CREATE, which creates FileUploadService if it is not running.
     */
    public void bindUploadService(View v) {
        Logger.debug("DanMuKuService", "bind service");
        Bundle bundle = new Bundle();
        Intent localIntent = new Intent(this.instance, FileUploadService.class);
        localIntent.putExtras(bundle);

        instance.bindService(localIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Any exception is ignored, including the IllegalArgumentException unbindService throws when
     * the connection is not bound.
     */
    private void unbindUploadService() {
        try {
            this.instance.unbindService(serviceConnection);
        } catch (Exception e) {
        }
    }

    /**
     * Sets the video's state to 0 and records share state 3 in the database before the task
     * reaches the service, so the stored state is updated even while the bind is still pending.
     */
    public void addUploadTask(final UserVideo video) {
        Logger.debug("DanMuKuService", "addTaskToUploadService");
        Logger.debug("DanMuKuService", "mUploadService:" + uploadService);
        video.setUploadState(0);
        UserVideoDao.getInstance(DanMuKuService.instance).updateShareState(DanMuKuService.instance, video.getVideoPath(),
                3);
        if (uploadService != null) {
            addTaskToService(video);
        } else {
            ensureUploadService(new RecordStateListener() {

                @Override
                public void onReady() {
                    addTaskToService(video);
                }
            });
        }
    }

    /**
     * Silently drops the task if no service is connected by the time it runs.
     */
    private void addTaskToService(final UserVideo video) {
        Logger.debug("DanMuKuService", "addTask");
        if (uploadService != null)
            try {
                uploadService.addTask(video);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
    }

    /**
     * Sets the video's state to 1 and stores share state 1, then pauses the task by path and
     * priority now, or once the service connects.
     */
    public void pauseUploadTask(final UserVideo video, final int priority) {
        Logger.debug("DanMuKuService", "pauseUploadTask");
        video.setUploadState(1);
        UserVideoDao.getInstance(DanMuKuService.instance).updateShareState(DanMuKuService.instance, video.getVideoPath(),
                1);
        if (uploadService != null) {
            try {
                uploadService.pauseTask(video.getVideoPath(), priority);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            ensureUploadService(new RecordStateListener() {

                @Override
                public void onReady() {
                    try {
                        // Runs after onServiceConnected has set uploadService, so the field is
                        // non-null here.
                        uploadService.pauseTask(video.getVideoPath(), priority);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /*
     * 取消上传任务
     */
    public void cancelUploadTask(final UserVideo video, final int priority) {
        Logger.debug("DanMuKuService", "cancelUploadTask");
        video.setUploadState(1);
        UserVideoDao.getInstance(DanMuKuService.instance).updateShareState(DanMuKuService.instance, video.getVideoPath(),
                6);
        if (uploadService != null) {
            try {
                uploadService.cancel(video.getVideoPath(), priority);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            ensureUploadService(new RecordStateListener() {

                @Override
                public void onReady() {
                    try {
                        uploadService.cancel(video.getVideoPath(), priority);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Keeps killing ":upload" processes until the kill call reports none left, then drops the
     * proxy so the next upload action binds again.
     */
    public void closeUploadProcess() {
        Logger.debug("DanMuKuService", "closeUploadSelf");
        while (GameLauncher.killProcessSuffix(instance, ":upload"))
            ;

        uploadService = null;
    }

    /**
     * 上传进度监听
     */
    private IFileShareCallback fileShareCallback = new IFileShareCallback.Stub() {
        @Override
        public String onShareEvent(String filePath, int ShareState, double nowProcess, String mVideoUrl) {
            Logger.debug("DanMuKuService", "IFileShareCallback");
            Logger.debug("DanMuKuService", "videoPath" + filePath);
            Logger.debug("DanMuKuService", "shareState： " + ShareState);
            Logger.debug("DanMuKuService", "nowProcess：" + nowProcess);
            Logger.debug("DanMuKuService", "videoUrl:" + mVideoUrl);
            switch (ShareState) {
                case 4:
                    UserVideoDao.getInstance(DanMuKuService.instance).updateShareState(DanMuKuService.instance, filePath,
                            ShareState);
                    notifyShareState(filePath, ShareState, mVideoUrl);
                    break;
                case 1:
                    UserVideoDao.getInstance(DanMuKuService.instance).updateShareState(DanMuKuService.instance, filePath,
                            ShareState);
                    notifyShareState(filePath, ShareState, mVideoUrl);
                    break;
                case 2:
                    UserVideoDao.getInstance(DanMuKuService.instance).updateShareState(DanMuKuService.instance, filePath,
                            ShareState);
                    UserVideoDao.getInstance(DanMuKuService.instance).updateUrl(DanMuKuService.instance, filePath, mVideoUrl);
                    notifyShareState(filePath, ShareState, mVideoUrl);
                    break;
                case 3:
                    UserVideoDao.getInstance(DanMuKuService.instance).updateShareState(DanMuKuService.instance, filePath,
                            ShareState);
                    notifyShareState(filePath, ShareState, mVideoUrl);
                    break;
                case 6:
                    UserVideoDao.getInstance(DanMuKuService.instance).updateShareState(DanMuKuService.instance, filePath,
                            ShareState);
                    notifyShareState(filePath, ShareState, mVideoUrl);
                    break;
                case 0:
                    notifyUploadProgress(filePath, nowProcess);
                    break;
                case 5:
                    UserVideoDao.getInstance(DanMuKuService.instance).updateShareState(DanMuKuService.instance, filePath,
                            ShareState);
                    notifyShareState(filePath, ShareState, mVideoUrl);
                    break;
                default:
                    break;
            }
            return null;
        }

        @Override
        public String onLoginStateInvalid(String filePath) {
            Logger.debug("DanMuKuService", "loginStateInvalid");
            UserVideoDao.getInstance(DanMuKuService.instance).updateShareState(DanMuKuService.instance, filePath,
                    4);
            notifyLoginInvalid(filePath);
            return null;
        }

        @Override
        public String onUploadProcessDead() {
            unbindUploadService();
            closeUploadProcess();
            return null;
        }
    };

    /**
     * The three notify methods forward to the single registered listener and drop the event when
     * none is set; only the login case logs the drop.
     */
    private void notifyShareState(String filePath, int ShareState, String mVideoUrl) {
        if (screenRecordListener != null) {
            screenRecordListener.onShareStateChanged(filePath, ShareState, mVideoUrl);
        }
    }

    private void notifyLoginInvalid(String filePath) {
        if (screenRecordListener != null) {
            screenRecordListener.onLoginInvalid(filePath);
        } else {
            Logger.debug("DanMuKuService", "mManagerListener is null");
        }
    }

    private void notifyUploadProgress(String filePath, double nowProcess) {
        if (screenRecordListener != null) {
            screenRecordListener.onProgress(filePath, nowProcess);
        }
    }

    /**
     * Replaces any previous listener; passing null stops all share, progress and login
     * notifications.
     */
    public void setScreenRecordListener(ShareStateListener l) {
        screenRecordListener = l;
    }

    /**
     * Starts a new daemon thread on each call; it is called only from onCreate.
     */
    private void startUploadDaemon(Context context) {
        if (AccountStore.isLoggedIn(context)) {
            new Thread(new UploadDaemon()).start();
        }
    }
}

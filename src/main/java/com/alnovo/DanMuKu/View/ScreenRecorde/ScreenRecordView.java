/*
 * Runs a floating control that starts a screen recording, shows the elapsed time, and ends the
 * recording on a tap, after ten minutes, or when free storage falls under 100 MB. The constructor
 * binds either a legacy recorder (below Lollipop) or a projection recorder, inflates the layout,
 * registers itself with DanmuViewManager and starts a one-second Timer. The timer thread only
 * counts seconds and posts messages. uiHandler applies those messages on its own thread, updating
 * the label or calling stopWithReason or resetRecording. Both end paths lead to finishRecording,
 * which either stops the recorder directly or hands a RecordRequest to view 1711.
 */
package com.alnoVo.DanMuKu.View.ScreenRecorde;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.DialogHelper.RecordEvent;
import com.alnoVo.DanMuKu.Main.DialogHelper.RecordRequest;
import com.alnoVo.DanMuKu.Main.FloatWindowBase;
import com.alnoVo.Utils.EventTracker;
import com.garrofen.utils.ToastHelper;
import com.garrofen.utils.StorageUtils;
import com.garrofen.utils.TextFormatter;
import com.garrofen.utils.log.Logger;
import com.garrofen.utils.prefs.SharedPrefs;
import com.garrofen.utils.record.RecordPathProvider;
import com.garrofen.utils.record.ScreenRecorder;
import com.garrofen.utils.record.StopListener;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ScreenRecordView extends FloatWindowBase {

    private View container;
    private WindowManager windowManager;

    private TextView timeText;
    /**
     * Static and taken from the container's declared layout params in initViews, so the most
     * recently built instance sets them for every reader.
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * The last* pair holds the previous touch point for incremental dragging, and the down* pair
     * holds the press point used to tell a tap from a drag.
     */
    private float lastRawX;
    private float lastRawY;
    private float downRawX;
    private float downRawY;
    /**
     * Set only below Lollipop; projection is set only on Lollipop and later, so exactly one of the
     * two is non-null.
     */
    public RecordPathProvider recorder;

    private ScreenRecorder projection;

    private Timer timer;

    /**
     * Written on the Timer thread and read on the handler thread when the label is formatted.
     */
    private int elapsedSeconds = 0;  // 已录制的秒数
    private static final int MSG_WHAT_TICK = 1;
    private static final int MSG_WHAT_RECORD_FAILED = 2;
    private static final int MSG_WHAT_RECORD_TIME_OUT = 3;
    private static final int MSG_WHAT_MEM_OUT = 4;

    /**
     * Captured once at bind time from whichever recorder is active, and reported as videoPath on a
     * normal stop.
     */
    private String outputPath;

    private boolean frontCameraOpen = false;   // 是否开启了前置摄录像

    /**
     * Makes stopWithReason run once. A tap, TIME_OUT and MEM_OUT messages can all be queued before
     * the timer is cancelled, and only the first of them finishes the session.
     */
    private boolean stopRequested = false;

    /**
     * initViews runs before startRecording so that container and timeText exist before the first
     * tick reaches uiHandler. isRecording is set last and is cleared again in finishRecording.
     */
    public ScreenRecordView(Context context, Object object) {
        super(context);
        bindRecorder(object);
        LayoutInflater.from(context).inflate(R.layout.d5, this);
        DanmuViewManager.mRecorderControlView = this;
        initViews();
        startRecording();
        DanMuKuService.instance.isRecording = true;
    }
    private void bindRecorder(Object object){
        // The SDK level decides the expected type of object. An object of the other type fails the
        // cast with ClassCastException.
        if(Build.VERSION.SDK_INT  < Build.VERSION_CODES.LOLLIPOP){
            recorder = (RecordPathProvider) object;
            outputPath = recorder.getOutputPath();
        }else{
            projection = (ScreenRecorder)object;
            outputPath = projection.getOutputPath();
        }
    }
    @Override
    public void initWindowParams() {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        windowParams = new WindowManager.LayoutParams();
        hideWhileRecording = true;
        windowParams.flags = 40;
        windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The vertical offset is 43 scaled by screen density; for example, density 3.0 places the
        // window 129 px below the top.
        windowParams.y = (int) (43 * DanmuViewManager.screenDensity);
    }

    @Override
    public void onShow() {

    }

    @Override
    public void onDismiss() {

    }

    private void initViews() {
        // These are declared layout params and not measured sizes, so they may be the negative
        // WRAP_CONTENT or MATCH_PARENT constants.
        ViewGroup.LayoutParams layoutParams = findViewById(R.id.q9).getLayoutParams();
        viewWidth = layoutParams.width;
        viewHeight = layoutParams.height;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        container = findViewById(R.id.q9);
        timeText = (TextView) findViewById(R.id.qa);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Logger.debug("ScreenRecordView", "ACTION_DOWN " + event.getAction());
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE: {
                Logger.debug("ScreenRecordView", "ACTION_MOVE " + event.getAction());
                float rawX = event.getRawX();
                float rawY = event.getRawY();

                // Moves the window by the change since the previous event, truncated to int. For
                // example, rawX going from 100.0 to 103.7 moves it 3 px.
                int mov_x = (int) (rawX - lastRawX);
                int mov_y = (int) (rawY - lastRawY);
                windowParams.x += mov_x;
                windowParams.y += mov_y;
                windowManager.updateViewLayout(this, windowParams);
                lastRawX = rawX;
                lastRawY = rawY;
                break;
            }
            case MotionEvent.ACTION_UP:
                Logger.debug("ScreenRecordView", "ACTION_UP " + event.getAction());
                // The total displacement uses the last MOVE point, not the UP event's own
                // coordinates.
                float currentMRawX = lastRawX - downRawX;
                float currentMRawY = lastRawY - downRawY;
                // A press that stays within the touch slop counts as a tap and stops recording.
                // For example, with a slop of 24 px, a move of (10, 10) is about 14.1 and counts
                // as a tap.
                if (!isDragged(currentMRawX, currentMRawY)) {
                    stopWithReason(RecordEvent.StopReason.NORMAL);
                }
                break;
        }
        // Consumes every event so this view keeps receiving the MOVE and UP events of the gesture.
        return true;
    }

    private boolean isDragged(float moveX, float moveY) {
        int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // Compares Euclidean distance with the scaled system touch slop; a distance exactly equal
        // to the slop counts as a drag.
        return Math.sqrt(moveX * moveX + moveY * moveY) >= touchSlop;
    }

    private void startRecording() {
        DanmuViewManager.showScreenRecorder(context);
        // The preference is read once at start, and the flag is remembered so the overlay is
        // hidden again on either stop path.
        if (SharedPrefs.getBoolean("IS_SCREENRECORDER_FRONT_CAMERA_OPEN", false, SharedPrefs.DEFAULT_FILE)) {
            frontCameraOpen = true;
            DanmuViewManager.showOverlayView(context);
        }
        timer = new Timer();
        // The first tick comes after 1 s and later ticks every 1 s, all on the Timer's background
        // thread.
        timer.schedule(tickTask, 1000, 1000);

        // Only below Lollipop does this view start the recorder itself.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            startRecorder();
        }
    }

    private void stopTimer(){
        try {
            // Cancelling stops future ticks only; messages already posted are still delivered. Any
            // exception is logged.
            if(timer != null){
                timer.cancel();
            }
        }catch (Exception e){
            Logger.error("ScreenRecordView", e.toString());
        }
    }

    /**
     * 异常录制的处理
     */
    private void resetRecording() {
        // The failure path, reached through MSG_WHAT_RECORD_FAILED. It passes exception=true, so
        // finishRecording stops the recorder directly instead of building a RecordRequest.
        stopTimer();
        DanmuViewManager.hideScreenRecorder(context);
        if (frontCameraOpen) {
            DanmuViewManager.hideOverlayView(context);
        }
        finishRecording(false, RecordEvent.StopReason.NORMAL, true);
    }

    private void stopWithReason(RecordEvent.StopReason stopReason){
        if (stopRequested) {
            return;
        }
        stopRequested = true;
        EventTracker.reportRecordStop(context, DanMuKuService.gameAppName);
        stopTimer();
        // Hides the control at once, before the next view is shown.
        container.setVisibility(View.INVISIBLE);
        DanmuViewManager.hideScreenRecorder(context);
        if(frontCameraOpen){
            DanmuViewManager.hideOverlayView(context);
        }
        // The SDK check decides which recorder is placed in the RecordRequest.
        finishRecording(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP, stopReason, false);
    }

    private TimerTask tickTask = new TimerTask() {
        @Override
        public void run() {
            // Locks the TimerTask instance itself, not the view.
            synchronized (this) {
                elapsedSeconds++;
                Message tickMessage = new Message();
                tickMessage.what = MSG_WHAT_TICK;
                uiHandler.sendMessage(tickMessage);

                // 如果存储空间不足100M,停止录制
                if (!StorageUtils.hasFreeSpace(100 * 1024 * 1024)) {
                    uiHandler.sendEmptyMessage(MSG_WHAT_MEM_OUT);
                }
                // 如果已经录制了10分钟,停止录制
                if (elapsedSeconds >= 600) {
                    uiHandler.sendEmptyMessage(MSG_WHAT_RECORD_TIME_OUT);
                }
            }
        }
    };

    /**
     * Created without a Looper argument, so it binds to the thread that constructs this view, and
     * the UI changes in handleMessage run there.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_TICK:
                    // Reads the current count, which may already be ahead of the tick that posted
                    // this message.
                    timeText.setText("" + TextFormatter.formatDuration(elapsedSeconds));
                    break;
                case MSG_WHAT_RECORD_FAILED:
                    // 未知原因录制失败
                    ToastHelper.showToast(R.string.er);
                    resetRecording();
                    break;
                case MSG_WHAT_RECORD_TIME_OUT:
                    // 录制时间超过10分钟
                    stopWithReason(RecordEvent.StopReason.TIME_OUT);
                    break;
                case MSG_WHAT_MEM_OUT:
                    // 存储空间不足100M
                    stopWithReason(RecordEvent.StopReason.MEMY_OUT);
                    break;
            }
        }

    };

    /**
     * Uses recorder, which is set only below Lollipop. Success is ignored and failure is forwarded
     * to uiHandler.
     */
    public void startRecorder() {
        recorder.start(new RecordPathProvider.Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
                uiHandler.sendEmptyMessage(MSG_WHAT_RECORD_FAILED);
            }
        });
    }
    /**
     * Both branches clear isRecording and hide the control. With exception, the active recorder is
     * stopped with a null listener and the UI goes back to view 1000. Otherwise a RecordRequest
     * carrying the recorder, stop reason, output path and STOP_RECORD is passed to view 1711.
     */
    public void finishRecording(boolean SDKGreater21, RecordEvent.StopReason reason, boolean exception) {
        DanMuKuService.instance.isRecording = false;
        if (exception) {  // 异常处理,直接关闭录屏
            if (SDKGreater21) {
                projection.stop(null);
                NewScreenRecorderActivity.resetState();
            } else {
                recorder.stop((StopListener) null);
            }
            DanmuViewManager.hideRecorderControl(context);
            DanmuViewManager.backToView(1000);
        } else {
            RecordRequest recordRequest = new RecordRequest();
            recordRequest.useScreenRecorder = SDKGreater21;
            if (SDKGreater21) {
                recordRequest.screenRecorder = projection;
            } else {
                recordRequest.legacyRecorder = recorder;
            }
            recordRequest.videoInfo = new RecordEvent();
            recordRequest.videoInfo.stopReason = reason;   // 结束录制原因
            recordRequest.videoInfo.videoPath = outputPath;  // 录制视频的输出路径
            recordRequest.videoInfo.eventType = RecordEvent.RecordEventType.STOP_RECORD; //事件类型
            DanmuViewManager.hideRecorderControl(context);
            DanmuViewManager.showView(1711, recordRequest);
        }
    }
}

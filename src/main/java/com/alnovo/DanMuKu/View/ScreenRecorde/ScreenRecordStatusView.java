/*
 * The handler is a field initializer, so it exists before the constructor calls startCapture. The
 * constructor casts its param to a RecordRequest, inflates the layout, finds the countdown view,
 * and only then stops the recorder. Stopping completes through the handler: message 1 or 2 hides
 * the countdown and queues 3 or 4 after 20 ms. Message 3 builds a STOP_RECORD event from the
 * request's video info for view 1705.
 */
package com.alnoVo.DanMuKu.View.ScreenRecorde;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.DialogHelper;
import com.alnoVo.DanMuKu.Main.FloatWindowBase;
import com.garrofen.utils.ToastHelper;
import com.garrofen.utils.record.RecordStateListener;

import java.io.File;

/**
 * Full-screen window that stops the active recorder as soon as it is built, then opens view 1705
 * with the video's path and the reason the recording stopped.
 */
public class ScreenRecordStatusView extends FloatWindowBase {

	/**
	 * Set from the constructor's param, which must be a DialogHelper.RecordRequest or the cast
	 * throws.
	 */
	DialogHelper.RecordRequest recordInfo;
	/**
	 * Message 1 comes from the stop callback and message 2 from a failed stop. Message 3 opens the
	 * stop view 20 ms after the countdown is hidden; message 4, sent when the recording left no
	 * file, says so and goes back to the ball.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 1:
				// An empty path, or a path that is not a regular file, counts as a recording with
				// no file.
				if (TextUtils.isEmpty(recordInfo.videoInfo.videoPath) || !new File(recordInfo.videoInfo.videoPath).isFile()) {
					countdownView.setVisibility(View.INVISIBLE);
					handler.sendEmptyMessageDelayed(4, 20);
				} else {
					countdownView.setVisibility(View.INVISIBLE);
					handler.sendEmptyMessageDelayed(3, 20);
				}

				break;

			// A failed stop still opens the stop view, using whatever path and reason the request
			// already holds.
			case 2:
				countdownView.setVisibility(View.INVISIBLE);
				handler.sendEmptyMessageDelayed(3, 20);
				break;
			case 3:
				stopRecording();
				break;
			case 4:
				ToastHelper.showToast(R.string.er);
				DanmuViewManager.backToView(1000);
				break;
			}

		}
	};

	public ScreenRecordStatusView(Context context, Object param) {
		super(context);

		this.context = context;
		recordInfo = (DialogHelper.RecordRequest) param;

		LayoutInflater.from(context).inflate(R.layout.d6, this);
		countdownView = findViewById(R.id.qb);
		setClickBlankType(5);

		// Runs last, after countdownView is assigned, because the handler hides that view once the
		// stop completes.
		startCapture();

	}

	private void stopRecording() {
		DialogHelper.RecordEvent request = new DialogHelper.RecordEvent();
		request.videoPath = recordInfo.videoInfo.videoPath;
		request.stopReason = recordInfo.videoInfo.stopReason;
		request.eventType = DialogHelper.RecordEvent.RecordEventType.STOP_RECORD;
		DanmuViewManager.showView(1705, request);
	}

	private void startCapture() {
		try {
			RecordStateListener recordStateListener = new RecordStateListener() {
				@Override
				public void onRecordStopped() {
					Message msg = Message.obtain();
					msg.what = 1;
					handler.sendMessage(msg);
				}
			};

			// useScreenRecorder selects the ScreenRecorder from NewScreenRecorderActivity;
			// otherwise the legacy recorder is stopped with the same listener.
			if (recordInfo.useScreenRecorder) {
				recordInfo.screenRecorder.stop(recordStateListener);
				NewScreenRecorderActivity.resetState(); // 使用ScreenRecord就把这些临时变量清空
			} else {
				recordInfo.legacyRecorder.stop(recordStateListener);
			}

		} catch (Exception e) {
			// Any exception while stopping posts message 2 at once, without waiting for the stop
			// callback.
			handler.sendEmptyMessage(2);
		}
	}

	private View countdownView;

	@Override
	public void onShow() {
	}

	@Override
	public void onDismiss() {
	}

	@Override
	public void initWindowParams() {
		WindowManager.LayoutParams params = windowParams = new WindowManager.LayoutParams();
		// Covers the whole screen. FLAG_NOT_FOCUSABLE keeps key events, such as back, going to
		// other windows.
		fullScreen = true;

		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		params.type = WindowManager.LayoutParams.TYPE_PHONE;
		params.format = PixelFormat.RGBA_8888;
		params.gravity = Gravity.CENTER;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
	}
}

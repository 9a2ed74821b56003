/*
 * Floating toolbar of 250x70 dp near the top centre, with four buttons: menu opens view 1707,
 * settings opens view 1704, close returns to view 1000, and record starts a recording. Before
 * recording, the API level and storage are checked, and a dialog replaces the recording when a
 * check fails. From Lollipop on, recording goes through NewScreenRecorderActivity for capture
 * permission, and the callback registered here passes the resulting ScreenRecorder to
 * DanmuViewManager.showRecorderControl. Older versions pass the RecordPathProvider there directly.
 */
package com.alnoVo.DanMuKu.View.ScreenRecorde;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.FloatWindowBase;
import com.alnoVo.Utils.EventTracker;
import com.garrofen.utils.StorageUtils;
import com.garrofen.utils.log.Logger;
import com.garrofen.utils.common.SdCardUtils;
import com.garrofen.utils.prefs.SharedPrefs;
import com.garrofen.utils.record.RecordPathProvider;
import com.garrofen.utils.record.ScreenRecorder;

public class ScreenRecordControlView extends FloatWindowBase implements View.OnClickListener {

	/**
	 * Public copy of windowParams set by initWindowParams and read by removeFloatView.
	 */
	public WindowManager.LayoutParams layoutParams;
	private View overlayView;
	private ImageButton btnMenu;
	private ImageButton btnRecord;
	private ImageButton btnSettings;
	private ImageButton btnClose;
	private RecordPathProvider pathProvider;

	private Context context;

	public ScreenRecordControlView(Context con) {
		super(con);

		this.context = con;

		LayoutInflater.from(con).inflate(R.layout.a1, this);

		pathProvider = new RecordPathProvider(con);

		// Found before initViews because the permission-denied callback makes this view visible.
		permissionTip = findViewById(R.id.e2);

		initViews();
	}

	private void initViews() {

		overlayView = this.findViewById(R.id.e1);

		btnMenu = (ImageButton) findViewById(R.id.e3);
		btnRecord = (ImageButton) findViewById(R.id.e4);
		btnSettings = (ImageButton) findViewById(R.id.e5);
		btnClose = (ImageButton) findViewById(R.id.e6);

		btnMenu.setOnClickListener(this);
		btnSettings.setOnClickListener(this);
		btnRecord.setOnClickListener(this);
		btnClose.setOnClickListener(this);

		// The overlay stays hidden for the first 250 ms after construction, then shows.
		overlayView.setVisibility(View.INVISIBLE);

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				overlayView.setVisibility(View.VISIBLE);
			}
		}, 250);

		// The empty listener makes the overlay clickable, so it consumes taps instead of passing
		// them to the views beneath it.
		overlayView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

	}

	@Override
	public void onClick(final View v) {

		// Each button's action runs 300 ms after the tap; v is final so the runnable can switch on
		// its id then.
		postDelayed(new Runnable() {

			@Override
			public void run() {
				switch (v.getId()) {
				case R.id.e3:
					onMenuClick();
					break;
				case R.id.e4:
					startRecording();
					break;
				case R.id.e5:
					onSettingsClick();
					break;
				case R.id.e6:
					closeControls();
					break;
				}
			}
		}, 300);
	}

	private void onMenuClick() {
		EventTracker.reportRecordVideo(context, DanMuKuService.gameAppName);

		DanmuViewManager.showView(1707);
	}

	private void startRecording() {
		EventTracker.reportRecordStart(context, DanMuKuService.gameAppName);

		// Below API 14, recording is refused with an information dialog.
		if (!isApiLevelSupported()) {
			DanmuViewManager.showDialog("", context.getString(R.string.jr), "", context.getString(R.string.ix), null,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}, true, false, false, false);
			return;
		}
		long start = System.currentTimeMillis();
		// the SD card is only checked before Lollipop; free space is always checked
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || checkSdCard()) && checkStorageSpace()) {
			long end = System.currentTimeMillis();

			Logger.debug("ScreenRecordControlView", "check time:" + (end - start));

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				startRecorder(pathProvider);
			} else {

				// Normal quality, the default when the preference is unset, gives 1,000,000 bit/s;
				// the other setting gives 2,000,000.
				int bitrate;
				boolean isNormal = SharedPrefs.getBoolean("IS_SCREENRECORDER_QUALITY_NORMAL", true, SharedPrefs.DEFAULT_FILE);
				if (isNormal)
					bitrate = 1000000; // 1M
				else
					bitrate = 2000000; // 2M
				// Must be set before startActivity: the activity clears it in onCreate and
				// finishes without prompting if it finds it false.
				SharedPrefs.putBoolean("IS_SCREEN_RECORD_5_0", true, SharedPrefs.DEFAULT_FILE);
				Intent intent = new Intent(context, NewScreenRecorderActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("VEDIO_BITRATE", bitrate);
				bundle.putString("VEDIO_PATH", pathProvider.getVideoPath());
				intent.putExtras(bundle);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				context.startActivity(intent);

				// Registering after startActivity works because the activity reads the callback
				// only in onActivityResult, after the user answers the prompt.
				NewScreenRecorderActivity.setListener(new NewScreenRecorderActivity.RecorderCallback() {
					@Override
					public void onRecorderReady(ScreenRecorder recorder) {
						startRecorder(recorder);
					}

					@Override
					public void onPermissionDenied() {
						Toast.makeText(context, "No Permission", Toast.LENGTH_LONG).show();
						permissionTip.setVisibility(View.VISIBLE);
						removeFloatView();
					}
				});
			}
		}

	}

	/**
	 * Takes an Object because it receives a RecordPathProvider before Lollipop and a
	 * ScreenRecorder after. The record button is made unclickable before returning to view 1000.
	 */
	private void startRecorder(Object recorder) {
		btnRecord.setClickable(false);
		DanmuViewManager.showRecorderControl(context, recorder);
		DanmuViewManager.backToView(1000);
	}

	private void onSettingsClick() {
		EventTracker.reportRecordSetting(context, DanMuKuService.gameAppName);

		DanmuViewManager.showView(1704);
	}

	private void closeControls() {
		DanmuViewManager.backToView(1000);
	}

	private boolean isApiLevelSupported() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
	}

	private boolean checkSdCard() {
		if (!SdCardUtils.isAvailable()) {
			DanmuViewManager.showDialog("", context.getString(R.string.bm), "", context.getString(R.string.ix), null,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						}
					}, true, false, false, false);

			return false;
		}
		return true;
	}

	private boolean checkStorageSpace() {
		// Requires at least 100 MiB, that is 104,857,600 bytes, of free space.
		boolean memoryEnouph = StorageUtils.hasFreeSpace(100 * 1024 * 1024);
		if (!memoryEnouph) {
			DanmuViewManager.showDialog(context.getString(R.string.bo), context.getString(R.string.bn), "",
					context.getString(R.string.ix), null, new View.OnClickListener() {

						@Override
						public void onClick(View v) {

						}
					}, true, false, true, false);

			return false;
		}
		return true;
	}

	@Override
	public void onShow() {

	}

	@Override
	public void onDismiss() {

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Only the back key's down event pops the top view; the up event and other keys go to the
		// default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			DanmuViewManager.popView();
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public void initWindowParams() {
		WindowManager.LayoutParams params = windowParams = new WindowManager.LayoutParams();
		fullScreen = false;

		// FLAG_NOT_TOUCH_MODAL passes touches outside the bar to windows behind it. Because
		// FLAG_NOT_FOCUSABLE is absent, the bar can receive the back key that dispatchKeyEvent
		// handles.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		params.type = WindowManager.LayoutParams.TYPE_PHONE;
		params.format = PixelFormat.RGBA_8888;
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		// At density 3.0 this gives 750x210 px, placed 129 px from the top.
		params.width = (int) (250 * DanmuViewManager.screenDensity);
		params.height = (int) (70 * DanmuViewManager.screenDensity);
		params.y = (int) (43 * DanmuViewManager.screenDensity);

		layoutParams = params;
	}

	/**
	 * Does nothing until initWindowParams has stored layoutParams.
	 */
	private void removeFloatView() {
		if (layoutParams != null)
			DanmuViewManager.updateLayout(layoutParams);
	}

	private View permissionTip;
}

/*
 * Obtains screen-capture permission, builds a ScreenRecorder from it and hands the recorder to a
 * static callback. ScreenRecordControlView sets the one-shot IS_SCREEN_RECORD_5_0 flag and the
 * bitrate and path extras, starts this activity, then registers the callback with setListener.
 * onCreate consumes the flag and opens the system capture prompt, and onActivityResult answers
 * with onRecorderReady or onPermissionDenied. Every path through onActivityResult finishes the
 * activity and starts the DanMuKu service. The recorder and callback live in static fields until
 * resetState clears them.
 */
package com.alnoVo.DanMuKu.View.ScreenRecorde;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.Utils.GameLauncher;
import com.alnoVo.View.xxApplication;
import com.garrofen.utils.ToastHelper;
import com.garrofen.utils.log.Logger;
import com.garrofen.utils.prefs.SharedPrefs;
import com.garrofen.utils.record.ScreenRecorder;

import java.io.File;
import java.lang.reflect.Method;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NewScreenRecorderActivity extends Activity {
	public interface RecorderCallback {
		void onRecorderReady(ScreenRecorder recorder);

		void onPermissionDenied();
	}

	/**
	 * Static so it outlives this activity, which finishes right after starting the recorder;
	 * resetState sets it back to null.
	 */
	public static ScreenRecorder currentRecorder;
	private MediaProjectionManager projectionManager;
	private int screenWidth;
	private int screenHeight;
	/**
	 * A default only; onCreate overwrites it from the VEDIO_BITRATE extra when the flag is set.
	 */
	private int videoBitrate = 6000000;
	private String videoPath = "";
	private String outputPath = "";
	private static RecorderCallback listener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.eh);

		Logger.debug("NewScreenRecorderActivity", "onCreate Process:" + android.os.Process.myPid());

		// A false flag means no fresh request from the control view, so the activity finishes
		// without showing the capture prompt.
		if (SharedPrefs.getBoolean("IS_SCREEN_RECORD_5_0", false, SharedPrefs.DEFAULT_FILE)) {
			// the start flag is one-shot: clear it before asking for capture permission
			SharedPrefs.putBoolean("IS_SCREEN_RECORD_5_0", false, SharedPrefs.DEFAULT_FILE);

			videoBitrate = getIntent().getExtras().getInt("VEDIO_BITRATE");
			videoPath = getIntent().getExtras().getString("VEDIO_PATH");

			projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			// Request code 1 is the only code onActivityResult acts on; any other result just
			// finishes.
			startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);
		} else {
			Logger.debug("NewScreenRecorderActivity", "IS_SCREEN_RECORD_5_0 false, not to record video, finish activity");
			finish();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		if (requestCode == 1) {
			// The callback is static and set by the caller only after startActivity, and
			// resetState can clear it, so a missing one ends the flow with a toast.
			if (listener == null) {
				ToastHelper.showToast(R.string.er);

				finish();
				GameLauncher.startDanMuKuService(GameLauncher.SERVICE, NewScreenRecorderActivity.this);
				return;
			}

			// Missing extras are reported through the same denial path as a refused prompt.
			if (!getIntent().hasExtra("VEDIO_BITRATE") || !getIntent().hasExtra("VEDIO_PATH")) {
				listener.onPermissionDenied();

				finish();
				GameLauncher.startDanMuKuService(GameLauncher.SERVICE, NewScreenRecorderActivity.this);
				return;
			}

			// getMediaProjection returns null when the user declined the capture prompt.
			MediaProjection mediaProjection = projectionManager.getMediaProjection(resultCode, data);
			if (mediaProjection == null) {
				listener.onPermissionDenied();

				finish();
				GameLauncher.startDanMuKuService(GameLauncher.SERVICE, NewScreenRecorderActivity.this);
				return;
			}

			readScreenSize();
			int w = 0, h = 0;
			// The shorter side becomes 720, and the longer side scales in proportion, rounded down
			// to a multiple of 4. For example, 1080x2246 gives 2246*720/1080 = 1497, then 1496, so
			// the result is 720x1496.
			if (screenWidth < screenHeight) {
				h = (screenHeight * 720) / screenWidth;
				h -= h % 4;
				w = 720;
			} else {
				w = (screenWidth * 720) / screenHeight;
				w -= w % 4;
				h = 720;
			}

			outputPath = videoPath;
			File outputFile = new File(outputPath);
			// Any file already at the path is deleted so the recorder starts a new one.
			if (outputFile.exists())
				outputFile.delete();
			int br = videoBitrate;
			Logger.debug("NewScreenRecorderActivity", "width= " + w + " height=" + h + " bitrate=" + br);

			currentRecorder = new ScreenRecorder(outputFile.getAbsolutePath(), w, h, br, 1, mediaProjection, this);
			// A failed prepare is reported through onPermissionDenied, just like a refusal.
			boolean prepared = currentRecorder.prepare();
			Logger.debug("NewScreenRecorderActivity", "prepareRec " + prepared);
			if (prepared) {
				currentRecorder.start();
				listener.onRecorderReady(currentRecorder);
			} else {
				listener.onPermissionDenied();
			}

		}

		finish();
		GameLauncher.startDanMuKuService(GameLauncher.SERVICE, NewScreenRecorderActivity.this);
	}

	private void readScreenSize() {
		// getRealMetrics, looked up by reflection, gives the full display size including system
		// bars; if the lookup or the call throws, the application's stored screen size is used.
		Display display = ((WindowManager) xxApplication.appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		try {
			@SuppressWarnings("rawtypes")
			Class c = Class.forName("android.view.Display");

			@SuppressWarnings("unchecked")
			Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);

			method.invoke(display, dm);

			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
			Logger.debug("NewScreenRecorderActivity", "dm.widthPixels:" + screenWidth);
			Logger.debug("NewScreenRecorderActivity", "dm.heightPixels:" + screenHeight);

		} catch (Exception e) {
			e.printStackTrace();
			screenWidth = (int) xxApplication.screenWidth;
			screenHeight = (int) xxApplication.screenHeight;
		}

	}

	/**
	 * Called by ScreenRecordStatusView once the recorder has been told to stop.
	 */
	public static void resetState() {
		currentRecorder = null;
		listener = null;
	}

	public static void setListener(RecorderCallback listener) {
		NewScreenRecorderActivity.listener = listener;
	}

}

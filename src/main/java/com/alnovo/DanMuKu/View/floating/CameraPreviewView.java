/*
 * Shows a live camera preview inside a draggable floating window. The constructor binds the
 * layout's surface view and registers this object for its lifecycle callbacks. When the surface is
 * created, the camera is opened and turned to match the screen orientation. It then gets a picture
 * size of at most 1280 on its longer side and a preview size picked against the display, and the
 * surface view is resized to the preview's aspect ratio before the preview starts. A failure while
 * setting up, or destruction of the surface, releases the camera and hides the window.
 */
package com.alnoVo.DanMuKu.View.floating;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.xmodlite.R;
import com.alnoVo.Utils.CameraParamUtils;
import com.alnoVo.Utils.CameraSizeUtils;

import java.util.List;

public class CameraPreviewView extends DraggableFloatView implements MediaPlayer.OnBufferingUpdateListener, SurfaceHolder.Callback {
	SurfaceHolder surfaceHolder;
	Camera camera;
	/**
	 * Static, so each new instance can hide the surface view left by an earlier instance before
	 * taking it over.
	 */
	public static SurfaceView surfaceView;
	int cameraId = 0;
	/**
	 * Picks the index passed to Camera.open in surfaceCreated: 0 when true, 1 when false.
	 */
	boolean useFrontCamera = false;

	@Override
	public int getBgResIdForNormal() {
		return R.drawable.bi;
	}

	@Override
	public int getBgResIdForPressed() {
		return R.drawable.bj;
	}



	public CameraPreviewView(Context context) {
		super(context);
		updatePosition();
	}

	/**
	 * Hides any surface view kept from an earlier instance, rebinds the static field to this
	 * window's surface view and registers for surface callbacks; findViewById only works here
	 * because the superclass constructor has already inflated the layout.
	 */
	private void updatePosition() {
		if(surfaceView != null) {
			surfaceView.setVisibility(GONE);
		}
		surfaceView = (SurfaceView) findViewById(R.id.q7);

		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Push-buffer surfaces are what older Android releases require for a camera preview
		// target.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void onClick(View v) {


	}

	@Override
	public void setPressedState(ViewGroup layout, boolean pressed) {

	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceHolder = holder;

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		// 打开摄像头并将展示方向旋转90度
		try{
			if(useFrontCamera){
				camera = Camera.open(0);
			}else {
				camera = Camera.open(1);
			}
			camera.setDisplayOrientation(90);
			Camera.Parameters parameters = camera.getParameters();
			if(this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
				parameters.set("orientation", "portrait");
				camera.setDisplayOrientation(90); // 屏幕旋转90度竖屏展示
				parameters.setRotation(90);
			}else {
				parameters.set("orientation", "landscape");
				camera.setDisplayOrientation(0); // 屏幕横向展示
				parameters.setRotation(0);
			}


			List<Camera.Size> supportedPictureSizes = CameraParamUtils.getSupportedPictureSizes(parameters);
			List<Camera.Size> supportedPreviewSizes = CameraParamUtils.getSupportedPreviewSizes(parameters);
			if (supportedPictureSizes != null && supportedPreviewSizes != null &&
					supportedPictureSizes.size() > 0 && supportedPreviewSizes.size() > 0) {
				// Keeps the first supported picture size whose longer side is at most 1280, so the
				// result depends on list order: for 1920x1080 then 1280x720, 1280x720 is chosen;
				// if none fits, the first entry stays.
				int maxAcceptableSize = 1280;
				Camera.Size pictureSize = supportedPictureSizes.get(0);
				for (Camera.Size size : supportedPictureSizes) {
					int max = Math.max(size.width, size.height);
					if(maxAcceptableSize < max) {
						continue;
					}else {
						pictureSize = size;
						break;
					}
				}

				WindowManager wm = (WindowManager)context.getSystemService(
						Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);
				Camera.Size optimalPreviewSize = CameraSizeUtils.getOptimalSize(supportedPreviewSizes, display.getWidth(),
						display.getHeight());

				parameters.setPictureSize(pictureSize.width, pictureSize.height);
				parameters.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);

				// The surface keeps its layout width and gets a height scaled to the preview's
				// aspect ratio: width 300 with a 1280x720 preview gives 300*720/1280 = 168 after
				// integer division.
				int oWidth = surfaceView.getLayoutParams().width;
				int oHeight = oWidth * optimalPreviewSize.height/optimalPreviewSize.width;

				if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
					surfaceView.getLayoutParams().height = oHeight;
				}else {
					surfaceView.getLayoutParams().width = oHeight;
					surfaceView.getLayoutParams().height = oWidth;
				}
			}
			// Applied even when the size lists are empty, so the orientation settings still take
			// effect.
			camera.setParameters(parameters);

			camera.setPreviewDisplay(holder);
			camera.startPreview();
		}catch (Exception e){
			e.printStackTrace();
			if(camera != null){
				camera.release();
				camera = null;
			}
			this.setVisibility(GONE);
		}



	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		// Releasing the camera here lets other users open it once the window's surface is gone.
		if(camera!= null){
			camera.release();
		}

		this.setVisibility(GONE);
		surfaceHolder = null;
		if (surfaceHolder != null) {
			surfaceHolder = null;
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {

	}



}

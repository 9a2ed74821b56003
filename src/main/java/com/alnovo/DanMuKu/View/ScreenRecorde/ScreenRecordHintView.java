/*
 * Floating hint anchored at the bottom centre and sized to its content; the inflated layout is
 * added to this window. Its window never takes key focus, and touches outside it pass through to
 * windows behind.
 */
package com.alnoVo.DanMuKu.View.ScreenRecorde;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.FloatWindowBase;

@SuppressLint("InflateParams")
public class ScreenRecordHintView extends FloatWindowBase {

	public ScreenRecordHintView(Context context, Object param) {
		super(context, param);

		View layout = LayoutInflater.from(context).inflate(R.layout.an, null);
		addView(layout);

		// The empty listener makes this element clickable, so taps on it are consumed rather than
		// reaching what lies beneath.
		layout.findViewById(R.id.e1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}

	@Override
	public void onShow() {
	}

	@Override
	public void onDismiss() {
	}

	@Override
	public void initWindowParams() {
		WindowManager.LayoutParams params = windowParams = new WindowManager.LayoutParams();

		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		params.type = WindowManager.LayoutParams.TYPE_PHONE;
		params.format = PixelFormat.RGBA_8888;
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
	}

}

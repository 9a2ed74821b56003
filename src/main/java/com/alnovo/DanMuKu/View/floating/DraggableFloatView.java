/*
 * Base for a floating window that follows the finger and treats a short touch as a click. The
 * constructor inflates the layout, stores the size of one inner view in static fields and builds
 * window parameters that put the window at the top-left or at the stored position. Moves keep the
 * grabbed point under the finger. A release within 10 pixels of the press point on both axes goes
 * to onClick, and anything larger ends the drag.
 */
package com.alnoVo.DanMuKu.View.floating;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.FloatWindowBase;

@SuppressLint("RtlHardcoded")
public abstract class DraggableFloatView extends FloatWindowBase {
	/**
	 * Start position shared by every instance; initLayoutParams falls back to 0,0 only while both
	 * values are negative, as the -10 start values are.
	 */
	public static int lastX = -10, lastY = -10;
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;

	/**
	 * Static, so each constructor overwrites the size for all instances; initLayoutParams reads it
	 * as the window size.
	 */
	public static int viewWidth;
	public static int viewHeight;


	/**
	 * 用于更新小悬浮窗的位置
	 */
	private void updatePosition() {
		// Window origin is the finger's screen position minus the touch offset inside the view: a
		// press at (20,30) inside the view, moved to raw (500,800), puts the window at (480,770).
		layoutParams.x = (int) (rawX - touchX);
		layoutParams.y = (int) (rawY - touchY);
		try{
		// Errors from the window manager, such as the view not being attached, are ignored and the
		// window keeps its last position.
		windowManager.updateViewLayout(this, layoutParams);
		}catch (Exception e){
		}
	}

	@Override
	public void onShow() {

	}

	@Override
	public void onDismiss() {

	}


	/**
	 * 记录当前按下的X点坐标
	 */
	private float touchX;

	/**
	 * 记录当前按下的y点坐标
	 */
	private float touchY;

	/**
	 * 记录当前手指位置在屏幕上的X坐标值
	 */
	private float rawX;

	/**
	 * 记录当前手指位置在屏幕上的Y坐标值
	 */
	private float rawY;

	/**
	 * 记录按下时候的X坐标值
	 */
	private float downRawX;
	/**
	 * 记录按下时候的Y坐标值
	 */
	private float downRawY;


	public void setParams(WindowManager.LayoutParams params) {
		layoutParams = params;
	}

	public DraggableFloatView(Context context) {
		super(context);

		windowManager = (WindowManager) context.getSystemService(
				Context.WINDOW_SERVICE);

		LayoutInflater.from(context).inflate(R.layout.d4, this);
		mainLayout = (LinearLayout) findViewById(R.id.hw);
		viewWidth = findViewById(R.id.q6).getLayoutParams().width;
		viewHeight = findViewById(R.id.q6).getLayoutParams().height;

		hidden = true;

		// Must run after viewWidth and viewHeight are read, because the window size is copied from
		// them.
		initLayoutParams();

	}

	public void initLayoutParams() {
		initialized = true;
		WindowManager windowManager =(WindowManager)context.getSystemService(
				Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);

		// 获取的是悬浮窗的属性
		WindowManager.LayoutParams params = windowParams = new WindowManager.LayoutParams();
		params.type = WindowManager.LayoutParams.TYPE_PHONE;
		// 背景透明
		params.format = PixelFormat.RGBA_8888;

		// Not focusable so key input stays with other windows; not touch modal so touches outside
		// this small window reach the windows behind it.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.width = viewWidth;
		params.height = viewHeight;


		if(lastX< 0 && lastY< 0) {
			params.x = 0;
			params.y = 0;
		}else{
			params.x = lastX;
			params.y = lastY;
		}
		setParams(params);




	}

	@Override
	protected void prepareView() {

		super.prepareView();
	}

	/**
	 * 主窗体
	 */
	LinearLayout mainLayout;

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:

				// The offset inside the view is kept for the whole drag, while the down position
				// is kept for the click test on release.
				touchX = event.getX();
				touchY = event.getY();
				downRawX = event.getRawX();
				downRawY = event.getRawY();

				rawX = event.getRawX();
				rawY = event.getRawY();
				setPressedState(mainLayout, false);
				break;
			case MotionEvent.ACTION_MOVE:

				rawX = event.getRawX();
				rawY = event.getRawY();
				updatePosition();
				break;
			case MotionEvent.ACTION_UP:
				setPressedState(mainLayout, true);


				// Click tolerance is 10 pixels per axis against the last move: press at (100,100),
				// last move at (108,95) gives a click; at (112,95) the window moves instead.
				if ((downRawX <= rawX + 10 && downRawX >= rawX - 10)
						&& (downRawY <= rawY + 10 && downRawY >= rawY - 10)) {
					onClick(this);
				} else {
					updatePosition();
				}

				break;

		}
		// Consuming every event keeps the move and up events coming to this view after the down.
		return true;
	}
	public abstract void onClick(View v) ;
	public abstract void setPressedState(ViewGroup layout, boolean pressed) ;
	public abstract int getBgResIdForNormal();

	public abstract int getBgResIdForPressed();
}

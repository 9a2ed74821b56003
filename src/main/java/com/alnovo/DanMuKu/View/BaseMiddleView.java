/*
 * Builds the shell for a page shown as a floating window. It inflates one layout that holds an
 * action bar, a content area, and loading, empty, error and banner views, then sends action-bar
 * clicks to hooks that subclasses override. Subclasses put their content in through
 * addContentLayout or addContentView and move the page between states with showLoading,
 * showContent, showErrorView and the enqueue methods. Banners go through a shared queue: each
 * enqueue call adds a message, processToastQueue starts a worker thread when none is marked
 * running, and toastHandler slides each banner in and then out. The back key and the back button
 * both leave the page through DanmuViewManager.popView.
 */
package com.alnoVo.DanMuKu.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.FloatWindowBase;
import com.alnoVo.DanMuKu.Tool.DisplayDimens;
import com.garrofen.utils.BitmapUtils;
import com.garrofen.utils.ToastHelper;
import com.garrofen.utils.keyboard.KeyboardUtils;
import com.garrofen.utils.log.Logger;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

@SuppressLint("HandlerLeak")
public abstract class BaseMiddleView extends FloatWindowBase {

	@SuppressLint("InflateParams")
	public BaseMiddleView(Context context, Object obj) {
		super(context, obj);
		this.context = context;
		// The handler is bound to the main looper, so showToast and showToastRes can be called
		// from any thread and still run ToastHelper on the UI thread.
		uiHandler = new Handler(this.context.getMainLooper());
		// The layout is inflated with this view as its parent, so root is the view itself, and
		// lookups through root or through this search the same tree.
		LayoutInflater.from(this.context).inflate(R.layout.dr, this);
		this.root = this;
		contentLayout = (RelativeLayout) this.root.findViewById(R.id.te);
		bodyLayout = (RelativeLayout) this.root.findViewById(R.id.td);
		// updateLayout looks up a child view, so it can only run after the inflate.
		updateLayout();
		// The view that gets this listener is the one stored in errorView below, so tapping
		// anywhere on the error state calls onRetryClick.
		this.root.findViewById(R.id.tf).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onRetryClick();
			}
		});
		// The back button, the right button, the left-text button and the icon share
		// buttonClickListener, which tells them apart by view id.
		this.root.findViewById(R.id.sq).setOnClickListener(buttonClickListener);
		this.rightButton = this.root.findViewById(R.id.st);
		this.rightButton.setOnClickListener(buttonClickListener);
		this.root.findViewById(R.id.tn).setOnClickListener(buttonClickListener);
		this.root.findViewById(R.id.tr).setOnClickListener(buttonClickListener);
		this.root.findViewById(R.id.sp).setOnTouchListener(new View.OnTouchListener() {

			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				onHeaderTouch();
				// Returning false leaves the touch unconsumed, so the header still gets its normal
				// handling and this listener only hides the keyboard.
				return false;
			}
		});
		this.root.findViewById(R.id.sw).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				onBlankClick();
			};
		});
		this.headerView = this.findViewById(R.id.sp);
		this.loadingView = this.findViewById(R.id.r_);
		this.emptyView = this.findViewById(R.id.ti);
		this.errorView = this.findViewById(R.id.tf);
		this.toastView = (TextView) this.findViewById(R.id.nh);
		this.toastContainer = this.findViewById(R.id.tm);

		this.slideInAnim = AnimationUtils.loadAnimation(this.context, R.anim.a8);
		// The banner becomes visible when slide-in starts, and the slide-out listener sets it to
		// GONE when that animation ends, so it takes no space between messages.
		this.slideInAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				BaseMiddleView.this.toastContainer.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		this.slideOutAnim = AnimationUtils.loadAnimation(this.context, R.anim.a_);
		this.slideOutAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				BaseMiddleView.this.toastContainer.setVisibility(View.GONE);
			}
		});
		contentLayout.setBackgroundDrawable(BitmapUtils.loadDrawable(context, R.drawable.f));
	}

	protected void setActionBarLeftButtonEnable(boolean enabled){
		findViewById(R.id.sq).setEnabled(enabled);
	}

	protected void setActionBarRightButtonEnable(boolean enabled){
		// The right action is made of two views, the text button and the icon, and both are
		// enabled or disabled together.
		findViewById(R.id.st).setEnabled(enabled);
		findViewById(R.id.tr).setEnabled(enabled);
	}

	protected void onIconClick() {
		
	}
	protected void onHeaderTouch() {
		KeyboardUtils.hideSoftInput(context, BaseMiddleView.this);
	}

	@Override
	protected void onBlankClick() {
		KeyboardUtils.hideSoftInput(context, BaseMiddleView.this);		
	};
	@Override
	public void updateLayout() {
		Logger.debug("BaseMiddleView", "updateLayout");
		DisplayDimens.adaptLayout(this.context, this.root.findViewById(R.id.e2));
	}
	
	public View getView(){
		return this.root;
	}
	
	protected void setActionBarTitle(String title){
		((TextView)this.root.findViewById(R.id.tp)).setText(title);
	}
	
	protected void hideTitle() {
	    ((View)this.root.findViewById(R.id.tp)).setVisibility(View.GONE);
	}

	@SuppressLint("InflateParams")
	protected void addContentLayout(int layoutId){
		// When a layout is inflated with a null parent, its root loses its layout params, so it is
		// added below with explicit MATCH_PARENT (-1) in both directions.
		View contentView = LayoutInflater.from(context).inflate(layoutId, null);
		contentLayout.addView(contentView, new RelativeLayout.LayoutParams(-1, -1));
	}

	protected void addContentView(View view){
		// No params are passed, so the view keeps its own layout params, or gets the
		// RelativeLayout defaults if it has none.
		contentLayout.addView(view);
	};
	
	protected void setActionBarRightVisible(boolean visible){
		if (visible){
			((View)this.root.findViewById(R.id.st)).setVisibility(View.VISIBLE);
		} else {
			((View)this.root.findViewById(R.id.st)).setVisibility(View.GONE);
		}
	}
	
	protected void setActionBarRightText(String text){
		((TextView)this.root.findViewById(R.id.su)).setText(text);
		((View)this.root.findViewById(R.id.st)).setVisibility(View.VISIBLE);
	}
	
	protected void hideRightButtons() {
		((View)this.root.findViewById(R.id.st)).setVisibility(View.GONE);
		((View)this.root.findViewById(R.id.tr)).setVisibility(View.GONE);
	}
	
	protected void showLoading(){
		this.loadingView.setVisibility(View.VISIBLE);
		// The loading flag follows the spinner's visibility so subclasses can check the page
		// state.
		this.loading = true;
	}
	
	protected void hideLoading(){
		this.loadingView.setVisibility(View.GONE);
		this.loading = false;
	}
	
	@SuppressLint("ShowToast")
	protected void showToast(final String text){
		this.uiHandler.post(new Runnable() {
			public void run() {
				// The 500 is passed to ToastHelper unchanged.
				ToastHelper.showToast(text, 500);
			}
		});
	}
	
	@SuppressLint("ShowToast")
	protected void showToastRes(final int resId){
		this.uiHandler.post(new Runnable() {
			public void run() {
				ToastHelper.showToast(BaseMiddleView.this.context.getString(resId), 500);
			}
		});
	}
	
	@SuppressLint("ShowToast")
	protected void enqueueInfo(final String text){
		// Text equal to the last enqueued text is skipped. lastToastText is reset to empty after
		// each banner hides, so calling enqueueInfo("A") twice in a row queues "A" once, but a
		// later "A" can show again.
		if (!this.lastToastText.equals(text)){
			ToastMessage message = new ToastMessage();
			message.success = true;
			message.text = text;

			this.lastToastText = text;
			this.toastQueue.add(message);
			processToastQueue();
		}
	}
	
	@SuppressLint("ShowToast")
	protected void enqueueInfoRes(final int resId){
		ToastMessage message = new ToastMessage();
		message.success = true;
		// The resource is resolved first, so the duplicate check compares the final text, not the
		// id.
		message.text = getResString(resId);

		if (!this.lastToastText.equals(message.text)){
			this.lastToastText = message.text;
			this.toastQueue.add(message);
			processToastQueue();
		}
	}
	
	protected void enqueueError(final String text){
		if (!this.lastToastText.equals(text)){
			ToastMessage message = new ToastMessage();
			// success false makes toastHandler choose the second background color.
			message.success = false;
			message.text = text;
			this.lastToastText = text;
			this.toastQueue.add(message);
			processToastQueue();
		}
	}
	
	protected void enqueueErrorRes(final int resId){
		ToastMessage message = new ToastMessage();
		message.success = false;
		message.text = getResString(resId);

		if (!this.lastToastText.equals(message.text)){
			this.lastToastText = message.text;
			this.toastQueue.add(message);
			processToastQueue();
		}
	}
	
	// Shows the queued messages one after another, each for 2.2 seconds.
	protected void processToastQueue(){
		// The lock makes the check and set of toastRunning one step with the worker's final poll.
		// The worker clears the flag only under this lock when poll returns null, so a message
		// added after that starts a new thread and is never left sitting in the queue.
		synchronized (this.toastQueue) {
		if (!this.toastRunning){
			this.toastRunning = true;
			new Thread() {
				public void run() {
					while (true) {
						ToastMessage message;
						synchronized (BaseMiddleView.this.toastQueue) {
							message = BaseMiddleView.this.toastQueue.poll();
							if (message == null) {
								BaseMiddleView.this.toastRunning = false;
								break;
							}
						}
						// Message 0 carries the ToastMessage to show. After the 2200 ms sleep,
						// message 1 starts the slide-out, and then the next message is taken.
						Message msg = BaseMiddleView.this.toastHandler.obtainMessage();
						msg.obj = message;
						msg.what = 0;
						BaseMiddleView.this.toastHandler.sendMessage(msg);
						try {
							Thread.sleep(2200L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						BaseMiddleView.this.toastHandler.sendEmptyMessage(1);
						BaseMiddleView.this.lastToastText = "";
					}
				}
			}.start();
		}
		}
	}

	protected void setActionBarLeftText(String text){
		((TextView)this.root.findViewById(R.id.to)).setText(text);
		// The left text button takes the place of the back arrow; showLeftButton swaps them back.
		this.root.findViewById(R.id.tn).setVisibility(View.VISIBLE);
		((View)this.root.findViewById(R.id.sq)).setVisibility(View.GONE);
	}

	protected void showLeftButton() {
		this.root.findViewById(R.id.sq).setVisibility(View.VISIBLE);
		this.root.findViewById(R.id.tn).setVisibility(View.GONE);
	}

	protected void showContent(){
		// The background drawable is loaded only on the first call, guarded by hasBackground.
		// Every call then makes emptyView visible.
		if (!hasBackground){
			hasBackground = true;
			findViewById(R.id.tj).setBackgroundDrawable(BitmapUtils.loadDrawable(context, R.drawable.ew));
		}

		this.emptyView.setVisibility(View.VISIBLE);
	}

	protected void hideEmptyView() {
		this.emptyView.setVisibility(View.GONE);
	}

	protected void showErrorView() {
		// The error background is set here and cleared again in hideErrorView.
		findViewById(R.id.tg).setBackgroundDrawable(getResources().getDrawable(R.drawable.k8));
		this.errorView.setVisibility(View.VISIBLE);
	}

	protected void hideErrorView() {
		findViewById(R.id.tg).setBackgroundDrawable(null);
		this.errorView.setVisibility(View.GONE);
	}
	
	protected void setNoDataText(CharSequence text){
		((TextView)this.emptyView.findViewById(R.id.tk)).setText(text);
	}

	private View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The keyboard is hidden on every click, including clicks that isClickAllowed then
			// drops.
			KeyboardUtils.hideSoftInput(context, BaseMiddleView.this);
			// Clicks within a second of the last accepted click are dropped, so a quick double tap
			// fires its hook once.
			if (isClickAllowed()){
				switch (v.getId()){
				case R.id.sq:
					onClickBack();
					break;
				case R.id.st:
					onRightClick();
					break;
				case R.id.tn:
					onLeftTextClick();
					break;
				case R.id.tr:
					onIconClick();
					break;
				default:
					break;
				}
			}
		}
	};

	public void onRetryClick(){
	}

	protected void onLeftTextClick() {
	}

	protected void onRightClick() {
	}

	@Override
	public void initWindowParams(){
		setClickBlankType(5);
		cancelOnTouchOutside = false;
		inputEnabled = true;
		windowParams = new WindowManager.LayoutParams();
		// Format 1 is PixelFormat.RGBA_8888. The window is a centered system-alert window whose
		// size is left at the LayoutParams defaults.
		windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		windowParams.format = 1;
		windowParams.gravity = Gravity.CENTER;
	}

	protected void onClickBack() {
		DanmuViewManager.popView();
	};

	@Override
	public void onShow() {
	}

	@Override
	public void onDismiss() {
	}

	private long lastClickTime;
	// Accepts a click only if more than a second has passed since the last accepted one.
	private boolean isClickAllowed(){
		long now = System.currentTimeMillis();
		// For example, if the last accepted click was at 10000 ms, a click at 10800 gives 800,
		// which is at most 1000, so it is ignored and lastClickTime stays the same. A click at
		// 11001 is accepted. A gap of exactly 1000 is still ignored.
		boolean ignore = now - lastClickTime <= 1000;
		if (!ignore){
			lastClickTime = now;
		}
		return !ignore;
	}

	/**
	 * These three fields are shared between the UI thread and the banner worker thread.
	 */
	private String lastToastText = "";
	private Queue<ToastMessage> toastQueue = new ConcurrentLinkedQueue<ToastMessage>();
	private boolean toastRunning = false;
	@SuppressLint("HandlerLeak")
	private Handler toastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg){
			if (msg.what == 1) {
				BaseMiddleView.this.toastContainer.startAnimation(BaseMiddleView.this.slideOutAnim);
			} else {
				ToastMessage message = (ToastMessage)msg.obj;
				BaseMiddleView.this.toastView.setText(message.text);

				// A success message and an error message get different background colors.
				if (message.success){
					BaseMiddleView.this.toastContainer.setBackgroundColor(context.getResources().getColor(R.color.cz));
				} else {
					BaseMiddleView.this.toastContainer.setBackgroundColor(context.getResources().getColor(R.color.cy));
				}

				BaseMiddleView.this.toastContainer.setVisibility(View.VISIBLE);
				BaseMiddleView.this.toastContainer.startAnimation(BaseMiddleView.this.slideInAnim);
			}
		}
	};

	public static class ToastMessage{
		public boolean success;
		public String text;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the back key's down event is consumed and sent to onBack; the up event and every
		// other key go to the normal dispatch.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)){
			onBack();
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	protected void onBack() {
		DanmuViewManager.popView();
	};

	protected Context context;
	protected FloatWindowBase root;
	protected View rightButton;
	protected RelativeLayout contentLayout;
	private RelativeLayout bodyLayout;
	protected View headerView;
	public View loadingView;
	public View emptyView;
	public View errorView;
	protected boolean loading = false;
	private TextView toastView;
	private View toastContainer;
	private Animation slideInAnim;
	private Animation slideOutAnim;
	boolean hasBackground = false;
    
    private Handler uiHandler;
    
    protected String getResString(int resId){
    	return this.context.getResources().getString(resId);
    }

    protected void showHeader() {
    	headerView.setVisibility(View.VISIBLE);
    	// The top padding is 50 dp converted to pixels; at a density of 2.0 that is 100 px.
    	contentLayout.setPadding(0, (int)(50 * DanmuViewManager.screenDensity), 0,0);
    }

    protected void hideHeader() {
    	// The header is hidden only when its top is at 0. The content padding is removed either
    	// way.
    	if (headerView.getTop() == 0) {
    		headerView.setVisibility(View.INVISIBLE);
    	}
    	contentLayout.setPadding(0, 0,0,0);
    }
    
    boolean pendingFlag = false;
	// A height change of more than 200 px at unchanged width means the soft keyboard was shown or hidden.
	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		Logger.debug("BaseMiddleView", "w : " + w + ", h: " + h);
		Logger.debug("BaseMiddleView", "ow : " + ow + ", oh: " + oh);
		// For example, a width of 1080 with the height going from 1920 to 1200 shrinks it by 720,
		// which is more than 200, so onKeyboardShown runs. Each hook is posted to run on a later
		// pass of the message loop, not inside onSizeChanged.
		if (h < oh && w == ow && oh - h > 200){
			this.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					onKeyboardShown();
				}
			}, 0);
		} else if (h > oh && w == ow && h - oh > 200) {
			this.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					onKeyboardHidden();
				}
			}, 0);
		}
	}

	protected void onKeyboardShown() {

	}

	protected void onKeyboardHidden() {

	}

	/**
	 * Overlay views go into the container view tc, not into the content area.
	 */
	protected void addOverlayView(View view) {
		ViewGroup layout = (ViewGroup) this.findViewById(R.id.tc);
		layout.addView(view);
	}
	@Override
	public void removeView(View view){
		try {
			// Views are removed from bodyLayout, not from this view's own children. Any exception
			// is printed and then dropped.
			bodyLayout.removeView(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void showErrorText(String text)
	{
		// This sets the error text and the background tg with the ew drawable, while showErrorView
		// uses k8.
		findViewById(R.id.tg).setBackgroundResource(R.drawable.ew);
		((TextView)findViewById(R.id.th)).setText(text);
		errorView.setVisibility(View.VISIBLE);
	}
	
	protected void setNoNetText(String text)
	{
		((TextView)findViewById(R.id.th)).setText(text);
	}
	
	protected void showRightIcon(){
		// The icon takes the place of the right text button.
		findViewById(R.id.st).setVisibility(View.GONE);
		findViewById(R.id.tr).setVisibility(View.VISIBLE);
	}
	
	protected void setRightIcon(int resId){
		findViewById(R.id.st).setVisibility(View.GONE);
		ImageView icon = (ImageView)findViewById(R.id.tr);
		icon.setImageResource(resId);
		icon.setVisibility(View.VISIBLE);
	}
	
	protected View addActionIcon(int resId, OnClickListener listener){
		ImageView icon = new ImageView(getContext());
		icon.setImageResource(resId);
		// Each icon is 40 dp wide and fills the height, with 8 dp of padding on each side. It is
		// inserted at index 0, so newer icons sit ahead of earlier ones.
		icon.setLayoutParams(new LinearLayout.LayoutParams((int)(40 * DanmuViewManager.screenDensity), -1));
		icon.setPadding((int)(8 * DanmuViewManager.screenDensity), 0, (int)(8 * DanmuViewManager.screenDensity), 0);
		icon.setOnClickListener(listener);
		((LinearLayout)findViewById(R.id.tq)).addView(icon, 0);
		return icon;
	}
}

/*
 * A confirm dialog shown as a full-screen floating window over the page that asked for it. The
 * constructor copies the title, text, button labels, listeners and cancel flags from DialogParams,
 * inflates the layout, and fills the views from those copies. Pressing either button first pops
 * the dialog through DanmuViewManager and then calls the matching listener, if there is one. The
 * back key closes the dialog only when backCancelable is set. Dismissal clears
 * DanmuViewManager.dialogShowing.
 */
package com.alnoVo.DanMuKu.View;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.DialogHelper;
import com.alnoVo.DanMuKu.Main.FloatWindowBase;

public class ConfirmDialogView extends FloatWindowBase {

	public String title;
	public CharSequence content;
	public String negativeText;
	public String positiveText;
	public boolean singleButton = false;
	public boolean backCancelable = true;
	public boolean showDivider = true;
	public boolean outsideCancelable = true;

    public View.OnClickListener negativeListener;
    public View.OnClickListener positiveListener;

	private TextView positiveButton;
	private TextView negativeButton;
	private TextView titleView;
	private TextView contentView;
	private Context context;
	private View divider;

	public ConfirmDialogView(Context context, DialogHelper.DialogParams dialogParams) {
		super(context, dialogParams);
		// Stacked over the page that asks, which stays live to act on the answer.
		isOverlay = true;
		this.context = context;
		this.title = dialogParams.title;
		this.content = dialogParams.content;
		this.negativeText = dialogParams.negativeText;
		this.positiveText = dialogParams.positiveText;
		this.singleButton = dialogParams.singleButton;
		this.negativeListener = dialogParams.negativeListener;
		this.positiveListener = dialogParams.positiveListener;
		this.showDivider = dialogParams.showDivider;
		this.backCancelable = dialogParams.backCancelable;
		this.outsideCancelable = dialogParams.outsideCancelable;

		// The inflate has to come before initViews, which looks up these views and writes the
		// copied fields into them.
		LayoutInflater.from(this.context).inflate(R.layout.di, this);
		initViews();
		initListeners();
		// The window params read outsideCancelable, so they are built only after the fields are
		// copied.
		this.initWindowParams();
	}

	private void initViews() {
		this.positiveButton = (TextView) findViewById(R.id.s6);
		this.negativeButton = (TextView) findViewById(R.id.s5);
		this.contentView = (TextView) findViewById(R.id.s4);
		this.titleView = (TextView) findViewById(R.id.s3);

		this.positiveButton.setText(this.positiveText);
		this.negativeButton.setText(this.negativeText);
		this.contentView.setText(this.content);
		this.titleView.setText(this.title);
		
		if(singleButton) {
			// In single-button mode the negative button and the view c6 are hidden, and the
			// positive button gets the i0 background.
			negativeButton.setVisibility(View.GONE);
			findViewById(R.id.c6).setVisibility(View.GONE);
			this.positiveButton.setBackgroundResource(R.drawable.i0);
			this.negativeButton.setBackgroundResource(R.drawable.i0);
		}
		
		this.divider = findViewById(R.id.c7);
		if (showDivider){
			divider.setVisibility(VISIBLE);
		} else {
			divider.setVisibility(GONE);
		}
	}

	private OnClickListener buttonListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// The dialog is popped before either listener runs. A tap on any other view with this
			// listener only pops it.
			DanmuViewManager.popView();
			switch (view.getId()) {
			case R.id.s5:
				if (negativeListener != null) {
					negativeListener.onClick(view);
				}
				break;
			case R.id.s6:
				if (positiveListener != null) {
					positiveListener.onClick(view);
				}
				break;
			}
		}
	};

	private void initListeners() {
		this.positiveButton.setOnClickListener(this.buttonListener);
		this.negativeButton.setOnClickListener(this.buttonListener);
	}

	private void closeDialog() {
		DanmuViewManager.popView();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// When backCancelable is false, every key event returns true here and none is passed on to
		// the child views.
		if (this.backCancelable) {
			if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
				closeDialog();
				return true;
			} else {
				return super.dispatchKeyEvent(event);
			}
		} else {
			return true;
		}
	}

	/**
	 * The views are filled once in the constructor, so these setters only change the fields, and
	 * calling them later leaves the text on screen unchanged.
	 */
	public void setmListener(View.OnClickListener listener) {
		this.negativeListener = listener;
	}

	public void setmTitleText(String titleText) {
		this.title = titleText;
	}

	public void setmContentText(String contentText) {
		this.content = contentText;
	}

	public void setmNegativeText(String negativeText) {
		this.negativeText = negativeText;
	}

	public void setmPositiveText(String positiveText) {
		this.positiveText = positiveText;
	}

	@Override
	public void onShow() {
	}

	@Override
	public void onDismiss() {
		DanmuViewManager.dialogShowing = false;
	}
	@Override
	public void initWindowParams(){
		setClickBlankType(5);
		// cancelOnTouchOutside follows the outsideCancelable flag from the params. A width and
		// height of -1 (MATCH_PARENT) make the window cover the whole screen.
		cancelOnTouchOutside = outsideCancelable;
		windowParams = new WindowManager.LayoutParams();
		windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		windowParams.format = 1;
		windowParams.gravity = Gravity.CENTER;
		windowParams.width = -1;
		windowParams.height = -1;
	}
	@Override
	public void updateLayout() {
		super.updateLayout();
	}
}

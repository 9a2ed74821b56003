/*
 * Overlay that switches between hidden, a loading spinner, and a message with an icon, tracked in
 * state as 1, 2 and 3. Each show or hide method only hides the child that the previous state left
 * visible, so state must always match what is on screen. The child views are looked up in
 * onFinishInflate, so the view must come from an inflated layout before any show call. Taps on the
 * overlay or on the retry text go to the ReloadListener: onReload if an error was shown, otherwise
 * onRetry when the retry text is tapped.
 */
package com.alnoVo.DanMuKu.View.Notification;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xmodlite.R;

public class LoadingStateView extends FrameLayout implements View.OnClickListener {

	/**
	 * onReload fires on the first tap after showError; onRetry fires when the retry text is tapped
	 * in any other case.
	 */
	public interface ReloadListener {
		void onReload();

		void onRetry();
	}

	private View loadingLayout;
	private View progressView;
	private TextView messageView;
	private TextView retryView;
	private ImageView iconView;
	private int state; // 0未初始化，1隐藏，2加载中，3显示提示
	private ReloadListener reloadListener;
	/**
	 * showError sets this flag, and showRetryButton or the next click clears it; onClick uses it
	 * to choose which callback runs.
	 */
	private boolean retryPending = false;

	public LoadingStateView(Context context) {
		super(context);
	}

	public LoadingStateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoadingStateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		loadingLayout = findViewById(R.id.o3);
		messageView = (TextView) findViewById(R.id.o5);
		retryView = (TextView) findViewById(R.id.o6);
		iconView = (ImageView) findViewById(R.id.o4);
		progressView = findViewById(R.id.o7);

		// The whole overlay listens for clicks, so after an error a tap anywhere on it triggers a
		// reload, not only a tap on the retry text.
		setOnClickListener(this);

		String text1 = getResources().getString(R.string.ek);
		String text2 = getResources().getString(R.string.ej);
		// Joins the two strings and styles only the first. For example, if text1 has 4 characters,
		// the underline and colour spans cover offsets 0 to 4 and text2 stays plain.
		String html = text1 + text2;
		SpannableString spannableString = new SpannableString(html);
		spannableString.setSpan(new UnderlineSpan(), 0, text1.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new ForegroundColorSpan(getResources()
				.getColor(R.color.e)), 0, text1.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		retryView.setText(spannableString);
		retryView.setOnClickListener(this);
		// The view starts hidden; every later transition assumes state begins at 1.
		state = 1;
		setVisibility(View.GONE);
	}

	public void setReloadListener(ReloadListener listener) {
		reloadListener = listener;
	}

	/**
	 * From hidden the whole view becomes visible; from loading the spinner is hidden first; if a
	 * message is already showing, only the text and icon change.
	 */
	public void showMessage(CharSequence message, int iconRes) {
		if (state == 1) {
			setVisibility(View.VISIBLE);
		} else if (state == 2){
			progressView.setVisibility(View.GONE);
		}
		state = 3;
		loadingLayout.setVisibility(View.VISIBLE);
		messageView.setText(message);
		iconView.setBackgroundResource(iconRes);
	}

	public void showMessageRes(int messageRes) {
		String message = getResources().getString(messageRes);
		showMessage(message, R.drawable.ew);
	}

	public void showMessageText(CharSequence messageText) {
		showMessage(messageText, R.drawable.ew);
	}

	/**
	 * This is the mirror of showMessage: it reveals the view or hides the message layout,
	 * depending on what was showing before.
	 */
	public void showLoading() {
		if (state == 1) {
			setVisibility(View.VISIBLE);
		} else if (state == 3) {
			loadingLayout.setVisibility(View.GONE);
		}

		state = 2;
		progressView.setVisibility(View.VISIBLE);
	}

	/**
	 * Sets the flag before showing the message, so the next tap calls onReload instead of onRetry.
	 */
	public void showError(int messageRes) {
		retryPending = true;
		showMessage(getResources().getString(messageRes), R.drawable.k8);
	}

	/**
	 * Clearing the flag here means the next tap on the retry text calls onRetry, not onReload.
	 */
	public void showRetryButton() {
		retryPending = false;
		retryView.setVisibility(View.VISIBLE);
	}

	public void hideRetryButton() {
		retryView.setVisibility(View.GONE);
	}

	/**
	 * Hides only the child that the current state shows. The state != 1 check means the call does
	 * nothing if the view is already hidden.
	 */
	public void hideAll() {
		if (state == 3) {
			loadingLayout.setVisibility(View.GONE);
		} else if (state == 2) {
			progressView.setVisibility(View.GONE);
		}

		if (state != 1) {
			state = 1;
			setVisibility(View.GONE);
		}
	}

	public boolean isShowing() {
		return state != 1;
	}

	@Override
	public void onClick(View v) {
		if (reloadListener != null) {
			if (retryPending) {
				retryPending = false;
				reloadListener.onReload();
			} else {
				// The view id matters only when no error is pending: a tap on the overlay itself
				// then does nothing.
				final int id = v.getId();
				if (id == R.id.o6) {
					reloadListener.onRetry();
				}
			}
		}
	}
}

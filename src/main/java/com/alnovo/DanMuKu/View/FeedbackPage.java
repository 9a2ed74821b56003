/*
 * Collects a feedback text and a contact string, keeps both as a draft in SharedPrefs between
 * visits, and posts them through ApiRequester. The constructor restores the draft, back saves it,
 * and the right action-bar button runs submitFeedback. progressView doubles as the in-flight flag.
 * It is shown before the request and hidden by feedbackHandler when the reply arrives; on success
 * that handler also wipes the draft and pops the page.
 */
package com.alnoVo.DanMuKu.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.proto.model.ForumProto;
import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.Utils.api.ApiRequester;
import com.garrofen.utils.NetworkUtils;
import com.garrofen.utils.StringUtils;
import com.garrofen.utils.prefs.SharedPrefs;

@SuppressLint({ "InflateParams", "HandlerLeak" }) public class FeedbackPage extends BaseMiddleView {

	private EditText feedbackContent;
	private EditText emailInput;
	private View progressView;
	
	public FeedbackPage(Context inContext, Object inData) {
		super(inContext, inData);

		setActionBarTitle(getResString(R.string.dr));
		showLeftButton();
		setActionBarRightText(getResString(R.string.kn));
		
		LayoutInflater li = LayoutInflater.from(inContext);
		View rootView = li.inflate(R.layout.ag, null);
		
		bindViews(rootView);
		// Runs after bindViews because it writes into the bound fields; it refills both fields
		// from the saved draft.
		onEmojiPanelClosed();
		
		addContentView(rootView);
	}
	
	private void bindViews(View rootView) {
		feedbackContent = (EditText) rootView.findViewById(R.id.g7);
		emailInput = (EditText) rootView.findViewById(R.id.g8);
        progressView = rootView.findViewById(R.id.aj);
	}
	
	private void onEmojiPanelClosed()
	{
		feedbackContent.setText(SharedPrefs.getString("feedback_content", "", SharedPrefs.DEFAULT_FILE));
		emailInput.setText(SharedPrefs.getString("FEEDBACK_EMAIL", "", SharedPrefs.DEFAULT_FILE));
	}
	
	@Override
	protected void onRightClick() {
		submitFeedback();
	}
	
	@Override
	protected void onClickBack() {
		// Saving before leaving lets the next FeedbackPage restore the typed text.
		SharedPrefs.putString("FEEDBACK_EMAIL", emailInput.getText().toString(), SharedPrefs.DEFAULT_FILE);
		SharedPrefs.putString("feedback_content", feedbackContent.getText().toString(), SharedPrefs.DEFAULT_FILE);
		super.onClickBack();
	}
	
	@SuppressLint("HandlerLeak")
	private void submitFeedback() {
		// Taps are ignored while progressView is visible, which is the span between the post and
		// feedbackHandler's reply.
		if (progressView.getVisibility() == View.GONE) {
			// Checks stop at the first failure, each with its own message: empty text, then text
			// under 30 by StringUtils.getTextLength (29 fails), then a contact passing neither
			// isEmail nor isQQ, then no network. Whitespace-only text counts as empty after trim.
			String content = feedbackContent.getText().toString().trim();
			if (content.equals("")) {
				enqueueInfoRes(R.string.dx);
			} else if (StringUtils.getTextLength(content) < 30) {
				enqueueInfoRes(R.string.dw);
			} else {
				String qq = emailInput.getText().toString().trim();
				if (StringUtils.isEmail(qq) || StringUtils.isQQ(qq)) {
					if (!NetworkUtils.isNetworkAvailable(context)) {
						enqueueInfoRes(R.string.eg);
					} else {
						progressView.setVisibility(View.VISIBLE);
						ApiRequester.postUserRequest(ForumProto.FeedbackType.XXFeedBackTypeNone,
								ForumProto.ProductId.PI_Xmodgames_DanMu, content, "", "", qq, "", "",
								new Handler() {
									public void handleMessage(Message msg) {
										super.handleMessage(msg);
										// A reply of 0 is turned into 100 and any other value into
										// 101 for feedbackHandler.
										if (msg.what == 0) {
											feedbackHandler.sendEmptyMessage(100);
										} else {
											feedbackHandler.sendEmptyMessage(101);
										}
									}
								});
					}
				} else {
					enqueueInfoRes(R.string.ds);
				}
			}
		}
	}

	private Handler feedbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Hiding progress on every reply re-enables submitting, so a failed send can be
			// retried.
			progressView.setVisibility(View.GONE);
			switch (msg.what) {
			case 100:
				SharedPrefs.putString("FEEDBACK_EMAIL", "", SharedPrefs.DEFAULT_FILE);
				SharedPrefs.putString("feedback_content", "", SharedPrefs.DEFAULT_FILE);
				showToastRes(R.string.e0);
				DanmuViewManager.popView();
				break;
			case 101:
				enqueueInfoRes(R.string.eg);
				break;
			}
		}
	};
	
}

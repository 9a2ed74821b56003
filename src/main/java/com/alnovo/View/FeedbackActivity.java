/*
 * Collects a feedback message and a contact, checks both, and posts them through ApiRequester
 * while a progress bar shows. The request's own handler forwards what 0 as 0 and any other result
 * as 1 to the activity's handler. On success that handler clears the inputs, shows a toast and
 * finishes; on failure it keeps them and shows a toast. Drafts outlive the activity in static
 * fields: onDestroy saves them and onStart restores and clears them.
 */
package com.alnoVo.View;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.proto.model.ForumProto;
import com.xmodlite.R;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.Utils.api.ApiRequester;
import com.alnoVo.View.Base.BaseActivity;
import com.garrofen.utils.StringUtils;
import com.garrofen.utils.ToastHelper;

public class FeedbackActivity extends BaseActivity {

	private Context context;
	/**
	 * Static, so a draft saved by one instance is restored by the next instance's onStart.
	 */
	private static String savedContent = "";
	private static String savedContact = "";
	private EditText contentInput;
	private EditText contactInput;
	private ProgressBar progressBar;

	/**
	 * Blocks a second post while one is in flight. Both handler outcomes reset it.
	 */
	private boolean isSending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.df);
		context = this;

		contentInput = (EditText) findViewById(R.id.c_);
		contactInput = (EditText) findViewById(R.id.rw);
		progressBar = (ProgressBar) findViewById(R.id.p9);
	}

	public void clickSend(View v) {

		if (isSending)
			return;

		// Reported before any check, so every tap not blocked by isSending is counted, rejected
		// ones included.
		EventTracker.reportFeedbackSend(context);

		String content = contentInput.getText().toString().trim();
		if (content.equals("")) {
			ToastHelper.show(this, getString(R.string.dx));
			return;
		} else if (StringUtils.getLength(content) < 30) {
			ToastHelper.show(this, getString(R.string.dw));
			return;
		}

		String contact = contactInput.getText().toString().trim();
		// The contact is accepted if either the email check or the phone check passes.
		if (!StringUtils.isEmail(contact) && !StringUtils.isPhoneNumber(contact)) {
			ToastHelper.show(this, getString(R.string.ds));
			return;
		}

		isSending = true;
		progressBar.setVisibility(View.VISIBLE);
		ApiRequester.postUserRequest(ForumProto.FeedbackType.XXFeedBackTypeNone,
				ForumProto.ProductId.PI_Xmodgames, content, "", "", contact, "", "", new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						if (msg.what == 0) {
							handler.sendEmptyMessage(0);
						} else {
							handler.sendEmptyMessage(1);
						}
					}
				});
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				isSending = false;
				progressBar.setVisibility(View.GONE);
				// The drafts and inputs are cleared so that the onDestroy following finish() saves
				// empty text and no draft is restored next time.
				savedContent = "";
				savedContact = "";
				contentInput.setText("");
				contactInput.setText("");
				showToast(context.getResources().getString(R.string.e0));
				finish();
				break;
			case 1:
				isSending = false;
				progressBar.setVisibility(View.GONE);
				showToast(context.getResources().getString(R.string.dz));
				break;
			}
		}
	};

	public void back(View view) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saves the trimmed text for onStart of the next instance to restore.
		savedContent = contentInput.getText().toString().trim();
		savedContact = contactInput.getText().toString().trim();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Each draft is restored once and then cleared, and the cursor is placed at the end of the
		// restored content.
		if (!savedContent.equals("")) {
			contentInput.setText(savedContent);
			contentInput.setSelection(savedContent.length());
			savedContent = "";
		}

		if (!savedContact.equals("")) {
			contactInput.setText(savedContact);
			savedContact = "";
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}

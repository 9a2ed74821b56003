/*
 * Static helpers that build custom-layout dialogs on an AlertDialog and wire each button to
 * dismiss the dialog first and then call the caller's optional listener. The two-button, input and
 * message variants post their work to a Handler on the context's main looper, so they may be
 * called from any thread. The other variants build the dialog on the calling thread.
 * showSimpleDialog and showAppInfoDialog delegate to showTwoButtonDialog, and showAppInfoDialog
 * also starts a download through ConnectionManager or opens a link when its positive button is
 * tapped.
 */
package com.alnoVo.DialogView;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.proto.model.AppProto;
import com.xmodlite.R;
import com.alnoVo.ad.ConnectionManager;
import com.alnoVo.database.FileManager;
import com.alnoVo.download.DownloadTask;
import com.garrofen.utils.common.FileHashUtils;

import java.io.IOException;

public class DialogHelper {

	/**
	 * Shows a title, a message and up to two buttons; a null context or null message returns
	 * without showing anything. Empty button texts keep the text the layout defines, and
	 * singleButton hides the negative button and the R.id.c6 view and swaps the positive button's
	 * background.
	 */
	public static void showTwoButtonDialog(final Context context,
																				 final String title,
																				 final String msg,
																				 final String defaultPosBtnText,
																				 final String defaultNegBtnText,
																				 final View.OnClickListener defaultPositiveOnClick,
																				 final View.OnClickListener defaultNegativeOnClick,
																				 final boolean singleButton, final boolean isCancleAble) {
		if (context == null || msg == null) {
			return;
		}
		// The anonymous Handler is bound to the main looper, and sendEmptyMessage(0) makes
		// handleMessage run there, so the views are built on the main thread even for a background
		// caller; the message content is never read.
		new Handler(context.getMainLooper()) {
			Dialog dialog;

			public void handleMessage(Message message) {

				dialog = new AlertDialog.Builder(context).create();
				// show() comes before setContentView because AlertDialog installs its own layout
				// when first shown; setting the content afterwards replaces that layout with
				// R.layout.q.
				dialog.show();
				dialog.setCancelable(isCancleAble);
				dialog.setCanceledOnTouchOutside(isCancleAble);
				dialog.setContentView(R.layout.q);

				TextView titleView = (TextView) dialog.findViewById(R.id.c7);
				TextView msgView = (TextView) dialog.findViewById(R.id.c_);
				TextView posBtn = (TextView) dialog.findViewById(R.id.cc);
				TextView negBtn = (TextView) dialog.findViewById(R.id.cb);

				titleView.setText(title);
				msgView.setText(msg);
				if (!TextUtils.isEmpty(defaultPosBtnText))
					posBtn.setText(defaultPosBtnText);
				if (!TextUtils.isEmpty(defaultNegBtnText))
					negBtn.setText(defaultNegBtnText);

				if (singleButton) {
					negBtn.setVisibility(View.GONE);
					dialog.findViewById(R.id.c6).setVisibility(View.GONE);
					posBtn.setBackgroundResource(R.drawable.hp);
				}

				posBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is closed before the listener runs, and a null listener just
						// closes it.
						dialog.dismiss();
						if (defaultPositiveOnClick != null)
							defaultPositiveOnClick.onClick(v);
					}
				});

				negBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (defaultNegativeOnClick != null)
							defaultNegativeOnClick.onClick(v);
					}
				});
			}
		}.sendEmptyMessage(0);
	}

	/**
	 * Builds its dialog directly on the calling thread, so it must be called from the UI thread;
	 * back press and outside touch both cancel it. When isFromUserApp is false the second button
	 * is hidden, leaving only a and c reachable.
	 */
	public static void showThreeButtonDialog(final Context context, boolean isFromUserApp, final View.OnClickListener a, final View.OnClickListener b, final View.OnClickListener c) {
		if (context == null || context == null) {
			return;
		}
		final Dialog dialog = new AlertDialog.Builder(context).create();
		dialog.show();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(R.layout.v);

		View btnA = dialog.findViewById(R.id.d2);
		View btnB = dialog.findViewById(R.id.d3);
		View btnC = dialog.findViewById(R.id.d4);

		Log.e("isFromUserApp", "" + isFromUserApp);
		if (!isFromUserApp) {
			btnB.setVisibility(View.GONE);
		}

		btnA.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (a != null)
					a.onClick(v);
			}
		});

		btnB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (b != null)
					b.onClick(v);
			}
		});

		btnC.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (c != null)
					c.onClick(v);
			}
		});
	}

	public static void showOneButtonDialog(final Context context, final View.OnClickListener listener) {
		if (context == null || context == null) {
			return;
		}
		final Dialog dialog = new AlertDialog.Builder(context).create();
		dialog.show();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(R.layout.y);

		dialog.findViewById(R.id.dh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null)
					listener.onClick(v);
			}
		});
	}

	/**
	 * Null button texts keep the layout's default positive text, and with a single button and
	 * cancelation disabled the user can leave only by tapping that button.
	 */
	public static void showSimpleDialog(final Context context, final String title, final String msg, final View.OnClickListener listener) {
		showTwoButtonDialog(context, title, msg, null, null, listener, null, true, false);
	}

	/**
	 * Back press and outside touch do not close it, so the R.id.cm button is the only way out; it
	 * runs on the calling thread.
	 */
	public static void showLockedDialog(final Context context, final View.OnClickListener listener) {
		if (context == null) {
			return;
		}
		final Dialog dialog = new AlertDialog.Builder(context).create();
		dialog.show();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.u);

		dialog.findViewById(R.id.cm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null)
					listener.onClick(v);
			}
		});
	}

	public static void showAltLockedDialog(Context context, final View.OnClickListener listener) {
		if (context == null) {
			return;
		}
		final Dialog dialog = new AlertDialog.Builder(context).create();
		dialog.show();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.s);

		dialog.findViewById(R.id.cm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null)
					listener.onClick(v);
			}
		});
	}

	/**
	 * Shows a text field under the message and hands the entered text to the positive listener;
	 * the negative button only dismisses and has no callback, and cancelation is left at the
	 * dialog default.
	 */
	public static void showInputDialog(final Context context, final String title, final String msg, final String defaultPosBtnText, final String defaultNegBtnText, final View.OnClickListener defaultPositiveOnClick, final String defaultInputText, final int maxInputLength) {
		if (context == null || msg == null) {
			return;
		}
		new Handler(context.getMainLooper()) {

			public void handleMessage(Message message) {

				final Dialog dialog = new AlertDialog.Builder(context).create();
				dialog.show();
				dialog.setContentView(R.layout.z);
				// Clearing FLAG_ALT_FOCUSABLE_IM lets the EditText in this dialog window take the
				// soft keyboard, and the soft input mode asks for the keyboard to show when the
				// window gains focus.
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

				TextView titleView = (TextView) dialog.findViewById(R.id.c7);
				TextView msgView = (TextView) dialog.findViewById(R.id.c_);
				TextView positiveBtn = (TextView) dialog.findViewById(R.id.cc);
				TextView negativeBtn = (TextView) dialog.findViewById(R.id.cb);

				final EditText inputEditText = (EditText) dialog.findViewById(R.id.di);

				if (defaultInputText != null) {
					inputEditText.setText(defaultInputText);
					inputEditText.setSelection(inputEditText.getText().length());
				}

				// Zero or a negative maxInputLength means no limit; with 20, input stops at 20
				// characters.
				if (maxInputLength > 0) {
					inputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxInputLength)});
				}

				titleView.setText(title);
				msgView.setText(msg);
				if (!TextUtils.isEmpty(defaultPosBtnText))
					positiveBtn.setText(defaultPosBtnText);
				if (!TextUtils.isEmpty(defaultNegBtnText))
					negativeBtn.setText(defaultNegBtnText);

				positiveBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						String text = inputEditText.getText().toString();
						// Blank input falls back to the default text; for example, typing only
						// spaces with default "abc" yields "abc".
						if (TextUtils.isEmpty(text.trim()) && defaultInputText != null) {
							text = defaultInputText;
						}
						dialog.dismiss();
						if (defaultPositiveOnClick != null) {
							// The trimmed result travels as the clicked view's tag, so the
							// listener reads it with v.getTag(); it is set only when a listener
							// exists.
							v.setTag(text.trim());
							defaultPositiveOnClick.onClick(v);
						}
					}
				});

				negativeBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						dialog.dismiss();
					}
				});
			}
		}.sendEmptyMessage(0);
	}

	/**
	 * Same as showTwoButtonDialog except that an empty or null title hides the title view instead
	 * of showing blank text.
	 */
	public static void showMessageDialog(final Context context, final String title, final String msg, final String defaultPosBtnText, final String defaultNegBtnText, final View.OnClickListener defaultPositiveOnClick, final View.OnClickListener defaultNegativeOnClick, final boolean singleButton, final boolean isCancleAble) {

		if (context == null || msg == null) {
			return;
		}

		new Handler(context.getMainLooper()) {
			Dialog dialog;

			public void handleMessage(Message message) {

				dialog = new AlertDialog.Builder(context).create();
				dialog.show();
				dialog.setCancelable(isCancleAble);
				dialog.setCanceledOnTouchOutside(isCancleAble);
				dialog.setContentView(R.layout.q);

				TextView titleView = (TextView) dialog.findViewById(R.id.c7);
				TextView msgView = (TextView) dialog.findViewById(R.id.c_);
				TextView posBtn = (TextView) dialog.findViewById(R.id.cc);
				TextView negBtn = (TextView) dialog.findViewById(R.id.cb);

				if (TextUtils.isEmpty(title)) {
					titleView.setVisibility(View.GONE);
				} else {
					titleView.setText(title);
				}

				msgView.setText(msg);
				if (!TextUtils.isEmpty(defaultPosBtnText))
					posBtn.setText(defaultPosBtnText);
				if (!TextUtils.isEmpty(defaultNegBtnText))
					negBtn.setText(defaultNegBtnText);

				if (singleButton) {
					negBtn.setVisibility(View.GONE);
					dialog.findViewById(R.id.c6).setVisibility(View.GONE);
					posBtn.setBackgroundResource(R.drawable.hp);
				}

				posBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (defaultPositiveOnClick != null)
							defaultPositiveOnClick.onClick(v);
					}
				});

				negBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (defaultNegativeOnClick != null)
							defaultNegativeOnClick.onClick(v);
					}
				});
			}
		}.sendEmptyMessage(0);
	}


	/**
	 * app must be non-null because its fields are read at once, and version is the message, so a
	 * null version shows nothing. When the detail has neither a file URL nor a link, the dialog
	 * becomes a single "Ok" button with no action; otherwise the positive button downloads or
	 * opens the app and then calls listener.
	 */
	public static void showAppInfoDialog(final Context context, final String version, final AppProto.AppDetail app,
																			 final View.OnClickListener listener) {
		boolean isDirectly;
		isDirectly = TextUtils.isEmpty(app.getSoftware().getDetail().getFile().getUrl()) && TextUtils.isEmpty(app.getSoftware().getDetail().getLink());
		String posBtnStr = isDirectly ? "Ok" : context.getString(R.string.dc);
		View.OnClickListener posListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A file URL takes precedence, and the link is opened only when no URL is present.
				if (!TextUtils.isEmpty(app.getSoftware().getDetail().getFile().getUrl())) {
					//if it is not in downloading, begin download
					String key = "";
					try {
						// The checksum of the URL string serves as the task key, so a second tap
						// for the same URL finds the registered task instead of adding another.
						key = String.valueOf(FileHashUtils.checksum(app.getSoftware().getDetail().getFile().getUrl()));
					} catch (IOException e) {
						e.printStackTrace();
					}
					// A FileManager record and a DownloadTask are created only for an unknown key,
					// but startTask is called with the key in both cases.
					if (!ConnectionManager.getTasks().containsKey(key)) {
						FileManager fileManager = new FileManager(context);
						fileManager.add(key, app);
						DownloadTask task = new DownloadTask(context, app.getSoftware());
						ConnectionManager.addTask(key, task);
					}
					ConnectionManager.startTask(key);
				} else {
					if (!TextUtils.isEmpty(app.getSoftware().getDetail().getLink())) {
						try {
							Uri packageUri = Uri.parse(app.getSoftware().getDetail().getLink());
							// ACTION_VIEW lets the system pick the handling app; a missing handler
							// or bad URI is caught and logged, and listener still runs.
							Intent packageIntent = new Intent(Intent.ACTION_VIEW, packageUri);
							context.startActivity(packageIntent);
						} catch (Exception e) {
							Log.e("DialogHelper", "Cannot open link", e);
						}
					}
				}
				if (listener != null)
					listener.onClick(v);
			}
		};
		showTwoButtonDialog(context, context.getString(R.string.ld),
				version, posBtnStr, context.getString(R.string.a8),
				isDirectly ? null : posListener, null,
				isDirectly, false);
	}

}

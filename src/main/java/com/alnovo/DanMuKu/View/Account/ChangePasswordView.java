/*
 * Changes the account password using three fields: the current password, the new one and its
 * confirmation. The action bar's right button runs onRightClick, which checks login and then the
 * inputs in a fixed order before calling AccountApi.changePassword. The callback only posts
 * messages to messageHandler, which hides the loading view and then shows success, a session
 * dialog or an error. While contentLoadingView is visible, further right clicks are ignored.
 */
package com.alnoVo.DanMuKu.View.Account;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.api.AccountApi;
import com.alnoVo.download.http.ResultCallback;
import com.garrofen.utils.StringUtils;
import com.garrofen.utils.keyboard.KeyboardUtils;

public class ChangePasswordView extends BaseMiddleView {
    private View contentLoadingView;
    private EditText passwordInput;
    private EditText newPasswordInput;
    private EditText confirmInput;

    public ChangePasswordView(Context context, Object bundle) {
        super(context, bundle);

        setActionBarTitle(getResString(R.string.ft));
        showLeftButton();
        setActionBarRightText(getResString(R.string.ki));

        View contentView = LayoutInflater.from(context).inflate(R.layout.al, null);
        initViews(contentView);
        addContentView(contentView);
    }

    private void initViews(View contentView) {
        passwordInput = (EditText) contentView.findViewById(R.id.go);
        newPasswordInput = (EditText) contentView.findViewById(R.id.gp);
        confirmInput = (EditText) contentView.findViewById(R.id.gq);
        contentLoadingView = contentView.findViewById(R.id.aj);

        // Touching this view hides the keyboard. Returning false lets the touch carry on to normal
        // handling.
        contentView.findViewById(R.id.fv).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                KeyboardUtils.hideKeyboard(context, view);
                return false;
            }
        });
    }

    @Override
    protected void onRightClick() {
        // A visible loading view means a request is still running.
        if (contentLoadingView.getVisibility() == VISIBLE) return;

        boolean isLoggedIn = AccountStore.isLoggedIn(context);
        // A user who is not logged in gets the login dialog, and no input is checked.
        if (!isLoggedIn) {
            DanmuViewManager.showLoginDialog();
            return;
        }

        String oldPwd = passwordInput.getText().toString().trim();
        String newPwd = newPasswordInput.getText().toString().trim();
        String ensurePwd = confirmInput.getText().toString().trim();

        // The first failing check decides the message. For example, a valid old password with new
        // password "abc" that fails isValidPassword shows mr. Two valid new entries that differ
        // show mk.
        if (TextUtils.isEmpty(oldPwd)) {
            enqueueInfoRes(R.string.mq);
        } else if (!StringUtils.isValidPassword(oldPwd)) {
            enqueueInfoRes(R.string.mp);
        } else if (TextUtils.isEmpty(newPwd)) {
            enqueueInfoRes(R.string.ml);
        } else if (!StringUtils.isValidPassword(newPwd)) {
            enqueueInfoRes(R.string.mr);
        } else if (TextUtils.isEmpty(ensurePwd)) {
            enqueueInfoRes(R.string.m4);
        } else if (!StringUtils.isValidPassword(ensurePwd) || !newPwd.equals(ensurePwd)) {
            enqueueInfoRes(R.string.mk);
        } else {
            // The loading view stays up until messageHandler receives a result.
            contentLoadingView.setVisibility(VISIBLE);
            AccountApi.changePassword(context, oldPwd, newPwd, new ResultCallback() {
                @Override
                public void onSuccess(int i, Object data) {
                    // A nonzero code in onSuccess is handled like a failure.
                    if (i == 0) {
                        messageHandler.sendEmptyMessage(0);
                    } else {
                        messageHandler.obtainMessage(-1, i).sendToTarget();
                    }
                }

                @Override
                public void onCancel() {
                    messageHandler.sendEmptyMessage(408);
                }

                @Override
                public void onFailure(int i, Object data) {
                    messageHandler.obtainMessage(-1, i).sendToTarget();
                }
            });
        }
    }

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Hidden for every message, so the form can be retried after any outcome.
            contentLoadingView.setVisibility(GONE);
            switch (msg.what) {
                // On success a toast is shown and this view is popped.
                case 0:
                    showToastRes(R.string.m3);
                    DanmuViewManager.popView();
                    break;

                case 408:
                    enqueueInfoRes(R.string.eg);
                    break;

                case -1:
                    int errorCode = (Integer) msg.obj;
                    switch (errorCode) {
                        // Both codes show the session dialog, and its button pops this view.
                        case 1002:
                        case 1004:
                            DanmuViewManager.showSessionDialog(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    DanmuViewManager.popView();
                                }
                            });
                            break;

                        // Shows the same message as an old password that fails local validation.
                        case 1026:
                            enqueueInfoRes(R.string.mp);
                            break;
                        default:
                            // Other codes show the mu text followed by the code, for example "<mu
                            // text> 1030".
                            enqueueInfo(getResString(R.string.mu) + " " + errorCode);
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };
}

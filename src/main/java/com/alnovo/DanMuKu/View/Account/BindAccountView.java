/*
 * Binds a phone number to the account: a form takes the number, and a separate layout replaces it
 * after success. submit validates the input and calls AccountApi.bindPhone. The callback only
 * posts messages to messageHandler, which hides the loading view and then shows success or a
 * message for the outcome. The visibility of contentLoadingView serves as the in-flight marker
 * that blocks a second submission.
 */
package com.alnoVo.DanMuKu.View.Account;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.Utils.api.AccountApi;
import com.alnoVo.download.http.ResultCallback;
import com.garrofen.utils.StringUtils;
import com.garrofen.utils.keyboard.KeyboardUtils;

public class BindAccountView extends BaseMiddleView {
    private View contentLoadingView;
    private EditText phoneInput;
    private View formLayout;
    private View successLayout;
    private View submitButton;
    private TextView noticeText;
    private boolean dismissed;

    public BindAccountView(Context context, Object bundle) {
        super(context, bundle);

        setActionBarTitle(getResString(R.string.ff));
        showLeftButton();
        hideRightButtons();

        View contentView = LayoutInflater.from(context).inflate(R.layout.ah, null);
        initViews(contentView);
        addContentView(contentView);
    }

    private void initViews(View contentView) {
        phoneInput = (EditText) contentView.findViewById(R.id.g_);
        formLayout = contentView.findViewById(R.id.g9);
        successLayout = contentView.findViewById(R.id.gb);
        submitButton = contentView.findViewById(R.id.ga);
        noticeText = (TextView) contentView.findViewById(R.id.gc);
        // Built as HTML so that the second string shows in a blue font followed by a period.
        String notice = getResString(R.string.f6) + " "
                + "<font color='#2b98de'>" + getResString(R.string.qr) + ".</font>";
        noticeText.setText(Html.fromHtml(notice));
        contentLoadingView = contentView.findViewById(R.id.aj);

        // Opens on the form, with the success layout hidden.
        formLayout.setVisibility(VISIBLE);
        successLayout.setVisibility(GONE);

        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        dismissed = true;
    }

    private void submit() {
        // A visible loading view means a request is still running, so the tap is ignored.
        if (contentLoadingView.getVisibility() == VISIBLE) {
            return;
        }

        // The keyboard is hidden on every attempt, including ones that then fail validation.
        KeyboardUtils.hideKeyboard(context, phoneInput);

        String phone = phoneInput.getText().toString().trim();
        // An empty input shows m_, and a non-empty input that fails isPhoneNumber shows m7. Only a
        // valid number shows the loading view and sends the request.
        if (!TextUtils.isEmpty(phone)) {
            if (StringUtils.isPhoneNumber(phone)) {
                contentLoadingView.setVisibility(VISIBLE);
                // The callback touches no views. Each outcome becomes a message, so views change
                // in handleMessage on the thread that created the view.
                AccountApi.bindPhone(context, phone, new ResultCallback() {
                    @Override
                    public void onSuccess(int i, Object data) {
                        // A nonzero code in onSuccess is posted like a failure, with the code
                        // boxed as the message object.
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
            } else {
                enqueueInfoRes(R.string.m7);
            }
        } else {
            enqueueInfoRes(R.string.m_);
        }
    }

    /**
     * The loading view is hidden for every message, so the form can be submitted again after any
     * outcome. what 0 means success, 408 a cancelled request, and -1 an error whose code is
     * carried in obj.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            contentLoadingView.setVisibility(GONE);
            switch (msg.what) {
                case 0:
                    showSuccess();
                    break;

                case 408:
                    enqueueInfoRes(R.string.eg);
                    break;

                case -1:
                    // The Integer boxed by obtainMessage(-1, i). For example, onFailure(1006)
                    // posts -1 with 1006 and shows m9.
                    int errorCode = (Integer) msg.obj;
                    switch (errorCode) {
                        case 1006:
                            enqueueInfoRes(R.string.m9);
                            break;
                        case 1028:
                            enqueueInfoRes(R.string.m8);
                            break;
                        // Any code other than 1006 or 1028 gets the generic b8 text.
                        default:
                            enqueueInfo(getResString(R.string.b8));
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The form is hidden and the success layout is shown in its place.
     */
    private void showSuccess() {
        formLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.VISIBLE);
    }

}

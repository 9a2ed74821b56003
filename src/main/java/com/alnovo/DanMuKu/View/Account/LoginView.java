/*
 * A vertical form of two single-line fields and a button is built once in the constructor. The
 * button runs login(), which checks both fields, shows the loading state and hands the name and
 * password to AccountApi.login. Each of the three callbacks posts its work back to the view. That
 * work first hides the loading state, then either leaves the view and tells the waiting views, or
 * shows a message and keeps the form for another try.
 */
package com.alnoVo.DanMuKu.View.Account;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.ActionDispatcher;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.api.AccountApi;
import com.alnoVo.download.http.ResultCallback;

/**
 * The overlay's login (tag 1801; its data says whether the last user name is filled in): a user
 * name and a password, both needed. A login tells the waiting views (message 1010) and returns to
 * the page that asked.
 */
public class LoginView extends BaseMiddleView {

    private final EditText userName;
    private final EditText password;

    public LoginView(Context context, Object data) {
        super(context, data);
        setActionBarTitle(getResString(R.string.hu));
        hideRightButtons();
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        userName = new EditText(context);
        userName.setHint(R.string.login_user_name);
        userName.setSingleLine();
        // Boolean.TRUE.equals is false for null or any data that is not a Boolean, so the name
        // field then starts empty.
        if (Boolean.TRUE.equals(data)) {
            userName.setText(AccountStore.getLastUserName());
        }
        password = new EditText(context);
        password.setHint(R.string.login_password);
        password.setSingleLine();
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button login = new Button(context);
        login.setText(R.string.hu);
        login.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        form.addView(userName);
        form.addView(password);
        form.addView(login);
        addContentView(form);
    }

    private void login() {
        // Only the name is trimmed: a name of spaces alone counts as empty, while spaces in a
        // password are kept and sent.
        String name = userName.getText().toString().trim();
        String secret = password.getText().toString();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(secret)) {
            enqueueInfoRes(R.string.login_empty);
            return;
        }
        // The loading state shown here is hidden again on each of the three callback paths.
        showLoading();
        AccountApi.login(context, name, secret, new ResultCallback() {
            @Override
            public void onSuccess(int code, Object data) {
                // The UI work is posted to the view rather than done inside the callback.
                post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        // The view leaves the stack before 1010 is dispatched, so the page that
                        // asked is on top again when the waiting views are told.
                        DanmuViewManager.popView();
                        ActionDispatcher.getInstance().dispatch(1010);
                    }
                });
            }

            @Override
            public void onFailure(int code, Object data) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        enqueueErrorRes(R.string.login_refused);
                    }
                });
            }

            @Override
            public void onCancel() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        // A cancelled request is shown as information, not as an error.
                        enqueueInfoRes(R.string.ae);
                    }
                });
            }
        });
    }
}

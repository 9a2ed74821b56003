/*
 * Small centered system-alert window showing an underlined support address. Tapping the address
 * starts an email through MailUtils with a subject from a string resource and empty remaining
 * fields, then closes the window. The back key closes it directly.
 */
package com.alnoVo.DanMuKu.View;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.FloatWindowBase;
import com.alnoVo.DanMuKu.Tool.MailUtils;

/**
 * 
 * 邮件反馈界面
 *
 */
public class SupportEmailView extends FloatWindowBase{

    private TextView supportEmail;
    private Context context;
    public SupportEmailView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.ei, this);

        supportEmail = (TextView) findViewById(R.id.fy);
        // Html.fromHtml turns the u tag into an underline span so the text reads as a link.
        supportEmail.setText(Html.fromHtml("<u>support@mail.example</u>"));
        supportEmail.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                MailUtils.sendMail(context,
                        getResources().getString(R.string.qr), "",
                        "");
                dismiss();
            }
        });
    }

    /**
     * Width and height are left at the WindowManager.LayoutParams defaults, which are
     * MATCH_PARENT.
     */
    @Override
    public void initWindowParams() {
        windowParams = new WindowManager.LayoutParams();
        windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        windowParams.format = 1;
        windowParams.gravity = Gravity.CENTER;
    }

    @Override
    public void onShow() {

    }

    @Override
    public void onDismiss() {
    }

    /**
     * The back key's down event dismisses at once, with no exit animation; other keys go to the
     * superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            dismiss();
            result = true;
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }
}

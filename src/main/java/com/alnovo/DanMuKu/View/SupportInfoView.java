/*
 * Same support window as the email view, using a different layout: tapping the underlined address
 * starts a mail through MailUtils and dismisses. It also holds an optional background bitmap,
 * which it recycles on dismissal.
 */
package com.alnoVo.DanMuKu.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
public class SupportInfoView extends FloatWindowBase{

    private Context context;
    /**
     * Freed in onDismiss; null means there is nothing to free.
     */
    private BitmapDrawable backgroundImage;
    private TextView supportEmail;

    public SupportInfoView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.er, this);
        supportEmail = (TextView) findViewById(R.id.fy);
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

    /**
     * The isRecycled check keeps a bitmap from being recycled twice. Nulling the field makes a
     * second dismissal skip the block.
     */
    @Override
    public void onDismiss() {
        if (backgroundImage != null) {
            Bitmap bitmap = backgroundImage.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            backgroundImage = null;
        }

    }

    /**
     * The back key's down event dismisses; other keys go to the superclass.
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

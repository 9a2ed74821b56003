/*
 * Floating window that shows a caller-supplied view centred inside an inflated RelativeLayout.
 * Tapping the background first tries to hide the soft keyboard and dismisses the window only when
 * hideSoftInput returns false. A back-key press dismisses the window. Dismissal removes the hosted
 * view from the layout, so the same view can be placed in a new window later.
 */
package com.alnoVo.DanMuKu.View;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.FloatWindowBase;
import com.garrofen.utils.keyboard.KeyboardUtils;

public class FloatContentView extends FloatWindowBase
{
    RelativeLayout contentLayout;

    public FloatContentView(Context context, View view)
    {
        super(context, view);

        LayoutInflater.from(context).inflate(R.layout.ej, this);

        contentLayout = (RelativeLayout) findViewById(R.id.sw);
        contentLayout.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // A true result from hideSoftInput leaves the window open; only a false result
                // dismisses it.
                if (!KeyboardUtils.hideSoftInput(FloatContentView.this.context, FloatContentView.this))
                {
                    dismiss();
                }
            }
        });

        contentLayout.setGravity(Gravity.CENTER);
        try
        {
            contentLayout.addView(view);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            // The view may still be attached to an old parent; detach it and retry
            try
            {
                // If the old parent is not a RelativeLayout, or is null, the exception is caught
                // here and the second addView is still attempted.
                RelativeLayout layout = (RelativeLayout) view.getParent();
                layout.removeAllViews();
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }

            try
            {
                contentLayout.addView(view);
            }
            catch (Exception e3)
            {
                e3.printStackTrace();
            }
        }
    }

    @Override
    public void initWindowParams()
    {
        // Stores the parameters in the base class's windowParams; fields not set here keep the
        // WindowManager.LayoutParams defaults.
        WindowManager.LayoutParams layoutParams = windowParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.CENTER;
    }

    @Override
    public void onShow()
    {

    }

    @Override
    public void onDismiss()
    {
        // Detaching the hosted view leaves it without a parent, so a later FloatContentView can
        // add it without the retry path.
        contentLayout.removeAllViews();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean result = false;
        // Only the DOWN event of the back key is consumed here; the back key's UP event and every
        // other key go to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            dismiss();
            result = true;
        } else
        {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }
}

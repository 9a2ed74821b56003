/*
 * Gives every screen built on it a one-call way to show a short toast message.
 */
package com.alnoVo.View.Base;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

/**
 * Base of the app's screens.
 */
public abstract class BaseActivity extends FragmentActivity {

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}

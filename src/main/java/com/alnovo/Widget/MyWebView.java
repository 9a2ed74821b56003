/*
 * A plain WebView subclass that adds two static flags for scripts and images; they are shared by
 * every instance and start as false.
 */
package com.alnoVo.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MyWebView extends WebView {

    public static boolean scriptsEnabled = false;
    public static boolean imagesEnabled = false;

    public MyWebView(Context context) {
        super(context);
    }

    public MyWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}

package com.alnoVo.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text button of an app row that carries the package and name of the app it acts on, so a click
 * reads the app last bound to a recycled row.
 */
public class MyTextView extends TextView {

    private String packageName;
    private String appName;

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}

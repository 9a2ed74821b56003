package com.alnoVo.Utils;

import android.app.Activity;
import android.view.WindowManager;

public class ActivityHelper {

    /** Shows the activity full screen, without the status bar. */
    public static void init(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}

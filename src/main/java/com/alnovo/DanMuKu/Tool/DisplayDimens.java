package com.alnoVo.DanMuKu.Tool;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/**
 * The screen's size and the size of the overlay's panels on it: nine tenths of the short side
 * high, four thirds of that wide, and never wider than nine tenths of the screen.
 */
public class DisplayDimens {

    public static int screenWidth;
    public static int screenHeight;
    public static int contentWidth;
    public static int contentHeight;

    /** Measures the screen and gives the panel view the content size. */
    public static void adaptLayout(Context context, View panel) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        contentHeight = Math.min(screenWidth, screenHeight) * 9 / 10;
        contentWidth = Math.min(contentHeight * 4 / 3, screenWidth * 9 / 10);
        if (panel == null) {
            return;
        }
        ViewGroup.LayoutParams params = panel.getLayoutParams();
        if (params != null) {
            params.width = contentWidth;
            params.height = contentHeight;
            panel.setLayoutParams(params);
        }
    }
}

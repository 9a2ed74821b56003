/*
 * Tests whether a view is visible and its bounds fit within the display's pixel size.
 */
package com.alnoVo.Utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

public class ViewUtils {

    /** True when view is shown and lies wholly within the screen. */
    public static boolean isShownOnScreen(Context context, View view) {
        if (view == null || !view.isShown()) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // On a 1080-wide screen, a 200-wide view at x 900 ends at 1100 and fails; a view partly
        // off the top has a negative y and also fails.
        return location[0] >= 0 && location[1] >= 0 && location[0] + view.getWidth() <= metrics.widthPixels
                && location[1] + view.getHeight() <= metrics.heightPixels;
    }
}

/*
 * A RelativeLayout that reports each of its size changes to one listener, sorting them as reduced
 * or restored by height alone.
 */
package com.alnoVo.Widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ResizeLayout extends RelativeLayout {

    SizeChangeListener sizeChangeListener;

    public ResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public ResizeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Any change other than a height decrease is reported as restored: a width-only change, a
     * height increase, and the first layout, where oldh is 0. Example: 1800 to 1100 reports
     * reduced, and 1100 to 1800 reports restored.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (sizeChangeListener != null) {
            // 大小减小
            if (h < oldh) {
                sizeChangeListener.onSizeReduced();
            }
            // 大小恢复
            else {
                sizeChangeListener.onSizeRestored();
            }
        }
    }

    /**
     * Only one listener is kept; a later call replaces it, and null stops reporting.
     */
    public void setSizeChangeListener(SizeChangeListener changeListener) {
        sizeChangeListener = changeListener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    public interface SizeChangeListener {
        void onSizeReduced();

        void onSizeRestored();
    }

}

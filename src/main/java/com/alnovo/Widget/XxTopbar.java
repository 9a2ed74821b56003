/*
 * Builds a horizontal bar with a square button at each end and a single-line title filling the
 * space between. Both buttons exist from construction but stay invisible until setLeftButton or
 * setRightButton gives one an icon and a click listener.
 */
package com.alnoVo.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Title bar: an optional button at each end and the title between them. A button shows once it
 * is given an icon and a click action.
 */
public class XxTopbar extends LinearLayout {

    private final ImageView leftButton;
    private final ImageView rightButton;
    private final TextView titleView;

    public XxTopbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Each button is 48 dp square, converted to pixels.
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        leftButton = addButton(size);
        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setSingleLine();
        // Weight 1 with width 0 lets the title take all the width the two buttons leave.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Added after the title, this button sits at the right end.
        rightButton = addButton(size);
    }

    private ImageView addButton(int size) {
        ImageView button = new ImageView(getContext());
        button.setScaleType(ImageView.ScaleType.CENTER);
        // INVISIBLE rather than GONE keeps the button's space, so the title does not shift when a
        // button appears.
        button.setVisibility(INVISIBLE);
        addView(button, new LayoutParams(size, size));
        return button;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setLeftButton(int icon, OnClickListener listener) {
        setButton(leftButton, icon, listener);
    }

    public void setRightButton(int icon, OnClickListener listener) {
        setButton(rightButton, icon, listener);
    }

    private void setButton(ImageView button, int icon, OnClickListener listener) {
        button.setImageResource(icon);
        button.setOnClickListener(listener);
        button.setVisibility(VISIBLE);
    }
}

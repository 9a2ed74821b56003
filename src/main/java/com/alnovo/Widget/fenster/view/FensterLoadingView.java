/*
 * A FrameLayout that fills itself from a layout resource once XML inflation completes, so its XML
 * declaration needs no children of its own.
 */
package com.alnoVo.Widget.fenster.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.xmodlite.R;

public class FensterLoadingView extends FrameLayout {

    public FensterLoadingView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public FensterLoadingView(Context context, AttributeSet attr, int i) {
        super(context, attr, i);
    }

    @Override
    protected void onFinishInflate() {
        // Passing this view as the root attaches the inflated content as its child.
        LayoutInflater
                .from(getContext())
                .inflate(R.layout.e3, this);
    }
}

package com.alnoVo.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Label that switches a list between normal mode and edit mode; it names the mode a click turns
 * on.
 */
public class EditSwitch extends TextView {

    private boolean normalMode = true;

    public EditSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Edit");
    }

    public void toggle() {
        normalMode = !normalMode;
        setText(normalMode ? "Edit" : "Done");
    }

    public boolean isNormalMode() {
        return normalMode;
    }
}

package com.alnoVo.DanMuKu.Tool;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps an input at most maxLength characters: what a change puts beyond the limit is cut from the
 * end of the inserted text, the cursor stays where the cut was, and the OnTextClearedListener is
 * told (the chat shows a hint then). Subclasses that override the TextWatcher methods call super.
 */
public class DelayTextWatcher implements TextWatcher {
    private EditText editText;
    private int maxLength;
    private int insertStart;
    private int insertCount;
    private OnTextClearedListener textClearedListener;
    private boolean cutting = false;

    public DelayTextWatcher(EditText editText, int maxLength) {
        this.editText = editText;
        this.maxLength = maxLength;
    }

    public void setOnTextClearedListener(OnTextClearedListener listener) {
        textClearedListener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        insertStart = start;
        insertCount = count;
    }

    @Override
    public void afterTextChanged(Editable s) {
        int excess = s.length() - maxLength;
        // The cut calls the watchers again from inside delete; those calls leave it alone.
        if (cutting || excess <= 0) {
            return;
        }
        int end = Math.min(insertStart + insertCount, s.length());
        int start = Math.max(end - excess, 0);
        cutting = true;
        try {
            s.delete(start, end);
            if (s.length() > maxLength) {
                s.delete(maxLength, s.length());
            }
        } finally {
            cutting = false;
        }
        if (editText.getText() == s) {
            editText.setSelection(Math.min(start, s.length()));
        }
        if (textClearedListener != null) {
            textClearedListener.onTextCleared();
        }
    }

    public interface OnTextClearedListener {
        void onTextCleared();
    }
}

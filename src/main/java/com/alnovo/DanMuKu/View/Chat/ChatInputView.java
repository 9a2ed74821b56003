/*
 * Chat input bar with an edit field, a send button, a picture button and a toggle that swaps the
 * soft keyboard for an expression panel supplied by bindExpression. Touches, sends and button taps
 * are reported to one InputListener, whose return value from onSendText decides whether the field
 * is cleared. The expressionShown flag records which panel should be open: showExpression and
 * showKeyboard flip it at once and apply the delayed half of the switch only if the flag still
 * agrees 200ms later. bindExpression must be called before any panel method, since they all touch
 * expressionPanel.
 */
package com.alnoVo.DanMuKu.View.Chat;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Tool.DelayTextWatcher;
import com.alnoVo.DanMuKu.Widget.ExpressionView;
import com.alnoVo.Utils.AccountStore;
import com.garrofen.utils.EmojiUtils;
import com.garrofen.utils.keyboard.KeyboardUtils;

public class ChatInputView extends LinearLayout implements View.OnClickListener {
    private View picChooseButton;
    private ImageView expressionToggle;
    private EditText editText;
    private TextView sendButton;
    private ExpressionView expressionView;
    private View expressionPanel;
    private Handler handler;
    private boolean expressionShown = false;
    private InputListener inputListener;


    public ChatInputView(Context context) {
        super(context);
    }

    public ChatInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (!AccountStore.isLoggedIn(getContext())) {
                DanmuViewManager.showLoginDialog();
                return false;
            }
            if (inputListener != null) {
                inputListener.onInputTouched();
            }

            // Touching the edit field while the expression panel is up switches back to the
            // keyboard.
            if (expressionShown) {
                editText.getHitRect(hitRect);
                if (hitRect.contains((int) ev.getX(), (int) ev.getY())) {
                    // 当前处于表情面板展示状态, 并且触摸点落在 editText 中, 需要为 editText 获取焦点
                    showKeyboard();
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Reused for each hit test so no Rect is allocated per touch.
     */
    private Rect hitRect = new Rect();

    /**
     * Runs from onFinishInflate, once the child views exist; the picture button starts hidden
     * because expressionShown is still false here.
     */
    private void initViews() {
        picChooseButton = findViewById(R.id.er);
        expressionToggle = (ImageView) findViewById(R.id.es);
        editText = (EditText) findViewById(R.id.et);
        sendButton = (TextView) findViewById(R.id.eu);
        handler = new Handler();

        picChooseButton.setOnClickListener(this);
        expressionToggle.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        // The watcher also recolors the send button, c4 when the field is empty and az otherwise,
        // and reports clearing through onHintRequested.
        DelayTextWatcher senderButtonWatcher = new DelayTextWatcher(editText, 500) {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only inserts longer than four characters, such as a paste, are scanned, so
                // typing single characters skips the check.
                if (count > 4) {
                    // Larger inserts containing emoji codes are replaced by emoji spans
                    CharSequence clip = s.subSequence(start, start + count);
                    if (EmojiUtils.containsEmoji(clip)) {
                        // The watcher is detached while replacing, otherwise the replacement would
                        // call this method again for the inserted span.
                        editText.removeTextChangedListener(this);
                        SpannableString ss = EmojiUtils.toEmojiSpannable(getContext(), clip.toString());
                        editText.getEditableText().replace(start, start + count, ss);
                        editText.addTextChangedListener(this);
                    }
                }

                super.onTextChanged(s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                if (s.length() == 0) {
                    sendButton.setTextColor(getResources().getColor(R.color.c4));
                } else {
                    sendButton.setTextColor(getResources().getColor(R.color.az));
                }
            }
        };

        senderButtonWatcher.setOnTextClearedListener(new DelayTextWatcher.OnTextClearedListener() {
            @Override
            public void onTextCleared() {
                if (inputListener != null) {
                    inputListener.onHintRequested();
                }
            }
        });

        editText.addTextChangedListener(senderButtonWatcher);

        setPicChooseEnabled(expressionShown);
    }

    /**
     * Links the expression view to the edit field so selections are written into it.
     */
    public void bindExpression(ExpressionView expressionView, View expressionPanel) {
        this.expressionView = expressionView;
        this.expressionView.setInputText(editText);
        this.expressionPanel = expressionPanel;
    }

    public void setPicChooseEnabled(boolean enabled) {
        if (enabled) {
            picChooseButton.setVisibility(VISIBLE);
        } else {
            picChooseButton.setVisibility(GONE);
        }
    }

    public String getEditTextStr() {
        return editText.getText().toString();
    }

    /**
     * Clears the field and then appends, replacing any existing content.
     */
    public void setText(CharSequence text) {
        editText.setText("");
        editText.append(text);
    }

    @Override
    public void onClick(View view) {
        if (view == picChooseButton) {
            hideInputPanels();
            if (inputListener != null) {
                inputListener.onMoreClicked();
            }
        } else if (view == expressionToggle) {
            if (expressionShown) {
                showKeyboard();
            } else {
                showExpression();
            }
            if (inputListener != null) {
                inputListener.onExpressionToggled(expressionShown);
            }
        } else if (view == sendButton) {
            if (inputListener != null) {
                // The field is cleared only when the listener reports it handled the text.
                boolean processed = inputListener.onSendText(editText.getText());
                if (processed) {
                    editText.setText("");
                }
            }
        }
    }

    /**
     * Returns true when something was closed, letting callers consume back. Because of ||, the
     * keyboard is only asked to close when the expression panel was not showing; either way the
     * flag is reset and the panel hidden.
     */
    public boolean hideInputPanels() {
        boolean shouldEat = expressionShown || KeyboardUtils.closeKeyboard(getContext(), editText);
        expressionShown = false;
        expressionToggle.setImageResource(R.drawable.ed);
        expressionPanel.setVisibility(GONE);
        return shouldEat;
    }

    /**
     * The keyboard is hidden now and the panel appears 200ms later, only if showKeyboard or
     * hideInputPanels has not run in between.
     */
    public void showExpression() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (expressionShown) {
                    expressionPanel.setVisibility(VISIBLE);
                }
            }
        }, 200);
        expressionShown = true;
        expressionToggle.setImageResource(R.drawable.ee);
        KeyboardUtils.hideKeyboard(getContext(), editText);
    }

    /**
     * Hides the panel at once and opens the keyboard 200ms later unless showExpression has been
     * called meanwhile.
     */
    public void showKeyboard() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!expressionShown) {
                    KeyboardUtils.openKeyboard(getContext(), editText);
                }
            }
        }, 200);
        expressionShown = false;
        expressionToggle.setImageResource(R.drawable.ed);
        expressionPanel.setVisibility(GONE);
    }

    public void setOnInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public interface InputListener {
        void onInputTouched();

        boolean onSendText(CharSequence text);

        void onExpressionToggled(boolean expressionShown);

        void onMoreClicked();

        void onHintRequested();
    }
}

package com.alnoVo.DanMuKu.Main;

import android.content.Context;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A window of the in-game overlay. ViewFactory builds it for a tag, and DanmuViewManager adds it
 * to the WindowManager with windowParams, in a window of its own or in the shared container.
 * initWindowParams builds windowParams while the constructor runs; DanmuViewManager reports the
 * rest of the window's life through onAdded, onRemoved, onRestore, onCovered and onUncovered.
 */
public abstract class FloatWindowBase extends FrameLayout {

    public WindowManager.LayoutParams windowParams;
    protected Context context;

    /** An overlay is stacked over the window below it, which stays on screen. */
    public boolean isOverlay = false;
    /** The same instance is put back when the windows are rebuilt on rotation. */
    public boolean keepOnRebuild = false;
    public boolean initialized = false;
    public boolean hidden = false;
    public boolean hideWhileRecording = false;
    /** A tap on the window's blank area closes it. */
    public boolean cancelOnTouchOutside = false;
    public boolean inputEnabled = false;
    /** The window covers the whole screen (each page wrote it under its own name). */
    public boolean coverScreen = false, fillScreen = false, fullScreen = false;
    /** The window is half the screen high. */
    public boolean halfScreenHeight = false;
    /** The window takes focus (and with it the keys). */
    public boolean needFocus = false;
    /** Where a page keeps whether it is paused or resumed. */
    protected boolean paused = false, resumed = false;
    protected int clickBlankType;

    public FloatWindowBase(Context context) {
        this(context, null);
    }

    public FloatWindowBase(Context context, Object data) {
        super(context);
        this.context = context;
        initWindowParams();
        // The window is made with the size and focus that initWindowParams' flags tell.
        if (coverScreen || fillScreen || fullScreen) {
            windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        }
        if (halfScreenHeight) {
            windowParams.height = DanmuViewManager.sHalfScreenHeight;
        }
        if (needFocus) {
            windowParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
    }

    /**
     * Builds windowParams, and may set the window's flags (coverScreen, fillScreen, fullScreen,
     * halfScreenHeight, needFocus). Runs before the subclass's own constructor body.
     */
    public void initWindowParams() {
        windowParams = new WindowManager.LayoutParams();
    }

    public void setClickBlankType(int type) {
        clickBlankType = type;
    }

    public void updateLayout() {
    }

    /** Runs when the window is added, before onShow. */
    protected void prepareView() {
    }

    public void onShow() {
    }

    public void onDismiss() {
    }

    /** The window is on screen and takes input. */
    public void onResume() {
    }

    /** The window leaves the screen. */
    public void onPause() {
    }

    /** The window is gone for good: what it holds is let go. */
    public void onStop() {
    }

    /** The logged-in user has changed. */
    public void onUserChanged() {
    }

    /** Hides the window's input panels (keyboard, emoji). */
    protected void hideInput() {
    }

    public void onAdded() {
        prepareView();
        onShow();
        onResume();
    }

    public void onRemoved() {
        hideInput();
        onPause();
        onStop();
        onDismiss();
    }

    /** A kept window is put back after a rebuild. */
    public void onRestore() {
    }

    /** An overlay now covers this window. */
    public void onCovered() {
    }

    /** The overlay over this window is gone. */
    public void onUncovered() {
    }

    /** Closes this window: the one below comes back. */
    public void dismiss() {
        DanmuViewManager.popView();
    }

    /** A tap that no child of the window took. */
    protected void onBlankClick() {
        if (cancelOnTouchOutside) {
            dismiss();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            onBlankClick();
        }
        return true;
    }
}

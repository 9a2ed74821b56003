package com.garrofen.utils.common.listener;

/** Told by ScreenshotTaker when a screenshot starts; the result is takeScreenshot's return value. */
public interface ScreenshotListener {
    /** Called when the capture has started. */
    void onStart();
}

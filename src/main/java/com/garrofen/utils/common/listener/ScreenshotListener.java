package com.garrofen.utils.common.listener;

public interface ScreenshotListener {
    /** Called when the capture has started. */
    void onStart();
}

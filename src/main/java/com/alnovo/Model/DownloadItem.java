package com.alnoVo.Model;

import com.alnoVo.Widget.ProgressButton;

/**
 * An app in the download list and the state of its button.
 */
public class DownloadItem {
    private final AppInfo appInfo;
    private ProgressButton.ButtonState buttonState = ProgressButton.ButtonState.BUTTON_STATE_NORMAL;

    public DownloadItem(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public ProgressButton.ButtonState getButtonState() {
        return buttonState;
    }

    public void setButtonState(ProgressButton.ButtonState buttonState) {
        this.buttonState = buttonState;
    }
}

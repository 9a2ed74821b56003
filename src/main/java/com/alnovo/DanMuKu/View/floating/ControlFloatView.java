/*
 * Floating button that opens a panel through the view manager when tapped, after reporting the tap
 * and asking the service for speed information. If a screen capture is running, a toast is shown
 * instead. Dragging, edge snapping and background switching come from the base class, which calls
 * onClick only for a release without a drag.
 */
package com.alnoVo.DanMuKu.View.floating;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Tool.ScreenCapture;
import com.alnoVo.Utils.EventTracker;
import com.garrofen.utils.ToastHelper;

public class ControlFloatView extends SmallFloatView {

    public ControlFloatView(Context context, Object msg) {
        super(context, msg);
        applyPressedState(true);
    }

    @Override
    public int getBgResIdForNormal() {
        return R.drawable.r;
    }

    @Override
    public int getBgResIdForPressed() {
        return R.drawable.s;
    }

    @Override
    public void setPressedState(ViewGroup layout, boolean pressed) {
        applyPressedState(pressed);
    }

    private void applyPressedState(boolean pressed) {
       
    }

    @Override
    public void onClick(View v) {
        // Checked first so that no tracking event, service request or panel happens during a
        // capture.
        if(ScreenCapture.getInstance(context).capturing) {
            ToastHelper.showToast(context.getString(R.string.a_) + "...");
            return;
        }
        EventTracker.reportFloatFClick(context);
        DanMuKuService.instance.requestSpeedInfo();
        DanmuViewManager.showView(1001, null);
    }

}

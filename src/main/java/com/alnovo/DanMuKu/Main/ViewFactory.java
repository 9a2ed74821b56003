package com.alnoVo.DanMuKu.Main;

import android.content.Context;

import com.alnoVo.DanMuKu.View.ConfirmDialogView;
import com.alnoVo.DanMuKu.View.MainPanelView;
import com.alnoVo.DanMuKu.View.SpeedControlView;
import com.alnoVo.DanMuKu.View.ScreenRecorde.ScreenRecordHintView;
import com.alnoVo.DanMuKu.View.ScreenRecorde.ScreenRecordView;
import com.alnoVo.DanMuKu.View.floating.CameraPreviewView;
import com.alnoVo.DanMuKu.View.floating.ControlFloatView;

/** Builds the overlay's window for a tag, with the data it was shown with; null for an unknown tag. */
public class ViewFactory {

    public static FloatWindowBase createView(int tag, Object data) {
        Context context = DanmuViewManager.getContext();
        switch (tag) {
            case 1000:
                return new ControlFloatView(context, data);
            case 1001:
                return new MainPanelView(context, data);
            case 1401:
                return new ConfirmDialogView(context, (DialogHelper.DialogParams) data);
            case 1601:
                return new SpeedControlView(context);
            case 1703:
                return new ScreenRecordView(context, data);
            case 1708:
                return new CameraPreviewView(context);
            case 1709:
                return new ScreenRecordHintView(context, data);
            default:
                return null;
        }
    }
}

package com.alnoVo.DanMuKu.Main;

import android.content.Context;

import com.alnoVo.DanMuKu.View.Account.LoginView;
import com.alnoVo.DanMuKu.View.Chat.ChannelInfoView;
import com.alnoVo.DanMuKu.View.Chat.ChannelListView;
import com.alnoVo.DanMuKu.View.Chat.ChatRoomView;
import com.alnoVo.DanMuKu.View.Chat.ChatRoomView2;
import com.alnoVo.DanMuKu.View.Chat.MemberListView;
import com.alnoVo.DanMuKu.View.Chat.PhotoPickView;
import com.alnoVo.DanMuKu.View.ConfirmDialogView;
import com.alnoVo.DanMuKu.View.MainPanelView;
import com.alnoVo.DanMuKu.View.SpeedControlView;
import com.alnoVo.DanMuKu.View.ScreenRecorde.ScreenRecordHintView;
import com.alnoVo.DanMuKu.View.ScreenRecorde.ScreenRecordView;
import com.alnoVo.DanMuKu.View.floating.CameraPreviewView;
import com.alnoVo.DanMuKu.View.floating.ControlFloatView;
import com.alnoVo.DanMuKu.Widget.TagSelectPage;

/** Builds the overlay's window for a tag, with the data it was shown with; null for an unknown tag. */
public class ViewFactory {

    public static FloatWindowBase createView(int tag, Object data) {
        Context context = DanmuViewManager.getContext();
        switch (tag) {
            case 1000:
                return new ControlFloatView(context, data);
            case 1001:
                return new MainPanelView(context, data);
            case 1100:
                return new ChannelListView(context, data);
            case 1101:
                return new ChatRoomView(context, data);
            case 1102:
                return new ChatRoomView2(context, data);
            case 1104:
                return new ChannelInfoView(context, data);
            case 1105:
                return new MemberListView(context, data);
            case 1107:
                return new PhotoPickView(context, data);
            case 1110:
                return new TagSelectPage(context, data);
            case 1401:
                return new ConfirmDialogView(context, (DialogHelper.DialogParams) data);
            case 1601:
                return new SpeedControlView(context);
            case 1801:
                return new LoginView(context, data);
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

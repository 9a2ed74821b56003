/*
 * Turns an overlay tag into a new window: each known tag calls one page's constructor with
 * DanmuViewManager's context and, for most pages, the data it was shown with. Tags 1108, 1206,
 * 1204 and 1401 cast data to a DialogHelper parameter class, so a wrong type fails there with a
 * ClassCastException, while null passes the cast. The other pages take data as a plain Object or
 * not at all. No window is cached, so each call builds a fresh instance.
 */
package com.alnoVo.DanMuKu.Main;

import android.content.Context;

import com.alnoVo.DanMuKu.View.Account.LoginView;
import com.alnoVo.DanMuKu.View.Account.ArticleListView;
import com.alnoVo.DanMuKu.View.Account.BindAccountView;
import com.alnoVo.DanMuKu.View.Account.ChangePasswordView;
import com.alnoVo.DanMuKu.View.Account.CommentListView;
import com.alnoVo.DanMuKu.View.Account.ScreenshotShareView;
import com.alnoVo.DanMuKu.View.Account.TabbedNoticeView;
import com.alnoVo.DanMuKu.View.Account.UserIconChooseView;
import com.alnoVo.DanMuKu.View.Account.UserInfoEditView;
import com.alnoVo.DanMuKu.View.FeedbackPage;
import com.alnoVo.DanMuKu.View.FloatWebPage;
import com.alnoVo.DanMuKu.View.ImagePreviewView;
import com.alnoVo.DanMuKu.View.SupportInfoView;
import com.alnoVo.DanMuKu.View.VideoPlayView;
import com.alnoVo.DanMuKu.View.ScreenRecorde.ScreenRecordControlView;
import com.alnoVo.DanMuKu.View.ScreenRecorde.ScreenRecordManageView;
import com.alnoVo.DanMuKu.View.ScreenRecorde.ScreenRecordSettingsView;
import com.alnoVo.DanMuKu.View.ScreenRecorde.ScreenRecordShareView;
import com.alnoVo.DanMuKu.View.ScreenRecorde.ScreenRecordStatusView;
import com.alnoVo.DanMuKu.View.capture.PhotoPreviewView;
import com.alnoVo.DanMuKu.View.capture.ShareAnimationView;
import com.alnoVo.DanMuKu.View.capture.ShareChannelView;
import com.alnoVo.DanMuKu.View.Chat.ChannelInfoView;
import com.alnoVo.DanMuKu.View.Chat.ChannelListView;
import com.alnoVo.DanMuKu.View.Chat.ChatRoomView;
import com.alnoVo.DanMuKu.View.Chat.ChatRoomView2;
import com.alnoVo.DanMuKu.View.Chat.MemberListView;
import com.alnoVo.DanMuKu.View.Chat.PhotoPickView;
import com.alnoVo.DanMuKu.View.ConfirmDialogView;
import com.alnoVo.DanMuKu.View.Forum.ForumChooseView;
import com.alnoVo.DanMuKu.View.Forum.ForumDetailView;
import com.alnoVo.DanMuKu.View.Forum.ForumPicChooseView;
import com.alnoVo.DanMuKu.View.Forum.ForumPostDetailView;
import com.alnoVo.DanMuKu.View.Forum.ForumPublishPostView;
import com.alnoVo.DanMuKu.View.Forum.PicsDisplayView;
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
        // The context is fetched on each call, so a window gets whatever
        // DanmuViewManager.getContext returns at the moment it is built.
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
            case 1108:
            // Tags 1108 and 1206 fall through to the same constructor, so both build an
            // ImagePreviewView from a ChatMessageParam.
            case 1206:
                return new ImagePreviewView(context, (DialogHelper.ChatMessageParam) data);
            case 1110:
                return new TagSelectPage(context, data);
            case 1200:
                return new ForumDetailView(context, data);
            // The post detail page takes data uncast; DialogHelper.DetailRequest carries the post
            // and the reply draft the page keeps while hidden.
            case 1202:
                return new ForumPostDetailView(context, data);
            case 1203:
                return new ForumPublishPostView(context, data);
            case 1204:
                // Data must be a PicSendParams or null; any other type throws before the view is
                // built.
                return new PicsDisplayView(context, (DialogHelper.PicSendParams) data);
            case 1205:
                return new ForumPicChooseView(context, data);
            case 1207:
                return new ForumChooseView(context, data);
            case 1301:
                return new ShareAnimationView(context, data);
            case 1302:
                return new PhotoPreviewView(context, data);
            case 1304:
                return new ShareChannelView(context, data);
            case 1401:
                // The confirm dialog takes the DialogParams that DanmuViewManager.showDialog
                // fills; anything else passed with tag 1401 throws here.
                return new ConfirmDialogView(context, (DialogHelper.DialogParams) data);
            case 1601:
                // This page, like 1702, 1704, 1707, 1803 and 1708, is built from the context
                // alone, and any data shown with the tag is dropped.
                return new SpeedControlView(context);
            case 1702:
                return new ScreenRecordControlView(context);
            case 1704:
                return new ScreenRecordSettingsView(context);
            case 1705:
                // Data is passed on uncast; DialogHelper documents a RecordEvent here, either a
                // finished recording or one opened from the video manager.
                return new ScreenRecordShareView(context, data);
            case 1706:
                return new VideoPlayView(context, data);
            case 1707:
                return new ScreenRecordManageView(context);
            case 1711:
                // Data is passed on uncast; DialogHelper documents a RecordRequest, which names
                // the recorder to stop and the event it hands to tag 1705.
                return new ScreenRecordStatusView(context, data);
            case 1800:
                return new ScreenshotShareView(context, data);
            case 1801:
                return new LoginView(context, data);
            case 1802:
                return new UserIconChooseView(context, data);
            case 1803:
                return new SupportInfoView(context);
            case 1804:
                return new UserInfoEditView(context, data);
            case 1805:
                // The web page's data is passed on uncast; PageArgs documents the url and title it
                // takes for this tag.
                return new FloatWebPage(context, data);
            case 1807:
                return new ChangePasswordView(context, data);
            case 1808:
                return new BindAccountView(context, data);
            case 1809:
                return new FeedbackPage(context, data);
            case 1810:
                return new TabbedNoticeView(context, data);
            case 1811:
                return new ArticleListView(context, data);
            case 1812:
                return new CommentListView(context, data);
            // Tags 1703 and 1709 sit after the 18xx cases, but a switch matches by value, so the
            // order of the cases changes nothing.
            case 1703:
                return new ScreenRecordView(context, data);
            case 1708:
                return new CameraPreviewView(context);
            case 1709:
                return new ScreenRecordHintView(context, data);
            // Tags with no case, such as 1103 or 1806, give null instead of throwing.
            default:
                return null;
        }
    }
}

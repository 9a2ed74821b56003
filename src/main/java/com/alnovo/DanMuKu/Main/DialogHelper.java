package com.alnoVo.DanMuKu.Main;

import android.view.View;

import com.alnoVo.DanMuKu.View.Forum.ForumChooseView;
import com.protocol.forum.ForumMessage;
import com.alnoVo.DanMuKu.data.chat.ChannelInfo;
import com.garrofen.utils.record.RecordPathProvider;
import com.garrofen.utils.record.ScreenRecorder;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameter objects handed to overlay pages through DanmuViewManager.showView(tag, data).
 * Each nested class is a plain data holder whose field names are the ones its page reads.
 * This is not com.alnoVo.DialogView.DialogHelper, which builds AlertDialogs.
 */
public class DialogHelper {

    /** Taken by ConfirmDialogView (tag 1401); filled by DanmuViewManager.showDialog. */
    public static class DialogParams {
        public String title;
        public CharSequence content;
        public String negativeText;
        public String positiveText;
        public boolean singleButton = false;
        public View.OnClickListener negativeListener;
        public View.OnClickListener positiveListener;
        public boolean showDivider = true;
        public boolean backCancelable = true;
        public boolean outsideCancelable = true;
        public boolean showCloseButton;
        public boolean showFsb;
        public boolean showCycle;
        public boolean dismissWhenShowNewDialog;
    }

    /**
     * Taken by ImagePreviewView (tags 1108 and 1206): the images, the one shown first, and
     * whether the bars are hidden.
     */
    public static class ChatMessageParam {
        public String[] imageUrls;
        public int currentIndex;
        public boolean hideControls;
    }

    /**
     * Taken by ChatRoomView (tag 1101) when a screenshot is shared to a channel: the channel and
     * the image to send.
     */
    public static class ChannelActionParams {
        public ChannelInfo channel;
        public String imagePath;
    }

    /**
     * Taken by ForumPostDetailView (tag 1202): the post, its board and list position, the
     * notification comments it opens with, and the reply draft the view keeps here when it hides.
     */
    public static class DetailRequest {
        public ForumMessage.MessageInfo post;
        public int position;
        public int messageId;
        public ForumMessage.SpeedInfo speedInfo;
        public List<ForumMessage.NotificationInfo> comments;
        public boolean noRightButtons;
        public CharSequence draftText;
        public int draftTargetFloor;
        public ForumMessage.NotificationInfo draftReplyTarget;
    }

    /**
     * Taken by ForumPublishPostView (tag 1203): type 1 edits post, type 3 shares the image at
     * imagePath.
     */
    public static class ActionParams {
        public int type;
        public String imagePath;
        public ForumMessage.MessageInfo post;
    }

    /**
     * Taken by PicsDisplayView (tag 1204): the pictures to page through, their ids, the first
     * page and read-only mode.
     */
    public static class PicSendParams {
        public ArrayList<String> urls;
        public int index;
        public ArrayList<Integer> pictures;
        public boolean readOnly;
    }

    /** Taken by ForumChooseView (tag 1207): the pictures already chosen, how many may be, and who gets them. */
    public static class ForumChooseParams {
        public List<String> items;
        public int maxCount;
        public ForumChooseView.ChooseCallback callback;
    }

    /** Taken by VideoPlayView (tag 1706): the video's path or URL and the player's options. */
    public static class ShareRequest {
        public String videoPath;
        public boolean canRemove;
        public boolean useNativeModule;
    }

    /**
     * Taken by ScreenRecordShareView (tag 1705): a finished recording, or a video opened from the
     * video manager.
     */
    public static class RecordEvent {
        public String videoPath;
        public RecordEventType eventType;
        /** Only a recording that stops sets a reason; NORMAL shows no message. */
        public StopReason stopReason = StopReason.NORMAL;

        public enum RecordEventType {
            STOP_RECORD, VIDEO_MANAGER
        }

        public enum StopReason {
            NORMAL, TIME_OUT, MEMY_OUT
        }
    }

    /**
     * Taken by ScreenRecordStatusView (tag 1711): the recorder to stop (a ScreenRecorder when
     * useScreenRecorder, otherwise the legacy recorder) and the event it passes on to 1705.
     */
    public static class RecordRequest {
        public boolean useScreenRecorder;
        public ScreenRecorder screenRecorder;
        public RecordPathProvider legacyRecorder;
        public RecordEvent videoInfo;
    }
}

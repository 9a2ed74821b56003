package com.alnoVo.DanMuKu.View.Notification;

import android.os.Handler;

import com.google.protobuf.MessageLite;
import com.im.proto.NotificationProto;
import com.protocol.forum.ForumMessage;
import com.alnoVo.DanMuKu.Tool.FeatureChecker;
import com.alnoVo.DanMuKu.notice.NotificationMessage;
import com.alnoVo.config.ApiEndpoints;
import com.alnoVo.download.http.EnvelopeSender;
import com.alnoVo.download.http.ResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The notices' requests to the forum API (see EnvelopeSender), for one kind of notices: 4 comments
 * (this class), 1 likes (NotificationFeedRequester), 26 system notices (NotificationDataLoader).
 * The answers come on the handler: 1 the first page and 3 the next (obj: List of
 * NotificationMessage, newest first, 20 at most), 2 and 4 their failure; 5 a notice's post (obj:
 * ForumMessage.MessageInfo, thread_count 0 and topic_id 0 once it is gone), 6 its failure; 9 a
 * comment notice's comment (obj: ForumMessage.NotificationInfo), 10 its failure, 11 a comment that
 * is gone. A failure's obj is the server's code as an Integer (1001: nobody is logged in), -1
 * without an answer. A list's reply also sets FeatureChecker's new flags.
 */
public class NotificationRequester {

    /** A page of notices of a kind: NotificationProto.NotificationList. */
    public static final int REQUEST_LIST = 1301;
    /** Marks a notice read. */
    public static final int REQUEST_MARK_READ = 1302;
    /** A notice's post with its forum as thread and topic: ForumMessage.MessageInfo. */
    public static final int REQUEST_THREAD = 1303;
    /** A comment notice's comment: ForumMessage.NotificationInfo. */
    public static final int REQUEST_NOTIFICATION = 1304;

    private static final String PATH = "/bbs/api/XXBBSManager.php";

    private static final EnvelopeSender.BodyParser LIST = body -> {
        NotificationProto.NotificationList list = NotificationProto.NotificationList.parseFrom(body);
        FeatureChecker.setNewFlags(list.getNewFlagsList());
        List<NotificationMessage> notices = new ArrayList<NotificationMessage>();
        for (NotificationProto.Notification raw : list.getNotificationsList()) {
            notices.add(NotificationMessage.fromRaw(raw));
        }
        return notices;
    };

    private final Handler handler;
    private final int kind;

    public NotificationRequester(Handler handler) {
        this(handler, 4);
    }

    protected NotificationRequester(Handler handler, int kind) {
        this.handler = handler;
        this.kind = kind;
    }

    public void requestList() {
        requestMore(0, 1, 2);
    }

    /** The page after the notice whose id is lastSortId. */
    public void requestMore(long lastSortId) {
        requestMore(lastSortId, 3, 4);
    }

    private void requestMore(long lastSortId, int done, int failed) {
        send(REQUEST_LIST, NotificationProto.NotificationRequest.newBuilder().setKind(kind).setLastId(Math.max(0, lastSortId)).build(),
                LIST, new Reply(done, failed));
    }

    /** Nothing comes on the handler. */
    public void markRead(long id) {
        send(REQUEST_MARK_READ, NotificationProto.NotificationRequest.newBuilder().setId(id).build(),
                body -> null, new Reply(0, 0));
    }

    public void requestThread(int forumId, int threadId) {
        send(REQUEST_THREAD, ForumMessage.ForumRequest.newBuilder().setForumId(forumId).setPostId(threadId).build(),
                ForumMessage.MessageInfo::parseFrom, new Reply(5, 6));
    }

    public void requestNotification(int forumId, int threadId, int replyId) {
        send(REQUEST_NOTIFICATION, ForumMessage.ForumRequest.newBuilder().setForumId(forumId).setPostId(threadId)
                .setCommentId(replyId).build(), ForumMessage.NotificationInfo::parseFrom, new Reply(9, 10));
    }

    private void send(int requestId, MessageLite query, EnvelopeSender.BodyParser parser, ResultCallback callback) {
        EnvelopeSender.send(ApiEndpoints.getBaseUrl() + PATH, requestId, query.toByteString(), parser, callback);
    }

    private class Reply implements ResultCallback {
        private final int done, failed;

        Reply(int done, int failed) {
            this.done = done;
            this.failed = failed;
        }

        @Override
        public void onSuccess(int code, Object data) {
            if (done != 0) handler.obtainMessage(done, data).sendToTarget();
        }

        @Override
        public void onFailure(int code, Object data) {
            // A comment that is gone (1003) gets its own answer.
            if (failed != 0) handler.obtainMessage(failed == 10 && code == 1003 ? 11 : failed, code).sendToTarget();
        }

        @Override
        public void onCancel() {
            onFailure(-1, null);
        }
    }
}

// Stand-in backend server: the users' notices. Forums tells it when a user's post is commented on
// or liked by another user (a comment notice, a like notice: one per user and post), pinned or
// marked essence by a manager (a system notice; unpinning and unmarking make none), the seed's
// comments included. It keeps which notices each user has read. Envelope requests (see
// NotificationRequester): 1301 a page of the user's notices of one kind (4 comments, 1 likes, 26
// system), newest first, 20 at most, those older than last_id when it is set, with the kinds that
// have unread notices; 1302 marks one of the user's notices read. Both need the user's session
// (Accounts.key) and answer 1001 without it. A notice's post and comment (1303, 1304) come from
// Forums.
package com.xmodlite.server;

import com.google.protobuf.MessageLite;
import com.im.proto.NotificationProto;
import com.proto.model.ForumProto;
import com.proto.model.RequestProto;
import com.protocol.forum.ForumMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class Notices {

    static final int NOT_LOGGED_IN = 1001, PAGE = 20;
    static final int COMMENTS = 4, LIKES = 1, SYSTEM = 26;

    private static final class Notice {
        long owner;
        boolean read;
        NotificationProto.Notification raw;
    }

    private final Accounts accounts;
    private final List<Notice> notices = new ArrayList<>();

    Notices(Accounts accounts) {
        this.accounts = accounts;
    }

    /** A comment on p (reply: as Forums shows it); none on the author's own post. */
    synchronized void comment(Forums.Post p, ForumMessage.NotificationInfo reply) {
        long from = reply.getUser().getUin();
        if (from == p.author) return;
        keep(p, notice(p, from, reply.getCreateTime(), NotificationProto.NotificationType.TYPE_CXMGNotification_COMMENT,
                reply.getContent()).setReply(reply));
    }

    /** from likes p; none on the author's own post, nor twice for one user and post. */
    synchronized void like(Forums.Post p, long from) {
        if (from == p.author) return;
        for (Notice n : notices) {
            if (n.raw.getType() == NotificationProto.NotificationType.TYPE_CXMGNotification_LIKE
                    && n.raw.getThreadId() == p.id && n.raw.getUser().getUin() == from) return;
        }
        keep(p, notice(p, from, (int) Endpoint.now(), NotificationProto.NotificationType.TYPE_CXMGNotification_LIKE, ""));
    }

    /** The manager from pinned p, or marked it essence. */
    synchronized void manage(Forums.Post p, long from, boolean essence) {
        String text = "Your post \"" + p.title + "\" was " + (essence ? "marked essence" : "pinned") + ".";
        keep(p, notice(p, from, (int) Endpoint.now(), essence ? NotificationProto.NotificationType.TYPE_CXMGNotification_JIAJING
                : NotificationProto.NotificationType.TYPE_CXMGNotification_ZHIDING, text)
                .setSender(NotificationProto.SenderInfo.newBuilder().setNickName(accounts.nickname(from))));
    }

    private NotificationProto.Notification.Builder notice(Forums.Post p, long from, int time,
                                                         NotificationProto.NotificationType type, String text) {
        String name = accounts.nickname(from);
        return NotificationProto.Notification.newBuilder().setTime(time).setType(type)
                .setUser(ForumProto.UserInfo.newBuilder().setUin(from).setUid(from).setNickName(name).setNickname(name))
                .setComment(ForumMessage.Comment.newBuilder().setText(text))
                .setPost(ForumMessage.Post.newBuilder().setContent(p.content))
                .setForumId(p.forum).setThreadId(p.id);
    }

    /** The notice for p's author; its id grows with each notice, so newer ones have larger ids. */
    private void keep(Forums.Post p, NotificationProto.Notification.Builder raw) {
        Notice n = new Notice();
        n.owner = p.author;
        n.raw = raw.setId(notices.size() + 1).build();
        notices.add(n);
    }

    /** The answer to 1301 or 1302 from the header's user, if the login is current. */
    synchronized ForumProto.Response answer(RequestProto.Request req) throws IOException {
        RequestProto.RequestHeader h = req.getHeader();
        String key = accounts.key(h.getUin());
        if (h.getUin() == 0 || key == null || !key.equals(h.getLoginKey())) return result(NOT_LOGGED_IN);
        long me = h.getUin();
        NotificationProto.NotificationRequest q = NotificationProto.NotificationRequest.parseFrom(req.getData());
        NotificationProto.NotificationList.Builder r = NotificationProto.NotificationList.newBuilder();
        if (h.getRequestId() == 1302) {
            for (Notice n : notices) if (n.owner == me && n.raw.getId() == q.getId()) n.read = true;
            return ok(r.build());
        }
        for (int i = notices.size() - 1; i >= 0 && r.getNotificationsCount() < PAGE; i--) {
            Notice n = notices.get(i);
            if (n.owner == me && kind(n) == q.getKind() && (q.getLastId() <= 0 || n.raw.getId() < q.getLastId())) {
                r.addNotifications(n.raw.toBuilder().setReadFlag(n.read ? 0 : 1));
            }
        }
        for (int kind : new int[] {COMMENTS, LIKES, SYSTEM}) {
            for (Notice n : notices) {
                if (n.owner == me && !n.read && kind(n) == kind) {
                    r.addNewFlags(kind);
                    break;
                }
            }
        }
        return ok(r.build());
    }

    private static int kind(Notice n) {
        switch (n.raw.getType()) {
            case TYPE_CXMGNotification_COMMENT:
                return COMMENTS;
            case TYPE_CXMGNotification_LIKE:
                return LIKES;
            default:
                return SYSTEM;
        }
    }

    private static ForumProto.Response ok(MessageLite m) {
        return ForumProto.Response.newBuilder().setResult(0).setData(m.toByteString()).setBody(m.toByteString()).build();
    }

    private static ForumProto.Response result(int code) {
        return ForumProto.Response.newBuilder().setResult(code).build();
    }
}

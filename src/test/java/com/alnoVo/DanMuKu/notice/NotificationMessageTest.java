/*
 * Checks how NotificationMessage.fromRaw turns a protobuf notification into the app's model, and
 * how getDisplayText renders the post that notification carries. Both tests build their input from
 * raw, which fills in every field a notification type could use. Each assertion therefore shows
 * which fields a given type keeps and which it drops. The tests run under Robolectric so that a
 * real application Context is available for the display strings.
 */
package com.alnoVo.DanMuKu.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.im.proto.NotificationProto;
import com.im.proto.NotificationProto.NotificationType;
import com.proto.model.ForumProto;
import com.protocol.forum.ForumMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationMessageTest {

    /**
     * Returns a builder with id, user, sender and comment set, and with no read flag or post;
     * callers add the type-specific parts and call build themselves, so one template serves every
     * case.
     */
    private static NotificationProto.Notification.Builder raw(NotificationType type) {
        return NotificationProto.Notification.newBuilder().setId(9).setType(type)
                .setUser(ForumProto.UserInfo.newBuilder().setUin(12).setNickname("Bo"))
                .setSender(NotificationProto.SenderInfo.newBuilder().setNickName("Admin"))
                .setComment(ForumMessage.Comment.newBuilder().setText("nice"));
    }

    @Test
    public void eachNotificationTypeKeepsWhatItShows() {
        // A comment keeps its text and user but has no sender; read flag 0 comes back as read, and
        // flag 1 below comes back as unread.
        NotificationMessage comment = NotificationMessage.fromRaw(raw(NotificationType.TYPE_CXMGNotification_COMMENT).setReadFlag(0).build());
        assertEquals(1, comment.getType());
        assertEquals("nice", comment.getCommentText());
        assertNull(comment.getSender());
        assertTrue(comment.isRead());
        assertEquals(12, comment.getUserInfo().getUin());
        assertEquals("Bo", comment.getUserInfo().getNickname());

        NotificationMessage like = NotificationMessage.fromRaw(raw(NotificationType.TYPE_CXMGNotification_LIKE).setReadFlag(1).build());
        assertEquals(2, like.getType());
        assertFalse(like.isRead());

        // A notice keeps the sender and drops the comment, the reverse of the comment case, even
        // though raw supplies both.
        NotificationMessage notice = NotificationMessage.fromRaw(raw(NotificationType.TYPE_CXMGNotification_NOTICE).build());
        assertEquals(3, notice.getType());
        assertEquals("Admin", notice.getSender().nickname);
        assertNull(notice.getComment());

        // JIAJING maps to 4 and ZHIDING to 5, and the ZHIDING message still exposes the comment
        // text.
        assertEquals(4, NotificationMessage.fromRaw(raw(NotificationType.TYPE_CXMGNotification_JIAJING).build()).getType());
        NotificationMessage top = NotificationMessage.fromRaw(raw(NotificationType.TYPE_CXMGNotification_ZHIDING).build());
        assertEquals(5, top.getType());
        assertEquals("nice", top.getCommentText());
    }

    @Test
    public void displayTextHidesHiddenPostsAndPictures() {
        // One Post builder is changed and reused across the four checks, so each case inherits the
        // earlier fields; the setIsHidden(false) in the second check stays in force for the last
        // two.
        Context context = RuntimeEnvironment.getApplication();
        ForumMessage.Post.Builder post = ForumMessage.Post.newBuilder();
        // Hidden takes precedence over content, so "secret" never shows; a leading image tag turns
        // the whole text into [Picture], while a trailing tag is cut out, leaving "look at " with
        // its trailing space.
        assertEquals("[Hidden]", display(context, post.setIsHidden(true).setContent("secret")));
        assertEquals("[Picture]", display(context, post.setIsHidden(false).setContent("<image1> look")));
        assertEquals("look at ", display(context, post.setContent("look at <image2>")));
        assertEquals("plain", display(context, post.setContent("plain")));
    }

    /**
     * Wraps the post in a COMMENT notification built from raw and returns its display text for the
     * given context.
     */
    private static String display(Context context, ForumMessage.Post.Builder post) {
        return NotificationMessage.fromRaw(raw(NotificationType.TYPE_CXMGNotification_COMMENT).setPost(post).build())
                .getDisplayText(context);
    }
}

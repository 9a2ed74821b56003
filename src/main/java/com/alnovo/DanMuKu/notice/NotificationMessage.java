/*
 * Turns a server notification proto into a flat object for display. fromRaw copies the common
 * fields, including reply, then fills comment, post or sender according to the type. Codes 1 and 2
 * (comment, like) get comment and post, 3 (notice) gets only the sender, and 4 and 5 get sender
 * and comment. Getters that read the post or comment pass straight through to those proto objects.
 * So getDisplayText, getLevel and getStatus need a type 1 or 2 notice, and getCommentText and
 * getCommentFlag need one of types 1, 2, 4 or 5.
 */
package com.alnoVo.DanMuKu.notice;

import android.content.Context;

import com.protocol.forum.ForumMessage;
import com.im.proto.NotificationProto;
import com.xmodlite.R;
import com.alnoVo.DanMuKu.ChatModel.ChatUser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationMessage {
	private long notifyId;
	private int type;
	private long time;
	private ChatUser userInfo;
	private ForumMessage.Post rawNotify;
	private ForumMessage.Comment comment;
	private NotificationSender sender;
	private boolean read;
	private int forumId;
	private int threadId;
	private ForumMessage.NotificationInfo reply;

	/**
	 * Compiled on first use by getDisplayText and shared by all instances; matches <image, one or
	 * more digits and a closing >.
	 */
	private static Pattern pattern;

	public long getNotifyId() {
		return notifyId;
	}

	public void setNotifyId(long notifyId) {
		this.notifyId = notifyId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public ChatUser getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(ChatUser userInfo) {
		this.userInfo = userInfo;
	}

	public void setRawNotify(ForumMessage.Post rawNotify) {
		this.rawNotify = rawNotify;
	}

	public void setComment(ForumMessage.Comment comment) {
		this.comment = comment;
	}

	public ForumMessage.Comment getComment() {
		return comment;
	}

	public int getCommentFlag() {
		return comment.getFlag();
	}

	public NotificationSender getSender() {
		return sender;
	}

	public void setSender(NotificationSender sender) {
		this.sender = sender;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public long getTimeMillis() {
		return time * 1000L;
	}

	public String getCommentText() {
		return comment.getText();
	}

	/**
	 * Hidden posts show a bracketed resource string. Otherwise the content is kept up to its first
	 * image tag: "nice view<image12> more" gives "nice view". Content that opens with a tag, like
	 * "<image3>hi", is replaced by a bracketed resource string, and content with no tag is
	 * returned whole.
	 */
	public String getDisplayText(Context context) {
		String displayText = "";
		if (rawNotify.getIsHidden()) {
			displayText = "[" + context.getString(R.string.n9)
					+ "]";

		} else {
			displayText = rawNotify.getContent();
			if (pattern == null) {
				pattern = Pattern.compile("<image\\d+>");
			}
			
			Matcher imgTagMatcher = pattern.matcher(displayText);
			// lookingAt only matches at the start; when it fails, find begins again from the start
			// and finds a tag further in.
			if (imgTagMatcher.lookingAt()) {
				displayText = "["
						+ context.getString(R.string.j2)
						+ "]";
				
			} else if (imgTagMatcher.find()) {
				displayText = displayText.substring(0, imgTagMatcher.start());
			}
		}

		return displayText;
	}

	/** The forum of the post the notice is about. */
	public int getForumId() {
		return forumId;
	}

	/** The post the notice is about. */
	public int getThreadId() {
		return threadId;
	}

	/** A comment notice's comment, as the forum keeps it (its pictures). */
	public ForumMessage.NotificationInfo getPost() {
		return reply;
	}

	public int getReplyId() {
		return reply.getCommentId();
	}

	public int getLevel() {
		return rawNotify.getLevelInfo().getLevel();
	}

	public int getStatus() {
		return rawNotify.getStatus();
	}

	public static NotificationMessage fromRaw(NotificationProto.Notification raw) {
		NotificationMessage msg = new NotificationMessage();
		msg.setNotifyId(raw.getId());
		msg.setTime(raw.getTime());
		msg.setUserInfo(ChatUser.fromProto(raw
				.getUser()));
		// A read flag of 0 marks the notice read; any other value leaves it unread.
		msg.setRead(raw.getReadFlag() == 0);
		msg.forumId = raw.getForumId();
		msg.threadId = raw.getThreadId();
		msg.reply = raw.getReply();

		NotificationProto.NotificationType rawType = raw.getType();
		// Any other type leaves type 0 with no comment, post or sender set.
		switch (rawType) {
		case TYPE_CXMGNotification_COMMENT:
			msg.setType(1);
			msg.setComment(raw.getComment());
			msg.setRawNotify(raw.getPost());
			break;

		case TYPE_CXMGNotification_LIKE:
			msg.setType(2);
			msg.setComment(raw.getComment());
			msg.setRawNotify(raw.getPost());
			break;

		case TYPE_CXMGNotification_NOTICE:
			msg.setType(3);
			msg.setSender(NotificationSender
					.fromSource(raw.getSender()));
			break;

		case TYPE_CXMGNotification_JIAJING:
			msg.setType(4);
			msg.setSender(NotificationSender
					.fromSource(raw.getSender()));
			msg.setComment(raw.getComment());
			break;
			
		case TYPE_CXMGNotification_ZHIDING:
			msg.setType(5);
			msg.setSender(NotificationSender
					.fromSource(raw.getSender()));
			msg.setComment(raw.getComment());
			break;

		default:
			break;
		}

		return msg;
	}

	/**
	 * Keeps only the nickname from the proto sender.
	 */
	public static class NotificationSender {
		public String nickname;

		public static NotificationSender fromSource(NotificationProto.SenderInfo source) {
			NotificationSender sender = new NotificationSender();
			sender.nickname = source.getNickName();
			return sender;
		}
	}
}

/*
 * Holds one chat message and converts it to and from the protobuf Message, mapping type codes 1 to
 * 4 onto TEXT, VOICE, PICTURE and EXPRESS in both directions. Each type uses its own fields: text
 * and picture keep their content in message, picture adds width and height, voice keeps its bytes
 * in extra, and expression keeps only expressionId. Equality and hashing go by rowId alone, while
 * ordering goes by timestamp. So two equal messages need not compare as 0, and two that compare as
 * 0 need not be equal.
 */
package com.alnoVo.DanMuKu.ChatModel;

import android.content.Context;

import com.im.proto.ChatProto.ExpressMessage;
import com.im.proto.ChatProto.Message;
import com.im.proto.ChatProto.MessageType;
import com.im.proto.ChatProto.PictureMessage;
import com.im.proto.ChatProto.TextMessage;
import com.im.proto.ChatProto.VoiceMessage;
import com.xmodlite.R;
import com.garrofen.utils.EmojiUtils;
import com.garrofen.utils.TextFormatter;

// message types: 1 text, 2 voice, 3 picture, 4 expression
public class ChatMessage implements Comparable {
	private int type;
	private long rowId;
	private long targetId;
	/**
	 * Seconds; getTimestampMillis scales it to milliseconds.
	 */
	private int timestamp;
	private String message;
	private byte[] extra;
	/**
	 * isSend treats any nonzero value as sent.
	 */
	private int sendFlag = 0;
	private long msgId;
	private int groupId;
	private long channelId;
	private int extraFlags;
	private int state = 0;
	private int expressionId;
	private int imageWidth;
	private int imageHeight;

	private ChatUser userInfo;

	/**
	 * Delegates to copy instead of Object.clone, so no CloneNotSupportedException arises even
	 * though the class does not implement Cloneable.
	 */
	public Object clone() {
		return copy();
	}

	/**
	 * Throws ClassCastException when the argument is not a ChatMessage.
	 */
	public int compareTo(Object another) {
		return compareByTimestamp((ChatMessage) another);
	}

	public long getRowId() {
		return rowId;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getTargetId() {
		return targetId;
	}

	public void setTargetId(long targetId) {
		this.targetId = targetId;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * The long literal forces long arithmetic: 3,000,000 seconds gives 3,000,000,000, which is
	 * past the int limit if multiplied as int.
	 */
	public long getTimestampMillis() {
		return this.timestamp * 1000L;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public byte[] getExtra() {
		return extra;
	}

	public void setExtra(byte[] extra) {
		this.extra = extra;
	}

	public int getSendFlag() {
		return sendFlag;
	}

	public void setSendFlag(int sendFlag) {
		this.sendFlag = sendFlag;
	}

	public ChatUser getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(ChatUser userInfo) {
		this.userInfo = userInfo;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean isSend() {
		return sendFlag != 0;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public int getExpressionId() {
		return expressionId;
	}

	public void setExpressionId(int expressionId) {
		this.expressionId = expressionId;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	public long getMsgId() {
		return msgId;
	}

	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}

	public long getChannelId() {
		return channelId;
	}

	public void setChannelId(long channelId) {
		this.channelId = channelId;
	}

	public int getExtraFlags() {
		return extraFlags;
	}

	public void setExtraFlags(int extraFlags) {
		this.extraFlags = extraFlags;
	}

	/**
	 * Text runs through TextFormatter and then EmojiUtils, and picture and expression messages
	 * show a bracketed resource string. Voice and any other type give an empty string.
	 */
	public CharSequence getPreviewText(Context context) {
		CharSequence previewText = "";
		switch (type) {
		case 1:
			previewText = EmojiUtils.parseEmoji(context, TextFormatter
					.getInstance(context).format(message));
			break;

		case 3:
			previewText = "["
					+ context.getResources().getString(R.string.j2)
					+ "]";
			break;

		case 4:
			previewText = "["
					+ context.getResources().getString(
							R.string.l7) + "]";
			break;

		default:
			break;
		}

		return previewText;
	}

	/**
	 * True for exactly the types getPreviewText renders; voice (2) and unknown codes are left out.
	 */
	public boolean isDisplayable() {
		return type == 1
				|| type == 3
				|| type == 4;
	}

	/**
	 * Returns the builder unbuilt so callers can set more fields. A type outside 1 to 4 leaves
	 * only targetId set. Voice copies the extra bytes into a ByteString.
	 */
	public Message.Builder toProtoMessage() {
		Message.Builder builder = Message.newBuilder().setTargetId(
				targetId);

		if (type == 1) {
			TextMessage.Builder txtMsg = TextMessage
					.newBuilder().setContent(message);

			builder.setType(MessageType.CXMGMessage_Type_TEXT);
			builder.setText(txtMsg);

		} else if (type == 3) {
			PictureMessage.Builder imgMsg = PictureMessage.newBuilder()
					.setWidth(imageWidth).setHeight(imageHeight).setContent(message);

			builder.setType(MessageType.CXMGMessage_Type_PICTURE);
			builder.setPicture(imgMsg);

		} else if (type == 4) {
			ExpressMessage.Builder expMsg = ExpressMessage.newBuilder()
					.setExpressionId(expressionId);

			builder.setType(MessageType.CXMGMessage_Type_EXPRESS);
			builder.setExpress(expMsg);

		} else if (type == 2) {
			VoiceMessage.Builder voiceMsg = VoiceMessage.newBuilder()
					.setData(com.google.protobuf.ByteString.copyFrom(extra));

			builder.setType(MessageType.CXMGMessage_Type_VOICE);
			builder.setVoice(voiceMsg);
		}

		return builder;
	}

	/**
	 * An unknown proto type leaves type 0, which isDisplayable rejects, but the common fields are
	 * still copied. The proto id becomes rowId; msgId, groupId and channelId stay at their
	 * defaults.
	 */
	public static ChatMessage fromProtoMessage(Message source) {
		ChatMessage target = new ChatMessage();

		if (source.getType() == MessageType.CXMGMessage_Type_TEXT) {
			target.setType(1);
			target.setMessage(source.getText().getContent());

		} else if (source.getType() == MessageType.CXMGMessage_Type_PICTURE) {
			target.setType(3);
			PictureMessage imgMsg = source.getPicture();
			target.setMessage(imgMsg.getContent());
			target.setImageWidth(imgMsg.getWidth());
			target.setImageHeight(imgMsg.getHeight());

		} else if (source.getType() == MessageType.CXMGMessage_Type_VOICE) {
			target.setType(2);
			target.setExtra(source.getVoice().getData().toByteArray());

		} else if (source.getType() == MessageType.CXMGMessage_Type_EXPRESS) {
			target.setType(4);
			target.setExpressionId(source.getExpress().getExpressionId());
		}

		target.setTargetId(source.getTargetId());

		// Sender details come from the proto message itself, keyed by targetId; no user name is
		// set.
		ChatUser userInfo = new ChatUser();
		userInfo.setUin(source.getTargetId());
		userInfo.setNickname(source.getNickName());
		userInfo.setHeadUrl(source.getHeadUrl());
		target.setUserInfo(userInfo);

		target.setTimestamp(source.getTimestamp());
		target.setSendFlag(source.getSendFlag());
		target.setExtraFlags(source.getExtraFlags());
		target.setState(source.getState());
		target.setRowId(source.getId());

		return target;
	}

	/**
	 * Both ends are inclusive: 995924 and 996112 return true, and 996113 returns false.
	 */
	public static boolean isReservedId(long id) {
		return 995924 <= id && id <= 996112;
	}

	/**
	 * Compares explicitly rather than subtracting, and returns 0 for equal timestamps, so a stable
	 * sort keeps such messages in their prior order.
	 */
	public int compareByTimestamp(ChatMessage another) {
		return timestamp < another.getTimestamp() ? -1 : timestamp == another
				.getTimestamp() ? 0 : 1;
	}

	@Override
	public boolean equals(Object o) {
		// Messages whose rowId was never set all share 0 and so count as equal.
		return o != null && o instanceof ChatMessage
				&& (o == this || this.rowId == ((ChatMessage) o).rowId);
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit rowId the same way Long.hashCode does, matching equals.
		return (int) (rowId ^ (rowId >>> 32));
	}

	/**
	 * Makes a shallow copy: userInfo and the extra array are shared with the source, so changing
	 * bytes in one message's extra shows in the other.
	 */
	public ChatMessage copy() {
		ChatMessage target = new ChatMessage();
		target.setExpressionId(expressionId);
		target.setGroupId(groupId);
		target.setTargetId(targetId);
		target.setTimestamp(timestamp);
		target.setUserInfo(userInfo);
		target.setMessage(message);
		target.setExtra(extra);
		target.setSendFlag(sendFlag);
		target.setState(state);
		target.setRowId(rowId);
		target.setMsgId(msgId);
		target.setExtraFlags(extraFlags);
		target.setChannelId(channelId);
		target.setType(type);
		target.setImageWidth(imageWidth);
		target.setImageHeight(imageHeight);
		return target;

	}
}

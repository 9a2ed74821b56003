/*
 * Holds a user's uin, display name and avatar URL; fromProto builds one from a forum UserInfo and
 * sets every field except userName, which stays null until setUserName is called.
 */
package com.alnoVo.DanMuKu.ChatModel;

import com.proto.model.ForumProto;

/**
 * A chat partner or message author as the chat, member and notification lists show it.
 */
public class ChatUser {
	private long uin;
	private String nickname;
	private String headUrl;
	private String userName;

	public static ChatUser fromProto(ForumProto.UserInfo info) {
		ChatUser user = new ChatUser();
		user.setUin(info.getUin());
		// Uses the nickname field, and falls back to the nickName field only when the first is
		// empty; an empty nickname and a non-empty nickName give the latter.
		user.setNickname(info.getNickname().length() > 0 ? info.getNickname() : info.getNickName());
		user.setHeadUrl(info.getHeadImg());
		return user;
	}

	public long getUin() {
		return uin;
	}

	public void setUin(long uin) {
		this.uin = uin;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}

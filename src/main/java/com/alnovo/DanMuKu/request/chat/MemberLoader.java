/*
 * Builds a members command packet for the channel and offset, sends it with
 * MediaManager.requestNow on the thread that runs this task, and turns each returned member into a
 * ChatUser holding its uin, nickname and head URL. Each run ends in one callback call: onFailure,
 * or onSuccess with the built list.
 */
package com.alnoVo.DanMuKu.request.chat;

import com.alnoVo.DanMuKu.ChatModel.ChatUser;
import com.alnoVo.DanMuKu.data.chat.MediaManager;
import com.im.proto.ChatProto;

import java.util.ArrayList;
import java.util.List;

/** Loads a page of a channel's members (ChatUser) from the offset; run through MediaManager.submit. */
public class MemberLoader implements Runnable {

    public interface LoadCallback {
        void onSuccess(List members);

        void onFailure();
    }

    private final int channelId;
    private final int offset;
    private final LoadCallback callback;

    public MemberLoader(int channelId, int offset, LoadCallback callback) {
        this.channelId = channelId;
        this.offset = offset;
        this.callback = callback;
    }

    @Override
    public void run() {
        ChatProto.ChatPacket reply = MediaManager.getInstance().requestNow(ChatProto.ChatPacket.newBuilder()
                .setCommand(MediaManager.CMD_MEMBERS).setChannelId(channelId).setOffset(offset));
        // A missing reply and any nonzero result both count as failure, and the member list is not
        // read then.
        if (reply == null || reply.getResult() != 0) {
            callback.onFailure();
            return;
        }
        // A successful reply with no members still reaches onSuccess, with an empty list.
        List<ChatUser> members = new ArrayList<ChatUser>();
        for (ChatProto.Member member : reply.getMembersList()) {
            ChatUser user = new ChatUser();
            user.setUin(member.getUin());
            user.setNickname(member.getNickName());
            user.setHeadUrl(member.getHeadUrl());
            members.add(user);
        }
        callback.onSuccess(members);
    }
}

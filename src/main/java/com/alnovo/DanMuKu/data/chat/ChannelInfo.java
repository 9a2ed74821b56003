/*
 * Holds one channel's fields, copied from a ChatProto.Channel at construction;
 * MediaManager.loadChannels makes one for each channel in the server's answer.
 */
package com.alnoVo.DanMuKu.data.chat;

import com.im.proto.ChatProto;

/** A channel of the game's chat, as the server describes it. */
public class ChannelInfo {

    private final int id;
    private final String name;
    private final String description;
    private final String iconUrl;
    /**
     * The only field that is not final, so it can change after construction through
     * setMemberCount.
     */
    private int memberCount;

    public ChannelInfo(ChatProto.Channel channel) {
        id = channel.getId();
        name = channel.getName();
        description = channel.getDescription();
        iconUrl = channel.getIconUrl();
        memberCount = channel.getMemberCount();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }
}

package com.alnoVo.DanMuKu.Main;

import com.im.proto.ChatProto;
import com.protocol.forum.ForumMessage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What a user may do in a channel, as the server last described the channel: its managers may
 * delete messages and block users; a muted user is restricted to reading. Likewise a forum's
 * managers, as its group info last named them, may pin, mark essence and delete any post.
 */
public class ChatPermissions {

    private static final ChatPermissions instance = new ChatPermissions();

    private final Map<Long, Set<Long>> managers = new HashMap<Long, Set<Long>>();
    private final Map<Long, Set<Long>> muted = new HashMap<Long, Set<Long>>();
    private final Map<Long, Set<Long>> forumManagers = new HashMap<Long, Set<Long>>();

    public static ChatPermissions getInstance() {
        return instance;
    }

    public synchronized void update(ChatProto.Channel channel) {
        managers.put((long) channel.getId(), new HashSet<Long>(channel.getManagersList()));
        muted.put((long) channel.getId(), new HashSet<Long>(channel.getMutedList()));
    }

    public synchronized void update(ForumMessage.SpeedInfo forum) {
        forumManagers.put((long) forum.getGroupId(), new HashSet<Long>(forum.getManagersList()));
    }

    /** Whether the user manages the forum (its manager badge). */
    public synchronized boolean check(long uin, int forumId) {
        return in(forumManagers, uin, forumId);
    }

    public boolean canManage(long uin, int forumId) {
        return check(uin, forumId);
    }

    public boolean canPickPost(long uin, int forumId) {
        return check(uin, forumId);
    }

    public boolean canTopPost(long uin, int forumId) {
        return check(uin, forumId);
    }

    public synchronized boolean isRestricted(long uin, long channelId) {
        return in(muted, uin, channelId);
    }

    public synchronized boolean isManager(long uin, long channelId) {
        return in(managers, uin, channelId);
    }

    public boolean canDelete(long uin, long channelId) {
        return isManager(uin, channelId);
    }

    public boolean canBlock(long uin, long channelId) {
        return isManager(uin, channelId);
    }

    private static boolean in(Map<Long, Set<Long>> users, long uin, long channelId) {
        Set<Long> set = users.get(channelId);
        return set != null && set.contains(uin);
    }
}

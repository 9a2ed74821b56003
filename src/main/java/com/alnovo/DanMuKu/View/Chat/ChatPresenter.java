package com.alnoVo.DanMuKu.View.Chat;

import android.os.Handler;

import com.alnoVo.DanMuKu.ChatModel.ChatMessage;
import com.alnoVo.DanMuKu.ChatModel.ChatUser;
import com.alnoVo.DanMuKu.Main.ChatPermissions;
import com.alnoVo.DanMuKu.Main.FavoriteManager;
import com.alnoVo.DanMuKu.data.chat.ChannelInfo;
import com.alnoVo.DanMuKu.data.chat.ChatMessageStore;
import com.alnoVo.DanMuKu.data.chat.MediaManager;
import com.alnoVo.DanMuKu.data.chat.MessageResult;
import com.alnoVo.DanMuKu.model.ChatEvent;
import com.alnoVo.Utils.AccountStore;
import com.garrofen.utils.BitmapSaver;
import com.garrofen.utils.prefs.SharedPrefs;
import com.google.protobuf.ByteString;
import com.im.proto.ChatProto;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a chat for its view over MediaManager and tells the view through its handler. A channel's
 * presenter (ChatRoomView) posts 1000 a message that came, 1001 a MessageResult, 1005 a message
 * reported, 1006 an error code (-1: no answer), 1007 the channel's ChannelInfo, 1008 the latest
 * messages, 1009 a deleted message, 1010 deleting not allowed, 1011 the server id of a message
 * someone deleted, 1012 a user blocked and 1013 blocking failed. A private chat's presenter
 * (ChatRoomView2) posts 1000 a message from the peer, 1001 a MessageResult, 1005 history, 1006 a
 * report sent, 1007 an error code, 1008 when the connection must be opened again, 1009/1011 the
 * user blocked/unblocked and 1010/1012 their failure.
 */
public class ChatPresenter implements MediaManager.PushListener {

    private final Handler handler;
    private final MediaManager media = MediaManager.getInstance();
    private final ChatMessageStore store = ChatMessageStore.getInstance();
    private final int channelId;
    private final long peer;
    private ChatUser chatTarget;

    /** A channel's chat. */
    public ChatPresenter(Handler handler, int channelId) {
        this.handler = handler;
        this.channelId = channelId;
        this.peer = 0;
    }

    /** A private chat with the user. */
    public ChatPresenter(Handler handler, long peer) {
        this.handler = handler;
        this.channelId = 0;
        this.peer = peer;
    }

    /** The reply's result; no reply is RESULT_OFFLINE. */
    private static int code(ChatProto.ChatPacket reply) {
        return reply == null ? MediaManager.RESULT_OFFLINE : reply.getResult();
    }

    private void post(int what, Object obj) {
        handler.obtainMessage(what, obj).sendToTarget();
    }

    private ChatProto.ChatPacket.Builder packet(int command) {
        return ChatProto.ChatPacket.newBuilder().setCommand(command).setChannelId(channelId).setTargetId(peer);
    }

    // ---------------------------------------------------------------- a channel

    /** Joins the channel and follows what is pushed to it. */
    public void start() {
        media.addListener(this);
        media.connect();
        media.request(packet(MediaManager.CMD_JOIN), new MediaManager.Callback() {
            @Override
            public void onReply(ChatProto.ChatPacket reply) {
                if (reply == null || reply.getResult() != 0) {
                    post(1006, code(reply));
                } else if (reply.getChannelsCount() > 0) {
                    ChatPermissions.getInstance().update(reply.getChannels(0));
                    post(1007, new ChannelInfo(reply.getChannels(0)));
                }
            }
        });
    }

    /** The channel's latest messages, stored on the phone. */
    public void loadMessages() {
        media.request(packet(MediaManager.CMD_HISTORY), new MediaManager.Callback() {
            @Override
            public void onReply(ChatProto.ChatPacket reply) {
                if (reply == null || reply.getResult() != 0) {
                    post(1006, code(reply));
                } else {
                    post(1008, stored(reply.getMessagesList()));
                }
            }
        });
    }

    public void sendMessage(ChatMessage message) {
        deliver(message);
    }

    /** Reports the message to the channel's managers (the long-press menu's report). */
    public void retryMessage(ChatMessage message) {
        media.request(packet(MediaManager.CMD_REPORT).setTargetId(message.getTargetId())
                .setMessage(message.toProtoMessage().setId(message.getChannelId())), new MediaManager.Callback() {
            @Override
            public void onReply(ChatProto.ChatPacket reply) {
                if (reply == null || reply.getResult() != 0) {
                    post(1006, code(reply));
                } else {
                    post(1005, null);
                }
            }
        });
    }

    /** Deletes the message from the channel for everyone (a manager's right). */
    public void deleteMessage(final ChatMessage message) {
        media.request(packet(MediaManager.CMD_DELETE).setMessage(ChatProto.Message.newBuilder().setId(message.getChannelId())),
                new MediaManager.Callback() {
                    @Override
                    public void onReply(ChatProto.ChatPacket reply) {
                        if (reply != null && reply.getResult() == 0) {
                            post(1009, message);
                        } else if (reply != null && reply.getResult() == 1010) {
                            post(1010, null);
                        } else {
                            post(1006, code(reply));
                        }
                    }
                });
    }

    /** Mutes the user in the channel (a manager's right). */
    public void blockUser(long uin) {
        media.request(packet(MediaManager.CMD_BLOCK).setTargetId(uin), new MediaManager.Callback() {
            @Override
            public void onReply(ChatProto.ChatPacket reply) {
                if (reply != null && reply.getResult() == 0) {
                    post(1012, null);
                } else {
                    post(1013, new ChatEvent(code(reply)));
                }
            }
        });
    }

    /** The view is off screen: it is told nothing more. */
    public void pause() {
        media.removeListener(this);
    }

    public void destroy() {
        media.removeListener(this);
    }

    public void saveLastTimestamp(int timestamp) {
        SharedPrefs.putInt("CHAT_LAST_TIME_" + channelId, timestamp);
    }

    public String getDraft() {
        return SharedPrefs.getString("CHAT_DRAFT_" + channelId, "");
    }

    public void saveDraft(String draft) {
        SharedPrefs.putString("CHAT_DRAFT_" + channelId, draft);
    }

    // ---------------------------------------------------------------- a private chat

    public void setChatTarget(ChatUser target) {
        chatTarget = target;
    }

    public void connect() {
        media.addListener(this);
        media.connect();
    }

    /** The latest messages with the peer. */
    public void loadHistory() {
        loadHistoryBefore(0);
    }

    /** The messages with the peer sent before the time (0: the latest). */
    public void loadHistoryBefore(int timestamp) {
        media.request(packet(MediaManager.CMD_HISTORY).setTimestamp(timestamp), new MediaManager.Callback() {
            @Override
            public void onReply(ChatProto.ChatPacket reply) {
                if (reply == null || reply.getResult() != 0) {
                    post(1007, code(reply));
                } else {
                    post(1005, stored(reply.getMessagesList()));
                }
            }
        });
    }

    public void send(ChatMessage message) {
        deliver(message);
    }

    /** Reports the user (and the message, if any) to the server. */
    public void submit(long uin, ChatMessage message) {
        ChatProto.ChatPacket.Builder report = packet(MediaManager.CMD_REPORT).setTargetId(uin);
        if (message != null) {
            report.setMessage(message.toProtoMessage());
        }
        media.request(report, new MediaManager.Callback() {
            @Override
            public void onReply(ChatProto.ChatPacket reply) {
                if (reply != null && reply.getResult() == 0) {
                    post(1006, null);
                } else {
                    post(1007, code(reply));
                }
            }
        });
    }

    public void block(final long uin) {
        blocking(MediaManager.CMD_BLOCK, uin, 1009, 1010);
    }

    public void unblock(final long uin) {
        blocking(MediaManager.CMD_UNBLOCK, uin, 1011, 1012);
    }

    /** The peer's messages are no longer blocked by the server or on the phone, as asked. */
    private void blocking(final int command, final long uin, final int done, final int failed) {
        media.request(packet(command).setTargetId(uin), new MediaManager.Callback() {
            @Override
            public void onReply(ChatProto.ChatPacket reply) {
                if (reply != null && reply.getResult() == 0) {
                    post(done, uin);
                } else {
                    post(failed, new ChatEvent(code(reply)));
                }
            }
        });
    }

    /** The conversation is read: the draft time and unread state start again from now. */
    public void reset(long uin) {
        SharedPrefs.putInt("CHAT_LAST_TIME_P" + uin, (int) (System.currentTimeMillis() / 1000));
    }

    public void release() {
        media.removeListener(this);
    }

    public String getDraft(long uin) {
        return SharedPrefs.getString("CHAT_DRAFT_P" + uin, "");
    }

    public void saveDraft(long uin, String draft) {
        SharedPrefs.putString("CHAT_DRAFT_P" + uin, draft);
    }

    // ---------------------------------------------------------------- both

    /** Sends each picture's file with its message; the server answers with the picture's address. */
    public void sendImages(List messages) {
        for (Object message : messages) {
            deliver((ChatMessage) message);
        }
    }

    private void deliver(final ChatMessage message) {
        ChatUser self = message.getUserInfo();
        ChatProto.Message.Builder proto = message.toProtoMessage();
        if (self != null) {
            proto.setNickName(self.getNickname() == null ? "" : self.getNickname())
                    .setHeadUrl(self.getHeadUrl() == null ? "" : self.getHeadUrl());
        }
        ChatProto.ChatPacket.Builder send = packet(MediaManager.CMD_SEND);
        if (message.getType() == 3) {
            File picture = new File(message.getMessage());
            proto.setPicture(proto.getPicture().toBuilder().setContent(picture.getName()));
            send.setData(ByteString.copyFrom(BitmapSaver.readBytes(picture)));
        }
        send.setMessage(proto);
        media.request(send, new MediaManager.Callback() {
            @Override
            public void onReply(ChatProto.ChatPacket reply) {
                if (reply == null || reply.getResult() != 0) {
                    store.updateState(message.getRowId(), 2);
                    post(1001, new MessageResult(message, null, new ChatEvent(code(reply))));
                    if (reply == null && peer != 0) {
                        post(1008, null);
                    }
                    return;
                }
                ChatMessage sent = ChatMessage.fromProtoMessage(reply.getMessage());
                message.setChannelId(reply.getMessage().getId());
                message.setTimestamp(sent.getTimestamp());
                message.setState(0);
                if (message.getType() == 3) {
                    message.setMessage(sent.getMessage());
                }
                store.update(message);
                post(1001, new MessageResult(message, message.getType() == 3 ? sent : null, null));
                if (channelId != 0) {
                    post(1014, message);
                }
            }
        });
    }

    /** The server's messages as the views show them, stored on the phone. */
    private List<ChatMessage> stored(List<ChatProto.Message> messages) {
        List<ChatMessage> list = new ArrayList<ChatMessage>(messages.size());
        for (ChatProto.Message proto : messages) {
            list.add(store.insert(message(proto)));
        }
        return list;
    }

    /**
     * A message of this chat from the server, keeping its server id: a channel's as its channelId
     * (the store finds its row by it), a private one's as its rowId, with the peer as target.
     */
    private ChatMessage message(ChatProto.Message proto) {
        ChatMessage message = ChatMessage.fromProtoMessage(proto);
        message.setRowId(peer != 0 ? proto.getId() : 0);
        message.setChannelId(proto.getId());
        message.setExtraFlags(channelId);
        if (peer != 0) {
            boolean mine = proto.getTargetId() == AccountStore.getUin();
            message.setTargetId(peer);
            // The private chat's view shows state 1 as the user's own message.
            message.setState(mine ? 1 : 0);
            if (!mine && chatTarget != null) {
                message.setUserInfo(chatTarget);
            }
        }
        return message;
    }

    @Override
    public void onPush(ChatProto.ChatPacket push) {
        if (push.getCommand() == MediaManager.PUSH_MESSAGE) {
            ChatProto.Message proto = push.getMessage();
            if (push.getChannelId() != channelId || proto.getTargetId() == AccountStore.getUin()) {
                return;
            }
            if (peer != 0 && (proto.getTargetId() != peer || FavoriteManager.getInstance().contains(peer))) {
                return;
            }
            ChatMessage message = store.insert(message(proto));
            if (peer != 0) {
                store.updateSession(message);
            }
            post(1000, message);
        } else if (push.getCommand() == MediaManager.PUSH_DELETED && push.getChannelId() == channelId && channelId != 0) {
            post(1011, push.getMessage().getId());
        } else if (push.getCommand() == MediaManager.PUSH_CHANNEL && push.getChannelId() == channelId && channelId != 0
                && push.getChannelsCount() > 0) {
            post(1007, new ChannelInfo(push.getChannels(0)));
        } else if (push.getResult() == MediaManager.RESULT_SESSION_EXPIRED) {
            post(channelId != 0 ? 1006 : 1007, push.getResult());
        }
    }
}

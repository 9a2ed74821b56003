// Stand-in backend server: the chat. POST /chat/api/connect (a ChatPacket with the user's login)
// keeps the response open and writes the user's pushes to it as frames (4-byte length, then a
// ChatPacket; an empty CONNECT packet each second that has none); POST /chat/api/request answers
// one ChatPacket with another. It keeps the channels of the seed's games, who joined them, who is
// muted, every channel and private message (pictures stored as files it serves), and each user's
// blocks. A user's login is the key of the session the user's last login made (Accounts); another
// key answers 1001 (the session has expired). Messages to a user without an open connection wait in the user's queue.
package com.xmodlite.server;

import com.google.protobuf.ByteString;
import com.im.proto.ChatProto;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class ChatHandler extends Endpoint {

    static final int CONNECT = 1, CHANNELS = 2, JOIN = 3, SEND = 4, HISTORY = 5, MEMBERS = 6, DELETE = 7, BLOCK = 8,
            UNBLOCK = 9, REPORT = 10, PUSH_MESSAGE = 20, PUSH_DELETED = 21, PUSH_CHANNEL = 22;
    static final int EXPIRED = 1001, MUTED = 1003, NOT_ALLOWED = 1010, NOT_FOUND = 404;
    private static final int PAGE = 20;

    static final class Channel {
        final int id, game;
        final String name, description;
        final Set<Long> members = new LinkedHashSet<>(), managers = new LinkedHashSet<>(), muted = new LinkedHashSet<>();
        final List<ChatProto.Message> messages = new ArrayList<>();

        Channel(Catalog.Rec r) {
            id = r.id;
            game = r.i("game");
            name = r.s("name");
            description = r.s("description");
            for (String m : r.s("managers").split(",")) if (!m.isEmpty()) managers.add(Long.parseLong(m));
        }

        ChatProto.Channel proto() {
            return ChatProto.Channel.newBuilder().setId(id).setName(name).setDescription(description)
                    .setMemberCount(members.size()).addAllManagers(managers).addAllMuted(muted).build();
        }
    }

    private final Map<Integer, Channel> channels = new LinkedHashMap<>();
    private final Map<Long, String> names = new HashMap<>();
    private final Map<Long, Set<Long>> blocks = new HashMap<>();
    private final Map<Long, LinkedBlockingQueue<ChatProto.ChatPacket>> queues = new HashMap<>();
    private final List<ChatProto.Message> privates = new ArrayList<>();
    private final Map<Long, Long> recipients = new HashMap<>();
    private final List<String> reports = new ArrayList<>();
    private long lastId = 0;
    private int lastTime = 0;

    private final Accounts accounts;

    ChatHandler(Catalog c, Accounts accounts) {
        super(c);
        this.accounts = accounts;
        for (Catalog.Rec r : c.all("user")) names.put((long) r.id, r.s("name"));
        for (Catalog.Rec r : c.all("channel")) {
            Channel ch = new Channel(r);
            ch.members.addAll(names.keySet());
            channels.put(ch.id, ch);
        }
    }

    /** The messages waiting for the user (test and start use: what a second user got). */
    synchronized List<ChatProto.Message> received(long uin) {
        List<ChatProto.Message> got = new ArrayList<>();
        for (ChatProto.ChatPacket p : queue(uin)) if (p.getCommand() == PUSH_MESSAGE) got.add(p.getMessage());
        return got;
    }

    private LinkedBlockingQueue<ChatProto.ChatPacket> queue(long uin) {
        return queues.computeIfAbsent(uin, k -> new LinkedBlockingQueue<>());
    }

    /** The connect path streams; every other path is one request and its answer. */
    final HttpHandler connect = x -> {
        try {
            ChatProto.ChatPacket login = ChatProto.ChatPacket.parseFrom(x.getRequestBody().readAllBytes());
            x.sendResponseHeaders(200, 0);
            DataOutputStream out = new DataOutputStream(x.getResponseBody());
            if (!loggedIn(login)) {
                write(out, ChatProto.ChatPacket.newBuilder().setCommand(CONNECT).setResult(EXPIRED).build());
                return;
            }
            LinkedBlockingQueue<ChatProto.ChatPacket> queue;
            synchronized (this) {
                queue = queue(login.getUin());
            }
            ChatProto.ChatPacket idle = ChatProto.ChatPacket.newBuilder().setCommand(CONNECT).build();
            while (true) {
                ChatProto.ChatPacket push = queue.poll(1, TimeUnit.SECONDS);
                try {
                    if (push == null) {
                        write(out, idle);
                        continue;
                    }
                    write(out, push);
                } catch (IOException gone) {
                    if (push != null) queue.put(push);
                    return;
                }
            }
        } catch (InterruptedException | IOException e) {
            // the server stops, or the user's connection closed
        } finally {
            x.close();
        }
    };

    private static void write(DataOutputStream out, ChatProto.ChatPacket p) throws IOException {
        byte[] bytes = p.toByteArray();
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    /** The key is the session key of the user's last login. */
    private synchronized boolean loggedIn(ChatProto.ChatPacket p) {
        return p.getUin() != 0 && p.getLoginKey().equals(accounts.key(p.getUin()));
    }

    @Override
    synchronized void serve(HttpExchange x, byte[] body) throws IOException {
        ChatProto.ChatPacket q = ChatProto.ChatPacket.parseFrom(body);
        ChatProto.ChatPacket.Builder r = ChatProto.ChatPacket.newBuilder().setCommand(q.getCommand())
                .setSequence(q.getSequence()).setChannelId(q.getChannelId()).setTargetId(q.getTargetId());
        // A guest may read a game's channels, their messages and members, and join one to read it.
        boolean reading = q.getCommand() == CHANNELS || q.getCommand() == JOIN || q.getCommand() == MEMBERS
                || q.getCommand() == HISTORY && q.getChannelId() != 0;
        boolean user = loggedIn(q);
        if (!user && !reading) {
            proto(x, r.setResult(EXPIRED).build());
            return;
        }
        long me = user ? q.getUin() : 0;
        Channel ch = channels.get(q.getChannelId());
        if (q.getChannelId() != 0 && ch == null && q.getCommand() != CHANNELS) {
            proto(x, r.setResult(NOT_FOUND).build());
            return;
        }
        switch (q.getCommand()) {
            case CHANNELS:
                Catalog.Rec game = c.gameByPackage(q.getPackageName());
                for (Channel each : channels.values()) if (game != null && each.game == game.id) r.addChannels(each.proto());
                break;
            case JOIN:
                if (user && ch.members.add(me)) push(ch, me, ChatProto.ChatPacket.newBuilder().setCommand(PUSH_CHANNEL)
                        .setChannelId(ch.id).addChannels(ch.proto()));
                r.addChannels(ch.proto());
                break;
            case SEND:
                if (ch != null && ch.muted.contains(me)) {
                    r.setResult(MUTED);
                    break;
                }
                ChatProto.Message m = stored(q, me);
                r.setMessage(m);
                if (ch != null) {
                    ch.messages.add(m);
                    push(ch, me, ChatProto.ChatPacket.newBuilder().setCommand(PUSH_MESSAGE).setChannelId(ch.id).setMessage(m));
                } else {
                    privates.add(m);
                    recipients.put(m.getId(), q.getTargetId());
                    if (!blocks.getOrDefault(q.getTargetId(), Set.of()).contains(me)) {
                        deliver(q.getTargetId(), ChatProto.ChatPacket.newBuilder().setCommand(PUSH_MESSAGE).setTargetId(me)
                                .setMessage(m));
                    }
                }
                break;
            case HISTORY:
                r.addAllMessages(page(ch != null ? ch.messages : conversation(me, q.getTargetId()), q.getTimestamp()));
                break;
            case MEMBERS:
                List<Long> members = new ArrayList<>(ch.members);
                for (int i = q.getOffset(); i < Math.min(members.size(), q.getOffset() + PAGE); i++) {
                    long uin = members.get(i);
                    r.addMembers(ChatProto.Member.newBuilder().setUin(uin).setNickName(names.getOrDefault(uin, "User " + uin)));
                }
                break;
            case DELETE:
                if (!ch.managers.contains(me)) {
                    r.setResult(NOT_ALLOWED);
                    break;
                }
                ch.messages.removeIf(each -> each.getId() == q.getMessage().getId());
                push(ch, me, ChatProto.ChatPacket.newBuilder().setCommand(PUSH_DELETED).setChannelId(ch.id).setMessage(q.getMessage()));
                break;
            case BLOCK:
            case UNBLOCK:
                if (ch != null && !ch.managers.contains(me)) {
                    r.setResult(NOT_ALLOWED);
                    break;
                }
                Set<Long> set = ch != null ? ch.muted : blocks.computeIfAbsent(me, k -> new LinkedHashSet<>());
                if (q.getCommand() == BLOCK) set.add(q.getTargetId());
                else set.remove(q.getTargetId());
                break;
            case REPORT:
                reports.add(me + " reports " + q.getTargetId() + ": " + q.getMessage().getText().getContent());
                break;
            default:
                proto(x, r.setResult(NOT_FOUND).build());
                return;
        }
        proto(x, r.build());
    }

    /** The sent message as the server keeps it: its id, time and sender; a picture stored as a file. */
    private ChatProto.Message stored(ChatProto.ChatPacket q, long me) throws IOException {
        // Times only go forward, one second at least between two messages, so pages by time are exact.
        lastTime = Math.max((int) now(), lastTime + 1);
        ChatProto.Message.Builder m = q.getMessage().toBuilder().setId(++lastId).setTargetId(me).setTimestamp(lastTime);
        if (!m.getNickName().isEmpty()) names.put(me, m.getNickName());
        if (m.getType() == ChatProto.MessageType.CXMGMessage_Type_PICTURE && !q.getData().isEmpty()) {
            String file = "chat_" + m.getId() + "_" + new File(m.getPicture().getContent()).getName();
            Files.write(new File(c.dir, file).toPath(), q.getData().toByteArray());
            m.setPicture(m.getPicture().toBuilder().setContent(c.url(file)));
        }
        return m.build();
    }

    private List<ChatProto.Message> conversation(long me, long peer) {
        List<ChatProto.Message> both = new ArrayList<>();
        for (ChatProto.Message m : privates) {
            if (m.getTargetId() == me && recipient(m) == peer || m.getTargetId() == peer && recipient(m) == me) both.add(m);
        }
        return both;
    }

    private long recipient(ChatProto.Message m) {
        return recipients.getOrDefault(m.getId(), 0L);
    }

    /** The last page of messages sent before the time (0: the latest), oldest first. */
    private static List<ChatProto.Message> page(List<ChatProto.Message> all, int before) {
        List<ChatProto.Message> earlier = new ArrayList<>();
        for (ChatProto.Message m : all) if (before == 0 || m.getTimestamp() < before) earlier.add(m);
        return earlier.subList(Math.max(0, earlier.size() - PAGE), earlier.size());
    }

    private void push(Channel ch, long from, ChatProto.ChatPacket.Builder push) {
        for (long member : ch.members) if (member != from) deliver(member, push);
    }

    private void deliver(long to, ChatProto.ChatPacket.Builder push) {
        queue(to).add(push.build());
        if (names.containsKey(to)) System.out.println("[chat] " + names.get(to) + " got " + push.getCommand() + " " + push.getMessage().getId());
    }
}

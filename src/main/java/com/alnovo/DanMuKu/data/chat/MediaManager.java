package com.alnoVo.DanMuKu.data.chat;

import com.alnoVo.Utils.AccountStore;
import com.alnoVo.config.ApiEndpoints;
import com.alnoVo.download.http.HttpClient2;
import com.alnoVo.download.http.HttpSender;
import com.garrofen.service.BaseGameService;
import com.garrofen.utils.log.Logger;
import com.im.proto.ChatProto;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The overlay's chat connection, one for the service. Requests (ChatProto.ChatPacket) are posted
 * one after another to the chat API and answered in the same envelope; what the server pushes to
 * the user (a message, a deleted message, a channel's new size) comes over a connection that stays
 * open and is opened again when it drops (the server sends an empty CONNECT packet every second
 * while it has nothing to push, so the connection's thread sees a stop within a second and closes
 * the connection itself). The game's channels are asked for on connecting. The
 * connection is stopped after the game has been in the background for a while, resumed when it
 * returns, and dropped with the session.
 */
public class MediaManager {

    public static final int CMD_CONNECT = 1;
    public static final int CMD_CHANNELS = 2;
    public static final int CMD_JOIN = 3;
    public static final int CMD_SEND = 4;
    public static final int CMD_HISTORY = 5;
    public static final int CMD_MEMBERS = 6;
    public static final int CMD_DELETE = 7;
    public static final int CMD_BLOCK = 8;
    public static final int CMD_UNBLOCK = 9;
    public static final int CMD_REPORT = 10;
    public static final int PUSH_MESSAGE = 20;
    public static final int PUSH_DELETED = 21;
    public static final int PUSH_CHANNEL = 22;

    /** No answer from the server. */
    public static final int RESULT_OFFLINE = -1;
    /** The login is no longer valid. */
    public static final int RESULT_SESSION_EXPIRED = 1001;

    private static final String REQUEST_PATH = "/chat/api/request";
    private static final String CONNECT_PATH = "/chat/api/connect";
    private static final long RECONNECT_DELAY = 3000;

    /** Gets the server's answer, or null when there was none. */
    public interface Callback {
        void onReply(ChatProto.ChatPacket reply);
    }

    public interface PushListener {
        void onPush(ChatProto.ChatPacket push);
    }

    private static final MediaManager instance = new MediaManager();

    private final ExecutorService requests = Executors.newSingleThreadExecutor();
    private final List<PushListener> listeners = new CopyOnWriteArrayList<PushListener>();
    private final List<ChannelInfo> channels = new ArrayList<ChannelInfo>();
    private boolean running = false;
    private boolean stopped = false;
    private Thread reader;
    private HttpURLConnection stream;
    private int sequence;

    public static MediaManager getInstance() {
        return instance;
    }

    public void addListener(PushListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PushListener listener) {
        listeners.remove(listener);
    }

    /** Opens the connection for the logged-in user, unless it is open; a guest gets none. */
    public synchronized void connect() {
        running = true;
        if (AccountStore.getLoginKey().isEmpty()) {
            loadChannels(null);
            return;
        }
        if (!stopped && (reader == null || !reader.isAlive())) {
            reader = new Thread("ChatConnection") {
                @Override
                public void run() {
                    readPushes(this);
                }
            };
            reader.start();
            loadChannels(null);
        }
    }

    /** Whether a connection has been started in this session. */
    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void stop() {
        stopped = true;
        closeStream();
    }

    public synchronized void resume() {
        stopped = false;
        if (running) {
            connect();
        }
    }

    /** Drops the session's connection and what it knew. */
    public synchronized void reset() {
        running = false;
        stopped = false;
        closeStream();
        synchronized (channels) {
            channels.clear();
        }
    }

    /** The game's channels, as last answered. */
    public List getChannels() {
        synchronized (channels) {
            return new ArrayList<ChannelInfo>(channels);
        }
    }

    /** Runs the loader's request in turn with the others. */
    public void submit(Runnable loader) {
        requests.execute(loader);
    }

    /** Sends the request with the user's login; the callback runs on the requests' thread. */
    public void request(final ChatProto.ChatPacket.Builder packet, final Callback callback) {
        requests.execute(new Runnable() {
            @Override
            public void run() {
                callback.onReply(requestNow(packet));
            }
        });
    }

    /** Sends the request at once on this thread and waits for the answer (null: none). */
    public ChatProto.ChatPacket requestNow(ChatProto.ChatPacket.Builder packet) {
        synchronized (this) {
            packet.setSequence(++sequence);
        }
        packet.setUin(AccountStore.getUin()).setLoginKey(AccountStore.getLoginKey());
        byte[] reply = HttpSender.post(ApiEndpoints.getBaseUrl() + REQUEST_PATH, packet.build().toByteArray());
        if (reply == null) {
            return null;
        }
        try {
            return ChatProto.ChatPacket.parseFrom(reply);
        } catch (IOException e) {
            Logger.error("MediaManager", e);
            return null;
        }
    }

    /** Asks for the game's channels; done (may be null) runs, on the requests' thread, once they are in. */
    public void loadChannels(final Runnable done) {
        request(ChatProto.ChatPacket.newBuilder().setCommand(CMD_CHANNELS).setPackageName(BaseGameService.gamePkgName),
                new Callback() {
                    @Override
                    public void onReply(ChatProto.ChatPacket reply) {
                        if (reply != null && reply.getResult() == 0) {
                            synchronized (channels) {
                                channels.clear();
                                for (ChatProto.Channel channel : reply.getChannelsList()) {
                                    channels.add(new ChannelInfo(channel));
                                }
                            }
                        }
                        if (done != null) {
                            done.run();
                        }
                    }
                });
    }

    /**
     * Reads the pushes of one open connection after another until the connection is stopped or
     * dropped, or the server says the login is no longer valid (that answer goes to the listeners).
     */
    private void readPushes(Thread self) {
        while (true) {
            synchronized (this) {
                if (!running || stopped || reader != self) {
                    return;
                }
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(
                        HttpClient2.rewrite(ApiEndpoints.getBaseUrl() + CONNECT_PATH)).openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                synchronized (this) {
                    if (!running || stopped || reader != self) {
                        connection.disconnect();
                        return;
                    }
                    stream = connection;
                }
                OutputStream out = connection.getOutputStream();
                out.write(ChatProto.ChatPacket.newBuilder().setCommand(CMD_CONNECT).setUin(AccountStore.getUin())
                        .setLoginKey(AccountStore.getLoginKey()).build().toByteArray());
                out.close();
                DataInputStream in = new DataInputStream(connection.getInputStream());
                while (true) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    synchronized (this) {
                        if (stream != connection) {
                            connection.disconnect();
                            return;
                        }
                    }
                    ChatProto.ChatPacket push = ChatProto.ChatPacket.parseFrom(frame);
                    if (push.getCommand() == CMD_CONNECT && push.getResult() == 0) {
                        continue;
                    }
                    for (PushListener listener : listeners) {
                        listener.onPush(push);
                    }
                    if (push.getResult() == RESULT_SESSION_EXPIRED) {
                        reset();
                        connection.disconnect();
                        return;
                    }
                }
            } catch (IOException e) {
                Logger.debug("MediaManager", "connection closed: " + e);
                if (connection != null) {
                    connection.disconnect();
                }
            }
            try {
                Thread.sleep(RECONNECT_DELAY);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The connection's thread closes it on its next packet. */
    private synchronized void closeStream() {
        stream = null;
        reader = null;
    }
}

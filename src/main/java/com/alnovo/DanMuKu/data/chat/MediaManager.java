package com.alnoVo.DanMuKu.data.chat;

/**
 * The overlay's chat connection, one for the service: started by the chat, stopped after the game
 * has been in the background for a while, resumed when it returns, and dropped with the session.
 */
public class MediaManager {

    private static final MediaManager instance = new MediaManager();

    private boolean running = false;
    private boolean stopped = false;

    public static MediaManager getInstance() {
        return instance;
    }

    /** Whether a connection has been started in this session. */
    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void stop() {
        stopped = true;
    }

    public synchronized void resume() {
        stopped = false;
    }

    /** Drops the session's connection. */
    public synchronized void reset() {
        running = false;
        stopped = false;
    }
}

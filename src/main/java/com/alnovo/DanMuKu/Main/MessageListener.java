package com.alnoVo.DanMuKu.Main;

/** Receives the messages of ActionDispatcher it registered for. */
public interface MessageListener {
    void onMessage(int what, Object... args);
}

package com.alnoVo.DanMuKu.model;

/** A failed request: -1 when the server gave no answer, else the server's result code. */
public class ChatEvent {
    private int code;

    public ChatEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

package com.alnoVo.DanMuKu.model;

/**
 * A reply of HttpSender. Without an answer the body is null, the result is -1 and so is the
 * event's code (-1 = no server answer); a caller may replace the event with its own.
 */
public class ApiResponse {
    private byte[] body;
    private int result;
    private ChatEvent event;

    public ApiResponse(byte[] body) {
        this.body = body;
        this.result = body == null ? -1 : 0;
        this.event = body == null ? new ChatEvent(-1) : null;
    }

    public byte[] getBody() {
        return body;
    }

    public int getResult() {
        return result;
    }

    public ChatEvent getEvent() {
        return event;
    }

    public void setEvent(ChatEvent event) {
        this.event = event;
    }
}

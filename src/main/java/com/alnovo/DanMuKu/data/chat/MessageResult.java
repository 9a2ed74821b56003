package com.alnoVo.DanMuKu.data.chat;

import com.alnoVo.DanMuKu.ChatModel.ChatMessage;
import com.alnoVo.DanMuKu.model.ChatEvent;

/** The outcome of sending a message: the message sent, the server's copy, or the error. */
public class MessageResult {

    private final ChatMessage request;
    private final ChatMessage response;
    private final ChatEvent error;

    public MessageResult(ChatMessage request, ChatMessage response, ChatEvent error) {
        this.request = request;
        this.response = response;
        this.error = error;
    }

    public ChatMessage getRequest() {
        return request;
    }

    public ChatMessage getResponse() {
        return response;
    }

    /** Null when the message was sent. */
    public ChatEvent getError() {
        return error;
    }
}

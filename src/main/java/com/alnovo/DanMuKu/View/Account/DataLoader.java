package com.alnoVo.DanMuKu.View.Account;

import android.os.Handler;

import com.protocol.forum.ForumMessage.MessageInfo;
import com.alnoVo.DanMuKu.model.ChatEvent;
import com.alnoVo.DanMuKu.request.ForumRequester;
import com.alnoVo.download.http.ResultCallback;

import java.util.List;

/**
 * Loads the logged-in user's posts (ForumRequester 1215) for ArticleListView, in the forum roomId
 * (0: every forum). The handler gets what 1 with the first page, 3 with a next one (a List of
 * MessageInfo), 2 or 4 when that fails (a ChatEvent: the server's code, -1 without an answer).
 * uin is not sent: the request's header names the user.
 */
class DataLoader {
    private volatile Handler handler;

    DataLoader(Handler handler) {
        this.handler = handler;
    }

    void load(int roomId, long uin, int count) {
        ForumRequester.requestMyPosts(roomId, 0, count, 0, reply(1, 2, 0));
    }

    /** The count posts below the post with the sequence lastSequence. */
    void loadMore(int roomId, long uin, int count, int lastSequence) {
        ForumRequester.requestMyPosts(roomId, lastSequence, count, 1, reply(3, 4, 0));
    }

    /** Nothing more reaches the handler. */
    void release() {
        handler = null;
    }

    /** What the handler gets for a page that starts at offset. */
    Object page(List<MessageInfo> list, int offset) {
        return list;
    }

    @SuppressWarnings("unchecked")
    ResultCallback reply(final int done, final int failed, final int offset) {
        return new ResultCallback() {
            @Override
            public void onSuccess(int code, Object data) {
                post(done, page((List<MessageInfo>) data, offset));
            }

            @Override
            public void onFailure(int code, Object data) {
                post(failed, new ChatEvent(code));
            }

            @Override
            public void onCancel() {
                post(failed, new ChatEvent(-1));
            }
        };
    }

    private void post(int what, Object obj) {
        Handler h = handler;
        if (h != null) {
            h.obtainMessage(what, obj).sendToTarget();
        }
    }
}

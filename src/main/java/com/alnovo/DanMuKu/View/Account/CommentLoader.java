package com.alnoVo.DanMuKu.View.Account;

import android.os.Handler;

import com.protocol.forum.ForumMessage.MessageInfo;
import com.alnoVo.DanMuKu.request.ForumRequester;
import com.alnoVo.DanMuKu.send.request.CommentRequest.CommentPage;

import java.util.List;

/**
 * Loads the posts the logged-in user keeps as favourites (ForumRequester 1216) for
 * CommentListView, as DataLoader does, each page a CommentPage whose totalCount is where the next
 * one starts.
 */
class CommentLoader extends DataLoader {

    CommentLoader(Handler handler) {
        super(handler);
    }

    @Override
    void load(int roomId, long uin, int count) {
        ForumRequester.requestFavorites(roomId, 0, count, reply(1, 2, 0));
    }

    /** The count favourites after the first totalCount. */
    @Override
    void loadMore(int roomId, long uin, int count, int totalCount) {
        ForumRequester.requestFavorites(roomId, totalCount, count, reply(3, 4, totalCount));
    }

    @Override
    Object page(List<MessageInfo> list, int offset) {
        return new CommentPage(list, offset + list.size());
    }
}

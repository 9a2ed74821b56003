package com.alnoVo.DanMuKu.send.request;

import com.protocol.forum.ForumMessage.MessageInfo;

import java.util.List;

/** What the favourites list (CommentLoader) is handed. */
public class CommentRequest {

    /** One page of favourites; totalCount is how many the list holds with this page, where the next page starts. */
    public static class CommentPage {
        private final List<MessageInfo> list;
        private final int totalCount;

        public CommentPage(List<MessageInfo> list, int totalCount) {
            this.list = list;
            this.totalCount = totalCount;
        }

        public List<MessageInfo> getList() {
            return list;
        }

        public int getTotalCount() {
            return totalCount;
        }
    }
}

package com.alnoVo.DanMuKu.View.Notification;

import android.os.Handler;

/** NotificationRequester for the system notices (kind 26): a post pinned or marked essence. */
public class NotificationDataLoader extends NotificationRequester {

    public NotificationDataLoader(Handler handler) {
        super(handler, 26);
    }

    /**
     * Marks a system notice read. Its type (4 essence, 5 pinned) needs no telling: a notice's id
     * is one over all kinds and types.
     */
    public void markRead(long id, int type) {
        markRead(id);
    }
}

package com.alnoVo.DanMuKu.View.Notification;

import android.os.Handler;

/** NotificationRequester for the system notices (kind 26): a post pinned or marked essence. */
public class NotificationDataLoader extends NotificationRequester {

    public NotificationDataLoader(Handler handler) {
        super(handler, 26);
    }
}

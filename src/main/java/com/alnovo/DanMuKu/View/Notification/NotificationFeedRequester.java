package com.alnoVo.DanMuKu.View.Notification;

import android.os.Handler;

/** NotificationRequester for the like notices (kind 1). */
public class NotificationFeedRequester extends NotificationRequester {

    public NotificationFeedRequester(Handler handler) {
        super(handler, 1);
    }
}

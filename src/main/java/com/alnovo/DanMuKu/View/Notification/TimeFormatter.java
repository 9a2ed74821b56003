package com.alnoVo.DanMuKu.View.Notification;

import android.text.format.DateUtils;

/** A notice's time as the rows show it. */
public class TimeFormatter {

    /** time: seconds since the epoch; e.g. "5 minutes ago", "2 days ago". */
    public static String formatTime(long time) {
        return DateUtils.getRelativeTimeSpanString(time * 1000L, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}

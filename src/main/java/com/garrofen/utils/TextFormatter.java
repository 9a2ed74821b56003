package com.garrofen.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times and text as shown. Times are Unix seconds, formatted in the device's time zone.
 */
public class TextFormatter {
    public static final String timeFormat = "HH:mm";
    public static final String DATE_FORMAT_FEED = "MM-dd HH:mm";
    public static final String DATE_FORMAT_STATUS = "yyyy-MM-dd HH:mm";

    private static TextFormatter instance;

    public static synchronized TextFormatter getInstance(Context context) {
        if (instance == null) instance = new TextFormatter();
        return instance;
    }

    /** Server text ready for display: null becomes "", CR LF and CR become LF. */
    public String format(String text) {
        return text == null ? "" : text.replace("\r\n", "\n").replace('\r', '\n');
    }

    public static String formatTime(long seconds, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(seconds * 1000L));
    }

    public static String formatDate(long seconds, String pattern) {
        return formatTime(seconds, pattern);
    }

    /** Seconds as m:ss, or h:mm:ss from one hour: 75 gives "01:15", 3725 gives "1:02:05". */
    public static String formatDuration(int seconds) {
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%02d:%02d", m, s);
    }
}

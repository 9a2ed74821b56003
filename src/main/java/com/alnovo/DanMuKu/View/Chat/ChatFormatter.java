package com.alnoVo.DanMuKu.View.Chat;

import com.garrofen.utils.TextFormatter;

import java.util.Calendar;
import java.util.Locale;

/**
 * How a chat row shows a picture message's content and a message's time.
 */
public class ChatFormatter {
    /** The longer side, in pixels, of the picture a row asks the server for. */
    private static final int THUMBNAIL_SIDE = 240;

    /**
     * The address of a picture message's thumbnail: the server's picture scaled to fit
     * THUMBNAIL_SIDE (its image processing takes "imageView2/2/w/W/h/H"). A local path (a picture
     * still being sent) or a picture without a size stays as it is.
     */
    public static String formatContent(String content, int width, int height) {
        if (content == null || width <= 0 || height <= 0
                || !(content.startsWith("http://") || content.startsWith("https://"))) {
            return content;
        }
        int w = width;
        int h = height;
        if (Math.max(w, h) > THUMBNAIL_SIDE) {
            if (w >= h) {
                h = Math.max(1, h * THUMBNAIL_SIDE / w);
                w = THUMBNAIL_SIDE;
            } else {
                w = Math.max(1, w * THUMBNAIL_SIDE / h);
                h = THUMBNAIL_SIDE;
            }
        }
        return content + (content.contains("?") ? "&" : "?")
                + String.format(Locale.US, "imageView2/2/w/%d/h/%d", w, h);
    }

    /** A time in ms: "HH:mm" today, "MM-dd HH:mm" this year, "yyyy-MM-dd HH:mm" before. */
    public static String formatTime(long millis) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        String pattern;
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
            pattern = TextFormatter.DATE_FORMAT_STATUS;
        } else if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
            pattern = TextFormatter.DATE_FORMAT_FEED;
        } else {
            pattern = TextFormatter.timeFormat;
        }
        return TextFormatter.formatTime(millis / 1000, pattern);
    }
}

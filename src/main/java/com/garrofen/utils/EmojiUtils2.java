package com.garrofen.utils;

import android.content.Context;

/**
 * Text as sent to the server: emoji as codes (see EmojiUtils.encode), spans dropped, and
 * invisible control and format characters (other than line breaks and tabs) removed.
 */
public class EmojiUtils2 {

    public static String toPlainText(CharSequence text, Context context) {
        String s = EmojiUtils.encode(context, text.toString());
        return s.replaceAll("[\\p{Cc}\\p{Cf}&&[^\\n\\t]]", "");
    }

    public static String convertEmoji(String text, Context context) {
        return toPlainText(text, context);
    }

    public static String encode(String text, Context context) {
        return toPlainText(text, context);
    }
}

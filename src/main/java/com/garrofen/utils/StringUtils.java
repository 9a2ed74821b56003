package com.garrofen.utils;

import android.text.Html;
import android.util.Patterns;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks and measures of user text. In post content an emoji code ([e...&]) and an image tag
 * (&lt;imageN&gt;) each weigh 4, any other char 1.
 */
public class StringUtils {
    private static final Pattern IMAGE_TAG = Pattern.compile("<image\\d+>");

    public static boolean isPhoneNumber(String s) {
        return s != null && s.matches("\\+?\\d{7,15}");
    }

    /** 6 to 16 chars, no whitespace. */
    public static boolean isValidPassword(String s) {
        return s != null && s.matches("\\S{6,16}");
    }

    /** 2 to 20 letters, digits, '_', '-' or inner spaces. */
    public static boolean isValidNickname(String s) {
        return s != null && s.matches("[\\p{L}\\p{N}_-][\\p{L}\\p{N}_ -]{0,18}[\\p{L}\\p{N}_-]");
    }

    public static boolean isEmail(String s) {
        return s != null && Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    public static boolean isQQ(String s) {
        return s != null && s.matches("[1-9]\\d{4,10}");
    }

    /** Number of characters, a surrogate pair counting once. */
    public static int getLength(String s) {
        return s == null ? 0 : s.codePointCount(0, s.length());
    }

    public static int getTextLength(String s) {
        return getLength(s);
    }

    public static int getWordingLength(String s) {
        int codes = getVisibleWordingLength(s) + getAvatarCount(s);
        return s.length() - codeChars(EmojiUtils.EMOJI_PATTERN.matcher(s)) - codeChars(IMAGE_TAG.matcher(s)) + codes * 4;
    }

    /** Number of emoji codes. */
    public static int getVisibleWordingLength(String s) {
        return count(EmojiUtils.EMOJI_PATTERN.matcher(s));
    }

    /** Number of image tags. */
    public static int getAvatarCount(String s) {
        return count(IMAGE_TAG.matcher(s));
    }

    /** Number of whitespace chars outside codes and tags. */
    public static int getPaddingLength(String s) {
        String plain = IMAGE_TAG.matcher(EmojiUtils.EMOJI_PATTERN.matcher(s).replaceAll("")).replaceAll("");
        return plain.length() - plain.replaceAll("\\s", "").length();
    }

    /** Chars up to U+00FF count one half, wider ones 1. */
    public static double getDisplayLength(CharSequence s) {
        double len = 0;
        for (int i = 0; i < s.length(); i++) len += s.charAt(i) < 0x100 ? 0.5 : 1;
        return len;
    }

    /** Server description to display text: trimmed, line breaks kept, HTML markup applied. */
    public static CharSequence formatText(String s) {
        if (s == null || s.trim().isEmpty()) return "";
        return Html.fromHtml(s.trim().replace("\r\n", "\n").replace("\n", "<br>"));
    }

    public static CharSequence toDisplayText(String s) {
        return formatText(s);
    }

    public static String listToString(List<?> list) {
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(o);
        }
        return sb.toString();
    }

    private static int count(Matcher m) {
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    private static int codeChars(Matcher m) {
        int n = 0;
        while (m.find()) n += m.end() - m.start();
        return n;
    }
}

package com.garrofen.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emoji in text are codes "[e<hex code point>&]", so text stays plain ASCII where it is stored and
 * sent. On screen each code is covered by a picture: the app's drawable "icon_emoji_<hex>" when it
 * has one, else the system's glyph for that code point.
 */
public class EmojiUtils {
    public static final Pattern EMOJI_PATTERN = Pattern.compile("\\[e([0-9a-f]{4,6})&\\]");
    private static final String PREFIX = "icon_emoji_";
    private static final LruCache<String, Bitmap> pictures = new LruCache<String, Bitmap>(200);

    /** The panel's 82 emoji as drawable names: U+1F600 to U+1F64F, then U+1F44D and U+1F44E. */
    public static List<String> getEmojis(Context context) {
        List<String> list = new ArrayList<String>();
        for (int cp = 0x1f600; cp <= 0x1f64f; cp++) list.add(PREFIX + Integer.toHexString(cp));
        list.add(PREFIX + "1f44d");
        list.add(PREFIX + "1f44e");
        return list;
    }

    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static Bitmap getBitmap(Context context, int drawableId) {
        return drawableId == 0 ? null : BitmapFactory.decodeResource(context.getResources(), drawableId);
    }

    /** The code of a panel emoji, with its picture, to insert into an input. */
    public static CharSequence getEmojiText(Context context, String name) {
        return parseEmoji(context, "[e" + name.substring(PREFIX.length()) + "&]");
    }

    /** Sticker code: group in the high 16 bits, 1-based position in the low 16 (see EmojiIcons). */
    public static int getStickerIndex(int group, int position) {
        return (group << 16) | (position + 1);
    }

    public static boolean containsEmoji(CharSequence text) {
        return EMOJI_PATTERN.matcher(text).find();
    }

    /** Unicode characters outside the basic plane (most emoji) become codes. */
    public static String encode(Context context, String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (Character.isSupplementaryCodePoint(cp)) sb.append("[e").append(Integer.toHexString(cp)).append("&]");
            else sb.append((char) cp);
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    /** The same text with a picture over each code. */
    public static SpannableString parseEmoji(Context context, CharSequence text) {
        SpannableString ss = new SpannableString(text);
        int size = Math.round(20 * context.getResources().getDisplayMetrics().density);
        Matcher m = EMOJI_PATTERN.matcher(text);
        while (m.find()) {
            Bitmap b = picture(context, m.group(1), size);
            if (b != null) ss.setSpan(new ImageSpan(context, b), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    public static SpannableString toSpannable(Context context, CharSequence text) {
        return parseEmoji(context, text);
    }

    public static SpannableString toEmojiSpannable(Context context, String text) {
        return parseEmoji(context, text);
    }

    public static SpannableString replaceEmoji(Context context, String text) {
        return parseEmoji(context, text);
    }

    private static Bitmap picture(Context context, String hex, int size) {
        int cp = Integer.parseInt(hex, 16);
        if (!Character.isValidCodePoint(cp)) return null;
        Bitmap b = pictures.get(hex + "@" + size);
        if (b != null) return b;
        Bitmap res = getBitmap(context, getDrawableId(context, PREFIX + hex));
        if (res != null) {
            b = Bitmap.createScaledBitmap(res, size, size, true);
        } else {
            b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(size * 0.8f);
            paint.setTextAlign(Paint.Align.CENTER);
            new Canvas(b).drawText(new String(Character.toChars(cp)), size / 2f, size * 0.8f, paint);
        }
        pictures.put(hex + "@" + size, b);
        return b;
    }
}

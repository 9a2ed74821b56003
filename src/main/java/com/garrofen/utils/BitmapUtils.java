package com.garrofen.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

/**
 * Drawables decoded afresh from resources, so large backgrounds are not kept in the resources'
 * shared cache and can be freed with their view.
 */
public class BitmapUtils {

    /** The decoded image, or null when the resource is not a bitmap. */
    public static BitmapDrawable getBitmapDrawable(Context context, int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /** A bitmap resource decoded afresh; other drawables (shapes, colors) as the resources give them. */
    public static Drawable loadDrawable(Context context, int resId) {
        Drawable d = getBitmapDrawable(context, resId);
        return d != null ? d : context.getResources().getDrawable(resId);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return loadDrawable(context, resId);
    }

    public static Drawable readDrawable(Context context, int resId) {
        return loadDrawable(context, resId);
    }

    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** JPEG at quality 90. */
    public static byte[] toByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}

package com.garrofen.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.File;

/** Bitmaps sized for the screen, scaling and early release of their memory. */
public class BitmapProcessor {
    private static final BitmapProcessor instance = new BitmapProcessor();

    public static BitmapProcessor getInstance() {
        return instance;
    }

    /** The image at file, its longer side at most the screen's longer side; null if unreadable. */
    public Bitmap decodeFile(Context context, File file) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return ImageLoader.loadBitmap(file.getPath(), Math.max(dm.widthPixels, dm.heightPixels));
    }

    public Bitmap decode(Context context, File file) {
        return decodeFile(context, file);
    }

    /** bitmap itself when its longer side is at most maxSide, else a scaled copy keeping the ratio. */
    public Bitmap scaleBitmap(Context context, Bitmap bitmap, int maxSide) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (Math.max(w, h) <= maxSide) return bitmap;
        float f = maxSide / (float) Math.max(w, h);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * f)), Math.max(1, Math.round(h * f)), true);
    }

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }

    /** Takes the image out of the view and frees its bitmap. */
    public static void releaseImage(ImageView view) {
        Drawable d = view.getDrawable();
        view.setImageDrawable(null);
        if (d instanceof BitmapDrawable) recycle(((BitmapDrawable) d).getBitmap());
    }
}

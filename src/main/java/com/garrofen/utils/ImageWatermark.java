package com.garrofen.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.garrofen.ResourceIds;

public class ImageWatermark {

    /**
     * Writes text in the bottom right corner, in the color and size of the screenWaterMark style.
     * A mutable bitmap is drawn on and returned; otherwise a copy is, and the original recycled.
     */
    public static Bitmap addWatermark(Context context, Bitmap bitmap, String text) {
        Bitmap out = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        TypedArray a = context.obtainStyledAttributes(ResourceIds.MiscIds.screenWaterMark,
                new int[]{android.R.attr.textSize, android.R.attr.textColor});
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(a.getDimension(0, 12 * context.getResources().getDisplayMetrics().scaledDensity));
        paint.setColor(a.getColor(1, 0x80FFFFFF));
        a.recycle();
        paint.setTextAlign(Paint.Align.RIGHT);
        float margin = paint.getTextSize() / 2;
        new Canvas(out).drawText(text, out.getWidth() - margin, out.getHeight() - margin - paint.descent(), paint);
        if (out != bitmap) bitmap.recycle();
        return out;
    }
}

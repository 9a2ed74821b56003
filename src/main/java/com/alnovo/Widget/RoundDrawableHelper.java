/*
 * Wraps a bitmap as a drawable that paints it through a BitmapShader, clipped to a rounded
 * rectangle or an oval, with an optional stroked border. Placement happens in updateMatrix:
 * setScaleType, setBorderWidth and every bounds change recompute the shader's local matrix and
 * drawRect, the area the placed bitmap covers, which draw then fills. The setters return this so
 * calls can be chained. The border color follows drawable state through isStateful and
 * onStateChange.
 */
package com.alnoVo.Widget;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView.ScaleType;

/**
 * Draws a bitmap placed in its bounds by an ImageView scale type, clipped to a rounded
 * rectangle or an oval, with an optional border around it.
 */
public class RoundDrawableHelper extends Drawable {

    private final Bitmap bitmap;
    /**
     * The shader set in the constructor makes any shape drawn with this paint fill with the
     * bitmap's pixels, so the clip shape needs no separate mask.
     */
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    /**
     * Area the placed bitmap covers, cut to the inset bounds; the fill and the border are both
     * drawn around it, so the border hugs the picture rather than the bounds.
     */
    private final RectF drawRect = new RectF();
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    private float cornerRadius;
    private float borderWidth;
    private ColorStateList borderColor = ColorStateList.valueOf(0xff000000);
    private boolean oval;

    public RoundDrawableHelper(Bitmap bitmap) {
        this.bitmap = bitmap;
        // CLAMP repeats edge pixels past the bitmap, but drawRect never reaches beyond the mapped
        // bitmap, so those pixels are not shown.
        bitmapPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // A stroke is centred on its path, which is why draw moves the border rectangle out by
        // half the width.
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public static RoundDrawableHelper fromBitmap(Bitmap bitmap) {
        return bitmap == null ? null : new RoundDrawableHelper(bitmap);
    }

    /** Wraps a drawable, or each layer of a LayerDrawable; one that cannot be drawn is kept. */
    public static Drawable fromDrawable(Drawable drawable) {
        // A drawable that is already wrapped comes back as is, so wrapping twice does not nest.
        if (drawable == null || drawable instanceof RoundDrawableHelper) {
            return drawable;
        }
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable;
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                // Each layer is replaced in place and the same LayerDrawable is returned.
                layers.setDrawable(i, fromDrawable(layers.getDrawable(i)));
            }
            return layers;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return new RoundDrawableHelper(((BitmapDrawable) drawable).getBitmap());
        }
        // Other drawables are rasterized at their intrinsic size; one reporting no size, such as
        // -1, is returned unwrapped.
        int w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
        if (w <= 0 || h <= 0) {
            return drawable;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return new RoundDrawableHelper(bitmap);
    }

    public RoundDrawableHelper setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType == null ? ScaleType.FIT_CENTER : scaleType;
        updateMatrix();
        return this;
    }

    public RoundDrawableHelper setCornerRadius(float radius) {
        cornerRadius = radius;
        invalidateSelf();
        return this;
    }

    public RoundDrawableHelper setBorderWidth(float width) {
        borderWidth = width;
        borderPaint.setStrokeWidth(width);
        updateMatrix();
        return this;
    }

    public RoundDrawableHelper setBorderColor(ColorStateList colors) {
        borderColor = colors != null ? colors : ColorStateList.valueOf(0xff000000);
        // The color for the current state is applied at once; onStateChange only takes over at the
        // next state change.
        borderPaint.setColor(borderColor.getColorForState(getState(), borderColor.getDefaultColor()));
        invalidateSelf();
        return this;
    }

    public RoundDrawableHelper setOval(boolean oval) {
        this.oval = oval;
        invalidateSelf();
        return this;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        updateMatrix();
    }

    /** Places the bitmap in the bounds less the border, as the scale type says. */
    private void updateMatrix() {
        RectF box = new RectF(getBounds());
        // The bitmap is placed inside the border: bounds of 100x100 with a border of 4 give a
        // 92x92 box starting at (4,4).
        box.inset(borderWidth, borderWidth);
        RectF src = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.reset();
        float scale;
        switch (scaleType) {
            case CENTER:
            case CENTER_CROP:
            case CENTER_INSIDE:
                if (scaleType == ScaleType.CENTER) {
                    scale = 1;
                } else if (scaleType == ScaleType.CENTER_CROP) {
                    // The larger ratio makes the bitmap cover the box: a 200x100 bitmap in a 92x92
                    // box gives max(0.46, 0.92) = 0.92, so 184x92, centred and overflowing
                    // sideways; the intersect below trims it.
                    scale = Math.max(box.width() / src.width(), box.height() / src.height());
                } else {
                    // Scale is capped at 1, so a small bitmap is centred at its own size instead
                    // of being enlarged.
                    scale = Math.min(1, Math.min(box.width() / src.width(), box.height() / src.height()));
                }
                matrix.setScale(scale, scale);
                // The scaled bitmap is shifted so that its centre lands on the box centre.
                matrix.postTranslate(box.centerX() - src.width() * scale / 2, box.centerY() - src.height() * scale / 2);
                break;
            case FIT_START:
                matrix.setRectToRect(src, box, Matrix.ScaleToFit.START);
                break;
            case FIT_END:
                matrix.setRectToRect(src, box, Matrix.ScaleToFit.END);
                break;
            case FIT_CENTER:
                matrix.setRectToRect(src, box, Matrix.ScaleToFit.CENTER);
                break;
            default:
                // FIT_XY and MATRIX both come here and stretch the bitmap to fill the box.
                matrix.setRectToRect(src, box, Matrix.ScaleToFit.FILL);
        }
        matrix.mapRect(drawRect, src);
        // intersect trims drawRect to the overlap with the box; with no overlap it returns false
        // and drawRect is emptied, so nothing is drawn.
        if (!drawRect.intersect(box)) {
            drawRect.setEmpty();
        }
        // The shader samples in bitmap coordinates; its local matrix maps them onto the canvas, so
        // the pixels inside drawRect are those the matrix placed.
        bitmapPaint.getShader().setLocalMatrix(matrix);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (oval) {
            canvas.drawOval(drawRect, bitmapPaint);
        } else {
            canvas.drawRoundRect(drawRect, cornerRadius, cornerRadius, bitmapPaint);
        }
        if (borderWidth > 0) {
            RectF border = new RectF(drawRect);
            // Moving out by half the width keeps the whole stroke outside the picture: with a
            // border of 4 it spans from the picture edge to 4 px beyond it.
            border.inset(-borderWidth / 2, -borderWidth / 2);
            if (oval) {
                canvas.drawOval(border, borderPaint);
            } else {
                canvas.drawRoundRect(border, cornerRadius, cornerRadius, borderPaint);
            }
        }
    }

    @Override
    public boolean isStateful() {
        // The view sends state changes only when the border colors depend on state.
        return borderColor.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        int color = borderColor.getColorForState(state, borderColor.getDefaultColor());
        // Returning false when the color is unchanged spares a redraw.
        if (color == borderPaint.getColor()) {
            return false;
        }
        borderPaint.setColor(color);
        return true;
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        bitmapPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        bitmapPaint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Rounded corners and the oval leave transparent pixels, so the drawable is never reported
        // as opaque.
        return PixelFormat.TRANSLUCENT;
    }
}

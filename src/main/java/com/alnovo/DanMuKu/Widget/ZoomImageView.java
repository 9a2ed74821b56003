package com.alnoVo.DanMuKu.Widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The picture to crop (ClipImageLayout): it covers the clip square that ClipImageBorderView frames,
 * moves with one finger and zooms with two, and never leaves part of the square empty.
 * getClippedBitmap gives what the square shows.
 */
public class ZoomImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener {

    /** The gap left and right of the clip square, in dp; ClipImageLayout sets it. */
    public static float clipSize = 80f;
    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float minScale = 1f;
    private float lastX, lastY;
    private int lastPointerCount;
    private boolean fitted;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    /** The clip square of a view of that size: as wide as the view less both gaps, at most as high, centred. */
    static RectF clipRect(int width, int height, float gap) {
        float side = Math.max(0, Math.min(width - 2 * gap, height));
        return new RectF((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
    }

    private RectF clipRect() {
        return clipRect(getWidth(), getHeight(), clipSize * getResources().getDisplayMetrics().density);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        fitted = false;
        fit();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || !fitted) {
            fit();
        }
    }

    /** Scales the picture to just cover the clip square, centred on it; waits for the view's size. */
    private void fit() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF clip = clipRect();
        int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
        minScale = Math.max(clip.width() / w, clip.height() / h);
        matrix.setScale(minScale, minScale);
        matrix.postTranslate(clip.centerX() - w * minScale / 2, clip.centerY() - h * minScale / 2);
        setImageMatrix(matrix);
        fitted = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        int count = event.getPointerCount();
        float x = 0, y = 0;
        for (int i = 0; i < count; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= count;
        y /= count;
        // When a finger is added or lifted the move goes on from the fingers' new centre.
        if (count != lastPointerCount) {
            lastPointerCount = count;
            lastX = x;
            lastY = y;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (getDrawable() != null) {
                    matrix.postTranslate(x - lastX, y - lastY);
                    keepCovered();
                    setImageMatrix(matrix);
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastPointerCount = 0;
                break;
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (getDrawable() == null) {
            return true;
        }
        float[] values = new float[9];
        matrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        // Between just covering the square and MAX_ZOOM times that.
        float factor = Math.max(minScale / scale, Math.min(detector.getScaleFactor(), minScale * MAX_ZOOM / scale));
        matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
        keepCovered();
        setImageMatrix(matrix);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /** Moves the picture back where it would leave part of the clip square uncovered. */
    private void keepCovered() {
        Drawable d = getDrawable();
        RectF image = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(image);
        RectF clip = clipRect();
        float dx = 0, dy = 0;
        if (image.left > clip.left) {
            dx = clip.left - image.left;
        } else if (image.right < clip.right) {
            dx = clip.right - image.right;
        }
        if (image.top > clip.top) {
            dy = clip.top - image.top;
        } else if (image.bottom < clip.bottom) {
            dy = clip.bottom - image.bottom;
        }
        matrix.postTranslate(dx, dy);
    }

    /** What the clip square shows, in the view's pixels; null without a picture or a size. */
    public Bitmap getClippedBitmap() {
        RectF clip = clipRect();
        if (getDrawable() == null || (int) clip.width() < 1) {
            return null;
        }
        Bitmap whole = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(whole));
        return Bitmap.createBitmap(whole, (int) clip.left, (int) clip.top, (int) clip.width(), (int) clip.height());
    }
}

/*
 * Keeps an ImageView's picture under a matrix driven by touch. baseMatrix holds the picture's fit
 * into the view and is rebuilt only by fit(); suppMatrix holds the user's zoom and pan and is
 * reset by each fit. Both gesture detectors edit suppMatrix, and apply() multiplies the two into
 * drawMatrix, sets it on the view and reports the picture's new bounds. The constructor takes over
 * the view's touch and layout listeners until release() detaches them.
 */
package com.alnoVo.DanMuKu.Widget;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Pinch-zoom, drag and tap on a picture: the picture is fitted to its ImageView, a pinch scales it
 * (1x to 3x), a drag moves a zoomed picture, a double tap toggles 2x, a single tap goes to the
 * ViewTapCallback. Each change of the picture's place reaches the MatrixListener.
 */
public class PhotoAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    /**
     * Gets the drawable's bounds mapped through drawMatrix, in view coordinates, after each
     * apply() while a drawable is set.
     */
    public interface MatrixListener {
        void onMatrixChanged(RectF rect);
    }

    public interface ViewTapCallback {
        void onViewTap(View view, float x, float y);
    }

    /**
     * Largest zoom held in suppMatrix, relative to the fitted size; onScale also keeps the zoom at
     * least 1.
     */
    private static final float MAX_SCALE = 3f;

    private ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    /**
     * Post-concatenated after baseMatrix, so its focus points and offsets are in view coordinates.
     */
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private MatrixListener matrixListener;
    private ViewTapCallback viewTapListener;

    public PhotoAttacher(ImageView view) {
        imageView = view;
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                // Clamps the step so the zoom stays within 1 to MAX_SCALE: at scale 2.5, a pinch
                // factor of 1.5 becomes min(1.5, 3/2.5 = 1.2) = 1.2, which gives exactly 3.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Pans only when zoomed in; at 1x the picture stays where fit() put it.
                if (getScale() > 1f) {
                    suppMatrix.postTranslate(-dx, -dy);
                    apply();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Above 1x, scaling by 1/scale about the tap brings the zoom back to 1x; otherwise
                // the zoom doubles about the tap.
                float target = getScale() > 1f ? 1f / getScale() : 2f;
                suppMatrix.postScale(target, target, e.getX(), e.getY());
                apply();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (viewTapListener != null) {
                    viewTapListener.onViewTap(imageView, e.getX(), e.getY());
                }
                return true;
            }
        });
        // If the view has no size yet, baseMatrix stays identity until onLayoutChange sees the
        // size change and fits again.
        fit();
    }

    public void setMatrixListener(MatrixListener listener) {
        matrixListener = listener;
    }

    public void setViewTapListener(ViewTapCallback listener) {
        viewTapListener = listener;
    }

    /** Lets go of the ImageView. */
    public void release() {
        if (imageView != null) {
            imageView.setOnTouchListener(null);
            imageView.removeOnLayoutChangeListener(this);
            imageView = null;
        }
        matrixListener = null;
        viewTapListener = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Claiming every event keeps the rest of each gesture flowing to the detectors.
        return true;
    }

    @Override
    public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
        // Refits, which also drops the zoom, only when width or height changed; moving the view
        // keeps the zoom.
        if (r - l != or - ol || b - t != ob - ot) {
            fit();
        }
    }

    private float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        // suppMatrix only ever gets uniform scales and translations, so its x scale entry is the
        // zoom.
        return values[Matrix.MSCALE_X];
    }

    /** Fits the picture to the view, centred, and forgets the zoom. */
    private void fit() {
        Drawable d = imageView.getDrawable();
        baseMatrix.reset();
        suppMatrix.reset();
        if (d != null && d.getIntrinsicWidth() > 0 && imageView.getWidth() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, imageView.getWidth(), imageView.getHeight()), Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    private void apply() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        imageView.setImageMatrix(drawMatrix);
        Drawable d = imageView.getDrawable();
        if (matrixListener != null && d != null) {
            RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            matrixListener.onMatrixChanged(rect);
        }
    }
}

package com.alnoVo.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height is its width times a ratio (an ad cover keeps its aspect), optionally
 * with rounded top corners.
 */
public class DynamicHeightImageView extends ImageView {

    private double heightRatio;
    private float upCorner;
    private final Path clip = new Path();

    public DynamicHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A ratio that is not a positive finite number leaves the normal measuring. */
    public void setHeightRatio(double ratio) {
        if (ratio != heightRatio) {
            heightRatio = ratio;
            requestLayout();
        }
    }

    public void setUpCorner(float radius) {
        upCorner = radius;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (heightRatio > 0 && !Double.isInfinite(heightRatio)) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, (int) (width * heightRatio));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (upCorner > 0) {
            clip.reset();
            float r = upCorner;
            clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()),
                    new float[]{r, r, r, r, 0, 0, 0, 0}, Path.Direction.CW);
            canvas.clipPath(clip);
        }
        super.onDraw(canvas);
    }
}

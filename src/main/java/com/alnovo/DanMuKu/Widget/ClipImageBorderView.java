package com.alnoVo.DanMuKu.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over ZoomImageView in ClipImageLayout: the picture outside the clip square is dimmed and
 * the square is framed in white. It takes no touches, so they reach the picture.
 */
public class ClipImageBorderView extends View {

    /** The gap left and right of the clip square, in dp; ClipImageLayout sets it with ZoomImageView's. */
    public static int clipSize = 80;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ClipImageBorderView(Context context) {
        this(context, null);
    }

    public ClipImageBorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        int w = getWidth(), h = getHeight();
        RectF clip = ZoomImageView.clipRect(w, h, clipSize * density);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xAA000000);
        canvas.drawRect(0, 0, w, clip.top, paint);
        canvas.drawRect(0, clip.bottom, w, h, paint);
        canvas.drawRect(0, clip.top, clip.left, clip.bottom, paint);
        canvas.drawRect(clip.right, clip.top, w, clip.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(density);
        canvas.drawRect(clip, paint);
    }
}

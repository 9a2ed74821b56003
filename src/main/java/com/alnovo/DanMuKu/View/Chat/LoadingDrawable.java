/*
 * The drawable animates itself as its own Runnable through scheduleSelf. Each run advances the
 * angle and schedules the next frame only while loading is true. draw paints a 270-degree arc
 * starting at that angle, in a square centred in the bounds. Frames only run while a host view is
 * set as the drawable's callback, since scheduleSelf and invalidateSelf go through it.
 */
package com.alnoVo.DanMuKu.View.Chat;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A spinner for a message that is being sent: an open ring that turns once a second between
 * startLoading and stopLoading. It is 16 dp square unless its view sizes it.
 */
public class LoadingDrawable extends Drawable implements Runnable {
    private static final long FRAME_MS = 50;
    private static final int SIZE_DP = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private final int size;
    private boolean loading = false;
    private float angle = 0;

    public LoadingDrawable() {
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: at density 1.33, 16 × 1.33 =
        // 21.28 gives 21.
        size = (int) (SIZE_DP * density + 0.5f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFF999999);
    }

    /** Starts turning; a second call restarts the frames, which a new view may have dropped. */
    public void startLoading() {
        loading = true;
        // Removing any pending frame first keeps at most one in the queue, so repeated calls never
        // speed the ring up.
        unscheduleSelf(this);
        scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
        invalidateSelf();
    }

    public void stopLoading() {
        loading = false;
        unscheduleSelf(this);
        invalidateSelf();
    }

    /** One frame: a twentieth of a turn. */
    @Override
    public void run() {
        // Each frame adds 360 × 50 / 1000 = 18 degrees, so 20 frames make one turn; the modulo
        // keeps the angle below 360.
        angle = (angle + 360f * FRAME_MS / 1000) % 360;
        invalidateSelf();
        if (loading) {
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The ring is inset by the full stroke width, so the round-capped stroke, half of which
        // lies outside the path, stays inside the bounds; 32 px bounds with a 4 px stroke give a
        // 24 px ring.
        float inset = paint.getStrokeWidth();
        float side = Math.min(bounds.width(), bounds.height()) - 2 * inset;
        // Bounds too small for the stroke draw nothing.
        if (side <= 0) {
            return;
        }
        ring.set(bounds.centerX() - side / 2, bounds.centerY() - side / 2,
                bounds.centerX() + side / 2, bounds.centerY() + side / 2);
        // The 90-degree gap left by the 270-degree sweep is what shows the turning; false draws
        // the arc alone, without lines to the centre.
        canvas.drawArc(ring, angle, 270, false, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

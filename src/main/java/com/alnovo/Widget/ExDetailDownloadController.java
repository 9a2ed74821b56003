/*
 * Draws a download button in one view: a rounded box, a fill clipped to the progress fraction and
 * a centred label chosen from the state. Callers change the state with setDownloadState or with
 * the progress methods. Each of those invalidates, so onDraw repaints with the new state. Every
 * size is a multiple of the screen density, so the button looks the same across displays.
 */
package com.alnoVo.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Download button of a game or tool: a rounded box whose fill shows the download progress and
 * whose label names the action a click takes in the current state. In simple mode the label of
 * a running download is "Pause" instead of the percentage.
 */
public class ExDetailDownloadController extends View {

    public enum DownloadState {
        UNDOWNLOAD, DOWNLOADING, STOPING, DOWNLOADFINISH, INSTALLED, UPDATE, WAITNG, NONE
    }

    /**
     * A direct write to this public field skips the invalidate that the setters do, so the view is
     * not redrawn until something else invalidates it.
     */
    public DownloadState state = DownloadState.NONE;

    private float progress;
    private boolean simpleMode;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final float density;

    public ExDetailDownloadController(Context context) {
        this(context, null);
    }

    public ExDetailDownloadController(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setIsSimpleMode(boolean simple) {
        simpleMode = simple;
        invalidate();
    }

    public void setDownloadState(DownloadState state) {
        this.state = state;
        invalidate();
    }

    /** A progress broadcast: done of total bytes, which also means the download is running. */
    public void setProgress(int done, int total) {
        updateProgress(DownloadState.DOWNLOADING, total, done);
    }

    public void updateProgress(DownloadState state, int total, int done) {
        this.state = state;
        // The fraction is capped at 1, and a zero or negative total gives 0 instead of dividing by
        // it. For example, done 30 of total 120 gives 0.25, shown as 25%.
        progress = total > 0 ? Math.min(1f, (float) done / total) : 0;
        invalidate();
    }

    private String label() {
        switch (state) {
            case UNDOWNLOAD: return "Download";
            // The cast truncates: progress 0.999 shows 99%, and only a full 1 shows 100%.
            case DOWNLOADING: return simpleMode ? "Pause" : (int) (progress * 100) + "%";
            case STOPING: return "Continue";
            case DOWNLOADFINISH: return "Install";
            case INSTALLED: return "Open";
            case UPDATE: return "Update";
            case WAITNG: return "Waiting";
            default: return "";
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The default size is 80 by 32 dp. resolveSize keeps it when the parent's spec is
        // unspecified, takes the spec's size when it is exact, and takes the smaller of the two
        // under an at-most spec.
        setMeasuredDimension(resolveSize((int) (80 * density), widthSpec),
                resolveSize((int) (32 * density), heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = 4 * density;
        // The downloading, paused and waiting states draw an outlined box that fills from the
        // left; every other state draws a solid box.
        boolean running = state == DownloadState.DOWNLOADING || state == DownloadState.STOPING
                || state == DownloadState.WAITNG;
        // The box is inset by one density step so that a stroke of that width stays inside the
        // view's bounds.
        box.set(density, density, getWidth() - density, getHeight() - density);
        paint.setStyle(running ? Paint.Style.STROKE : Paint.Style.FILL);
        paint.setStrokeWidth(density);
        paint.setColor(state == DownloadState.INSTALLED ? 0xff2e9e4f : 0xff1e88e5);
        canvas.drawRoundRect(box, r, r, paint);
        if (running) {
            paint.setStyle(Paint.Style.FILL);
            canvas.save();
            // The fill is clipped to the progress width: on a 200 px button at 0.4, it covers the
            // first 80 px.
            canvas.clipRect(0, 0, getWidth() * progress, getHeight());
            canvas.drawRoundRect(box, r, r, paint);
            canvas.restore();
        }
        // Below half progress, most of the label sits over the unfilled outline, so it takes the
        // box colour; from half on, it is white.
        paint.setColor(running && progress < 0.5f ? 0xff1e88e5 : 0xffffffff);
        paint.setTextSize(13 * density);
        // This baseline centres the glyphs vertically, because the text's midpoint, baseline plus
        // (ascent + descent) / 2, lands at height / 2.
        canvas.drawText(label(), getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
    }
}

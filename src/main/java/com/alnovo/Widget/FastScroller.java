package com.alnoVo.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * Section index drawn at the right edge of a list whose adapter is a SectionIndexer. Touching or
 * dragging over a section title jumps the list to that section's first row; the index shows
 * after a fling or a touch and hides a moment after the finger lifts.
 */
public class FastScroller {

    private static final long HIDE_DELAY = 1500;

    private final ListView listView;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private SectionIndexer indexer;
    private Object[] sections;
    private boolean shown;
    private boolean dragging;

    private final Runnable hideLater = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public FastScroller(Context context, ListView listView) {
        this.listView = listView;
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(11 * density);
        setAdapter(listView.getAdapter());
        onSizeChanged(listView.getWidth(), listView.getHeight(), 0, 0);
    }

    public void setAdapter(ListAdapter adapter) {
        indexer = adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
        sections = indexer != null ? indexer.getSections() : null;
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        float margin = 4 * density;
        bar.set(w - 24 * density - margin, margin, w - margin, h - margin);
    }

    /** Shows the index; it hides by itself once no finger is on it. */
    public void show() {
        shown = true;
        listView.removeCallbacks(hideLater);
        if (!dragging) {
            listView.postDelayed(hideLater, HIDE_DELAY);
        }
        listView.invalidate();
    }

    public void hide() {
        shown = false;
        listView.invalidate();
    }

    public void draw(Canvas canvas) {
        if (!shown || sections == null || sections.length == 0) {
            return;
        }
        paint.setColor(0x40000000);
        canvas.drawRoundRect(bar, 5 * density, 5 * density, paint);
        paint.setColor(0xffffffff);
        float step = bar.height() / sections.length;
        for (int i = 0; i < sections.length; i++) {
            canvas.drawText(String.valueOf(sections[i]), bar.centerX(),
                    bar.top + step * (i + 0.5f) - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    /** True while the touch belongs to the index, so the list does not scroll under it. */
    public boolean onTouchEvent(MotionEvent ev) {
        if (sections == null || sections.length == 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!bar.contains(ev.getX(), ev.getY())) {
                    return false;
                }
                dragging = true;
                show();
                jumpTo(ev.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    jumpTo(ev.getY());
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean was = dragging;
                dragging = false;
                if (was) {
                    show();
                }
                return was;
        }
        return false;
    }

    private void jumpTo(float y) {
        int section = (int) ((y - bar.top) / bar.height() * sections.length);
        section = Math.max(0, Math.min(sections.length - 1, section));
        listView.setSelection(indexer.getPositionForSection(section));
    }
}

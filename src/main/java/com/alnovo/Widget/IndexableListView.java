/*
 * Extends ListView with an optional FastScroller overlay: enabling fast scroll creates it,
 * disabling hides and drops it, and while it exists drawing, touches, adapter changes and size
 * changes are forwarded to it. Each touch goes to the scroller first; when the scroller does not
 * consume it, a lazily built gesture detector shows the scroller on flings, and then normal list
 * scrolling runs.
 */
package com.alnoVo.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

public class IndexableListView extends ListView {

    /**
     * Backs the fast-scroll getter and setter; neither calls super, so the ListView's built-in
     * fast scroller is never switched on by this class.
     */
    private boolean b_fast_scroll = false;

    private FastScroller mFastScroller = null;

    private GestureDetector mGestureDetector = null;

    public IndexableListView(Context context) {
        super(context);
    }

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFastScrollEnabled() {
        return b_fast_scroll;
    }

    @Override
    public void setFastScrollEnabled(boolean enabled) {
        b_fast_scroll = enabled;
        if (b_fast_scroll) {
            if (mFastScroller == null)
                mFastScroller = new FastScroller(getContext(), this);
        } else {
            if (mFastScroller != null) {
                mFastScroller.hide();
                mFastScroller = null;
            }
        }
    }

    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Overlay fast scroller on top
        if (mFastScroller != null) {
            mFastScroller.draw(canvas);
        }
    }

    public boolean onTouchEvent(MotionEvent ev) {
        // Intercept ListView's touch event
        if (mFastScroller != null && mFastScroller.onTouchEvent(ev))
            return true;

        // Built on the first touch, so all three constructors need no setup; the detector only
        // watches, and its return value is ignored so super.onTouchEvent still scrolls the list.
        if (mGestureDetector == null) {
            mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    if (mFastScroller != null) {
                        mFastScroller.show();
                    }
                    return super.onFling(e1, e2, velocityX, velocityY);
                }

            });
        }
        mGestureDetector.onTouchEvent(ev);

        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Claims every gesture from the child rows at ACTION_DOWN, so rows never receive touches
        // and every event reaches onTouchEvent above.
        return true;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Passed on only when a scroller exists at the moment the adapter is set.
        if (mFastScroller != null) {
            mFastScroller.setAdapter(adapter);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Lets the scroller lay itself out against the list's new width and height.
        if (mFastScroller != null) {
            mFastScroller.onSizeChanged(w, h, oldw, oldh);
        }
    }

}

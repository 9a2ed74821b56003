/*
 * A ScrollView that leaves mostly horizontal gestures to its children, reports the vertical scroll
 * offset to an optional listener, and keeps over-scroll effects off. Interception sums movement
 * since the last ACTION_DOWN and declines once horizontal travel exceeds vertical travel.
 */
package com.alnoVo.Widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

    // 滚动监听器
    private OnScrollListener scrollListener;

    // 滚动区域
    private Rect scrollBounds;

    // 上下文
    private Context context;

    // 本地引用
    MyScrollView self;

    private boolean enabled;

    // 累计Y方向距离
    private float totalDy;

    // 累计X方向距离
    private float totalDx;

    // 按下位置Y坐标
    private float lastY;

    // 按下位置X坐标
    private float lastX;

    public interface OnScrollListener {
        void onScroll(int scrollY);
    }

    public MyScrollView(Context context) {
        super(context);

        // 初始化滚动区域
        scrollBounds = new Rect();

        enabled = true;

        this.context = context;
        self = this;
    }

    public MyScrollView(Context context, AttributeSet attrs, int styleid) {
        super(context, attrs, styleid);

        // 初始化滚动区域
        scrollBounds = new Rect();

        enabled = true;

        this.context = context;
        self = this;
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 初始化滚动区域
        scrollBounds = new Rect();

        enabled = true;

        this.context = context;
        self = this;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result;

        // Steps are summed as absolute values, so back-and-forth motion counts fully. Example:
        // moves of (+10, +2) then (-10, +3) give totalDx 20 and totalDy 5, so the child keeps the
        // gesture.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                totalDx = 0;
                totalDy = 0;

                lastX = ev.getX();
                lastY = ev.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                final float x = ev.getX();
                final float y = ev.getY();

                totalDx += Math.abs(x - lastX);
                totalDy += Math.abs(y - lastY);

                // Returning here skips super, so the ScrollView does not start dragging on this
                // event.
                if (totalDx > totalDy)
                    return false;

                lastX = x;
                lastY = y;
                break;
        }

        // An IllegalArgumentException from super is treated as not intercepting instead of ending
        // touch dispatch.
        try {
            result = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            result = false;
        }

        return result;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollListener != null) {
            // Only the new vertical offset t is reported; the horizontal position is dropped.
            scrollListener.onScroll(t);
        }
    }

    @Override
    public void setOverScrollMode(int mode) {
        // Ignores the requested mode and always applies OVER_SCROLL_NEVER.
        super.setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
    }

}

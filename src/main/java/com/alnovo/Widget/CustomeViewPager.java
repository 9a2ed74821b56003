/*
 * Turns swipe paging on and off through a public flag. While the flag is false, both touch hooks
 * return false before the pager sees the event, so only code that sets the page can change it.
 */
package com.alnoVo.Widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that ignores swipes while scrollEnabled is false; setCurrentItem still works.
 */
public class CustomeViewPager extends ViewPager {

    public boolean scrollEnabled = true;

    public CustomeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollEnabled && super.onTouchEvent(ev);
    }
}

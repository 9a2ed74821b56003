/*
 * Robolectric tests of ExListView's pull gestures on a laid-out list of three rows. The drag
 * helper feeds one down, move and up sequence into the list, while a PullLoadListener counts
 * refresh and load-more calls. The tests show that a pull fires once, that it fires again only
 * after stopRefresh or stopLoadMore, and that it stops firing once it is disabled.
 */
package com.alnoVo.Widget.ExListView;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExListViewTest {

    private ExListView list;
    /**
     * Counts of onRefresh and onLoadMore calls; setUp assigns a new listener for each test.
     */
    private int refreshes;
    private int loads;

    @Before
    public void setUp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        list = new ExListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[]{"a", "b", "c"}));
        list.setXListViewListener(new ExListView.PullLoadListener() {
            @Override
            public void onRefresh() {
                refreshes++;
            }

            @Override
            public void onLoadMore() {
                loads++;
            }
        });
        activity.setContentView(list);
        // A fixed 480×800 layout gives the list real bounds, so the touch distances below take
        // effect.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private void drag(float fromY, float toY) {
        // The events are fed to onTouchEvent directly, with times 0, 10 and 20 ms and a fixed x of
        // 100.
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, toY, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, toY, 0));
        // Laying out again after each drag applies the height the header or footer was given.
        list.layout(0, 0, 480, 800);
    }

    @Test
    public void pullDownRefreshesOnceUntilStopped() {
        // A 40 px pull is too short, while 300 px starts a refresh.
        drag(100, 140); // too short
        assertEquals(0, refreshes);
        drag(100, 400);
        drag(100, 400); // still refreshing
        assertEquals(1, refreshes);
        list.stopRefresh();
        drag(100, 400);
        assertEquals(2, refreshes);
        list.stopRefresh();
        list.setPullRefreshEnable(false);
        drag(100, 400);
        assertEquals(2, refreshes);
        assertEquals(0, loads);
    }

    @Test
    public void pullUpAtTheEndLoadsMoreOnceUntilStopped() {
        // All three rows fit on the 800 px list, so it is already at its end and a 300 px upward
        // drag loads more.
        drag(400, 100);
        drag(400, 100); // still loading
        assertEquals(1, loads);
        list.stopLoadMore();
        drag(400, 100);
        assertEquals(2, loads);
        list.stopLoadMore();
        list.setPullLoadEnable(false);
        drag(400, 100);
        assertEquals(2, loads);
        assertEquals(0, refreshes);
    }
}

/*
 * Shows a swipeable guide of two full-screen images with a row of indicator dots, and closes it
 * when the user flings left on the last page. onCreate builds the page views and the dots before
 * it creates the adapter. onPageSelected keeps currentPage and the selected dot in step, and
 * GestureListener reads currentPage. Every touch passes through the gesture detector before the
 * ViewPager sees it. Back exits only on a second press within two seconds, tracked by the static
 * exitPending flag, which a timer task clears.
 */
package com.alnoVo.View;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.xmodlite.R;
import com.alnoVo.Utils.ActivityHelper;
import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.adapter.GuidePagerAdapter;
import com.garrofen.utils.BitmapUtils;
import com.garrofen.utils.ViewPagerTransformer;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private GuidePagerAdapter pagerAdapter;
    /**
     * ImageViews built by initPages, one per entry of pageImages; finish clears their backgrounds.
     */
    private ArrayList pages;
    /**
     * Index of the page on screen, set by onPageSelected; onFling closes the guide only when this
     * is the last index.
     */
    private int currentPage = 0;
    /**
     * The length of this array sets both the page count and the indicator count.
     */
    private int[] pageImages = {R.drawable.gc, R.drawable.gd};
    /**
     * Minimum horizontal fling distance in pixels, set in onCreate to a tenth of the screen width.
     */
    private int swipeThreshold;
    private GestureDetector gestureDetector;
    private ImageView[] indicators;
    Timer timer = new Timer();
    /**
     * Replaced in onKeyDown before each schedule, because a TimerTask instance can be scheduled
     * only once.
     */
    TimerTask resetTask = new TimerTask() {
        @Override
        public void run() {
            exitPending = false;
        }
    };

    /**
     * Context that initPages passes to BitmapUtils; onDestroy clears it only if it still refers to
     * this instance, so a newer instance keeps its own reference.
     */
    private static Activity sActivity = null;
    /**
     * True from the first Back press until the timer task resets it two seconds later; static, so
     * onDestroy resets it explicitly.
     */
    private static Boolean exitPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ds);
        // Has to be set before initPages, which reads sActivity.
        sActivity = this;

        gestureDetector = new GestureDetector(new GestureListener());

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // For example, a display 1080 pixels wide gives a threshold of 108.
        swipeThreshold = metrics.widthPixels / 10;
        viewPager = (ViewPager) findViewById(R.id.c_);
        // Pages are built here so that the list exists when the adapter is created.
        initPages();
        initIndicators();
        pagerAdapter = new GuidePagerAdapter(pages);
        viewPager.setAdapter(pagerAdapter);
		ViewPagerTransformer transformer = new ViewPagerTransformer();
		// The true argument makes the ViewPager draw its pages in reverse order while the
		// transformer runs.
		viewPager.setPageTransformer(true, transformer);
        viewPager.setOnPageChangeListener(this);

		ActivityHelper.init(this);
    }

    private void initPages() {
        // One params object shared by every page, filling the pager in both directions.
        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        pages = new ArrayList();
        for (int i = 0; i < pageImages.length; i++) {
            ImageView page = new ImageView(this);
            page.setLayoutParams(layout);
            page.setBackgroundDrawable(BitmapUtils.readDrawable(sActivity, pageImages[i]));
            pages.add(page);
        }
    }

    private void initIndicators() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.ts);
        // Each dot is 15 by 15 pixels with 10 pixels on each side; all dots share this params
        // object.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(15, 15);
        params.setMargins(10, 0, 10, 0);
        indicators = new ImageView[pageImages.length];
        for (int i = 0; i < pageImages.length; i++) {
            ImageView indicator = new ImageView(this);
            indicator.setLayoutParams(params);
            indicator.setImageResource(R.drawable.aa);

            // Only the first dot starts selected, matching currentPage's initial value of 0.
            if (i == 0) {
                indicator.setSelected(true);
            } else {
                indicator.setSelected(false);
            }
            indicators[i] = indicator;
            layout.addView(indicators[i]);
        }
    }

    /**
     * Takes a View so it can be used as a click handler; onFling calls it with null.
     */
    public void start(View v) {
        this.finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When the detector reports a handled fling, the event is changed to ACTION_CANCEL so the
        // pager and its children drop the gesture instead of continuing a scroll.
        if (gestureDetector.onTouchEvent(event)) {
            event.setAction(MotionEvent.ACTION_CANCEL);
        }

        return super.dispatchTouchEvent(event);
    }

    // Back must be pressed twice within two seconds to exit.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // First press: set the flag, show a toast and schedule a reset 2000 ms later.
            if (!exitPending) {
                exitPending = true;
                Toast.makeText(this, getResources().getString(R.string.dq),
                        Toast.LENGTH_SHORT).show();
                resetTask = null;
                resetTask = new TimerTask() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                };
                timer.schedule(resetTask, 2000);
            } else {
                finish();
                // A second press inside the window finishes the activity and then ends the whole
                // process.
                System.exit(0);
            }
            return true;
        }

        // Keys other than Back go to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    // A horizontal swipe to the left on the last page closes the guide.
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent arg0, MotionEvent arg1,
                               float velocityX, float velocityY) {
            // Flings are ignored on every page except the last one.
            if (currentPage == pageImages.length - 1) {
                // Closes only if the horizontal distance is larger than the vertical one and the
                // start X minus the end X is at least swipeThreshold, which means a leftward move.
                // With a threshold of 108, a move from x=600 to x=400 with 50 px of vertical drift
                // gives 200, so the guide closes.
                if ((Math.abs(arg0.getX() - arg1.getX()) > Math.abs(arg0.getY()
                        - arg1.getY()) && (arg0.getX() - arg1.getX() <= -swipeThreshold || arg0
                        .getX() - arg1.getX() >= swipeThreshold))
                        && arg0.getX() - arg1.getX() >= swipeThreshold) {
                    start(null);
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Clears each page's background after finishing, so the views no longer hold the decoded
        // images.
        for (int i = 0; i < pages.size(); i++) {
            ((ImageView) pages.get(i)).setBackgroundDrawable(null);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any pending reset task; a cancelled Timer cannot schedule again, which suits an
        // activity that is going away.
        timer.cancel();
        exitPending = false;
        if (sActivity == this) {
            sActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
    }

    @Override
    public void onPageSelected(int index) {
        // Records the new page and selects only the dot at the same index.
        currentPage = index;
        for (int i = 0; i < indicators.length; i++) {
            if (index == i) {
                indicators[i].setSelected(true);
            } else {
                indicators[i].setSelected(false);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }
}

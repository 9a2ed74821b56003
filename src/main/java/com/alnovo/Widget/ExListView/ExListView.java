/*
 * Extends ListView with a header row that grows as the user drags down at the top and a footer row
 * that grows as they drag up at the bottom. onTouchEvent turns each move into a height change
 * damped by 1.8. On release, it compares that height with the trigger distance to start a refresh
 * or a load through the listener. The refreshing and loading flags block further pulls until
 * stopRefresh or stopLoadMore clears them.
 */
package com.alnoVo.Widget.ExListView;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with pull-to-refresh at the top and pull-to-load-more at the bottom. Its own header
 * is the first header row (position 0) and its footer is added after the caller's footers.
 * Pulling past the trigger distance and releasing calls the listener once; the callback stays
 * running until stopRefresh or stopLoadMore.
 */
public class ExListView extends ListView implements AbsListView.OnScrollListener {

    public interface PullLoadListener {
        void onRefresh();

        void onLoadMore();
    }

    /** Last values seen by onScroll; a caller that replaces the scroll listener keeps them up. */
    public int totalItemCount;
    public int visibleItemCount;

    private final TextView header;
    private final TextView footer;
    /**
     * The trigger distance is 60 dp in pixels. The header must pass it to refresh and is held at
     * it while refreshing; the footer needs only half of it.
     */
    private final int trigger;
    private PullLoadListener listener;
    private boolean refreshEnable = true;
    private boolean loadEnable = true;
    private boolean refreshing;
    private boolean loading;
    /**
     * Guards addFooterView so that repeated setAdapter calls add the footer row only once.
     */
    private boolean footerAdded;
    /**
     * -1 means no touch is being tracked, and the next event sets the reference point.
     */
    private float lastY = -1;
    private int headerHeight;
    private int footerPull;
    private String refreshTime = "";

    public ExListView(Context context) {
        this(context, null);
    }

    public ExListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trigger = (int) (60 * context.getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        setHeaderHeight(0);
        // Added in the constructor, before any header a caller adds, and not selectable.
        addHeaderView(header, null, false);
        setPullLoadEnable(true);
        setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footer);
        }
        super.setAdapter(adapter);
    }

    public void setXListViewListener(PullLoadListener l) {
        listener = l;
    }

    public void setPullRefreshEnable(boolean enable) {
        refreshEnable = enable;
        // Disabling collapses the header but leaves a refresh that is already running in its
        // refreshing state.
        if (!enable) {
            setHeaderHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        loadEnable = enable;
        layoutFooter();
        footer.setText(enable ? "Pull up to load more" : "");
    }

    public void stopRefresh() {
        if (refreshing) {
            refreshing = false;
            setHeaderHeight(0);
        }
    }

    public void stopLoadMore() {
        if (loading) {
            loading = false;
            // Re-applying the current enable flag puts the footer back to its rest height and
            // label.
            setPullLoadEnable(loadEnable);
        }
    }

    /** Whether a pull-to-refresh is running (until stopRefresh). */
    public boolean getPullRefresh() {
        return refreshing;
    }

    /** The height of the refresh header while it refreshes. */
    public int getPullRefreshHeaderHeight() {
        return trigger;
    }

    /**
     * The new time appears under the header text on the next pull, not at once.
     */
    public void updateRefreshTime() {
        refreshTime = "Updated " + DateFormat.format("HH:mm", System.currentTimeMillis());
    }

    /** Drops any pull in progress and shows header and footer at rest. */
    public void resetState() {
        lastY = -1;
        footerPull = 0;
        layoutFooter();
        if (!refreshing) {
            setHeaderHeight(0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A new press, or the first event after a reset, takes the reference y, so that event's
        // move computes a zero delta.
        if (lastY == -1 || ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Finger travel is divided by 1.8 to damp the pull: a 90 px move grows the header
                // by 50 px.
                float dy = (ev.getRawY() - lastY) / 1.8f;
                lastY = ev.getRawY();
                // The header only changes at the top of the list, and only while it is already
                // open or the finger moves down, so an upward move at the top still scrolls
                // normally.
                if (refreshEnable && !refreshing && getFirstVisiblePosition() == 0
                        && (headerHeight > 0 || dy > 0)) {
                    setHeaderHeight(headerHeight + (int) dy);
                    header.setText((headerHeight > trigger ? "Release to refresh" : "Pull down to refresh") + "\n" + refreshTime);
                    // Keeps the list pinned to its first row while the header grows; returning
                    // true below skips ListView's own scrolling.
                    setSelection(0);
                    return true;
                }
                // The footer grows only while the last row is visible. A move up gives a negative
                // dy, so subtracting it grows footerPull.
                if (loadEnable && !loading && getLastVisiblePosition() == totalItemCount - 1
                        && (footerPull > 0 || dy < 0)) {
                    footerPull = Math.max(0, footerPull - (int) dy);
                    layoutFooter();
                    footer.setText(footerPull > trigger / 2 ? "Release to load more" : "Pull up to load more");
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                // With a trigger of 180 px, a 200 px header snaps to 180 and calls onRefresh once;
                // the refreshing flag stops later releases from calling it again.
                if (headerHeight > trigger && refreshEnable && !refreshing) {
                    refreshing = true;
                    setHeaderHeight(trigger);
                    header.setText("Refreshing...");
                    if (listener != null) {
                        listener.onRefresh();
                    }
                } else if (!refreshing) {
                    setHeaderHeight(0);
                }
                // Loading fires past half the trigger. The footer pull is cleared either way, and
                // the footer returns to its rest height.
                if (footerPull > trigger / 2 && loadEnable && !loading) {
                    loading = true;
                    footer.setText("Loading...");
                    if (listener != null) {
                        listener.onLoadMore();
                    }
                }
                footerPull = 0;
                layoutFooter();
                break;
        }
        // Events not taken by a pull, releases included, still reach ListView's own handling for
        // clicks and flings.
        return super.onTouchEvent(ev);
    }

    private void setHeaderHeight(int height) {
        // A fast upward drag can compute a negative height, which is held at 0.
        headerHeight = Math.max(0, height);
        header.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight, ITEM_VIEW_TYPE_HEADER_OR_FOOTER));
    }

    /** The footer row stretches by the distance pulled up. */
    private void layoutFooter() {
        // At rest, the footer is two thirds of the trigger tall when loading is enabled and zero
        // otherwise.
        int rest = loadEnable ? trigger * 2 / 3 : 0;
        footer.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, rest + footerPull, ITEM_VIEW_TYPE_HEADER_OR_FOOTER));
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int first, int visible, int total) {
        visibleItemCount = visible;
        totalItemCount = total;
    }
}

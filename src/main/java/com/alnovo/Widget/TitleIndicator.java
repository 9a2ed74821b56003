/*
 * Lays out one equal-width title per tab in a row over a ViewPager and draws a bar under them.
 * setup must run first: it stores the pager, builds the title views and selects a tab. A title
 * click goes through setCurrentTab, which highlights the title and moves the pager. The bar's
 * position comes from the offset last passed to scrollTo, so it moves only when that is called
 * with the pager's scroll position.
 */
package com.alnoVo.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Row of tab titles over a ViewPager, with a bar under the titles that follows the pager's
 * scroll. A click on a title shows its page.
 */
public class TitleIndicator extends LinearLayout {

    /**
     * Holds a tab's title, id and fragment class; this view reads only the title and hasTips.
     */
    public static class TabInfo {
        private final int id;
        private final String title;
        /** A tab with tips shows a red dot after its title. */
        public boolean hasTips;
        private final Class fragmentClass;

        public TabInfo(int id, String title, Class fragmentClass) {
            this(id, title, false, fragmentClass);
        }

        public TabInfo(int id, String title, boolean hasTips, Class fragmentClass) {
            this.id = id;
            this.title = title;
            this.hasTips = hasTips;
            this.fragmentClass = fragmentClass;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public Class getFragmentClass() {
            return fragmentClass;
        }
    }

    private final Paint barPaint = new Paint();
    private ViewPager pager;
    /**
     * Last offset passed to scrollTo; it starts at 0, which puts the bar under the first tab.
     */
    private int scrollX;

    public TitleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw by default, and the bar is drawn there.
        setWillNotDraw(false);
        barPaint.setColor(0xff1e88e5);
    }

    public void setup(int current, List tabs, ViewPager pager) {
        this.pager = pager;
        // Old titles are cleared, so setup can be called again with a new list.
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < tabs.size(); i++) {
            TabInfo tab = (TabInfo) tabs.get(i);
            TextView title = new TextView(getContext());
            title.setText(tab.getTitle());
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, (int) (10 * density), 0, (int) (10 * density));
            if (tab.hasTips) {
                title.setCompoundDrawables(null, null, tipsDot(), null);
            }
            final int index = i;
            title.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentTab(index, true);
                }
            });
            // Width 0 with weight 1 gives every title an equal share of the row.
            addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        setSelectedTab(current);
    }

    /** Shows or hides the red dot after the index-th title. */
    public void setTabTips(int index, boolean tips) {
        ((TextView) getChildAt(index)).setCompoundDrawables(null, null, tips ? tipsDot() : null, null);
    }

    private ShapeDrawable tipsDot() {
        float density = getResources().getDisplayMetrics().density;
        ShapeDrawable dot = new ShapeDrawable(new OvalShape());
        dot.getPaint().setColor(0xffe53935);
        // setCompoundDrawables uses the drawable's own bounds, so the 6 dp size has to be set
        // here.
        dot.setBounds(0, 0, (int) (6 * density), (int) (6 * density));
        return dot;
    }

    public void setCurrentTab(int index, boolean smooth) {
        setSelectedTab(index);
        if (pager != null) {
            pager.setCurrentItem(index, smooth);
        }
    }

    public void setSelectedTab(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView title = (TextView) getChildAt(i);
            // This only changes highlighting; the pager is moved by setCurrentTab.
            title.setSelected(i == index);
            title.setTextColor(i == index ? 0xff1e88e5 : 0xff666666);
        }
    }

    /** x is the pager's scroll offset in pixels; the bar moves by the same fraction of a tab. */
    public void scrollTo(int x) {
        scrollX = x;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = getChildCount();
        if (n == 0 || pager == null) {
            return;
        }
        float tabWidth = getWidth() / (float) n;
        // One page of scrolling is the pager's width plus its page margin.
        int page = pager.getWidth() + pager.getPageMargin();
        // With 3 tabs in 900 px, tabWidth is 300; a 1080 px pager with no margin scrolled to 540
        // gives left 150, halfway between tabs 0 and 1. Before the pager has a width, the bar sits
        // under the current item.
        float left = page > 0 ? scrollX * tabWidth / page : pager.getCurrentItem() * tabWidth;
        // The bar is 3 dp high along the bottom edge.
        float h = 3 * getResources().getDisplayMetrics().density;
        canvas.drawRect(left, getHeight() - h, left + tabWidth, getHeight(), barPaint);
    }
}

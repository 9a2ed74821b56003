/*
 * Each tab makes its page's view when the pager asks; the view is added to the container and is
 * itself the page's key, so isViewFromObject compares identities and destroyItem just removes it.
 */
package com.alnoVo.DanMuKu.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.alnoVo.DanMuKu.View.Notification.NotificationListener;

import java.util.List;

/** A pager over tabs that make their own views (NotificationListener), one page each, in list order. */
public class TabPagerAdapter extends PagerAdapter {

    /**
     * Raw list: every element must be a NotificationListener, or instantiateItem throws
     * ClassCastException.
     */
    private final List pages;

    public TabPagerAdapter(List pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = ((NotificationListener) pages.get(position)).createView(container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}

/*
 * Hosts three notification pages in a pager, headed by a TitleIndicator whose tabs are tied to
 * FeatureChecker flags 4, 1 and 26. initViews adds tabs and page controllers in the same order, so
 * tabs.get(i) and pages.get(i) describe the same page. It opens on the first tab whose flag is
 * set, starts that page's load and clears the tab's tip. Selecting a page updates the indicator,
 * clears the tip and flag, starts that page's load and records an event. Between onShow and onStop
 * the view handles message 1010 by having every page retry its load when the user is logged in.
 */
package com.alnoVo.DanMuKu.View.Account;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.ActionDispatcher;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.MessageListener;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.DanMuKu.View.Notification.NotificationController;
import com.alnoVo.DanMuKu.View.Notification.NotificationFeedController;
import com.alnoVo.DanMuKu.View.Notification.NotificationListController;
import com.alnoVo.DanMuKu.View.Notification.NotificationListener;
import com.alnoVo.DanMuKu.Tool.FeatureChecker;
import com.alnoVo.DanMuKu.adapter.TabPagerAdapter;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.Widget.TitleIndicator;
import com.alnoVo.Widget.CustomeViewPager;

import java.util.ArrayList;
import java.util.List;

public class TabbedNoticeView
        extends BaseMiddleView
        implements ViewPager.OnPageChangeListener, MessageListener {
    TitleIndicator titleIndicator;
    CustomeViewPager pager;
    TabPagerAdapter pagerAdapter = null;
    int currentTab;
    /**
     * TabInfo entries, index-aligned with pages.
     */
    ArrayList tabs = new ArrayList();
    /**
     * NotificationListener controllers; onPageSelected and onMessage cast each entry to that type.
     */
    List pages = new ArrayList();

    public TabbedNoticeView(Context context, Object bundle) {
        super(context, bundle);

        setActionBarTitle(getResString(R.string.fq));
        showLeftButton();
        hideRightButtons();

        View contentView = LayoutInflater.from(context).inflate(R.layout.aj, this, false);
        initViews(contentView);
        addContentView(contentView);
    }

    private void initViews(View contentView) {
        addTabs(tabs);

        // The order must match addTabs, because tab and page are looked up by the same index.
        pages.add(new NotificationController(this));
        pages.add(new NotificationFeedController(this));
        pages.add(new NotificationListController(this));

        pagerAdapter = new TabPagerAdapter(this.pages);
        pager = (CustomeViewPager) contentView.findViewById(R.id.gi);
        pager.scrollEnabled = false;
        pager.setOnPageChangeListener(this);
        pager.setAdapter(this.pagerAdapter);
        titleIndicator = (TitleIndicator) contentView.findViewById(R.id.gh);
        titleIndicator.setup(0, this.tabs, this.pager);

        // The first set flag wins, in tab order: flag 4 gives tab 0, otherwise flag 1 gives tab 1,
        // otherwise flag 26 gives tab 2, and no flag leaves tab 0. For example, only flag 26 set
        // gives tab 2.
        int defaultTabIndex = 0;
        if (!FeatureChecker.hasNewFlag(4)) {
            if (FeatureChecker.hasNewFlag(1)) {
                defaultTabIndex = 1;
            } else if (FeatureChecker.hasNewFlag(26)) {
                defaultTabIndex = 2;
            }
        }

        this.pager.setCurrentItem(defaultTabIndex);
        // Selecting the page the pager already shows fires no selection callback, so tab 0 is
        // notified here by hand. Tabs 1 and 2 are notified through onPageSelected.
        if (defaultTabIndex == 0) {
            NotificationListener listener = (NotificationListener) this.pages.get(defaultTabIndex);
            listener.startLoad();
        }

        // Clears the tip and new flag of the opening tab.
        updateTabState(defaultTabIndex);
    }

    /**
     * Each tab's id is the same flag number passed to hasNewFlag, and updateTabState later passes
     * that id to clearNewFlag. Always returns 0.
     */
    protected int addTabs(List list) {
        boolean enable23 = FeatureChecker.hasNewFlag(4);
        boolean enable5 = FeatureChecker.hasNewFlag(1);
        boolean enable25 = FeatureChecker.hasNewFlag(26);

        TitleIndicator.TabInfo tab = new TitleIndicator.TabInfo(4, getResString(R.string.fn), enable23, null);
        list.add(tab);

        tab = new TitleIndicator.TabInfo(1, getResString(R.string.fo), enable5, null);
        list.add(tab);

        tab = new TitleIndicator.TabInfo(26, getResString(R.string.fp), enable25, null);
        list.add(tab);

        return 0;
    }

    @Override
    public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
        // Converts the page scroll into a pixel offset for the indicator. For example, width 1080,
        // margin 0, page 1 and offset 540 give 1620.
        int tabPosition = (this.pager.getWidth() + this.pager.getPageMargin())
                * page
                + positionOffsetPixels;
        this.titleIndicator.scrollTo(tabPosition);
    }

    @Override
    public void onPageSelected(int tab) {
        titleIndicator.setSelectedTab(tab);

        // currentTab is set before pages.get, so the page that is loaded and tracked matches the
        // selected tab.
        currentTab = tab;
        updateTabState(tab);

        NotificationListener updater = (NotificationListener) pages.get(currentTab);
        updater.startLoad();

        if (currentTab == 0) {
            EventTracker.reportNotificationCommentClick(context);
        } else if (currentTab == 1) {
            EventTracker.reportNotificationLikeClick(context);
        } else if (currentTab == 2) {
            EventTracker.reportNotificationNoticeClick(context);
        }
    }

    @Override
    public void onPageScrollStateChanged(int scrollState) {
    }

    @Override
    protected void onBack() {
        // Back returns to view 1000 rather than to the previous view.
        DanmuViewManager.backToView(1000);
    }

    /**
     * Acts only while the tab still has tips: the tip is hidden and the tab's new flag is cleared
     * once, so later selections of the same tab change nothing.
     */
    private void updateTabState(int tab) {
        if (((TitleIndicator.TabInfo) this.tabs.get(tab)).hasTips) {
            ((TitleIndicator.TabInfo) this.tabs.get(tab)).hasTips = false;
            this.titleIndicator.setTabTips(tab, false);
            FeatureChecker.clearNewFlag(((TitleIndicator.TabInfo) this.tabs.get(tab)).getId());
        }
    }

    @Override
    public void enqueueErrorRes(int resId) {
        super.enqueueErrorRes(resId);
    }

    @Override
    public void enqueueInfoRes(int resId) {
        super.enqueueInfoRes(resId);
    }

    @Override
    public void onShow() {
        super.onShow();

        ActionDispatcher.getInstance().register(1010, this);
    }

    @Override
    public void onStop() {
        // Removes the registration made in onShow before the base stop runs.
        ActionDispatcher.getInstance().unregister(1010, this);
        super.onStop();
    }

    /** A toast for the tabs' controllers. */
    public void showToast(int resId) {
        showToastRes(resId);
    }

    @Override
    public void onMessage(int msgId, Object... obj) {
        if (msgId != 1010) {
            return;
        }

        // Nothing happens when the user is logged out. Otherwise all three pages retry their load.
        if (AccountStore.isLoggedIn(context)) {
            for (Object page : this.pages) {
                NotificationListener loader = (NotificationListener) page;
                loader.retryLoad();
            }
        }

    }
}

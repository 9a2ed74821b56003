package com.alnoVo.DanMuKu.View.Notification;

import android.view.View;
import android.view.ViewGroup;

/**
 * A tab of the notices page (TabbedNoticeView): its view for the pager, its first load when the
 * tab is first selected, and a load again (after a login).
 */
public interface NotificationListener {

    View createView(ViewGroup parent);

    void startLoad();

    void retryLoad();
}

package com.alnoVo.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.proto.model.GameProto;
import com.alnoVo.Widget.TitleIndicator.TabInfo;
import com.alnoVo.fragment.PluginInfoReceiver;

import java.util.ArrayList;

/**
 * One page per tab: the tab's fragment class, created when the pager first asks for the page.
 * A fragment that takes the detail data gets it before its view is created.
 */
public class TabAdapter extends FragmentPagerAdapter {

    private final Context context;
    private final ArrayList<TabInfo> tabs;
    private final GameProto.SoftData softData;

    public TabAdapter(Context context, FragmentManager manager, ArrayList<TabInfo> tabs, GameProto.SoftData softData) {
        super(manager);
        this.context = context;
        this.tabs = tabs;
        this.softData = softData;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = Fragment.instantiate(context, tabs.get(position).getFragmentClass().getName());
        if (fragment instanceof PluginInfoReceiver) {
            ((PluginInfoReceiver) fragment).setPluginInfo(softData);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).getTitle();
    }
}

/*
 * Builds the "more" screen: a header inside a pull-disabled list, holding an accelerator switch, a
 * row per campaign entry from ActivityCenter, and buttons that open other screens. onCreateView
 * inflates the header, registers a broadcast receiver, fills the entry rows, schedules first-run
 * tips and wires clicks, in that order. Two preference flags record which tip was shown: the v220
 * flag covers guideView2 and the v200 flag covers guideView1. Tips appear once the matching view
 * lies inside the list's visible area, first after the initial layout and later on idle scroll
 * stops. The receiver rebuilds the entry rows on broadcasts and is unregistered in onDestroy.
 */
package com.alnoVo.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.proto.data.ActivityProto.ActivityInfo;
import com.proto.model.ForumProto;
import com.tendcloud.tenddata.TCAgent;
import com.xmodlite.R;
import com.alnoVo.Utils.ViewUtils;
import com.alnoVo.Utils.DeviceUtils;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.Utils.UsageReporter;
import com.alnoVo.View.AboutActivity;
import com.alnoVo.View.ContactActivity;
import com.alnoVo.View.DownloadManagerActivity;
import com.alnoVo.View.FeedbackActivity;
import com.alnoVo.View.GuideMoreActivity;
import com.alnoVo.View.InstalledActivity;
import com.alnoVo.View.LanguageSettingActivity;
import com.alnoVo.View.MultiLaunchActivity;
import com.alnoVo.View.WebviewActivity;
import com.alnoVo.Widget.ExListView.ExListView;
import com.alnoVo.Widget.GameSpeedSwitch;
import com.alnoVo.ad.LinkLauncher;
import com.alnoVo.ad.TipWindow;
import com.alnoVo.download.ActivityCenter;
import com.garrofen.utils.ToastHelper;
import com.garrofen.utils.prefs.SharedPrefs;
import com.garrofen.utils.log.Logger;

import java.util.List;

public class MoreFragment extends Fragment implements View.OnClickListener {

    protected Context context;
    protected ExListView listView;
    protected View headerView;
    protected GameSpeedSwitch speedSwitch;
    protected ImageView installIcon;
    private LinearLayout pluginContainer;
    /**
     * Held so onDestroy can unregister it with the same context, and so a second onCreateView
     * first removes the receiver from the earlier view.
     */
    private RefreshReceiver receiver;
    /**
     * Anchors for the two first-run tips: guideView2 carries string mj and guideView1 carries
     * string mi; guideView1's height also sets the margin in isVisibleInList.
     */
    private View guideView1;
    private View guideView2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the fragment container does not supply layout params to
        // the root.
        View rootView = inflater.inflate(R.layout.e9, null);
        context = getActivity();

        listView = (ExListView) rootView.findViewById(R.id.vc);
        // The list gets a null adapter and refresh is turned off, so this non-selectable header is
        // all the list shows; the list is used only so the content can scroll.
        listView.addHeaderView(createHeaderView(), null, false);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        listView.setAdapter(null);

        // Registered on the activity context, replacing any receiver from an earlier view, and
        // unregistered in onDestroy with that same context.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
        receiver = new RefreshReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("refresh_user_info_action");
        filter.addAction("com.alnoVo.action.refresh.activity");
        context.registerReceiver(receiver, filter);

        // Needs pluginContainer, so it must run after createHeaderView above.
        refreshPluginList();

        // Tip placement needs measured positions, so it is deferred to the first layout pass
        // instead of running now.
        showGuideOnLayout();

        bindClickListeners();

        return rootView;
    }

    private View createHeaderView() {
        headerView = View.inflate(context, R.layout.bq, null);
        speedSwitch = (GameSpeedSwitch) headerView.findViewById(R.id.l7);
        pluginContainer = (LinearLayout) headerView.findViewById(R.id.l3);
        installIcon = (ImageView) headerView.findViewById(R.id.l_);
        guideView1 = headerView.findViewById(R.id.lj);
        guideView2 = headerView.findViewById(R.id.le);

        // 加速器图标
        speedSwitch.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // Toggle runs first, so the tracker receives the new state: true after switching
                // on, false after switching off.
                speedSwitch.toggle();//开关控制

                EventTracker
                        .reportAcceleratorSwitch(
                                context,
                                speedSwitch
                                        .getIsOpen());//加速器开关状态， true: 打开；false: 关闭

            }
        });

        return headerView;
    }

    private void showGuideOnLayout() {
        // Runs once: the listener removes itself at the end of its first callback, whichever
        // branch ran.
        headerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Nothing is shown, and no scroll listener is set, once the v220 flag is stored;
                // otherwise the v200 flag picks between trying both tips or only the guideView2
                // tip.
                if(SharedPrefs.getBoolean("is_showed_more_user_guide_by_v220", false) == false) {
                    if(SharedPrefs.getBoolean("is_showed_more_user_guide_by_v200", false) == false) {
                        if (ViewUtils.isShownOnScreen(context, guideView1) && ViewUtils.isShownOnScreen(context, guideView2)
                                && isVisibleInList(guideView1) && isVisibleInList(guideView2)) {
                            // Both anchors fit in the list, so both tips are shown together and
                            // both flags are stored in one step.
                            TipWindow.TipItem tip1 = new TipWindow.TipItem(guideView2, getString(R.string.mj), false);
                            TipWindow.TipItem tip2 = new TipWindow.TipItem(guideView1, getString(R.string.mi), false);
                            TipWindow.getInstance().showTips(context, tip1, tip2);

                            SharedPrefs.putBoolean("is_showed_more_user_guide_by_v220", true);
                            SharedPrefs.putBoolean("is_showed_more_user_guide_by_v200", true);
                        } else if(ViewUtils.isShownOnScreen(context, guideView2)
                                && isVisibleInList(guideView2)) {
                            // Only guideView2 fits, so its tip alone is shown and the v200 flag
                            // stays unset; the scroll listener can still show the guideView1 tip
                            // later.
                            TipWindow.TipItem tip1 = new TipWindow.TipItem(guideView2, getString(R.string.mj), false);
                            TipWindow.getInstance().showTips(context, tip1);

                            SharedPrefs.putBoolean("is_showed_more_user_guide_by_v220", true);

                            setupScrollGuide();
                        } else {
                            setupScrollGuide();
                        }
                    } else {
                        // The guideView1 tip was already recorded, so only guideView2 matters
                        // here; the scroll listener is installed in both branches.
                        if(ViewUtils.isShownOnScreen(context, guideView2)
                                && isVisibleInList(guideView2)) {
                            TipWindow.TipItem tip1 = new TipWindow.TipItem(guideView2, getString(R.string.mj), false);
                            TipWindow.getInstance().showTips(context, tip1);

                            SharedPrefs.putBoolean("is_showed_more_user_guide_by_v220", true);

                            setupScrollGuide();
                        } else {
                            setupScrollGuide();
                        }
                    }
                }

                headerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

        });
    }

    private void setupScrollGuide() {
        // Replaces any scroll listener on the list; checks run only when scrolling comes to rest,
        // since positions are stable then.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(scrollState == SCROLL_STATE_IDLE) {
                    if (SharedPrefs.getBoolean("is_showed_more_user_guide_by_v220", false) == false) {
                        if (SharedPrefs.getBoolean("is_showed_more_user_guide_by_v200", false) == false) {
                            if (ViewUtils.isShownOnScreen(context, guideView1) && ViewUtils.isShownOnScreen(context, guideView2)
                                    && isVisibleInList(guideView1) && isVisibleInList(guideView2)) {
                                TipWindow.TipItem tip1 = new TipWindow.TipItem(guideView2, getString(R.string.mj), false);
                                TipWindow.TipItem tip2 = new TipWindow.TipItem(guideView1, getString(R.string.mi), false);
                                TipWindow.getInstance().showTips(context, tip1, tip2);

                                SharedPrefs.putBoolean("is_showed_more_user_guide_by_v220", true);
                                SharedPrefs.putBoolean("is_showed_more_user_guide_by_v200", true);
                            } else if (ViewUtils.isShownOnScreen(context, guideView2)
                                    && isVisibleInList(guideView2)) {
                                TipWindow.TipItem tip1 = new TipWindow.TipItem(guideView2, getString(R.string.mj), false);
                                TipWindow.getInstance().showTips(context, tip1);

                                SharedPrefs.putBoolean("is_showed_more_user_guide_by_v220", true);
                            }
                        } else if (ViewUtils.isShownOnScreen(context, guideView2)
                                && isVisibleInList(guideView2)) {
                            TipWindow.TipItem tip1 = new TipWindow.TipItem(guideView2, getString(R.string.mj), false);
                            TipWindow.getInstance().showTips(context, tip1);

                            SharedPrefs.putBoolean("is_showed_more_user_guide_by_v220", true);
                        }
                    }

                    // Runs after the block above, so a pass that just showed both tips skips it;
                    // otherwise the guideView1 tip can appear by itself once its anchor scrolls
                    // into view.
                    if (SharedPrefs.getBoolean("is_showed_more_user_guide_by_v200", false) == false) {
                        if (ViewUtils.isShownOnScreen(context, guideView1)
                                && isVisibleInList(guideView1)) {
                            TipWindow.TipItem tip2 = new TipWindow.TipItem(guideView1, getString(R.string.mi), false);
                            TipWindow.getInstance().showTips(context, tip2);

                            SharedPrefs.putBoolean("is_showed_more_user_guide_by_v200", true);
                        }
                    }

                    // The listener removes itself only after both flags are stored; until then
                    // every idle stop repeats the checks.
                    if(SharedPrefs.getBoolean("is_showed_more_user_guide_by_v220") == true &&
                            SharedPrefs.getBoolean("is_showed_more_user_guide_by_v200") == true) {
                        listView.setOnScrollListener(null);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    // guide is visible
    private boolean isVisibleInList(View guideView) {
        // Compares window coordinates: the anchor's top must sit above the list's bottom edge less
        // guideView1's height, for either anchor. Example: list top 100, height 800, guideView1
        // height 60 gives a limit of 840; an anchor top at 850 returns false, one at 830 returns
        // true.
        int[] guideLocation = new int[2];
        guideView.getLocationInWindow(guideLocation);

        int guideVisibleY = guideLocation[1];

        int[] listViewLocation = new int[2];
        listView.getLocationInWindow(listViewLocation);

        int listViewVisibleY = listViewLocation[1] + listView.getHeight() - guideView1.getHeight();

        if(guideVisibleY < listViewVisibleY) {
            return true;
        } else {
            return false;
        }
    }

    private void bindClickListeners() {
        headerView.findViewById(R.id.l4).setOnClickListener(this);
        headerView.findViewById(R.id.l8).setOnClickListener(this);
        headerView.findViewById(R.id.lt).setOnClickListener(this);
        headerView.findViewById(R.id.la).setOnClickListener(this);
        headerView.findViewById(R.id.lc).setOnClickListener(this);
        headerView.findViewById(R.id.lf).setOnClickListener(this);
        headerView.findViewById(R.id.lv).setOnClickListener(this);
        headerView.findViewById(R.id.lh).setOnClickListener(this);
        headerView.findViewById(R.id.lk).setOnClickListener(this);
    }

    private void refreshPluginList() {
        // drop the previous entries so a refresh does not add them twice
        pluginContainer.removeAllViews();

        // Each call rebuilds the rows from ActivityCenter's current list; the receiver calls this
        // on each refresh broadcast.
        List<ActivityInfo> list = ActivityCenter.getInstance().getActivities();

        // An empty list gets one placeholder row with string f and a hidden red dot; tapping it
        // only shows the ig toast.
        if (list.size() > 0) {
            for (ActivityInfo item : list) {
                View view = createPluginItem(item);
                pluginContainer.addView(view);
            }
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.bz, pluginContainer, false);
            TextView nameView = (TextView) view.findViewById(R.id.mh);
            View redView = view.findViewById(R.id.mi);
            nameView.setText(R.string.f);
            redView.setVisibility(View.INVISIBLE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastHelper.show(context, getString(R.string.ig));
                }
            });

            pluginContainer.addView(view);
        }
    }

    private View createPluginItem(final ActivityInfo item) {
        View view = LayoutInflater.from(context).inflate(R.layout.bz, pluginContainer, false);
        TextView nameView = (TextView) view.findViewById(R.id.mh);
        View redView = view.findViewById(R.id.mi);
        final int pluginId = item.getId();
        final String pluginName = item.getName();
        nameView.setText(pluginName);
        // The red dot marks entries ActivityCenter has not recorded as shown.
        if (ActivityCenter.getInstance().isShown(pluginId)) {
            redView.setVisibility(View.INVISIBLE);
        } else {
            redView.setVisibility(View.VISIBLE);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View cv) {
                // The tap reports the entry, hides its dot right away, records it as shown so
                // rebuilt rows keep the dot hidden, and then launches the entry's target.
                EventTracker.reportActivityClick(context, pluginId, pluginName);

                (cv.findViewById(R.id.mi)).setVisibility(View.INVISIBLE);
                ActivityCenter.getInstance().markShown(pluginId);
                LinkLauncher.launch(context, item);
            }
        });
        return view;
    }

    public void openInstalled(View v) {
        // The install icon stays hidden only for this view; a recreated header inflates it again.
        installIcon.setVisibility(View.INVISIBLE);
        this.startActivity(new Intent(context, InstalledActivity.class));
    }

    public void onEmptyClick(View v) {
    }

    public void contact(View v) {
        this.startActivity(new Intent(context, ContactActivity.class));
    }

    public void openDownloadManager(View v) {
        EventTracker.reportManageModClick(context);
        this.startActivity(new Intent(context, DownloadManagerActivity.class));
    }

    public void openLanguageSettings() {
        Intent intent = new Intent(context, LanguageSettingActivity.class);
        // Started from the host activity with request code 1001, so the result reaches the
        // activity's onActivityResult rather than this fragment's.
        getActivity().startActivityForResult(intent, 1001);
    }

    public void openAbout(View v) {
        EventTracker.reportAboutClick(context);
        this.startActivity(new Intent(context, AboutActivity.class));
    }

    public void openGuideMore(View v) {
        this.startActivity(new Intent(context, GuideMoreActivity.class));
    }

    public void openFaq(View view) {
        EventTracker.reportFaqClick(context);
        Intent intent = new Intent(context, WebviewActivity.class);
        String url = "http://www.faqsite.example/more/faq_new.html";
        // Appends the platform and the shared device parameters as a query string before the page
        // loads in the web view.
        url += "?platform=android&" + DeviceUtils.getCommonParams();
        Logger.debug("MoreFragment", "url " + url);
        intent.putExtra("url", url);
        intent.putExtra("title", "FAQ");
        this.startActivity(intent);
    }


    public void openMultiLaunch(View v) {
        EventTracker.reportMultiClick(context);
        this.startActivity(new Intent(context, MultiLaunchActivity.class));
    }

    public void openFeedback(View v) {
        this.startActivity(new Intent(context, FeedbackActivity.class));
    }

    public void clientupdate(View v) {
      // Sends the report only while external storage is mounted; otherwise it shows toast m0.
      if (Environment.MEDIA_MOUNTED
              .equals(Environment.getExternalStorageState())) {
          UsageReporter.sendReport(context, ForumProto.RequestType.RT_User);
        } else {
          ToastHelper.show(context, R.string.m0);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPause so the analytics agent records how long this page is visible.
        TCAgent.onResume(getActivity());//页面开始
    }

    @Override
    public void onPause() {
        super.onPause();
        TCAgent.onPause(getActivity());//页面结束
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the context saved in onCreateView, the one the receiver was registered with.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    @Override
    public void onClick(View v) {
        // Routes the header buttons wired in bindClickListeners; l4 maps to a method with an empty
        // body, so tapping it does nothing.
        switch (v.getId()) {
            case R.id.l8:
                openInstalled(v);
                break;
            case R.id.l4:
                onEmptyClick(v);
                break;
            case R.id.lt:
                openAbout(v);
                break;
            case R.id.la:
                openDownloadManager(v);
                break;
            case R.id.lc:
                openMultiLaunch(v);
                break;
            case R.id.lf:
                openLanguageSettings();
                break;
            case R.id.lv:
                openGuideMore(v);
                break;
            case R.id.lh:
                openFeedback(v);
                break;
            case R.id.lk:
                openFaq(v);
                break;
        }
    }

    class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Either extra key triggers the same full rebuild of the entry rows; other broadcasts
            // are ignored.
            if (intent.getExtras().containsKey("isActivityRefresh")) {
                refreshPluginList();
            } else if (intent.getExtras().containsKey("isActivityRedRefresh")) {
                refreshPluginList();
            }
        }
    }
}

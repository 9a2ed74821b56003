/*
 * Shows a two-section list: installed plugins from UserPluginDao first, then the entries of
 * pendingList. counts holds the section sizes for SectionHelper and for turning a clicked position
 * into an index in the second section. installedList, adapter, listView and active are static so
 * refreshInstalled can reload the data while a screen exists. onCreate has to run bindViews,
 * initState, registerInstallReceiver and setupList in that order, because each one uses fields set
 * by the one before. A download_change receiver is unregistered on stop and registered again on
 * restart, and a scroll listener keeps a pinned section header in line with the list.
 */
package com.alnoVo.View;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.proto.model.GameProto;
import com.xmodlite.R;
import com.alnoVo.DialogView.DeletePluginWindowActivity;
import com.alnoVo.Model.ProtoHolder;
import com.alnoVo.Model.InstalledItem;
import com.alnoVo.Utils.ShareUtils;
import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.View.Base.NewBaseDetailActivity;
import com.alnoVo.Widget.ExListView.SectionHelper;
import com.alnoVo.adapter.SectionListAdapter;
import com.alnoVo.database.UserPluginDao;
import com.alnoVo.database.InstalledToolStore;
import com.alnoVo.pkgstate.PackageStateManager;
import com.alnoVo.ad.LinkLauncher;
import com.garrofen.utils.log.Logger;

import java.util.ArrayList;

public class InstalledActivity extends BaseActivity {
    /**
     * Reloaded from the DAO in registerInstallReceiver and refreshInstalled; rows below its size
     * belong to the first section.
     */
    public static ArrayList installedList;
    /**
     * Second-section entries, read as InstalledItem at offset counts[0] when a row is clicked.
     */
    private static ArrayList pendingList;
    private static UserPluginDao pluginLoader;
    private static InstalledToolStore dataStore;
    /**
     * Sizes of the two sections; counts[0] is the installed count, and counts[1] is set to 0
     * wherever this code assigns it.
     */
    private static int[] counts = new int[]{0, 0};
    /**
     * True from initState until onDestroy; refreshInstalled does nothing while it is false.
     */
    public static boolean active = false;
    private InstallReceiver installReceiver;
    public static SectionListAdapter adapter;
    private static ListView listView;
    private SectionHelper sectionAdapter;
    /**
     * Filled from resources in initState, before setupList hands the array to SectionHelper.
     */
    private String[] sectionTitles = new String[]{"", ""};
    private Context context;
    private RelativeLayout backButton;
    private LinearLayout header;
    private TextView headerText;
    /**
     * Starts at -1 so the first onScroll always places the header and sets its title.
     */
    private int lastFirstVisible = -1;
    /**
     * Resting top margin of the pinned header; pushing the header up is measured from this value.
     */
    private int headerOffset = 0;
    public LinearLayout progressLayout;
    private LinearLayout headerLayoutSource;
    private Intent switchIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.e2);

        bindViews();

        initState();

        registerInstallReceiver();

        setupList();

    }

    public void share(View v) {
        ShareUtils.share(context);
    }

    private void registerInstallReceiver() {
        // Needs pluginLoader, which initState creates, so it must run after initState.
        installedList = pluginLoader.getAllPlugins();
        counts[0] = installedList.size();
        counts[1] = 0;
        installReceiver = new InstallReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.alnoVo.download_change");
        registerReceiver(installReceiver, intentFilter);
    }

    /**
     * Can be called from other classes: reloads the list and the section counts, and hides the
     * list when the adapter has no rows.
     */
    public static void refreshInstalled() {
        if (active) {
            installedList = pluginLoader.getAllPlugins();
            counts[0] = installedList.size();
            counts[1] = 0;

            if (adapter.getCount() == 0)
                listView.setVisibility(View.INVISIBLE);
        }
    }

    private void bindViews() {
        headerText = (TextView) findViewById(R.id.uj);
        header = (LinearLayout) findViewById(R.id.ui);
        backButton = (RelativeLayout) findViewById(R.id.uk);
        headerLayoutSource = (LinearLayout) findViewById(R.id.ul);
        progressLayout = (LinearLayout) findViewById(R.id.um);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initState() {
        active = true;
        context = this;
        sectionTitles[0] = getResources().getString(R.string.o);
        sectionTitles[1] = getResources().getString(R.string.n5);
        switchIntent = new Intent();
        // Both stores are created here, before the list is loaded.
        dataStore = new InstalledToolStore(context);
        pluginLoader = new UserPluginDao(context);
        switchIntent.setAction("com.alnoVo.plugin_switch");
    }

    private void setupList() {
        sectionAdapter = new SectionHelper(sectionTitles, counts);
        pluginLoader = new UserPluginDao(InstalledActivity.this);

        listView = (ListView) findViewById(R.id.uh);

        // The adapter gets the list references, the plugin_switch intent and the progress and list
        // views it controls.
        adapter = new SectionListAdapter(sectionAdapter, context, pendingList, installedList, switchIntent, headerLayoutSource, progressLayout, listView);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions below the installed count open the plugin detail; other positions are
                // shifted by counts[0] into pendingList. For example, with counts[0]=3, position 4
                // maps to index 1.
                if (installedList != null) {
                    if (position < installedList.size()) {
                        Bundle bundle = new Bundle();
                        LinkLauncher.LaunchState.getInstance().setDetailInfo(((ProtoHolder) installedList.get(position)).getProto());
                        Intent intent = new Intent(InstalledActivity.this, AssistDetailActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        position = position - counts[0];
                        if (position < pendingList.size() && position >= 0) {
                            GameProto.SoftData softData = ((InstalledItem) pendingList.get(position)).getSoftData();

                            Bundle bundle = new Bundle();
                            LinkLauncher.LaunchState.getInstance().setActionInfo(softData);
                            // Tells NewBaseDetailActivity it was opened from this list; the data
                            // itself goes through LaunchState.
                            bundle.putBoolean("fromInstalledList", true);
                            Intent intent = new Intent(InstalledActivity.this.context, NewBaseDetailActivity.class);
                            intent.putExtras(bundle);
                            InstalledActivity.this.context.startActivity(intent);
                        }
                    }
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only installed rows offer deletion; the plugin is handed over through a static
                // field of the dialog activity.
                if (installedList != null && position < installedList.size()) {
                    Intent intent = new Intent(InstalledActivity.this, DeletePluginWindowActivity.class);
                    DeletePluginWindowActivity.pluginInfo = ((ProtoHolder) installedList.get(position)).getProto();
                    startActivity(intent);
                }
                // Always consumes the long press, so no item click follows it.
                return true;
            }
        });

        // Keeps the pinned section header in sync and pushes it up when the next section arrives.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Finds the section of the top row and the position where the next section begins.
                int section = sectionAdapter.getSectionForPosition(firstVisibleItem);
                int nextSectionPosition = sectionAdapter.getPositionForSection(section + 1);
                // When the top row changes, the header returns to its resting margin and shows
                // that section's title.
                if (firstVisibleItem != lastFirstVisible) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) header.getLayoutParams();
                    params.topMargin = headerOffset;
                    header.setLayoutParams(params);
                    headerText.setText(String.valueOf(sectionTitles[section]));
                }
                // When the next section starts right under the top row, the header is shifted up
                // by how far the top row's bottom edge has gone into it. For example, a 40 px
                // header and a bottom edge at 25 give a margin of -15.
                if (nextSectionPosition == firstVisibleItem + 1) {
                    View childView = view.getChildAt(0);
                    if (childView != null) {
                        int headerHeight = header.getHeight();
                        int bottom = childView.getBottom();

                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) header.getLayoutParams();
                        if (bottom < headerHeight) {
                            int margin = (int) (bottom - headerHeight) + headerOffset;
                            layoutParams.topMargin = margin;
                            header.setLayoutParams(layoutParams);
                        } else {
                            // Resets the margin only if it changed, which avoids a layout pass on
                            // every scroll event.
                            if (layoutParams.topMargin != headerOffset) {
                                layoutParams.topMargin = headerOffset;
                                header.setLayoutParams(layoutParams);
                            }
                        }
                    }
                }
                lastFirstVisible = firstVisibleItem;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always closes this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static state so refreshInstalled does nothing and no static field keeps this
        // screen's views.
        active = false;
        adapter = null;
        listView = null;
    }

    @Override
    protected void onStop() {
        // The receiver is released on every stop and registered again in onRestart. Any exception from unregistering is printed, so
        // super.onStop still runs.
        try {
            if (installReceiver != null)
                unregisterReceiver(installReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Registers again the receiver that onStop released, with the same action.
        if (installReceiver != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.alnoVo.download_change");
            registerReceiver(installReceiver, intentFilter);
        }
    }

    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
        };
    };

    class InstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // State 1 removes the uid from the upgrade map, hides progress, enables the list and
            // refreshes it; state 3 only hides progress and enables the list; other states are
            // ignored.
            int state = intent.getExtras().getInt("state");
            Logger.log("dev","installedActivity recevice intall state:" + state);
            if (state == 1) {
                int uid = intent.getExtras().getInt("uid");
                // Boxing the uid means remove is given the key object rather than an int.
                PackageStateManager.upgradeMap.remove(Integer.valueOf(uid));
                progressLayout.setVisibility(View.GONE);
                listView.setEnabled(true);
                adapter.notifyDataSetChanged();
            } else if (state == 3) {
                progressLayout.setVisibility(View.GONE);
                listView.setEnabled(true);
            }
        }
    }
}

/*
 * Shows a sectioned list of tools fetched from the server: installed tools first, then pinned
 * plugin entries, then tools not yet installed, with a header that sticks to the top and names the
 * current section. onRefresh posts a delayed protobuf request whose callback hands the result or a
 * failure code to the handler, which re-sorts the data and rebuilds the adapter through
 * refreshList. The sorted list, the per-section counts and the package-keyed cache of installed
 * tools are shared between sorting, scrolling, clicks and the adapter. A broadcast receiver
 * updates the download controls of visible rows and asks for a re-sort when an install or
 * uninstall broadcast arrives.
 */
package com.alnoVo.View;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.proto.model.ForumProto;
import com.proto.model.GameProto;
import com.xmodlite.R;
import com.alnoVo.ad.ConfigManager;
import com.alnoVo.ad.ConnectionManager;
import com.alnoVo.ad.LinkLauncher;
import com.alnoVo.DialogView.DialogHelper;
import com.alnoVo.Model.InstalledItem;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.Utils.RequestHeaders;
import com.alnoVo.Utils.UserInfoBuilder;
import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.View.Base.NewBaseDetailActivity;
import com.alnoVo.Widget.ExDetailDownloadController;
import com.alnoVo.Widget.ExListView.ExListView;
import com.alnoVo.Widget.ExListView.SectionHelper;
import com.alnoVo.adapter.ToolListAdapter;
import com.alnoVo.database.FileManager;
import com.alnoVo.database.InstalledToolStore;
import com.alnoVo.download.DownloadTask;
import com.alnoVo.download.http.HttpClient2;
import com.alnoVo.download.http.RequestCallback;
import com.garrofen.utils.AppInstallChecker;
import com.garrofen.utils.NetworkUtils;
import com.garrofen.utils.ToastHelper;
import com.garrofen.utils.common.FileHashUtils;
import com.garrofen.utils.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToolActivity extends BaseActivity implements ExListView.PullLoadListener {

    private Context context;
    /**
     * Installed tools followed by uninstalled ones; pinned items are kept apart in pinnedItems and
     * are not in this list. It is replaced, not cleared, on every sort, so the adapter must be
     * rebuilt after each sort.
     */
    private List tools;
    public ExListView listView;
    private ToolListAdapter adapter;
    private View emptyView;
    private View retryView;
    private InstalledToolStore installedStore;
    DownloadReceiver receiver;
    View loadingView;
    /**
     * Maps a package name to the server's SoftData for every tool found installed during the last
     * sort. It is public and static, so it is shared beyond this instance, and each onCreate
     * replaces it with a new map.
     */
    public static Map cachedTools;
    private LinearLayout stickyHeader;
    private RelativeLayout rootLayout;
    private TextView headerText;
    private int lastPosition = -1;
    private SectionHelper sectionHelper;
    private int headerMargin = 0;
    FileManager fileManager;
    /**
     * Row counts for the installed, pinned and uninstalled sections, in that order; sortTools
     * fills them and the click handlers use them to turn a list position into an index into tools.
     */
    private int[] sectionCounts = new int[]{0, 0, 0};
    private String[] sectionTitles = new String[]{"", "", ""};
    private List pinnedItems;
   

    /**
     * Views are looked up before initData and initList because the listeners and adapter use them,
     * and the receiver is registered before the first refresh so that download broadcasts are not
     * missed once rows exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eu);
        initViews();
        initData();
        initList();
        registerDownloadReceiver();
        onRefresh();
        loadingView.setVisibility(View.VISIBLE);
    }
   
   
    /**
     * unregisterReceiver throws for a receiver that was never registered, which a new instance
     * never is, so the catch branch is the path that normally registers it.
     */
    private void registerDownloadReceiver() {
    	 receiver = new DownloadReceiver();
         IntentFilter filter = new IntentFilter();
         filter.addAction("com.alnoVo.download_change");
         try {
             unregisterReceiver(receiver);
             registerReceiver(receiver, filter);
         } catch (Exception e) {
         	registerReceiver(receiver, filter);
         }
	}
    private void initViews() {
        loadingView = findViewById(R.id.aj);
        listView = (ExListView) findViewById(R.id.wk);
        stickyHeader = (LinearLayout) findViewById(R.id.wm);
        retryView = findViewById(R.id.wo);
        retryView.setVisibility(View.GONE);
        headerText = (TextView) findViewById(R.id.wn);
        emptyView = findViewById(R.id.vp);
        rootLayout = (RelativeLayout) findViewById(R.id.wp);
        // Pull-to-load-more stays off because onLoadMore does nothing; only refresh is used.
        listView.setPullLoadEnable(false);
        // Tapping the empty view retries the request and shows the loading indicator again.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRefresh();
                loadingView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void initData() {
        context = this;
        // The check always passes for the three-element array; the middle section gets an empty
        // title.
        if (sectionTitles.length == 3) {
            sectionTitles[0] = this.getResources().getString(R.string.h4);
            sectionTitles[1] = "";
            sectionTitles[2] = this.getResources().getString(R.string.iv);
        }
        // Converts a 50 dp offset to pixels, for example 100 px at a density of 2; it is the
        // sticky header's resting top margin.
        headerMargin = (int) (50f * xxApplication.screenDensity);
        
        cachedTools = new HashMap();
        installedStore = new InstalledToolStore(context);
        fileManager = new FileManager(context);
    }

    /**
     * Its public void (View) shape is the one a layout onClick attribute requires; dropping the
     * background releases the drawable along with hiding the view.
     */
    public void hideWelcome(View view) {
        view.setVisibility(View.GONE);
        view.setBackgroundDrawable(null);
    }

    private void initList() {
        sectionHelper = new SectionHelper(sectionTitles, sectionCounts);
        tools = new ArrayList();
        pinnedItems = new ArrayList();
        adapter = new ToolListAdapter(sectionHelper, context, tools, pinnedItems, cachedTools);
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {
                // The counts are copied into the list view, which reads them for its own loading
                // logic.
                listView.totalItemCount = i3;
                listView.visibleItemCount = i2;
                // Shifts the first visible position down by one, so -1 means the row ahead of the
                // sections is at the top and 0 is the first data row.
                i--;
                // Set header text.
                int section = sectionHelper.getSectionForPosition(i);

                int nextSectionIndex = sectionHelper.getPositionForSection(section + 1);

                // With nothing but the leading row at the top, the sticky header is hidden and its
                // margin reset, so it starts from a known position when it reappears.
                if (i == -1) {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)stickyHeader.getLayoutParams();
                    lp.topMargin = 0;
                    stickyHeader.setLayoutParams(lp);
                    stickyHeader.setVisibility(View.GONE);
                    headerText.setText(String.valueOf(sectionTitles[section]));
                }

                // The header text is only rewritten when the top row changes, not on every scroll
                // callback for the same row.
                if (i > -1 && i != lastPosition) {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)stickyHeader.getLayoutParams();
                    lp.topMargin = 0;
                    stickyHeader.setVisibility(View.VISIBLE);
                    stickyHeader.setLayoutParams(lp);
                    // There is a new section at the top.
                    headerText.setText(String.valueOf(sectionTitles[section]));
                }
                // When the next section begins right under the top row, the header slides up with
                // that row's bottom edge. For example, a header 40 px high and a row bottom of 25
                // px give an offset of -15, so the top margin becomes headerMargin - 15.
                if (nextSectionIndex == i + 1 ) {
                    View childView = absListView.getChildAt(0);
                    if (null != childView) {
                        int headerHeight = stickyHeader.getHeight();
                        int bottom = childView.getBottom();
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)stickyHeader.getLayoutParams();
                        if (bottom < headerHeight) {
                            float offset = bottom - headerHeight;
                            lp.topMargin = (int)offset + headerMargin;
                            stickyHeader.setLayoutParams(lp);
                        } else {
                            // Restores the resting margin once the row bottom clears the header,
                            // touching the layout only when the margin actually changed.
                            if (lp.topMargin != headerMargin) {
                                lp.topMargin = headerMargin;
                                stickyHeader.setLayoutParams(lp);
                            }
                        }
                    }
                }
                lastPosition = i;
            }
        });
        initListListener();
    }

    private void initListListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                Logger.debug("initListListener", String.valueOf(i));
                // The same one-row shift as in onScroll. Past the installed and pinned rows, the
                // pinned count is subtracted because pinned rows are not in tools. For example,
                // with counts {3, 2, 5} and pinned items present, position 7 becomes 6 and then 4,
                // the second uninstalled tool.
                i--;
                if (null != pinnedItems && pinnedItems.size() > 0 && i >= sectionCounts[0]+sectionCounts[1]) {
                    i -= sectionCounts[1];
                }
                Logger.debug("initListListener", String.valueOf(i));
                if (i < tools.size() && i >= 0) {
                    GameProto.SoftData sd = null;

                    // For an installed package, the SoftData from the latest server list held in
                    // cachedTools is used; otherwise the entry in tools is.
                    if (!cachedTools.containsKey(((GameProto.SoftData)tools.get(i)).getPackageName())) {
                        sd = (GameProto.SoftData)tools.get(i);
                    } else {
                        sd = (GameProto.SoftData)cachedTools.get(((GameProto.SoftData)tools.get(i)).getPackageName());
                    }
                    EventTracker.reportToolDetailClick(context, sd.getSoftInfo().getAppInfo().getAppId());
                    Bundle bundle = new Bundle();
                    // The selected tool reaches the detail screen through the LaunchState
                    // singleton, not through the intent, whose bundle stays empty.
                    LinkLauncher.LaunchState.getInstance().setActionInfo(sd);
                    Intent intent = new Intent(context, NewBaseDetailActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView adapterView, View view, int i, long l) {
                // Positions are mapped exactly as in the click listener above.
                i--;
                if (null != pinnedItems && pinnedItems.size() > 0 && i >= sectionCounts[0]+sectionCounts[1]) {
                    i -= sectionCounts[1];
                }
                if (i < tools.size() && i >= 0) {
                    final GameProto.SoftData softData;
                    if (!cachedTools.containsKey(((GameProto.SoftData)tools.get(i)).getPackageName())) {
                        softData = (GameProto.SoftData)tools.get(i);
                    } else {
                        softData = (GameProto.SoftData)cachedTools.get(((GameProto.SoftData)tools.get(i)).getPackageName());
                    }
                    try {
                        // The download task and the row view are both found by the hash of the
                        // download URL, so this id has to be derived the same way the download
                        // code derives it.
                        final String fileId = String.valueOf(FileHashUtils.getHash(softData
                                .getSoftInfo().getAppInfo().getFileInfo().getDownloadUrl()));
                        DownloadTask task = ConnectionManager.getTask(fileId);
                        if (task != null) {
                            // The dialog is offered only for tasks in one of these states, which
                            // are among the codes DownloadReceiver maps to controller states, and
                            // only when a row tagged with the id is currently on screen.
                            if (task.state == 7
                                    || task.state == 0
                                    || task.state == 3
                                    || task.state == 2) {
                                if (listView.findViewWithTag(fileId) != null) {
                                    DialogHelper.showOneButtonDialog(context,
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    EventTracker.reportDownloadCancel(context, softData.getSoftInfo().getAppInfo().getAppId());
                                                    // The flag passed to onFileDeleted says whether the
                                                    // package was found installed during the last sort.
                                                    // When the file cannot be deleted, a toast is shown
                                                    // and ConnectionManager is not told.
                                                    if(fileManager.delete(fileId)){
                                                        if(cachedTools.containsKey(softData.getPackageName())){
                                                            ConnectionManager.onFileDeleted(fileId, true);
                                                        }else{
                                                            ConnectionManager.onFileDeleted(fileId, false);
                                                        }
                                                    }else{
                                                        ToastHelper.show(context, "delete file error");
                                                    }
                                                }
                                            });
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Returning true consumes the long press in every case, so an item click does not
                // also fire.
                return true;
            }
        });
    }

    private void sortTools(List list) {
        List installedTools = new ArrayList();
        List uninstalledTools = new ArrayList();
        // The cache is rebuilt from scratch, so a tool uninstalled since the last sort drops out
        // of it.
        cachedTools.clear();
        for (GameProto.SoftData softData : (List<GameProto.SoftData>) list) {
            if (AppInstallChecker.isInstalled(context, softData.getPackageName())) { // pkgName
                if (!cachedTools.containsKey(softData.getPackageName())) {
                    cachedTools.put(softData.getPackageName(), softData);
                }

                // Each installed tool is inserted into or refreshed in the local store, keyed by
                // package name.
                if(installedStore.find(softData.getPackageName()) == null){
                    installedStore.add(softData.getSoftInfo().getSoftId(), softData, softData.getPackageName());
                }else{
                    installedStore.update(softData.getSoftInfo().getSoftId(), softData, softData.getPackageName());
                }
            } else {
                // A package that appears again later in the list after being cached as installed
                // is not added to the uninstalled section.
                if (!cachedTools.containsKey(softData.getPackageName())) {
                    uninstalledTools.add(softData);
                }
            }
        }
        // The installed section comes from the whole store, not from the incoming list, so its
        // contents and order follow what the store returns.
        List<InstalledItem> items = installedStore.getAll();
        for (InstalledItem tmpInstalledTool : items) {
            installedTools.add(tmpInstalledTool.getSoftData());
        }
        Logger.info("toolbox -- mInstalledTools.size", items.size() + "");
        tools = new ArrayList();
        tools.addAll(installedTools);
        tools.addAll(uninstalledTools);
        // The pinned section comes from the configuration, not from the server list; its size sits
        // between the other two counts for the position arithmetic.
        pinnedItems = ConfigManager.getInstance(this).getPlugins(2);
        sectionCounts[0] = installedTools.size();
        sectionCounts[1] = pinnedItems.size();
        sectionCounts[2] = uninstalledTools.size();
        // Only these temporary lists are cleared; tools holds its own copies of the entries.
        installedTools.clear();
        uninstalledTools.clear();
    }
   

    /**
     * Set when a request is scheduled and cleared by the handler on any message, so repeated
     * pull-to-refresh or empty-view taps do not start overlapping requests.
     */
    boolean requesting = false;

    @Override
    public void onRefresh() {
        if(!requesting) {
            emptyView.setVisibility(View.GONE);
            requesting = true;
            // The request starts one second after the call. The network callback only posts
            // messages, so all view changes happen on the handler's thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ForumProto.RequestHeader requestHeader = RequestHeaders.create("REQUEST_XXDATA_LIST");
                    ForumProto.UserInfo user = UserInfoBuilder.getUserInfo(context);
                    HttpClient2.post("https://api.toolbox.example/xxdatalist.php",
                            GameProto.DataListRequest.newBuilder().setHeader(requestHeader).setUserInfo(user)
                                    .setDataType(GameProto.DataType.XXDT_ToolBox).build().toByteArray(),
                            new RequestCallback() {
                                @Override
                                public void onResponse(byte[] data) {
                                    try {
                                        // A null body and a body that fails to parse are both
                                        // reported as failure code 2; a parsed response goes out
                                        // as code 1 with its data list.
                                        if (data == null) {
                                            handler.sendEmptyMessage(2);
                                        } else {
                                            GameProto.DataListResponse repPkg = GameProto.DataListResponse.parseFrom(data);
                                            Message msg = Message.obtain();
                                            msg.what = 1;
                                            msg.obj = repPkg.getDataList();
                                            handler.sendMessage(msg);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        handler.sendEmptyMessage(2);
                                    }

                                }
                            });

                }
            }, 1000);
        }
    }

    @Override
    public void onLoadMore() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending delayed request and any queued responses, so the handler does not
        // update views after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        if(rootLayout.getVisibility() == View.GONE){
            rootLayout.setBackgroundDrawable(null);
        }
    }
    
    /**
     * Another public void (View) handler; it just closes the screen.
     */
    public void back(View v){
    	finish();
    }
    

    /**
     * Created without a looper, so it handles messages on the thread that constructs the activity,
     * the UI thread. Codes: 1 is a fresh list, 2 is a failed request, 3 shows the retry view, and
     * 4 re-sorts the current list.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            requesting = false;
            switch (msg.what) {
                case 1:
                    loadingView.setVisibility(View.GONE);
                    List toolList = (List)msg.obj;
                    stopListLoading();
                    refreshList(toolList);
                    break;
                case 2:
                    retryView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                    // The empty view is shown only when nothing was loaded before, so a failed
                    // refresh keeps an existing list visible and just shows a toast.
                    if (tools.size() == 0)
                        emptyView.setVisibility(View.VISIBLE);
                    stopListLoading();
                    // A duration of 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(context, context.getResources().getString(R.string.io), 0).show();
                    break;
                case 3:
                    retryView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                    break;
                case 4:
                    // Re-sorting the current tools picks up packages installed or removed since
                    // the last sort without a new network request.
                    if (null != tools) {
                        refreshList(tools);
                    }
                    break;
                default:
                    break;
            }
        }
    };
   
    /**
     * Matches a broadcast to a visible row by the "name" extra used as a view tag; rows that are
     * not on screen are skipped, because they get their state when they are bound again.
     */
    class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String downloadApkName = intent.getExtras().getString("name");
            View view = listView.findViewWithTag(downloadApkName);
            Logger.debug("download", "on Receiver : " + intent.getExtras().getInt("state"));
            if (view != null){
                ExDetailDownloadController controller = (ExDetailDownloadController) view.findViewById(R.id.jn);
                // State 0 carries byte progress in "len" and "total"; each other handled state
                // switches the controller to a fixed display state.
                if (intent.getExtras().getInt("state") == 0) {
                    controller.setProgress(intent.getExtras().getInt("len"),
                            intent.getExtras().getInt("total"));
                } else if (intent.getExtras().getInt("state") == 3) {
                    controller.setDownloadState(ExDetailDownloadController.DownloadState.STOPING);
                    if(intent.hasExtra("message")){
                         ToastHelper.show(ToolActivity.this.context, R.string.di);
                    }
                } else if (intent.getExtras().getInt("state") == 2) {
                    controller.updateProgress(ExDetailDownloadController.DownloadState.DOWNLOADFINISH, 1, 1);
                    ToastHelper.show(ToolActivity.this.context, R.string.dm);
                } else if (intent.getExtras().getInt("state") == 1) {
                    controller.updateProgress(ExDetailDownloadController.DownloadState.INSTALLED, 1, 1);
                } else if (intent.getExtras().getInt("state") == 7) {
                    controller.setDownloadState(ExDetailDownloadController.DownloadState.WAITNG);
                } else if (intent.getExtras().getInt("state") == 8) {
                    controller.setDownloadState(ExDetailDownloadController.DownloadState.UNDOWNLOAD);
                }

                // These special names mark install and uninstall broadcasts rather than downloads.
                // Either one makes the handler re-sort the list, because installed status decides
                // which section a tool falls in.
                if (downloadApkName.equals("installrecerver")) {
                    controller.setDownloadState(ExDetailDownloadController.DownloadState.INSTALLED);
                }
            }
            if (downloadApkName.equals("uninstallReceriver") || downloadApkName.equals("installrecerver")) {
                handler.sendEmptyMessage(4);
            }
        }
    }


    /**
     * Ends both the refresh and load-more animations, whichever one is running.
     */
    private void stopListLoading() {
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    public void refreshList(List list) {
        sortTools(list);
        sectionHelper = new SectionHelper(sectionTitles, sectionCounts);
        // A new SectionHelper and adapter are needed because sortTools replaced tools and
        // pinnedItems and changed the section counts that the old ones hold.
        adapter = new ToolListAdapter(sectionHelper, context, tools, pinnedItems, cachedTools);
        retryView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        // The retry view is shown for an empty result while online, and the empty view while
        // offline; both stay hidden whenever there is any tool or pinned item.
        if (tools.isEmpty() && (pinnedItems == null || pinnedItems.isEmpty())) {
            if(NetworkUtils.isNetworkAvailable(this))
                retryView.setVisibility(View.VISIBLE);
            else
                emptyView.setVisibility(View.VISIBLE);
        }
        listView.setAdapter(adapter);
    }
}

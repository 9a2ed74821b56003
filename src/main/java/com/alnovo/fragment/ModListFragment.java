/*
 * Shows a paged list of mod entries fetched from one list endpoint in pages of 20, topped by
 * either configured promo rows or a native ad, with an optional native ad placed inside the list.
 * Network callbacks mostly just update dataList, adapter and loading and then post numbered
 * messages to handler, whose handleMessage makes the view changes: 0 first display, 1 end of a
 * pull, 2 no more data, 4 new rows, 5 failure, 6 refresh started, 7 to 9 ad results. The loading
 * flag keeps a refresh and a load-more from overlapping. onCreateView must run first, because it
 * builds the request header, device info and first-page bytes that onRefresh and onLoadMore reuse.
 */
package com.alnoVo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.proto.model.ForumProto;
import com.proto.model.GameProto;
import com.protocol.messages.PromoProto;
import com.google.protobuf.InvalidProtocolBufferException;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.tendcloud.tenddata.TCAgent;
import com.xmodlite.R;
import com.alnoVo.DialogView.PluginInstallingDialogActivity;
import com.alnoVo.Utils.AppEventSender;
import com.alnoVo.Utils.DataRequestBuilder;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.Utils.FbAdSwitch;
import com.alnoVo.Utils.RequestHeaders;
import com.alnoVo.Utils.UserInfoBuilder;
import com.alnoVo.View.Base.NewBaseDetailActivity;
import com.alnoVo.View.xxApplication;
import com.alnoVo.Widget.ExListView.ExListView;
import com.alnoVo.ad.ConfigManager;
import com.alnoVo.ad.LinkLauncher;
import com.alnoVo.ad.ExternAdManager;
import com.alnoVo.ad.FbAdManager;
import com.alnoVo.adapter.ModListAdapter;
import com.alnoVo.download.http.HttpClient2;
import com.alnoVo.download.http.RequestCallback;
import com.garrofen.utils.ImageLoader;
import com.garrofen.utils.LinkOpener;
import com.garrofen.utils.ToastHelper;
import com.garrofen.utils.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ModListFragment extends Fragment implements ExListView.PullLoadListener {

    protected View rootView;
    protected Activity activity;

    private ExListView listView;
    private View emptyView;
    private ProgressBar progressBar;
    private ForumProto.RequestHeader requestHeader;
    private ForumProto.DeviceInfo requestInfo;
    private byte[] requestData;
    /**
     * True while a request is in flight; onRefresh and onLoadMore return at once while it is set,
     * and the response callbacks and messages 0, 1, 4 and 5 clear it.
     */
    private boolean loading;
    /**
     * Raw list of GameProto.SoftData rows; it stays null until the first successful response, and
     * its size decides which rows are requested next.
     */
    private ArrayList dataList;
    /**
     * Static, so shared by every instance: active is true from onCreateView until onDestroy, and
     * refreshing is true from message 6 until message 1.
     */
    public static boolean active = false;
    public static boolean refreshing = false;
    public ModListAdapter adapter;
    ImageLoader imageLoader;
    LinearLayout headerLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.em, null);

        initState();

        bindEmptyView();

        loadFirstPage();

        setupListeners();

        // The top slot gets either the native ad or the promo rows from config list 2; if the ad
        // fails, message 9 falls back to the promo rows.
        if (ExternAdManager.getInstance().isEnabled("FB_Mod_Top") && FbAdSwitch.isOn()) {
            loadTopAd();
        } else {
            showHeaderItems(ConfigManager.getInstance(activity).getList(2));
        }

        return rootView;
    }


    private void bindEmptyView() {
        emptyView = rootView.findViewById(R.id.u8);
    }

    private void initState() {
        this.activity = getActivity();
        active = true;
        imageLoader = ImageLoader.getInstance();

    }

    @Override
    public void onRefresh() {

        if (!loading) {
            loading = true;
            AppEventSender.send(activity, 1022);
            // When the empty view is up, message 6 swaps it for the progress bar and sets
            // refreshing, which message 0 reads.
            if (emptyView.getVisibility() == View.VISIBLE) {
                handler.sendEmptyMessage(6);

            }
            // Re-enables paging that message 2 or 4 may have turned off, because a refresh starts
            // again from the first page.
            listView.setPullLoadEnable(true);
            // The request starts after a 1000 ms delay and resends requestData, the first-page
            // bytes built in loadFirstPage.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    HttpClient2.request("https://api.apphub.example/datalist.php", requestData, new RequestCallback() {
                        @Override
                        public void onResponse(byte[] data) {
                            try {
                                loading = false;
                                if (data == null) {
                                    handler.sendEmptyMessage(5);
                                    handler.sendEmptyMessage(1);

                                } else {
                                    GameProto.SoftListResponse m2 = GameProto.SoftListResponse.parseFrom(data);
                                    // The first page replaces the whole list, so rows added by
                                    // earlier load-more calls are dropped.
                                    dataList = new ArrayList<>(m2.getSoftDataList());
                                    if (adapter == null) {
                                        adapter = new ModListAdapter(activity, dataList);
                                        // On this path 1 is queued before 0, so refreshing is
                                        // already false by the time message 0 decides about the
                                        // empty view.
                                        handler.sendEmptyMessage(1);
                                        handler.sendEmptyMessage(0);
                                    } else {
                                        // With an adapter already in place, message 4 hands it the
                                        // new list and rebuilds the top slot; message 1 then stops
                                        // the pull animations.
                                        handler.sendEmptyMessage(4);
                                        handler.sendEmptyMessage(1);
                                    }
                                }
                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(5);
                                handler.sendEmptyMessage(1);
                            }
                        }
                    });
                }
            }, 1000);


        }

    }

    @Override
    public void onLoadMore() {

        if (!loading) {
            // Requests the rows after those already held: with 20 rows loaded, the builder gets 21
            // and 40. The bytes are built now, before the delay, so they match the list size at
            // the moment of the call.
            final byte[] request = DataRequestBuilder.build(requestHeader,
                    requestInfo, dataList.size() + 1, dataList.size() + 20).toByteArray();
            loading = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    HttpClient2.request("https://api.apphub.example/datalist.php", request, new RequestCallback() {
                        @Override
                        public void onResponse(byte[] data) {
                            try {

                                loading = false;

                                if (data == null) {
                                    handler.sendEmptyMessage(5);
                                    handler.sendEmptyMessage(1);
                                } else {
                                    GameProto.SoftListResponse m2 = GameProto.SoftListResponse.parseFrom(data);
                                    ArrayList tempList = new ArrayList<>(m2.getSoftDataList());
                                    if (tempList.size() == 0) {
                                        // An empty page marks the end: message 2 turns paging off
                                        // and shows a toast.
                                        handler.sendEmptyMessage(2);
                                        handler.sendEmptyMessage(1);
                                    } else {
                                        dataList.addAll(tempList);
                                        // Message 4 shows the new rows; after a short page the
                                        // total is no longer a multiple of 20, so it also turns
                                        // load-more off.
                                        handler.sendEmptyMessage(4);
                                        handler.sendEmptyMessage(1);
                                    }

                                }

                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(5);
                                handler.sendEmptyMessage(1);
                            }
                        }
                    });
                }
            }, 1000);

        }

    }

    /**
     * Ends both pull animations and clears loading; message 1 is its only caller.
     */
    private void resetList() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.updateRefreshTime();
        loading = false;
    }

    private void loadFirstPage() {
        progressBar = (ProgressBar) rootView.findViewById(R.id.p9);
        listView = (ExListView) rootView.findViewById(R.id.w3);

        // These three are kept in fields because onRefresh resends requestData and onLoadMore
        // reuses the header and the device info.
        requestHeader = RequestHeaders.build("REQUEST_XXDATA_LIST");
        requestInfo = UserInfoBuilder.build(activity);
        requestData = DataRequestBuilder.build(requestHeader, requestInfo, 0,
                20).toByteArray();
        listView.setXListViewListener(this);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);

        // headerLayout is added before any adapter is set, so it sits above the data rows.
        addHeaderView();

        HttpClient2.request("https://api.apphub.example/datalist.php", requestData, new RequestCallback() {
            @Override
            public void onResponse(byte[] data) {

                try {
                    // A null body is treated as a failed request; message 5 then shows the empty
                    // view and a failure toast.
                    if (data == null) {
                        // 未能获取数据
                        handler.sendEmptyMessage(5);
                    } else {
                        listView.setPullLoadEnable(true);
                        GameProto.SoftListResponse m2 = GameProto.SoftListResponse.parseFrom(data);
                        dataList = new ArrayList<>(m2.getSoftDataList());
                        if (dataList == null) {
                            handler.sendEmptyMessage(5);
                        } else {
                            // The adapter is built here but attached only in message 0, which also
                            // chooses between the list and the empty view.
                            adapter = new ModListAdapter(activity, dataList);
                            handler.sendEmptyMessage(0);
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(5);
                }

            }

        });

    }

    private void addHeaderView() {
        headerLayout = (LinearLayout) View.inflate(activity, R.layout.en, null);
        listView.addHeaderView(headerLayout);
    }

    /**
     * 绑定头部view
     * @param items
     */
    public void showHeaderItems(final List items) {
        // Does nothing before the activity is known or once a top native ad has loaded, so promo
        // rows never replace the ad.
        if (activity == null || topAdLoaded) return;

        if (headerLayout == null) {
            headerLayout = (LinearLayout) View.inflate(activity, R.layout.en, null);
            listView.addHeaderView(headerLayout);
        }

        // The header is rebuilt from scratch on every call; message 4 calls this after each
        // refresh or page, so a show event is reported again for every item each time.
        headerLayout.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            View itemView = View.inflate(activity, R.layout.b6,
                    null);
            final ImageView iconView = (ImageView) itemView
                    .findViewById(R.id.i_);
            final TextView titleView = (TextView) itemView
                    .findViewById(R.id.ia);
            titleView.setText(((PromoProto.PromoItem) items.get(i)).getTitle());

            imageLoader.displayImage(((PromoProto.PromoItem) items.get(i)).getIconUrl(), iconView,
                    R.drawable.eu);
            EventTracker.reportAdModShow(activity, ((PromoProto.PromoItem) items.get(i)).getId());

            // The click handler reads its row through this copied index, because the loop variable
            // cannot be captured.
            final int index = i;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    EventTracker.reportAdModClick(activity, ((PromoProto.PromoItem) items.get(index)).getId());
                    LinkOpener.open(activity , ((PromoProto.PromoItem) items.get(index)).getActionUrl());
                    // After a delay read from resources, the clicked slot may be refilled with the
                    // first item of config list 1.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                PromoProto.PromoItem item = null;
                                boolean contains = false;
                                List old = (List) ConfigManager.getInstance(activity).getList(
                                        1);
                                // An empty or null list 1 throws here and lands in the catch
                                // below, leaving the slot unchanged.
                                item = (PromoProto.PromoItem) old.get(0);
                                for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
                                    Object object = iterator.next();
                                    PromoProto.PromoItem board = (PromoProto.PromoItem) object;
                                    if (board.getId().equals(item.getId())) {
                                        contains = true;
                                    }
                                }

                                // If the candidate is already one of the shown items and is not
                                // the clicked item, the slot keeps its item.
                                if (contains) {
                                    if (!item.getId()
                                            .equals(((PromoProto.PromoItem) items.get(index))
                                                    .getId())) {
                                        item = null;
                                    }
                                }
                                if (item != null) {
                                    // Writes into the list that was passed in, so the click
                                    // handlers of other rows, which read items by index, see the
                                    // replacement.
                                    items.set(index, item);
                                    titleView.setText(((PromoProto.PromoItem) items.get(index)).getTitle());
                                    imageLoader
                                            .displayImage(((PromoProto.PromoItem) items.get(index)).getIconUrl(),
                                                    iconView,
                                                    R.drawable.eu);
                                }
                            } catch (Exception e) {
                                Logger.error(PluginInstallingDialogActivity.class
                                        .getSimpleName(), e + "");
                            }

                        }

                    }, getResources().getInteger(
                            R.integer.a));

                }
            });

            headerLayout.addView(itemView);

        }

        // A divider 20 dp tall closes the promo rows; at a density of 2.0 it is 40 px. When items
        // is empty, no divider is added.
        if (items.size() > 0) {
            View lineView = new View(activity);
            lineView.setBackgroundColor(getResources().getColor(R.color.ai));

            lineView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) (20 * xxApplication.screenDensity)));

            headerLayout.addView(lineView);
        }

    }

    private void setupListeners() {

        // Tapping the empty view retries by running a full refresh.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onRefresh();
            }
        });

        this.listView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                                            int position, long arg3) {
                        // Maps the raw list position to a dataList index. A loaded top ad adds one
                        // header row, a list ad at adapter slot 4 shifts every later row by one,
                        // and the remaining offset is 2. With both ads, position 9 becomes 8; then
                        // 8 - 2 = 6 > 4, so it becomes 7, giving index 5.
                        if (topAdLoaded) {
                            position--;
                        }
                        if (adapter!=null && adapter.hasAd() && position - 2 > 4) {
                            position--;
                        }

                        if (position - 2 >= 0) {
                            // 加载更多
                            if (position - 2 == dataList.size()) {
                                if (dataList.size() % 20 == 0) {
                                    onLoadMore();
                                } else {
                                    handler.sendEmptyMessage(2);
                                }

                            }
                            if (position - 2 < dataList.size()) {
                                EventTracker.reportModDetailClick(activity, ((GameProto.SoftData) dataList.get(position - 2)).getMod().getAppInfo()
                                        .getName());
                                Bundle bundle = new Bundle();
                                // The chosen row reaches the detail screen through LaunchState
                                // rather than the Intent; the bundle carries only the two flags.
                                LinkLauncher.LaunchState.getInstance().setActionInfo((GameProto.SoftData) dataList.get(position - 2));
                                bundle.putBoolean("isFromWeb", true);
                                bundle.putBoolean("isFromMod", true);
                                Intent intent = new Intent(activity, NewBaseDetailActivity.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }

                    }
                });

    }

    @Override
    public void onResume() {
        super.onResume();
        // TCAgent page tracking is paired across onResume and onPause.
        TCAgent.onResume(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        TCAgent.onPause(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared static flags and releases both native ad slots by name.
        active = false;
        refreshing = false;
        ExternAdManager.getInstance().destroyAd("FB_Mod_Top");
        ExternAdManager.getInstance().destroyAd("FB_Mod_List");
    }

    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * constructs the fragment.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // 数据加载出来
                    if (dataList.size() == 0 && !refreshing) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    listView.setAdapter(adapter);
                    progressBar.setVisibility(View.GONE);
                    loading = false;

                    // Every first display may request the list ad; loadListAd keeps only the first
                    // ad it receives.
                    if (ExternAdManager.getInstance().isEnabled("FB_Mod_List") && FbAdSwitch.isOn()) {
                        loadListAd();
                    }
                    break;

                case 1:
                    // 停止刷新
                    refreshing = false;
                    resetList();
                    break;
                case 2:
                    // 没有更多
                    listView.setPullLoadEnable(false);
                    ToastHelper.show(activity, R.string.im);
                    break;

                case 4:
                    // 有新数据加载
                    if (dataList.size() % 20 != 0) {
                        listView.setPullLoadEnable(false);
                    }


                    // Every batch of new rows rebuilds the top slot, using the same choice as
                    // onCreateView.
                    if (ExternAdManager.getInstance().isEnabled("FB_Mod_Top") && FbAdSwitch.isOn()) {
                        loadTopAd();
                    } else {

                        showHeaderItems(ConfigManager.getInstance(activity).getList(2));
                    }

                    // Passes the current dataList, which after a refresh is a new list object.
                    adapter.setItems(dataList);

                    progressBar.setVisibility(View.GONE);
                    loading = false;
                    break;
                case 5:
                    // 加载失败
                    progressBar.setVisibility(View.GONE);
                    // The empty view appears only when nothing is shown yet, meaning a null list
                    // or one with no rows; a failed load-more keeps the rows already shown.
                    if (dataList != null) {
                        if (dataList.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    ToastHelper.show(activity, R.string.io);
                    loading = false;
                    break;

                case 6:
                    refreshing = true;
                    emptyView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    break;

                // A loaded top ad clears the promo rows, but headerLayout stays in the list, now
                // empty, and the ad view is added as a further header.
                case 7:
                    if (headerLayout != null) {
                        headerLayout.removeAllViews();
                    }

                    showTopAdView();
                    break;
                case 8:

                    // The list ad goes to adapter slot 4, the slot that onItemClick steps over;
                    // without an adapter the ad is not handed over.
                    if (adapter != null)
                        adapter.setNativeAd(listNativeAd, 4);

                    break;
                case 9:
                    // Fallback after a failed top ad: shows the promo rows unless an ad has loaded
                    // in the meantime.
                    if (!topAdLoaded) {
                        showHeaderItems(ConfigManager.getInstance(activity).getList(2));
                    }
                    break;

                default:
                    break;
            }
        }

    };

    private NativeAd topNativeAd, listNativeAd;
    private View adView;
    private boolean topAdLoaded = false;

    private void loadTopAd() {

        ExternAdManager.getInstance().showInterstitialWithCallback("FB_Mod_Top",new FbAdManager.NativeAdCallback() {
            @Override
            public void onNativeAdLoaded(NativeAd nd) {
                // Set on every load callback, even for later ads; this shifts onItemClick
                // positions and blocks showHeaderItems.
                topAdLoaded = true;
                // Only the first ad is kept and shown; later ones are ignored.
                if (topNativeAd == null) {
                    topNativeAd = nd;
                    handler.sendEmptyMessage(7);
                    EventTracker.reportFbModTopShow(activity,topNativeAd.getAdTitle());
                }
            }

            @Override
            public void onNativeAdClicked(NativeAd nd) {
                // Reports the title of the stored ad, not that of the ad passed in.
                EventTracker.reportFbModTopClick(activity,topNativeAd.getAdTitle());
            }

            @Override
            public void onFailed() {
                handler.sendEmptyMessage(9);
            }
        });
    }

    private void loadListAd() {

        ExternAdManager.getInstance().showInterstitialWithCallback("FB_Mod_List",new FbAdManager.NativeAdCallback() {
            @Override
            public void onNativeAdLoaded(NativeAd nd) {

                if (listNativeAd == null) {
                    listNativeAd = nd;
                    handler.sendEmptyMessage(8);
                    EventTracker.reportFbModListShow(activity,listNativeAd.getAdTitle());
                }
            }

            @Override
            public void onNativeAdClicked(NativeAd nd) {
                EventTracker.reportFbModListClick(activity,listNativeAd.getAdTitle());
            }

            // A failed list ad is ignored, and the list simply has no ad row.
            @Override
            public void onFailed() {
            }
        });
    }

    private void showTopAdView() {
        // Builds the ad header only once; a non-null adView stops a repeated message 7 from adding
        // it again.
        if (topNativeAd != null && adView == null) {
            adView = View.inflate(activity,
                    R.layout.bc, null);
            topNativeAd.registerViewForInteraction(adView);
//绑定Icon
            ImageView appIcon = (ImageView) adView
                    .findViewById(R.id.j7);
            if (topNativeAd.getAdIcon() != null) {
                NativeAd.downloadAndDisplayImage(topNativeAd.getAdIcon(), appIcon);
            }
//绑定title
            TextView adTitle = (TextView) adView
                    .findViewById(R.id.j8);
            if (topNativeAd.getAdTitle() != null) {
                adTitle.setText(topNativeAd.getAdTitle());
            }
//绑定subtitle
            TextView subtitle = (TextView) adView
                    .findViewById(R.id.j9);
            if (topNativeAd.getAdBody() != null) {
                subtitle.setText(topNativeAd.getAdBody());
            }
//绑定button
            TextView cta = (TextView) adView
                    .findViewById(R.id.ja);
            if (topNativeAd.getAdCallToAction() != null) {
                cta.setText(topNativeAd.getAdCallToAction());
            }
//绑定flag
            AdChoicesView adChoicesView = new AdChoicesView(activity, topNativeAd, true);
            RelativeLayout.LayoutParams layoutParams;
            if (adChoicesView.getLayoutParams() == null) {
                layoutParams = new RelativeLayout.LayoutParams
                        (ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                layoutParams = new RelativeLayout.LayoutParams
                        (adChoicesView.getLayoutParams());
            }
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ((RelativeLayout)adView.findViewById(R.id.j5)).addView(adChoicesView, layoutParams);
            if (listView != null) {
                listView.addHeaderView(adView);
            }
        }
    }
}

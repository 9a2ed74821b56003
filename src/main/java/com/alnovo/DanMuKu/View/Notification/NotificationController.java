/*
 * Runs one notification tab. It inflates the list layout, wires a LoadingStateView overlay and a
 * pull-to-refresh ExListView, and sends requests through NotificationRequester, whose results come
 * back as Handler messages keyed by msg.what. Tapping a row marks it read, requests the thread
 * info (codes 5 and 6), then requests that notification's detail (codes 9 and 10), and finally
 * opens view 1202 with both. selectedItem and loadedInfo carry state between these asynchronous
 * steps. A page of 20 items decides whether load-more stays enabled.
 */
package com.alnoVo.DanMuKu.View.Notification;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.protocol.forum.ForumMessage;
import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.DialogHelper.DetailRequest;
import com.alnoVo.DanMuKu.Tool.FeatureChecker;
import com.alnoVo.DanMuKu.View.Account.TabbedNoticeView;
import com.alnoVo.DanMuKu.notice.NotificationMessage;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.View.xxApplication;
import com.alnoVo.Widget.ExListView.ExListView;
import com.garrofen.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class NotificationController implements NotificationListener, ExListView.PullLoadListener {
    private LoadingStateView loadingView;
    private ExListView listView;
    private NotificationAdapter adapter;
    /**
     * Set in startLoad and never reset in this class, so startLoad loads only on its first call;
     * later loads go through retryLoad, pull-to-refresh or the overlay's reload tap.
     */
    private boolean loading = false;
    private NotificationRequester requester;
    private View rootView;
    /**
     * Filled when thread info arrives with code 5 and read by openNotification; it must be set
     * before a code 9 or 10 arrives.
     */
    private ForumMessage.MessageInfo loadedInfo;
    private NotificationMessage selectedItem;
    private Handler handler;
    private TabbedNoticeView host;

    public NotificationController(TabbedNoticeView host) {
        this.host = host;
    }

    @Override
    public View createView(ViewGroup parent) {
        // The view is built lazily, and setup runs only on the first call, so later calls return
        // the same root.
        if (rootView == null) {
            rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ax, parent, false);
            setup();
        }

        return rootView;
    }

    /**
     * bindViews must run first because the adapter is attached to the listView it finds. The
     * handler must exist before the requester, which posts its results to it.
     */
    private void setup() {
        bindViews();

        adapter = new NotificationAdapter();
        listView.setAdapter(adapter);

        handler = new Handler(new ListMessageHandler());

        requester = new NotificationRequester(handler);
    }

    @Override
    public void startLoad() {
        if (!loading) {
            loading = true;

            if (rootView == null) {
                // The host serves only as the parent for layout parameters; inflation does not
                // attach the view to it.
                createView(host);
            }

            loadFirstPage();
        }
    }

    @Override
    public void retryLoad() {
        // Does nothing until the view exists, because the overlay and adapter are created in
        // setup.
        if (rootView != null) {
            loadingView.hideRetryButton();
            loadingView.showLoading();
            loadFirstPage();
        }
    }


    class ListMessageHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // 列表加载成功
                    finishLoading();
                    List sessions = (List) msg.obj;
                    // A first page with fewer than 20 items is treated as the last page. For
                    // example, 15 items turn load-more off, while exactly 20 leave it on.
                    if (sessions.size() > 0) {
                        loadingView.hideAll();
                        adapter.setItems(sessions);
                        if (sessions.size() < 20) {
                            listView.setPullLoadEnable(false);
                        } else {
                            listView.setPullLoadEnable(true);
                        }
                    } else {
                        loadingView.showMessageRes(R.string.il);
                    }
                    // Flag 4 is cleared after every successful list load, including an empty one.
                    FeatureChecker.clearNewFlag(4);
                    break;

                case 2: // 列表加载失败
                    finishLoading();
                    final int errorCode = (Integer) msg.obj;
                    if (errorCode == 1001) { // 1001：未登录
                        // With no network a toast always appears, but the error overlay replaces
                        // the list only when nothing is loaded yet. With a network, an empty list
                        // gets the empty message and a non-empty list is left as it was.
                        showEmptyOrError();
                    } else if (!NetworkUtils.isNetworkAvailable(rootView.getContext())) {
                        host.showToast(R.string.ae);
                        if (adapter.getCount() == 0) {
                            loadingView.showError(R.string.ad);
                        }
                    } else {
                        if (adapter.getCount() == 0) {
                            loadingView.showMessageRes(R.string.il);
                        }
                    }
                    break;

                case 3: // 加载更多成功
                    listView.stopLoadMore();
                    final List newItems = (List) msg.obj;
                    if (!newItems.isEmpty()) {
                        adapter.addItems(newItems);
                    } else {
                        host.showToast(R.string.im);
                    }

                    // A short page ends paging. An empty page counts as short, so it both shows a
                    // toast and turns load-more off.
                    if (newItems.size() < 20) {
                        loadingView.hideAll();
                        listView.setPullLoadEnable(false);
                    }
                    break;

                case 4: // 加载更多失败
                    loadingView.hideAll();
                    listView.stopLoadMore();
                    // For other errors while a network is available, the only visible effect is
                    // the stopped load-more footer.
                    final int patchError = (Integer) msg.obj;
                    if (patchError == 1001) {
                        showEmptyOrError();
                    } else if (!NetworkUtils.isNetworkAvailable(rootView.getContext())) {
                        host.showToast(R.string.ae);
                        loadingView.hideAll();
                    }
                    break;

                case 5: // 帖子信息加载成功
                    final ForumMessage.MessageInfo info = (ForumMessage.MessageInfo) msg.obj;
                    // With a thread count of zero, no detail is requested. Otherwise the overlay
                    // keeps its spinner from loadPage until a code 9 or 10 arrives.
                    if (info.getThreadCount() == 0) {
                        loadingView.hideAll();
                        host.showToast(R.string.jc);
                    } else {
                        loadedInfo = info;
                        loadDetail();
                    }
                    break;

                case 6: // 帖子信息加载失败
                    loadingView.hideAll();
                    host.showToast(R.string.ae);
                    break;

                case 9: // 通知详情加载成功
                    loadingView.hideAll();
                    openNotification((ForumMessage.NotificationInfo) msg.obj);
                    break;

                case 10: // 通知详情加载失败
                    loadingView.hideAll();
                    // If the detail request fails, the detail view still opens with the post alone
                    // and no comment list.
                    openNotification(null);
                    break;

                case 11:
                    loadingView.hideAll();
                    host.showToast(R.string.b3);
                    break;

            }
            // Every message, known code or not, is reported as handled.
            return true;
        }
    }

    private void bindViews() {
        loadingView = (LoadingStateView) rootView.findViewById(R.id.o2);
        listView = (ExListView) rootView.findViewById(R.id.ht);

        listView.setXListViewListener(this);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NotificationMessage item = (NotificationMessage) parent.getAdapter().getItem(position);
                // The row is marked read locally first so its background changes at once; the
                // server is told only the first time.
                if (!item.isRead()) {
                    item.setRead(true);
                    adapter.notifyDataSetChanged();
                    requester.markRead(item.getNotifyId());
                }
                // Stored for loadDetail, which runs after the thread info arrives, because the
                // click context is gone by then.
                selectedItem = item;
                loadPage(item.getForumId(), item.getThreadId());
                EventTracker.reportNotificationCommentDetailClick(xxApplication.appContext);
            }
        });

        loadingView.setReloadListener(new LoadingStateView.ReloadListener() {
            @Override
            public void onReload() {
                loadFirstPage();
            }

            @Override
            public void onRetry() {
                // Opens view 1801 with a flag that is true when a last user name is stored.
                DanmuViewManager.showView(1801, !TextUtils.isEmpty(AccountStore.getLastUserName()));
            }
        });
    }

    private void finishLoading() {
        if (loadingView.isShowing()) {
            loadingView.hideAll();
        }
        // Runs on both success and failure of a list load, so the pull-to-refresh header always
        // stops.
        listView.stopRefresh();
        listView.updateRefreshTime();
    }

    private void loadPage(int forumId, int threadId) {
        loadingView.showLoading();
        requester.requestThread(forumId, threadId);
    }

    private void loadDetail() {
        // Needs selectedItem from the last row tap; the reply id selects the single notification
        // to show.
        requester.requestNotification(selectedItem.getForumId(), selectedItem.getThreadId(), selectedItem.getReplyId());
    }

    private void openNotification(ForumMessage.NotificationInfo info) {
        DetailRequest request = new DetailRequest();
        request.post = loadedInfo;
        if (info != null) {
            List<ForumMessage.NotificationInfo> infos = new ArrayList<ForumMessage.NotificationInfo>();
            infos.add(info);
            request.comments = infos;
        }

        // request.post is read here without a null check, so openNotification depends on code 5
        // having set loadedInfo.
        request.speedInfo = request.post.getThread();
        request.noRightButtons = true;
        DanmuViewManager.showView(1202, request);
    }

    private void loadFirstPage() {
        // The full-screen spinner appears only when the list is empty; a refresh with items
        // already shown relies on the list's own header.
        if (adapter.isEmpty()) {
            loadingView.showLoading();
        }
        requester.requestList();
    }

    /**
     * Used for error 1001. An empty list shows the message with the retry text, and since
     * retryPending is false a tap on that text calls onRetry. A non-empty list keeps its rows and
     * shows the session dialog.
     */
    private void showEmptyOrError() {
        if (adapter.isEmpty()) {
            final String emptyMessage = host.getResources().getString(R.string.iu);
            loadingView.showMessageText(emptyMessage);
            loadingView.showRetryButton();
        } else {
            loadingView.hideAll();
            listView.stopLoadMore();
            DanmuViewManager.showSessionDialog();
        }
    }

    @Override
    public void onRefresh() {
        loadFirstPage();
    }

    @Override
    public void onLoadMore() {
        // When the adapter is empty this sends -1 as the cursor.
        final long lastItemId = adapter.getLastItemId();
        requester.requestMore(lastItemId);
    }
}

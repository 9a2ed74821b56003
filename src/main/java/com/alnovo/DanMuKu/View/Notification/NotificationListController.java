/*
 * Shows a pull-to-refresh list of notifications inside a TabbedNoticeView. Requests go out through
 * refreshData, onLoadMore or loadData to a NotificationDataLoader. Each result comes back as a
 * numbered Message, and the handler callback uses it to update the adapter, the list's pull states
 * and a LoadingStateView overlay. The view tree, adapter, handler and loader are built together
 * the first time createView runs, and every later path relies on them existing. Messages 1 and 2
 * answer a full refresh, 3 and 4 answer a page request, 5 carries a post to open and 6 reports a
 * network error.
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
import com.alnoVo.DanMuKu.Main.DialogHelper;
import com.alnoVo.DanMuKu.Tool.FeatureChecker;
import com.alnoVo.DanMuKu.View.Account.TabbedNoticeView;
import com.alnoVo.DanMuKu.notice.NotificationMessage;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.View.xxApplication;
import com.alnoVo.Widget.ExListView.ExListView;
import com.garrofen.utils.NetworkUtils;

import java.util.List;

public class NotificationListController implements NotificationListener, ExListView.PullLoadListener {

	private TabbedNoticeView messageHost;

	/**
	 * Guards startLoad so the first list request is made once per controller; later reloads go
	 * through onRefresh, retryLoad or the overlay's reload action.
	 */
	private boolean started = false;

	private ExListView listView;

	private View rootView;

	private SimpleNotificationAdapter listAdapter;

	private Handler handler;

	private LoadingStateView loadingView;

	private NotificationDataLoader dataLoader;

	public NotificationListController(TabbedNoticeView messageHost) {
		this.messageHost = messageHost;
	}

	@Override
	public View createView(ViewGroup parent) {

		// Inflating only while rootView is null makes repeat calls return the same tree, and it
		// makes initViews, which creates the adapter, handler and loader, run once.
		if (rootView == null) {
			rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ax, parent, false);
			initViews();
		}

		return rootView;
	}

	private void initViews() {

		bindViews();

		listAdapter = new SimpleNotificationAdapter();
		listView.setAdapter(listAdapter);

		// A Handler built without a Looper argument binds to the looper of the thread that runs
		// createView, so loader results are handled on that thread.
		handler = new Handler(new ResultMessageCallback());

		dataLoader = new NotificationDataLoader(handler);

	}

	@Override
	public void startLoad() {

		if (!started) {
			started = true;
			if (rootView == null) {
				// When loading starts before a view was asked for, the host itself serves as the
				// inflate parent, so the adapter and loader exist before refreshData uses them.
				createView(messageHost);
			}
			refreshData();
		}

	}

	@Override
	public void retryLoad() {
		// Ignored until the view exists, because loadingView is still null before then.
		if (rootView != null) {
			loadingView.hideRetryButton();
			loadingView.showLoading();
			refreshData();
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
				NotificationMessage notification = (NotificationMessage) parent.getAdapter().getItem(position);

				// The notice is marked read and redrawn locally at once, and the server is told
				// only on the first open, so reopening a read notice sends no second markRead.
				if (!notification.isRead()) {
					notification.setRead(true);
					listAdapter.notifyDataSetChanged();
					dataLoader.markRead(notification.getNotifyId(), notification.getType());
				}

				// For types 4 and 5 (essence, pin), the notice's post is requested. The reply
				// arrives as message 5.
				if (notification.getType() == 4 || notification.getType() == 5) {
					loadData(notification.getForumId(), notification.getThreadId());
				}

				EventTracker.reportNoticeDetailView(xxApplication.appContext);
			}
		});

		loadingView.setReloadListener(new LoadingStateView.ReloadListener() {

			@Override
			public void onRetry() {
				// Opens view 1801 instead of reloading, passing true when AccountStore holds a
				// non-empty last user name.
				DanmuViewManager.showView(1801, !TextUtils.isEmpty(AccountStore
						.getLastUserName()));
			}

			@Override
			public void onReload() {
				refreshData();
			}
		});

	}

	private void loadData(int forumId, int postId) {

		loadingView.showLoading();
		dataLoader.requestThread(forumId, postId);
	}

	@Override
	public void onRefresh() {
		refreshData();
	}

	@Override
	public void onLoadMore() {
		// The next page is keyed by the id of the adapter's last item rather than by an offset.
		long startId = listAdapter.getLastItemId();
		dataLoader.requestMore(startId);
	}

	private void refreshData() {

		// The full overlay spinner appears only when there is nothing to show yet; with items
		// present, the list's pull header shows the progress.
		if (listAdapter.isEmpty()) {
			loadingView.showLoading();
		}

		dataLoader.requestList();
	}

	private void stopLoading() {

		if (loadingView.isShowing()) {
			loadingView.hideAll();
		}
		listView.stopRefresh();
		listView.updateRefreshTime();
	}

	private void openDetail(ForumMessage.MessageInfo messageInfo) {
		loadingView.hideAll();
		// A topic id of 0 means there is no post to open, so a toast is shown instead of detail
		// view 1202.
		if (messageInfo.getTopicId() == 0) {
			messageHost.showToast(R.string.jc);
		} else {
			DialogHelper.DetailRequest request = new DialogHelper.DetailRequest();
			request.post = messageInfo;
			request.speedInfo = messageInfo.getTopic();
			request.noRightButtons = true;
			DanmuViewManager.showView(1202, request);
		}
	}

	private void showNetworkError() {
		loadingView.hideAll();
		messageHost.showToast(R.string.ae);
	}

	private void showLoadFailed() {
		// With an empty list, the failure text and a retry button fill the overlay; with items
		// present, they stay visible and the session dialog is shown instead.
		if (listAdapter.isEmpty()) {
			String errorText = messageHost.getResources().getString(R.string.iu);
			loadingView.showMessageText(errorText);
			loadingView.showRetryButton();
		} else {
			loadingView.hideAll();
			listView.stopLoadMore();
			DanmuViewManager.showSessionDialog();
		}
	}

	class ResultMessageCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {

			// A page size of 20 decides paging: for example, 20 items keep load-more on, while 12
			// items turn it off. New-flag 26 is cleared whether or not the list was empty.
			case 1:
				stopLoading();
				@SuppressWarnings("unchecked")
				List<NotificationMessage> list1 = (List<NotificationMessage>) msg.obj;

				if (list1.size() > 0) {
					loadingView.hideAll();

					listAdapter.setItems(list1);

					if (list1.size() < 20) {
						listView.setPullLoadEnable(false);
					} else {
						listView.setPullLoadEnable(true);
					}
				} else {
					loadingView.showMessageRes(R.string.il);
				}
				FeatureChecker.clearNewFlag(26);

				break;
			case 2:

				stopLoading();

				// Code 1001 goes to showLoadFailed. Any other code shows the same toast, and only
				// an empty list gets an overlay: the error view when offline, the empty message
				// otherwise.
				int rc1 = (Integer) msg.obj;
				if (rc1 == 1001) {
					showLoadFailed();
					break;
				}
				if (!NetworkUtils.isNetworkAvailable(rootView.getContext())) {
					messageHost.showToast(R.string.ae);
					if (listAdapter.getCount() == 0) {
						loadingView.showError(R.string.ad);
					}
				} else {
					messageHost.showToast(R.string.ae);
					if (listAdapter.getCount() == 0) {
						loadingView.showMessageRes(R.string.il);
					}
				}

				break;

			// An empty page adds nothing and shows a toast. Any page shorter than 20, including an
			// empty one, also turns load-more off.
			case 3:
				listView.stopLoadMore();

				@SuppressWarnings("unchecked")
				List<NotificationMessage> list2 = (List<NotificationMessage>) msg.obj;
				if (!list2.isEmpty()) {
					listAdapter.addItems(list2);
				} else {
					messageHost.showToast(R.string.im);
				}
				if (list2.size() < 20) {
					loadingView.hideAll();
					listView.setPullLoadEnable(false);
				}

				break;
			case 4:
				loadingView.hideAll();
				listView.stopLoadMore();
				// Apart from 1001, a page failure disables further paging only when the device is
				// offline; when online, load-more stays on so the user can pull again.
				int rc2 = (Integer) msg.obj;
				if (rc2 == 1001) {
					showLoadFailed();
					break;
				}
				if (!NetworkUtils.isNetworkAvailable(rootView.getContext())) {
					messageHost.showToast(R.string.ae);
					loadingView.hideAll();
					listView.setPullLoadEnable(false);
				}

				break;
			case 5:
				openDetail((ForumMessage.MessageInfo) msg.obj);
				break;
			case 6:
				showNetworkError();
			}

			return true;
		}

	}

}

/*
 * Runs a second notification tab, with the same lifecycle as NotificationController but with
 * CompactNotificationAdapter rows and NotificationFeedRequester requests. Results come back as
 * Handler messages keyed by msg.what. Tapping a row marks it read and requests thread info, and a
 * successful reply opens view 1202 directly, with no separate detail step, so no selection state
 * is kept between calls. Pull-to-refresh reloads the first page, load-more pages from the last
 * notify id, and pages of 20 decide whether more can load.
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

import java.util.List;

public class NotificationFeedController implements NotificationListener,ExListView.PullLoadListener{
	private LoadingStateView loadingView;
	private ExListView listView;
	private CompactNotificationAdapter adapter;
	/**
	 * Set once in startLoad and never cleared here, so startLoad loads only the first time it is
	 * called.
	 */
	private boolean loading = false;
	private NotificationFeedRequester requester;
	private View rootView;
	private Handler handler;
	public TabbedNoticeView host;
	public NotificationFeedController(TabbedNoticeView tabbedView) {
		this.host = tabbedView;
	}
	
	@Override
	public View createView(ViewGroup parent) {
		if (rootView == null) {
			rootView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.ax, parent, false);
			setup();
		}

		return rootView;
	}
	
	private void setup() {
		bindViews();

		adapter = new CompactNotificationAdapter();
		listView.setAdapter(adapter);

		// The requester posts its results to this handler, so it must exist before the requester
		// is built.
		handler = new Handler(new FeedMessageHandler());

		requester = new NotificationFeedRequester(handler);
	}
	

	
	@Override
	public void startLoad() {
        if (!loading) {
            loading = true;
            if (rootView == null) {
                createView(host);
            }
            loadFirstPage();
        }	
	}

	@Override
	public void retryLoad() {
        if (rootView != null) {
            loadingView.hideRetryButton();
            loadingView.showLoading();
            loadFirstPage();
        }	
	}	
	

	class FeedMessageHandler implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // 列表加载成功
				finishLoading();
				List sessions = (List) msg.obj;
				if (sessions.size() > 0) {
					loadingView.hideAll();
					adapter.setItems(sessions);
					// Fewer than 20 items on the first page means there are no more pages: for
					// example, 12 disable load-more and 20 keep it on.
					if (sessions.size() < 20) {
						listView.setPullLoadEnable(false);
					} else {
						listView.setPullLoadEnable(true);
					}
				} else {
					loadingView.showMessageRes(R.string.il);
				}
				// Clears flag 1 after any successful list load, including an empty one.
				FeatureChecker.clearNewFlag(1);
				break;

			case 2: // 列表加载失败
				finishLoading();
				final int errorCode = (Integer) msg.obj;
				if (errorCode == 1001) { // 1001：未登录
					// With no network a toast always appears, and the error overlay shows only
					// when no rows are loaded; with a network, only an empty list gets the empty
					// message.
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

				// A short or empty page turns load-more off and hides the overlay.
				if (newItems.size() < 20) {
					loadingView.hideAll();
					listView.setPullLoadEnable(false);
				}
				break;

			case 4: // 加载更多失败
				final int patchError = (Integer) msg.obj;
				// Unlike NotificationController, this handler does not hide the overlay before
				// showEmptyOrError. For other errors it hides the overlay and stops the footer,
				// and shows a toast only when offline.
				if (patchError == 1001) {
					listView.stopLoadMore();
					showEmptyOrError();
				} else {
					loadingView.hideAll();
					listView.stopLoadMore();
					if (!NetworkUtils.isNetworkAvailable(rootView.getContext())) {
						host.showToast(R.string.ae);
					}
				}
				break;

			case 5: // 帖子信息加载成功
				// The overlay is hidden before the decision, so the spinner from loadPage goes
				// away whether or not the detail opens.
				loadingView.hideAll();
				final ForumMessage.MessageInfo info = (ForumMessage.MessageInfo) msg.obj;
				if (info.getThreadCount() == 0) {
					host.showToast(R.string.jc);
				} else {
					DetailRequest request = new DetailRequest();
					request.post = info;
					request.speedInfo = info.getThread();
					request.noRightButtons = true;
					DanmuViewManager.showView(1202, request);
				}
				break;

			case 6: // 帖子信息加载失败
				loadingView.hideAll();
				host.showToast(R.string.ae);
				break;

			}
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
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				NotificationMessage item = (NotificationMessage) parent
						.getAdapter().getItem(position);
				// Only an unread row triggers the local change and the server request, so repeat
				// taps do not mark it again.
				if (!item.isRead()) {
					item.setRead(true);
					adapter.notifyDataSetChanged();
					requester.markRead(item.getNotifyId());
				}
				loadPage(item.getForumId(), item.getThreadId());
				EventTracker.reportLikeDetailView(xxApplication.appContext);
			}
		});

		loadingView.setReloadListener(new LoadingStateView.ReloadListener() {
			@Override
			public void onReload() {
				// Runs after showError; a tap on the retry text at other times opens view 1801
				// with a flag for whether a last user name is stored.
				loadFirstPage();
			}

			@Override
			public void onRetry() {
				DanmuViewManager.showView(1801,
						!TextUtils.isEmpty(AccountStore.getLastUserName()));
			}
		});
	}

	/**
	 * Called on both success and failure of a list load, so the refresh header always stops.
	 */
	private void finishLoading() {
		if (loadingView.isShowing()) {
			loadingView.hideAll();
		}
		listView.stopRefresh();
		listView.updateRefreshTime();
	}

	private void loadPage(int forumId, int threadId) {
		loadingView.showLoading();
		requester.requestThread(forumId, threadId);
	}

	private void loadFirstPage() {
		// The spinner appears only when nothing is listed yet, so refreshing a populated list
		// leaves its rows on screen.
		if (adapter.isEmpty()) {
			loadingView.showLoading();
		}
		requester.requestList();
	}

	private void showEmptyOrError() {
		// Used for error 1001: an empty list shows the message and retry text, while a populated
		// list keeps its rows and shows the session dialog.
		if (adapter.isEmpty()) {
			final String emptyMessage = host.getResources().getString(
					R.string.iu);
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
		final long lastItemId = adapter.getLastItemId();
		// The cursor is -1 when the adapter holds no items.
		requester.requestMore(lastItemId);
	}

}

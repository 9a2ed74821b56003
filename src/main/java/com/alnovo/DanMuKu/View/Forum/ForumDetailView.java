/*
 * Shows a forum group's header and post list, loading the group's info first and then its posts in
 * pages of 15. Network callbacks never touch views directly: they send message codes to
 * forumHandler, which makes every UI change on the thread that built this view. The group info is
 * shared through DanMuKuService.instance.speedInfo and the local forumInfo, and the static
 * savedPosition keeps the list position across opening a post so a reload can cover it and scroll
 * back. The view also reacts to ActionDispatcher events it registers in onShow and drops in
 * onDismiss. The right action bar button either joins the group, fetching the group info first if
 * needed, or opens another view once joined.
 */
package com.alnoVo.DanMuKu.View.Forum;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.protocol.forum.ForumMessage.MessageInfo;
import com.protocol.forum.ForumMessage.SpeedInfo;
import com.protocol.forum.ForumMessage.XXBBSDataType;
import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.ActionDispatcher;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.DialogHelper;
import com.alnoVo.DanMuKu.Main.MessageListener;
import com.alnoVo.DanMuKu.request.ForumRequester;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.download.http.ResultCallback;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.Widget.ExListView.ExListView;
import com.garrofen.utils.NetworkUtils;
import com.garrofen.utils.log.Logger;

import java.util.List;

@SuppressLint("HandlerLeak")
public class ForumDetailView extends BaseMiddleView implements MessageListener, ExListView.PullLoadListener {

    /**
     * Modes tell the group-info callbacks what to do next: refresh reloads posts, loadMore is used
     * for the join flow, and reload refetches info while keeping any posts already shown.
     */
    private final int refreshMode = 1;
    private final int loadMoreMode = 2;
    private final int reloadMode = 3;

    private ExListView listView;
    private ForumPostAdapter postAdapter;

    private SpeedInfo forumInfo;
    private boolean viewEnabled = true; // false while a join request is in progress

    /**
     * Counts posts removed since the last full refresh, so the page-alignment check in the handler
     * still lines up after deletions. It is reset to 0 on refresh success.
     */
    private int postOffset = 0;
    private ForumHeaderView forumHeaderView;

    /**
     * Static, so it is shared by every instance. openPost sets it, the first page load is sized
     * from it, and it is cleared after the next post result or on dismiss.
     */
    public static int savedPosition = 0;

    /**
     * Set when a load-more page comes back empty and cleared by any first-page success, so it
     * keeps pull-to-load switched off until then.
     */
    private boolean noMoreData = false;

    public ForumDetailView(Context context, Object extra) {
        super(context, extra);
        addContentLayout(R.layout.dk);

        // The adapter must exist before initViews, which attaches it to the list.
        postAdapter = new ForumPostAdapter(this.context, new ForumPostAdapter.OnPostActionListener() {

            @Override
            public void onPostClick(MessageInfo post, int position) {
                if (viewEnabled) {
                    openPost(post, position);
                }
            }
        });

        initViews();
        initData();
        // loading is set so pull refresh and load-more are ignored until the first post result
        // reaches the handler.
        showLoading();
        loading = true;
        listView.setVisibility(View.GONE);
        refreshForum(refreshMode);
    }

    /**
     * Reports the click, opens view 1202 with the post and its row, then remembers the row so a
     * later first-page load covers it and scrolls back to it.
     */
    protected void openPost(MessageInfo post, int position) {
        EventTracker.reportForumDetailClick(context, forumInfo.getGroupId() + "", post.getPostId() + "");

        DialogHelper.DetailRequest detailRequest = new DialogHelper.DetailRequest();
        detailRequest.post = post;
        detailRequest.position = position;

        DanmuViewManager.showView(1202, detailRequest);
        savedPosition = position;
    }

    /**
     * UPDATE_GROUP_TITLE is sent first so the header shows the cached group name while the request
     * runs. The request takes its group id from the shared service info.
     */
    private void loadGroupInfo(final int groupId, final int mode) {
        forumHandler.sendEmptyMessage(UPDATE_GROUP_TITLE);
        ForumRequester.requestGroupInfo(DanMuKuService.instance.speedInfo.getGroupId(), new ResultCallback() {
            @Override
            public void onSuccess(int resultCode, Object result) {
                // The fetched info replaces both the local copy and the shared one before
                // SHOW_GROUP_INFO is handled, which reads forumInfo.
                forumInfo = (SpeedInfo) result;
                DanMuKuService.instance.speedInfo = forumInfo;
                Logger.d("ForumDetailView", "request group info : " + forumInfo.getGroupId() + ", " + forumInfo.getPostCount());
                forumHandler.sendEmptyMessage(SHOW_GROUP_INFO);
                // In the join and reload paths, a user who has already joined only gets the right
                // text updated, which also re-enables the views; otherwise loadJoinStatus is
                // called, and its success is handled as a join.
                if (mode == loadMoreMode || mode == reloadMode) {
                    if (isJoinedGroup()) {
                        forumHandler.sendEmptyMessage(UPDATE_RIGHT_TEXT);
                    } else {
                        loadJoinStatus();
                    }
                }
                // Posts are loaded only for a refresh or when the list is still empty, so a reload
                // keeps the rows already shown.
                if (postAdapter.getCount() == 0 || mode == refreshMode) {
                    onEmojiPanelClosed();
                }
            }

            @Override
            public void onCancel() {
                forumHandler.sendEmptyMessage(GROUP_REQUEST_FAILED);
                Logger.d("ForumDetailView", "request group info no net");
                // A refresh still tries to load posts after the info request fails, falling back
                // to the shared info's group id. The join path sends JOIN_GROUP_FAILED instead, to
                // re-enable the views and show a message.
                if (mode == refreshMode) {
                    onEmojiPanelClosed();
                } else if (mode == loadMoreMode) {
                    forumHandler.sendEmptyMessage(JOIN_GROUP_FAILED);
                }
            }

            @Override
            public void onFailure(int resultCode, Object result) {
                forumHandler.sendEmptyMessage(GROUP_REQUEST_FAILED);
                Logger.d("ForumDetailView", "request group info failed");
                if (mode == refreshMode) {
                    onEmojiPanelClosed();
                } else if (mode == loadMoreMode) {
                    forumHandler.sendEmptyMessage(JOIN_GROUP_FAILED);
                }
            }

        });
    }

    /**
     * Used when there is no valid cached group. It looks up the group info by the game's package
     * and app names, stores it in the shared info, then chains into loadGroupInfo with the same
     * mode.
     */
    private void loadGroupByIds(String uid, String gameAppName, final int mode) {
        ForumRequester.fetchSpeedInfo(uid, gameAppName, new ResultCallback() {
            @Override
            public void onSuccess(int resultCode, Object result) {
                DanMuKuService.instance.speedInfo = (SpeedInfo) result;
                loadGroupInfo(DanMuKuService.instance.speedInfo.getGroupId(), mode);
            }

            @Override
            public void onCancel() {
                if (mode == refreshMode) {
                    // With no group at all, a refresh gets REQUEST_FAILED so the handler clears
                    // loading and can show the error view. It also hides the header details.
                    forumHandler.sendEmptyMessage(REQUEST_FAILED);
                    forumHandler.sendEmptyMessage(GROUP_REQUEST_FAILED);
                } else if (mode == loadMoreMode) {
                    forumHandler.sendEmptyMessage(JOIN_GROUP_FAILED);
                }
            }

            @Override
            public void onFailure(int resultCode, Object result) {
                if (mode == refreshMode) {
                    forumHandler.sendEmptyMessage(REQUEST_FAILED);
                    forumHandler.sendEmptyMessage(GROUP_REQUEST_FAILED);
                } else if (mode == loadMoreMode) {
                    forumHandler.sendEmptyMessage(JOIN_GROUP_FAILED);
                }
            }

        });
    }

    private void refreshForum(int mode) {
        // A group id of 0 or more counts as valid. A negative or missing id forces the lookup by
        // package and app name.
        forumHandler.sendEmptyMessage(GROUP_REQUEST_START);
        if (DanMuKuService.instance.speedInfo != null && DanMuKuService.instance.speedInfo.getGroupId() >= 0) {
            loadGroupInfo(DanMuKuService.instance.speedInfo.getGroupId(), mode);
        } else {
            loadGroupByIds(DanMuKuService.gamePkgName, DanMuKuService.gameAppName, mode);
        }
    }

    /**
     * Loads the first page sized to cover savedPosition, rounded up to the next multiple of 15.
     * For example, 20 gives (20/15+1)*15 = 30, 30 gives 45, and 15 or less gives 15. Nothing is
     * requested unless forumInfo or the shared info has a valid group id.
     */
    private void onEmojiPanelClosed() {
        if (forumInfo != null && forumInfo.getGroupId() >= 0) {
            loadPosts(0, savedPosition > 15 ? (savedPosition / 15 + 1) * 15 : 15);
        } else if (DanMuKuService.instance.speedInfo != null && DanMuKuService.instance.speedInfo.getGroupId() >= 0) {
            loadPosts(0, savedPosition > 15 ? (savedPosition / 15 + 1) * 15 : 15);
        }
    }

    private void loadPosts(final int offset, int count) {
        // -1 means no group: the local info is tried first, then the shared one, and the request
        // is skipped if neither is valid.
        int groupId = -1;
        if (forumInfo != null && forumInfo.getGroupId() >= 0) {
            groupId = forumInfo.getGroupId();
        }
        if (groupId == -1 && DanMuKuService.instance.speedInfo != null && DanMuKuService.instance.speedInfo.getGroupId() >= 0) {
            groupId = DanMuKuService.instance.speedInfo.getGroupId();
        }
        if (groupId != -1) {
            // A first-page load (offset 0) passes 0 for both the floor and the last argument.
            // Later pages start from the floor of the adapter's last unmatched post and pass 1.
            ForumRequester.requestPosts(XXBBSDataType.XXBBSDataType_GroupPosts, 0, groupId, offset == 0 ? 0 : postAdapter.getLastUnmatchedPost().getFloor(), count, offset == 0 ? 0 : 1, new ResultCallback() {
                @SuppressWarnings("unchecked")
                @Override
                public void onSuccess(int resultCode, Object result) {
                    Message message = forumHandler.obtainMessage();
                    message.obj = result;
                    Logger.d("ForumDetailView", "size:" + ((List<MessageInfo>) result).size());
                    if (offset == 0) {

                        // An empty first page is reported as EMPTY_VALUE rather than as a refresh
                        // with no rows. Any first-page success clears noMoreData.
                        if (((List<MessageInfo>) result).size() == 0) {
                            message.what = EMPTY_VALUE;
                        } else {
                            message.what = REFRESH_SUCCESS;
                        }
                        noMoreData = false;
                    } else {
                        if (((List<MessageInfo>) result).size() == 0) {
                            // This is sent before LOAD_MORE_SUCCESS on the same handler, so
                            // noMoreData is already true when the load-more message recomputes
                            // pull-to-load.
                            forumHandler.sendEmptyMessage(REQUEST_LOCK_FULL);
                        }
                        message.what = LOAD_MORE_SUCCESS;
                    }
                    forumHandler.sendMessage(message);
                }

                @Override
                public void onCancel() {
                    forumHandler.sendEmptyMessage(REQUEST_FAILED);
                }

                @Override
                public void onFailure(int resultCode, Object result) {
                    forumHandler.sendEmptyMessage(REQUEST_FAILED);
                }
            });
        }
    }

    private void initViews() {
        forumHeaderView = new ForumHeaderView(context);
        ((ViewGroup) findViewById(R.id.ss)).addView(forumHeaderView);

        // Pull-to-load starts on and is then switched after every post result by the check at the
        // end of the handler.
        listView = (ExListView) findViewById(R.id.sb);
        listView.setXListViewListener(this);
        listView.setAdapter(postAdapter);

        listView.setPullLoadEnable(true);
    }

    private void initData() {
        hideTitle();
        setActionBarRightText(context.getString(R.string.hj));
        setNoDataText(getResString(R.string.g7));
        setNoNetText(getResString(R.string.g8));
    }

    /**
     * Codes 2000 to 2003 and 2006 are post-list results handled in the handler's default branch.
     * The others drive the header and the join flow.
     */
    private static final int REQUEST_FAILED = 2000;
    private static final int LOAD_MORE_SUCCESS = 2001;
    private static final int REFRESH_SUCCESS = 2002;
    private static final int EMPTY_VALUE = 2003;
    private static final int SHOW_GROUP_INFO = 2004;
    private static final int UPDATE_GROUP_TITLE = 2005;
    private static final int REQUEST_LOCK_FULL = 2006;
    private static final int GROUP_REQUEST_FAILED = 2007;
    private static final int GROUP_REQUEST_START = 2008;
    private static final int JOIN_GROUP_SUCCESS = 2009;
    private static final int JOIN_GROUP_FAILED = 2010;
    private static final int JOIN_GROUP_NEED_LOGIN = 2011;
    private static final int UPDATE_RIGHT_TEXT = 2012;

    /**
     * Built with the no-arg Handler constructor, so it runs on the looper of the thread that
     * constructs the view. As a field initializer it exists before the constructor body calls
     * refreshForum.
     */
    Handler forumHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_GROUP_INFO:
                    forumHeaderView.setForumPostCount(forumInfo.getPostCount());
                    forumHeaderView.setDetailsVisible(true);
                    setActionBarRightText(context.getString(isJoinedGroup() ? R.string.j8 : R.string.hj));
                    break;
                case UPDATE_GROUP_TITLE:
                    forumHeaderView.setForumName(DanMuKuService.instance.speedInfo.getGroupName());
                    break;
                case GROUP_REQUEST_FAILED:
                    forumHeaderView.setDetailsVisible(false);
                    break;
                case GROUP_REQUEST_START:
                    forumHeaderView.showLoading();
                    break;
                case JOIN_GROUP_SUCCESS:
                    // After a successful join, the local info is updated to join status 1 and one
                    // more member instead of being fetched again, and the result is pushed to the
                    // shared info.
                    forumInfo = forumInfo.toBuilder().setJoinStatus(1).setMemberCount(forumInfo.getMemberCount() + 1).build();
                    DanMuKuService.instance.speedInfo = forumInfo;
                    forumHeaderView.setForumPostCount(forumInfo.getPostCount());
                    setActionBarRightText(context.getString(isJoinedGroup() ? R.string.j8 : R.string.hj));
                    setViewEnableWhenJoinGroup(true);
                    hideLoading();
                    break;
                case JOIN_GROUP_FAILED:
                    // Every join outcome re-enables the action bar buttons and post clicks that
                    // onRightClick turned off.
                    setViewEnableWhenJoinGroup(true);
                    hideLoading();
                    enqueueInfoRes(R.string.hk);
                    break;
                case JOIN_GROUP_NEED_LOGIN:
                    setViewEnableWhenJoinGroup(true);
                    hideLoading();
                    DanmuViewManager.showLoginDialog();
                    break;
                case UPDATE_RIGHT_TEXT:
                    setActionBarRightText(context.getString(isJoinedGroup() ? R.string.j8 : R.string.hj));
                    setViewEnableWhenJoinGroup(true);
                    hideLoading();
                    break;
                // Common cleanup for every post-list result: loading indicators are hidden, the
                // saved row is restored once and cleared, and loading is reset so pull gestures
                // are accepted again.
                default:
                    hideLoading();
                    hideEmptyView();
                    hideErrorView();
                    if (savedPosition > 0) {
                        listView.setSelection(savedPosition);
                    }
                    savedPosition = 0;
                    loading = false;
                    switch (msg.what) {
                        case REQUEST_FAILED:
                            // The error view replaces the list only when there is nothing to show.
                            // Otherwise the existing rows stay and just a message is queued.
                            if (postAdapter.getCount() == 0) {
                                showErrorView();
                                listView.setVisibility(View.GONE);
                            }
                            listView.stopRefresh();
                            listView.stopLoadMore();
                            enqueueInfo(getResString(R.string.eg));
                            break;
                        case LOAD_MORE_SUCCESS:
                            listView.setVisibility(View.VISIBLE);
                            @SuppressWarnings("unchecked")
                            List<MessageInfo> result = (List<MessageInfo>) (msg.obj);
                            postAdapter.mergePosts(result);
                            listView.stopLoadMore();
                            break;
                        case REFRESH_SUCCESS:
                            // A replaced list starts the removed-post count again from zero.
                            postOffset = 0;
                            listView.setVisibility(View.VISIBLE);
                            postAdapter.replacePosts((List<MessageInfo>) msg.obj);
                            listView.stopRefresh();
                            listView.updateRefreshTime();
                            break;
                        case EMPTY_VALUE:
                            listView.stopRefresh();
                            showContent();
                            break;
                        case REQUEST_LOCK_FULL:
                            enqueueInfo(getResString(R.string.im));
                            noMoreData = true;
                            break;
                    }

                    Logger.d("ForumDetailView", postAdapter.getCount() + ", " + postAdapter.getPinnedCount());
                    // Pull-to-load stays on only when the non-pinned rows, plus removed posts
                    // minus known ones, make a whole number of 15-row pages. For example, 32 rows
                    // with 2 pinned gives 30, so it stays on, while 27 rows with 2 pinned gives
                    // 25, so it turns off. Removing a row raises postOffset, which keeps the sum
                    // unchanged.
                    if ((postAdapter.getCount() - postAdapter.getPinnedCount()
                            + postOffset - postAdapter.getKnownCount()) % 15 != 0 || noMoreData) {
                        listView.setPullLoadEnable(false);
                    } else {
                        listView.setPullLoadEnable(true);
                    }
                    break;
            }
        }
    };

    @Override
    public void onMessage(int event, Object... params) {
        switch (event) {
            case 1011:
                showLoading();
                loading = true;
                listView.setVisibility(View.GONE);
                refreshForum(refreshMode);
                break;
            case 1012:
                // 1012 carries the row position and the new like state.
                int position = (Integer) params[0];
                boolean likeValue = (Boolean) params[1];
                postAdapter.updateLikeState(position, likeValue);
                break;
            case 1013:
                MessageInfo detailPost = (MessageInfo) params[0];
                boolean value = (Boolean) params[1];
                int index = indexOf(detailPost);
                // With two params, 1013 updates the post's score. A third int param switches it to
                // a reply-count update.
                if (params.length == 2) {
                    postAdapter.updateScore(index, value);
                } else {
                    postAdapter.updateReplyCount(index, value, (Integer) params[2]);
                }
                break;
            case 1014:
                String text = (String) params[0];
                enqueueError(text);
                break;
            case 1015:
                // a post was removed
                int position2 = (Integer) params[0];
                postAdapter.removePost(position2);
                postOffset++;
                // The post count is lowered by one and floored at 0, so a count of 1 or 0 both
                // become 0.
                forumInfo = SpeedInfo.newBuilder(forumInfo).setPostCount(forumInfo.getPostCount() - 1 <= 0 ? 0 : forumInfo.getPostCount() - 1).build();
                forumHeaderView.setForumPostCount(forumInfo.getPostCount());
                hideEmptyView();
                // When the last row is removed, the empty content is shown and pull-refresh is
                // turned off.
                if (postAdapter.getCount() <= 0) {
                    showContent();
                    listView.setPullRefreshEnable(false);
                } else {
                    hideEmptyView();
                    listView.setVisibility(View.VISIBLE);
                    listView.setPullRefreshEnable(true);
                }
                break;
            case 1016:
                postAdapter.updatePost((MessageInfo) params[0]);
                break;
            case 1017:
                // a post was added
                MessageInfo newPost = (MessageInfo) params[0];
                // The new count is taken from forumInfo before the post is added, and the header
                // is set from that value.
                int forumCount = forumInfo.getPostCount() + 1;
                postAdapter.addPost(newPost);
                forumInfo = SpeedInfo.newBuilder(forumInfo).setPostCount(forumCount).build();
                forumHeaderView.setForumPostCount(forumCount);
                hideEmptyView();
                hideErrorView();
                if (postAdapter.getCount() <= 0) {
                    showContent();
                    listView.setPullRefreshEnable(false);
                } else {
                    hideEmptyView();
                    listView.setVisibility(View.VISIBLE);
                    listView.setPullRefreshEnable(true);
                }
                break;
            case 1020:
                // Refetches the group info but keeps the current posts unless the list is empty.
                refreshForum(reloadMode);
                break;
            case 1021:
                int position1 = (Integer) params[0];
                boolean highlight = (Boolean) params[1];
                postAdapter.setHighlighted(position1, highlight);
                break;
            default:
                break;
        }
    }

    /**
     * Finds a row by post id. When no post matches, 0 is returned, the same as a match at the
     * first row.
     */
    private int indexOf(MessageInfo messageInfo) {
        for (int i = 0; i < postAdapter.getCount(); i++) {
            if (postAdapter.getPost(i).getPostId() == messageInfo.getPostId()) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onShow() {
        // Each registration has a matching unregister in onDismiss. Both lists must be changed
        // together, or the dispatcher keeps calling a dismissed view.
        super.onShow();
        ActionDispatcher.getInstance().register(1001, this);
        ActionDispatcher.getInstance().register(1011, this);
        ActionDispatcher.getInstance().register(1012, this);
        ActionDispatcher.getInstance().register(1021, this);
        ActionDispatcher.getInstance().register(1013, this);
        ActionDispatcher.getInstance().register(1014, this);
        ActionDispatcher.getInstance().register(1015, this);
        ActionDispatcher.getInstance().register(1017, this);
        ActionDispatcher.getInstance().register(1016, this);
        ActionDispatcher.getInstance().register(1020, this);
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        ActionDispatcher.getInstance().unregister(1001, this);
        ActionDispatcher.getInstance().unregister(1011, this);
        ActionDispatcher.getInstance().unregister(1012, this);
        ActionDispatcher.getInstance().unregister(1021, this);
        ActionDispatcher.getInstance().unregister(1013, this);
        ActionDispatcher.getInstance().unregister(1014, this);
        ActionDispatcher.getInstance().unregister(1015, this);
        ActionDispatcher.getInstance().unregister(1017, this);
        ActionDispatcher.getInstance().unregister(1016, this);
        ActionDispatcher.getInstance().unregister(1020, this);
        // Clearing the static row means the next instance starts at the top.
        savedPosition = 0;
    }

    private boolean isJoinedGroup() {
        // False while forumInfo is not loaded yet, as well as when the join status is not 1.
        return forumInfo != null && forumInfo.getJoinStatus() == 1;
    }

    @Override
    protected void onRightClick() {
        super.onRightClick();
        // Flow: a logged-out user is sent to login, and a joined user opens view 1203. A user who
        // has not joined needs a network, then the views are locked and the join runs directly, or
        // after fetching the group info if it is not loaded.
        if (!AccountStore.isLoggedIn(context)) {
            DanmuViewManager.showLoginDialog();
        } else {
            if (!isJoinedGroup()) {
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    enqueueInfoRes(R.string.eg);
                } else {
                    showLoading();
                    setViewEnableWhenJoinGroup(false);
                    if (forumInfo != null) {
                        loadJoinStatus();
                    } else {
                        refreshForum(loadMoreMode);
                    }
                }
            } else {
                DanmuViewManager.showView(1203);
            }
        }
    }

    /**
     * Besides the two action bar buttons, this flag gates the post-click listener, so rows cannot
     * be opened while a join is in progress.
     */
    private void setViewEnableWhenJoinGroup(boolean enable) {
        setActionBarLeftButtonEnable(enable);
        setActionBarRightButtonEnable(enable);
        viewEnabled = enable;
    }

    private void loadJoinStatus() {
        ForumRequester.requestJoinStatus(new ResultCallback() {

            @Override
            public void onCancel() {
                // A cancelled request also sends REQUEST_FAILED, so the list-result cleanup runs
                // as well.
                forumHandler.sendEmptyMessage(JOIN_GROUP_FAILED);
                forumHandler.sendEmptyMessage(REQUEST_FAILED);
            }

            @Override
            public void onFailure(int resultCode, Object result) {
                // Result code 1002 goes to the login prompt, and any other failure shows the
                // join-failed message.
                forumHandler.sendEmptyMessage(resultCode == 1002 ? JOIN_GROUP_NEED_LOGIN : JOIN_GROUP_FAILED);
            }

            @Override
            public void onSuccess(int resultCode, Object result) {
                forumHandler.sendEmptyMessage(JOIN_GROUP_SUCCESS);
            }
        }, new int[]{});
    }

    @Override
    public void onRefresh() {
        // The loading guard stops overlapping requests. Only the handler's default branch clears
        // it.
        if (!loading) {
            loading = true;
            loadPosts(0, 15);
        }
    }

    @Override
    public void onLoadMore() {
        if (!loading) {
            loading = true;
            // The offset is the current row count. With an empty list that is 0, so the request is
            // treated as a first-page load.
            loadPosts(postAdapter.getCount(), 15);
        }
    }

    @Override
    protected void onClickBack() {
        super.onClickBack();
    }

    @Override
    protected void onBack() {
        // Back goes straight to view 1000 instead of returning to the previous view.
        DanmuViewManager.backToView(1000);
    }

    @Override
    public void onRetryClick() {
        // Restarts the same sequence as the constructor: the error view is hidden, the list is
        // hidden behind the loader, and the group is refreshed.
        super.onRetryClick();
        hideErrorView();
        showLoading();
        loading = true;
        listView.setVisibility(View.GONE);
        refreshForum(refreshMode);
    }
}

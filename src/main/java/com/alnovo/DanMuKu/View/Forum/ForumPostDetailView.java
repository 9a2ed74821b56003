/*
 * Shows one forum post and its comments in a floating window, and handles likes, favorites,
 * replies, quoting, comment deletion, and the post menu (order, report, top, essence, edit,
 * delete). Comments load in pages of 15 through ForumRequester, whose callbacks post numbered
 * messages to loadHandler. loadHandler updates the adapter and decides whether paging stays on.
 * Post and comment actions report through actionHandler in the same way, while favorites and new
 * replies go through a ForumPostEditor whose results arrive in CallbackHandler. The shared fields
 * replyTarget and targetFloor hold the comment being answered, and -1 means the reply goes to the
 * post itself.
 */
package com.alnoVo.DanMuKu.View.Forum;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.protocol.forum.ForumMessage;
import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.ActionDispatcher;
import com.alnoVo.DanMuKu.Main.ChatPermissions;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.DialogHelper;
import com.alnoVo.DanMuKu.Main.FloatWindowBase;
import com.alnoVo.DanMuKu.Main.MessageListener;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.DanMuKu.View.TipPopupManager;
import com.alnoVo.DanMuKu.Widget.ChooseButtonLayout;
import com.alnoVo.DanMuKu.Widget.ExpressionView;
import com.alnoVo.DanMuKu.model.ChatEvent;
import com.alnoVo.DanMuKu.request.ForumRequester;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.Widget.ExListView.ExListView;
import com.alnoVo.download.http.ResultCallback;
import com.garrofen.utils.prefs.SharedPrefs;
import com.garrofen.utils.log.Logger;
import com.garrofen.utils.EmojiUtils;
import com.garrofen.utils.NetworkUtils;
import com.garrofen.utils.EmojiUtils2;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own touch listener for the list and the input field, its own MessageListener for
 * dispatcher code 1005, the input bar's action listener, and the list's pull-to-load listener.
 */
@SuppressLint({"ClickableViewAccessibility", "HandlerLeak"})
public class ForumPostDetailView extends BaseMiddleView implements View.OnTouchListener, MessageListener,
        ForumInputView.ActionListener, ExListView.PullLoadListener {

    // The post being shown. Like, top and essence changes replace it with a copy rebuilt through
    // its builder, so code must read this field again instead of keeping an earlier reference.
    private ForumMessage.MessageInfo post;
    // Supplies the forum id for most requests. It comes from the open request, or else from the
    // running service; when both are null the constructor pops the view.
    private ForumMessage.SpeedInfo session;
    private ForumCommentAdapter adapter;
    private PostHeaderView headerView;
    // Set by message 3004 when a later page comes back empty. It keeps paging off in loadHandler
    // until a later successful load clears it.
    private boolean noMoreData = false;
    private RelativeLayout container;

    // True from onSendClick until onReplySaved or onSendFailed runs. While it is set, another send
    // tap only closes the input instead of sending twice.
    private boolean replySending = false;
    // The open request. onDismiss writes the unsent draft and its target back into it, so a view
    // built again from the same request restores them in the constructor.
    private DialogHelper.DetailRequest openParams;
    // Each of the three pending flags blocks a repeat of its request until actionHandler receives
    // any message, which clears all three together.
    private boolean deletePending = false;
    private View favoriteView;
    // Used by confirmDelete to block a second post delete while one is waiting for its result.
    private boolean unfavoritePending = false;
    private boolean reportPending = false;
    private ExpressionView expressionView;
    private ForumInputView inputView;
    private View bottomBar;
    // Position of this post in the list that opened the view. It is sent along with dispatcher
    // codes 1012, 1015 and 1021.
    private int listPosition = 0;
    // Passed as the ascend argument of every page request. It flips only when a request made with
    // changeOrder succeeds, so a failed order change leaves it as it was.
    private boolean descendingOrder = false;
    private ChooseButtonLayout chooseButtons;
    private ForumPostEditor postEditor;
    // Login state when the view opened. onClickBack compares it with the current state to decide
    // whether to dispatch 1011.
    private boolean loggedIn = false;
    // Grows by one in the 2007 handler for each removed comment that was not a pending local one,
    // and feeds the paging check in loadHandler.
    private int localDeleteCount = 0;
    private int selectedPosition;
    private ExListView listView;


    @SuppressLint("InflateParams")
    public ForumPostDetailView(Context context, Object params) {
        // The field initializers further down, including targetFloor = -1, chooseTags and both
        // handlers, run after this call and before the next line. That order is why the draft
        // target set below is not overwritten.
        super(context, params);
        openParams = (DialogHelper.DetailRequest) params;
        post = openParams.post;
        listPosition = openParams.position;
        this.session = openParams.speedInfo;
        // Falls back to the service's current session when the request carries none.
        if (this.session == null) {
            this.session = DanMuKuService.instance.speedInfo;
        }
        if (this.session == null) {
            // Without a session no request can be built, so the view removes itself and none of
            // its child views or the adapter are created.
            DanmuViewManager.popView();
        } else {
            Logger.log("ForumPostDetailView", "manager size:" + this.session.getManagerCount());
            // Tapping a comment opens the quote/delete chooser for it, and touching one closes the
            // input bar.
            adapter = new ForumCommentAdapter(this.context, new ForumCommentAdapter.OnCommentActionListener() {
                @Override
                public void onCommentClick(int position, ForumMessage.NotificationInfo item) {
                    chooseReply(item, position);
                }

                @Override
                public void onCommentTouch(int position, ForumMessage.NotificationInfo item) {
                    resetInput();
                }
            });
            // The content layout and the overlay are added before initViews, which looks up the
            // list, input, bottom bar and chooser by id.
            addContentLayout(R.layout.dl);
            addOverlayView(LayoutInflater.from(this.context).inflate(R.layout.c9, this, false));
            initViews();
            setupListView();
            // loading stays true until loadHandler handles the first result, so refresh and
            // load-more calls made in the meantime do nothing.
            loading = true;
            showLoading();
            // Restores a draft saved by onDismiss. The reply hint is set only when the draft
            // targeted a comment (floor above 0) whose object is still held.
            if (openParams.draftText != null) {
                inputView.setContent(openParams.draftText);
                targetFloor = openParams.draftTargetFloor;
                replyTarget = openParams.draftReplyTarget;
                if (targetFloor > 0 && replyTarget != null) {
                    inputView.setContentHint(getResString(R.string.k_) + replyTarget.getUser().getNickName());
                }
                inputView.showInput();
            }
            if (openParams.noRightButtons) {
                hideRightButtons();
            }
            // Comments handed in with the request are shown at once instead of loading the first
            // page. A footer then lets the user load the full list, and a successful load removes
            // it through message 3006.
            if (openParams.comments != null && openParams.comments.size() > 0) {
                dispatchPosts(openParams.comments, 0);
                // While footerView is non-null the view is in this handed-in mode: load results
                // toast instead of showing the error view, and resetInput keeps the reply target.
                footerView = LayoutInflater.from(this.context).inflate(R.layout.cv, listView, false);
                footerView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showLoading();
                        loadPosts(0, 15, descendingOrder, false);
                        EventTracker.reportNotificationViewAllClick(ForumPostDetailView.this.context);
                    }
                });
                listView.addFooterView(footerView, null, false);
                // The first handed-in comment becomes the reply target unless the current user
                // wrote it. Picture input is switched off for that quoted reply, just as in
                // quoteReply.
                final ForumMessage.NotificationInfo item = (ForumMessage.NotificationInfo) openParams.comments.get(0);
                if (item.getUser().getUin() != AccountStore.getUin()) {
                    replyTarget = item;
                    targetFloor = item.getCommentId();
                    inputView.setContentHint(getResString(R.string.k_) + replyTarget.getUser().getNickName());
                    inputView.setPicInputEnable(false);
                }
            } else {
                loadPosts(0, 15, descendingOrder, false);
            }

            if (!openParams.noRightButtons) {
                // Runs showGuides after the first layout pass, then removes itself so it runs only
                // once. Views opened without right buttons get no tips.
                getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        showGuides();
                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
            }

            loggedIn = AccountStore.isLoggedIn(this.context);
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        // A new ForumPostEditor is made on every show and released in onDismiss, so favorites and
        // replies need the view to be shown first. Its results arrive through CallbackHandler on
        // this thread's looper.
        postEditor = new ForumPostEditor(new Handler(new CallbackHandler()));
        // This registration for code 1005 is paired with the unregister in onDismiss.
        ActionDispatcher.getInstance().register(1005, this);
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        expressionView = null;
        inputView.hideInput();
        // A non-empty input is kept as a draft together with its floor and target. An empty one
        // clears the saved text and target, so the next open starts with the post hint.
        if (inputView.getInputText().length() > 0) {
            openParams.draftText = inputView.getInputText();
            openParams.draftTargetFloor = targetFloor;
            openParams.draftReplyTarget = replyTarget;
        } else {
            openParams.draftText = null;
            openParams.draftReplyTarget = null;
        }
        postEditor.release();
        // Drops queued load results and delayed runnables, such as the bottom bar reveal and a
        // like rollback, so none of them runs after dismissal.
        loadHandler.removeCallbacksAndMessages(null);
        ActionDispatcher.getInstance().unregister(1005, this);
    }

    // Asks for count comments of the post. Offset 0 asks for the first page. A positive offset
    // asks for the page after the adapter's last unmatched comment, using that comment's id as the
    // end floor. The raw offset is sent only when no such comment exists, and a negative offset
    // sends nothing. Example: 16 rows gives offset 15, and a last unmatched comment with id 231
    // makes the end floor 231.
    private void loadPosts(int offset, int count, boolean ascend, final boolean changeOrder) {
        if (offset >= 0) {
            int endFloor = offset;
            if (endFloor != 0) {
                ForumMessage.NotificationInfo afterPost = adapter.getLastUnmatchedComment();
                if (afterPost != null) {
                    endFloor = afterPost.getCommentId();
                }
            }
            ForumRequester.requestPosts(session.getForumId(), post.getPostId(), endFloor, count, 1, ascend,
                    new ResultCallback() {
                        @Override
                        public void onSuccess(int resultCode, Object data) {
                            // Any successful page, including one from an order change, switches
                            // paging back on after an earlier empty page switched it off.
                            noMoreData = false;
                            if (changeOrder) {
                                descendingOrder = !descendingOrder ? true : false;
                            }
                            // While the handed-in footer is shown, a success first queues its
                            // removal (3006), before the comments are dispatched.
                            if (footerView != null) {
                                loadHandler.sendEmptyMessage(3006);
                            }
                            ArrayList postList = (ArrayList) data;
                            // The original offset decides in dispatchPosts whether the list is
                            // replaced (0) or extended (above 0).
                            dispatchPosts(postList, offset);
                        }

                        @Override
                        public void onEmpty() {
                            if (footerView != null) {
                                loadHandler.sendEmptyMessage(3007);
                            } else {
                                loadHandler.sendEmptyMessage(3002);
                            }
                        }

                        @Override
                        public void onFailure(int resultCode, Object data) {
                            // Code 1003 gets its own message, and every other failure is treated
                            // like onEmpty.
                            if (resultCode == 1003) {
                                loadHandler.sendEmptyMessage(1003);
                            } else {
                                if (footerView != null) {
                                    loadHandler.sendEmptyMessage(3007);
                                } else {
                                    loadHandler.sendEmptyMessage(3002);
                                }
                            }
                        }
                    });
        }
    }

    // Turns a result into a loadHandler message. For the first page, an empty list clears the
    // comments (3005) and a non-empty one replaces them (3001). For later pages, an empty list
    // means no more data (3004) and a non-empty one is merged (3003). Going through the handler
    // applies the change on the handler's thread.
    private void dispatchPosts(List posts, int offset) {
        if (offset == 0) {
            if (posts.size() == 0) {
                loadHandler.sendEmptyMessage(3005);
            } else {
                Message msg = loadHandler.obtainMessage();
                msg.what = 3001;
                msg.obj = posts;
                loadHandler.sendMessage(msg);
            }
        } else {
            if (posts.size() <= 0) {
                loadHandler.sendEmptyMessage(3004);
            } else {
                Message msg = loadHandler.obtainMessage();
                msg.what = 3003;
                msg.obj = posts;
                loadHandler.sendMessage(msg);
            }
        }
    }

    @SuppressLint("InflateParams")
    private void initViews() {
        // Any tap or touch on the post's images closes the input bar and the chooser.
        headerView = new PostHeaderView(context, post, new PostHeaderView.ContentActionListener() {
            @Override
            public void onImageClick() {
                resetInput();
            }

            @Override
            public void onImageTouch() {
                resetInput();
            }
        });
        listView = (ExListView) findViewById(R.id.sc);
        bottomBar = findViewById(R.id.tc);
        expressionView = (ExpressionView) findViewById(R.id.ng);
        inputView = (ForumInputView) findViewById(R.id.sd);
        chooseButtons = (ChooseButtonLayout) findViewById(R.id.ee);
        // Tapping outside the chooser's buttons drops the reply target, so the next send goes to
        // the post itself.
        chooseButtons.setOnClickBlank(new ChooseButtonLayout.OnClickBlankListener() {
            @Override
            public void onBlankClick() {
                replyTarget = null;
                targetFloor = -1;
            }
        });
    }

    private void setupListView() {
        listView.setAdapter(adapter);
        // Header order matters: the post header comes first and the empty/error container goes
        // under it.
        listView.addHeaderView(headerView);
        listView.setXListViewListener(this);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        listView.setHeaderDividersEnabled(false);
        container = new RelativeLayout(context);
        // The base class's empty and error views are moved into a list header, so they show below
        // the post instead of covering it. Each is 230 dp tall, for example 460 px at a density of
        // 2.
        removeView(emptyView);
        removeView(errorView);
        container.addView(emptyView);
        container.addView(errorView);
        emptyView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (230 * DanmuViewManager.screenDensity)));
        errorView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (230 * DanmuViewManager.screenDensity)));
        listView.addHeaderView(container);
        setActionBarTitle(getResString(R.string.bj));
        setupInputBar();
        // The icon's selected state mirrors whether the post is a favorite. A tap passes that
        // state to setFavoriteState, which removes the favorite when it is selected and adds it
        // otherwise.
        favoriteView = addActionIcon(R.drawable.ba, new OnClickListener() {
            @Override
            public void onClick(View view) {
                setFavoriteState(view.isSelected());
            }
        });
        favoriteView.setSelected((post.getIsFavorite() == 1));
        expressionView.setInputText(inputView.getEditText());
        listView.setOnTouchListener(this);
        inputView.setZanCount(post.getZanCount());
        // An isZan of 0 means not liked, and any other value means liked.
        inputView.setZanState((post.getIsZan() == 0) ? false : true);
        // The text field and the list share onTouch, which tells them apart by view id.
        inputView.getEditText().setOnTouchListener(this);
        inputView.setActionListener(this);
        this.setNoDataText(getResString(R.string.ij));
    }

    /**
     * The comment bar starts closed, with the comment hint and pictures allowed; the title bar's
     * "more" icon (the post's menu) shows beside it.
     */
    private void setupInputBar() {
        showRightIcon();
        bottomBar.setVisibility(View.GONE);
        inputView.setPicInputEnable(true);
        inputView.setContentHint(getResString(R.string.b6));
    }

    // Shows the first-run tips for the more icon and the post author's icon, each at most once,
    // tracked by two SharedPrefs flags. Tips pending from elsewhere are cancelled first, and their
    // flags are set back to false so they can show again later. Nothing happens until both the
    // window and the header's user icon are found.
    private void showGuides() {
        FloatWindowBase floatView = (FloatWindowBase) getView();
        View userIcon = headerView.findViewById(R.id.jp);
        if (floatView != null && userIcon != null) {
            if (TipPopupManager.getInstance().hasPending()) {
                List<TipPopupManager.TipItem> cancelItems = TipPopupManager.getInstance().cancelAll();
                for (TipPopupManager.TipItem tipItem : cancelItems) {
                    if (tipItem.guideKey != null) {
                        SharedPrefs.putBoolean(tipItem.guideKey, false);
                    }
                }
            }
            ImageView moreIcon = (ImageView) floatView.findViewById(R.id.tr);
            // Neither tip has been shown yet. A user viewing someone else's post gets both tips at
            // once, and the author gets only the more tip.
            if (!SharedPrefs.getBoolean("is_showed_floatview_detail_more_user_guide_by_v220", false) && !SharedPrefs.getBoolean("is_showed_floatview_detail_author_user_guide_by_v220", false)) {
                if (post.getAuthor().getUin() != AccountStore.getUin()) {
                    TipPopupManager.TipItem tipItem = new TipPopupManager.TipItem(moreIcon,
                            getResString(R.string.mb), false);
                    tipItem.guideKey = "is_showed_floatview_detail_more_user_guide_by_v220";
                    TipPopupManager.TipItem tipItem2 = new TipPopupManager.TipItem(userIcon,
                            getResString(R.string.mc), false);
                    tipItem2.guideKey = "is_showed_floatview_detail_author_user_guide_by_v220";
                    TipPopupManager.getInstance().show(context, tipItem, tipItem2);
                    SharedPrefs.putBoolean("is_showed_floatview_detail_more_user_guide_by_v220", true);
                    SharedPrefs.putBoolean("is_showed_floatview_detail_author_user_guide_by_v220", true);
                } else {
                    TipPopupManager.TipItem tipItem = new TipPopupManager.TipItem(moreIcon,
                            getResString(R.string.mb), false);
                    TipPopupManager.getInstance().show(context, tipItem);
                    SharedPrefs.putBoolean("is_showed_floatview_detail_more_user_guide_by_v220", true);
                }
            } else if (!SharedPrefs.getBoolean("is_showed_floatview_detail_author_user_guide_by_v220", false)) {
                if (post.getAuthor().getUin() != AccountStore.getUin()) {
                    TipPopupManager.TipItem tipItem = new TipPopupManager.TipItem(userIcon,
                            getResString(R.string.mc), false);
                    TipPopupManager.getInstance().show(context, tipItem);
                    SharedPrefs.putBoolean("is_showed_floatview_detail_author_user_guide_by_v220", true);
                }
            } else if (!SharedPrefs.getBoolean("is_showed_floatview_detail_more_user_guide_by_v220", false)) {
                TipPopupManager.TipItem tipItem = new TipPopupManager.TipItem(moreIcon,
                        getResString(R.string.mb), false);
                TipPopupManager.getInstance().show(context, tipItem);
                SharedPrefs.putBoolean("is_showed_floatview_detail_more_user_guide_by_v220", true);
            }
        }
    }

    // Asks for confirmation, then removes replyTarget from the server. The dialog's first listener
    // drops the target. The second copies replyTarget into item before the request, so the result
    // message carries the comment that was sent. deletePending blocks another delete and
    // chooseReply until actionHandler answers.
    protected void deleteReply() {
        chooseButtons.hide();
        if (!AccountStore.isLoggedIn(context)) {
            DanmuViewManager.showLoginDialog();
        } else if (!deletePending) {
            // dialogShowing makes chooseClickListener ignore taps while this dialog is up.
            dialogShowing = true;
            DanmuViewManager.showDialog("", getResString(R.string.g5), getResString(R.string.a8), getResString(R.string.bf), new OnClickListener() {
                @Override
                public void onClick(View view) {
                    targetFloor = -1;
                    replyTarget = null;
                    dialogShowing = false;
                }
            }, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogShowing = false;
                    final ForumMessage.NotificationInfo item = replyTarget;
                    deletePending = true;
                    showLoading();
                    ForumRequester.requestCommentEdit(ForumMessage.EditType.XXBBSEditType_Remove,
                            session.getForumId(), post.getPostId(), item.getCommentId(), 0, null, new ResultCallback() {
                                @Override
                                public void onSuccess(int resultCode, Object data) {
                                    // A non-zero code in onSuccess is forwarded as the message
                                    // code itself. It then lands on a matching case such as 1003
                                    // or 1018, or on the default message.
                                    if (resultCode == 0) {
                                        actionHandler.obtainMessage(2007, item).sendToTarget();
                                    } else {
                                        actionHandler.sendEmptyMessage(resultCode);
                                    }
                                }

                                @Override
                                public void onEmpty() {
                                    actionHandler.sendEmptyMessage(2006);
                                }

                                @Override
                                public void onFailure(int resultCode, Object data) {
                                    // Code 1002 leads to the session dialog through 2003. Other
                                    // failures show 2006, which also clears the target.
                                    if (resultCode == 1002) {
                                        actionHandler.sendEmptyMessage(2003);
                                    } else {
                                        actionHandler.sendEmptyMessage(2006);
                                    }
                                }
                            }, item);
                }
            }, false);
        }
    }

    // Keeps the target chosen in chooseReply and opens the input with that user's nickname in the
    // hint. Pictures are disabled for quoted replies.
    protected void quoteReply() {
        EventTracker.reportForumComment(context, "" + session.getForumId(), "" + post.getPostId());
        chooseButtons.hide();
        if (!AccountStore.isLoggedIn(context)) {
            DanmuViewManager.showLoginDialog();
        } else {
            inputView.setContentHint(getResString(R.string.k_) + replyTarget.getUser().getNickName());
            inputView.setPicInputEnable(false);
            inputView.requestInput();
        }
    }

    // Stores the comment and its position as the reply target and opens the chooser with
    // chooseTags (quote, delete, cancel). Quote is hidden on the user's own comments, and delete
    // is hidden unless the comment or the post is the user's. Example: on someone else's post,
    // tapping another user's comment leaves quote and cancel.
    protected void chooseReply(ForumMessage.NotificationInfo comment, int position) {
        // Ignored while a comment delete is waiting for its result.
        if (!deletePending) {
            replyTarget = comment;
            selectedPosition = position;
            targetFloor = comment.getCommentId();
            chooseButtons.show();
            chooseButtons.addButtons(chooseColors, chooseTags, chooseClickListener);
            if (post.getAuthor().getUin() == AccountStore.getUin()) {
                if (comment.getUser().getUin() == AccountStore.getUin()) {
                    chooseButtons.hideButton(chooseTags[0]);
                }
            } else {
                if (comment.getUser().getUin() == AccountStore.getUin()) {
                    chooseButtons.hideButton(chooseTags[0]);
                } else {
                    chooseButtons.hideButton(chooseTags[1]);
                }
            }
        }
    }

    @Override
    protected void onClickBack() {
        super.onClickBack();
        // 1011 is dispatched only when the login state changed while this view was open.
        if (this.loggedIn != AccountStore.isLoggedIn(context)) {
            ActionDispatcher.getInstance().dispatch(1011);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        resumed = true;
    }

    @Override
    public void onRefresh() {
        if (!loading) {
            loading = true;
            loadPosts(0, 15, descendingOrder, false);
        }
    }

    @Override
    public void onLoadMore() {
        if (!loading) {
            loading = true;
            Logger.log("ForumPostDetailView", "onLoadMore");
            // Uses the row count minus one as the offset. With a single row that is 0, so the
            // request becomes a first-page reload that replaces the list.
            loadPosts(adapter.getCount() - 1, 15, descendingOrder, false);
        }
    }

    @Override
    public void onEmojiPanelOpened() {
        // The bottom bar appears 200 ms after the panel opens. The delay is posted on loadHandler
        // so onDismiss can cancel it.
        if (bottomBar.getVisibility() == View.GONE) {
            loadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomBar.setVisibility(View.VISIBLE);
                }
            }, 200);
        }
    }

    @Override
    public void onEmojiPanelClosed() {
        bottomBar.setVisibility(View.GONE);
    }

    @Override
    public void onPicPickerClick() {
        if (!AccountStore.isLoggedIn(context)) {
            DanmuViewManager.showLoginDialog();
        } else if (post.getIsZan() == 0) {
            postLike(true);
            toggleLike();
            ActionDispatcher.getInstance().dispatch(1012, listPosition, true);
        } else {
            postLike(false);
            toggleLike();
            ActionDispatcher.getInstance().dispatch(1012, listPosition, false);
        }
    }

    @Override
    public void onAlbumRequested() {
        showPickMenu();
        EventTracker.reportForumCommentPhotoAdd(context);
    }

    private void showPickMenu() {
        // Colors and tags line up by index.
        int[] colors = new int[]{R.color.al, R.color.c4};
        String[] tags = new String[]{getResString(R.string.e3), getResString(R.string.a8)};
        chooseButtons.addButtons(colors, tags, new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Buttons are matched by their tag text, and any tap closes the menu.
                if (view.getTag().equals(getResString(R.string.e3))) {
                    pickImage();
                }
                chooseButtons.hide();
            }
        });
        chooseButtons.show();
    }

    private void pickImage() {
        // Opens view 1207 for at most one image. The first returned path becomes the input's
        // picture, and a null or empty list changes nothing.
        DialogHelper.ForumChooseParams params = new DialogHelper.ForumChooseParams();
        params.items = new ArrayList<>(1);
        params.maxCount = 1;
        params.callback = new ForumChooseView.ChooseCallback() {
            @Override
            public void onSelected(List imgPathList) {
                if (imgPathList != null && imgPathList.size() > 0) {
                    String path = (String) imgPathList.get(0);
                    inputView.setInputPic(path);
                }
            }
        };
        DanmuViewManager.showView(1207, params);
    }

    // Success and empty replies do nothing, because the like was already shown. On failure the
    // rollback runs on loadHandler's thread, and toggleLike undoes the change only if the post
    // still shows the state this request asked for. If a later tap already flipped it back, it is
    // left alone.
    public void postLike(final boolean toLike) {
        ForumRequester.requestPostLike(session.getForumId(), post.getPostId(),
                toLike, new ResultCallback() {
                    @Override
                    public void onSuccess(int resultCode, Object data) {

                    }

                    @Override
                    public void onEmpty() {

                    }

                    @Override
                    public void onFailure(final int resultCode, Object data) {
                        loadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if ((post.getIsZan() != 0) == toLike) {
                                    toggleLike();
                                    ActionDispatcher.getInstance().dispatch(1012, listPosition, !toLike);
                                }
                                // Code 1002 opens the session dialog, and any other code shows a
                                // network message.
                                if (resultCode == 1002) {
                                    DanmuViewManager.showSessionDialog();
                                } else {
                                    enqueueInfoRes(R.string.eg);
                                }
                            }
                        });
                    }
                });
    }

    @Override
    public void onSendClick() {
        if (!AccountStore.isLoggedIn(context)) {
            DanmuViewManager.showLoginDialog();
        } else if (!replySending) {
            String content = inputView.getInputText().toString().trim();
            // Whitespace-only input sends nothing and leaves replySending false.
            if (content.equals("")) return;
            replySending = true;
            showLoading();
            submitReply(content, inputView.getPicPath());
        } else {
            resetInput();
        }
    }

    // Emoji are encoded twice, first by EmojiUtils and then by EmojiUtils2. A targetFloor of 0 or
    // below, including the -1 default, sends 0 and no target, which makes a reply to the post. For
    // example, targetFloor 87 sends 87 together with replyTarget.
    private void submitReply(String content, String picPath) {
        content = EmojiUtils2.encode(EmojiUtils.encode(context, content), context);
        String[] photos = TextUtils.isEmpty(picPath) ? null : new String[]{picPath};
        Logger.log("ForumPostDetailView", "target cid:" + targetFloor);
        postEditor.sendEdit(ForumMessage.EditType.XXBBSEditType_New,
                session.getForumId(), post.getPostId(), 0, targetFloor <= 0 ? 0 : targetFloor, content, photos, targetFloor > 0 ? replyTarget : null);
        // resetInput clears the target only once the footer is gone, so in handed-in mode the next
        // reply keeps quoting the same comment.
        resetInput();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (view.getId()) {
            // The input's text field, the same id that onSendFailed clears. The comment event is
            // reported on each press.
            case R.id.h1:
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    EventTracker.reportForumComment(context, "" + session.getForumId(), "" + post.getPostId());
                // Returning true when logged out consumes the touch, so the field does not react
                // and the login dialog shows instead.
                if (!AccountStore.isLoggedIn(context)) {
                    DanmuViewManager.showLoginDialog();
                    return true;
                } else {
                    // On release the bottom bar hides and the input opens. Returning false lets
                    // the field handle the touch as usual.
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        bottomBar.setVisibility(View.GONE);
                        inputView.showInput();
                    }
                    return false;
                }
            // The list: a press closes the input and chooser without consuming the touch, so
            // scrolling still works.
            case R.id.sc:
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) resetInput();
                return false;
        }
        return false;
    }

    // Maps ForumPostEditor results to UI updates. 1000 and 1001 mean favorite added or failed,
    // 1002 and 1003 mean favorite removed or failed, 1004 carries the saved reply, and 1005 a
    // failed send. Failure messages carry a ChatEvent whose code picks the text shown.
    private class CallbackHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            ChatEvent event;
            switch (msg.what) {
                case 1000:
                    onFavoriteAdded();
                    break;
                case 1001:
                    event = (ChatEvent) msg.obj;
                    onFavoriteFailed(event);
                    break;
                case 1002:
                    onFavoriteRemoved();
                    break;
                case 1003:
                    event = (ChatEvent) msg.obj;
                    onUnfavoriteFailed(event);
                    break;
                case 1004:
                    onReplySaved((ForumMessage.NotificationInfo) msg.obj);
                    break;
                case 1005:
                    event = (ChatEvent) msg.obj;
                    onSendFailed(event);
                    break;
            }
            // Returns true for every code, including ones with no case.
            return true;
        }
    }

    // Reached through actionHandler code 2003, which delete, top, essence, report and send
    // failures use for result code 1002.
    protected void handleExtraMessage(Message msg) {
        DanmuViewManager.showSessionDialog();
    }

    // All three steps read isZan from the old post, because post is reassigned only after build.
    // Example: isZan 0 with zanCount 4 becomes isZan 1 with zanCount 5, and a second call returns
    // it to 0 and 4.
    protected void toggleLike() {
        inputView.setZanState(post.getIsZan() == 0 ? true : false);
        post = ForumMessage.MessageInfo.newBuilder(post).setIsZan((post.getIsZan() == 0 ? 1 : 0))
                .setZanCount((post.getIsZan() == 0 ? post.getZanCount() + 1 : post.getZanCount() - 1)).build();
        inputView.setZanCount(post.getZanCount());
    }

    @Override
    public void onRetryClick() {
        super.onRetryClick();
        loading = true;
        showLoading();
        // A retry always reloads the first page in the current order.
        loadPosts(0, 15, descendingOrder, false);
    }

    @Override
    protected void onHeaderTouch() {
        super.onHeaderTouch();
        resetInput();
    }

    // Closes the bottom bar and the chooser. The input, hint, picture switch and reply target are
    // reset only once the footer is gone. While the footer is shown, the comment quoted in the
    // constructor stays the target.
    protected void resetInput() {
        if (bottomBar.getVisibility() != View.GONE) {
            bottomBar.setVisibility(View.GONE);
        }
        if (footerView == null) {
            inputView.hideInput();
            inputView.setPicInputEnable(true);
            inputView.setContentHint(getResString(R.string.b6));
            replyTarget = null;
            targetFloor = -1;
        }
        chooseButtons.hide();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // On key down, back closes the chooser first, then the bottom bar, and only then leaves
        // the view. Back key up and all other keys go to the base class.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            if (chooseButtons.shown) {
                chooseButtons.hide();
            } else {
                if (bottomBar.getVisibility() == View.VISIBLE) {
                    resetInput();
                } else {
                    onBack();
                }
            }
            return true;
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    protected void onIconClick() {
        super.onRightClick();
        long uin = AccountStore.getUin();
        int channelId = post.getForum().getForumId();
        boolean isAuthor = post.getAuthor().getUin() == AccountStore.getUin();
        boolean right = ChatPermissions.getInstance().canManage(uin, channelId);
        resetInput();
        // The order, top and essence labels follow the current state, so each button offers the
        // opposite of what is set now.
        int orderString = descendingOrder ? R.string.l0 : R.string.l1;
        int topString = post.getIsTop() == 1 ? R.string.lh : R.string.jp;
        int highlightString = post.getIsEssence() == 1 ? R.string.li : R.string.l6;
        String order = getResString(orderString);
        String delete = getResString(R.string.bf);
        String top = getResString(topString);
        String highlight = getResString(highlightString);
        String report = getResString(R.string.kb);
        String edit = getResString(R.string.dp);
        String cancel = getResString(R.string.a8);
        if (!isAuthor && !right) {
            String[] btnTags = new String[]{order, report, cancel};
            int[] btnColors = new int[]{R.color.al, R.color.al, R.color.c4};
            chooseButtons.addButtons(btnColors, btnTags, moreMenuListener);
        } else if (isAuthor && !right) {
            String[] btnTags = new String[]{delete, edit, order, cancel};
            int[] btnColors = new int[]{R.color.bz, R.color.al, R.color.al, R.color.c4};
            chooseButtons.addButtons(btnColors, btnTags, moreMenuListener);
        } else if (isAuthor && right) {
            String[] btnTags = new String[]{delete, order, top, highlight, edit, cancel};
            int[] btnColors = new int[]{R.color.bz, R.color.al, R.color.al, R.color.al, R.color.al, R.color.c4};
            chooseButtons.addButtons(btnColors, btnTags, moreMenuListener);
        } else if (!isAuthor && right) {
            String[] btnTags = new String[]{delete, order, top, highlight, cancel};
            int[] btnColors = new int[]{R.color.bz, R.color.al, R.color.al, R.color.al, R.color.c4};
            chooseButtons.addButtons(btnColors, btnTags, moreMenuListener);
        }
        // Managers lose delete without canPickPost, and lose both toggles without canTopPost.
        if (right) {
            boolean canDelete = ChatPermissions.getInstance().canPickPost(uin, channelId);
            if (!canDelete) {
                chooseButtons.hideButton(delete);
            }
            boolean canTop = ChatPermissions.getInstance().canTopPost(uin, channelId);
            if (!canTop) {
                chooseButtons.hideButton(highlight);
                chooseButtons.hideButton(top);
            }
        }
        chooseButtons.show();
    }

    private boolean dialogShowing = false;
    private View footerView;
    // chooseColors and chooseTags line up by index, and chooseReply hides buttons by these tags.
    private final int[] chooseColors = new int[]{R.color.al, R.color.bz, R.color.c4};
    private final String[] chooseTags = new String[]{getResString(R.string.ka),
            getResString(R.string.bf), getResString(R.string.a8)};

    // Acts only while the chooser is shown and no delete dialog is open. Cancel also drops the
    // reply target.
    private OnClickListener chooseClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (chooseButtons.shown && !dialogShowing) {
                String tag = (String) view.getTag();
                if (tag.equals(chooseTags[0])) {
                    quoteReply();
                } else if (tag.equals(chooseTags[1])) {
                    deleteReply();
                } else if (tag.equals(chooseTags[2])) {
                    chooseButtons.hide();
                    replyTarget = null;
                    targetFloor = -1;
                }
            }
        }
    };
    // -1 means no comment target. Values above 0 are the id of the comment being answered.
    private int targetFloor = -1;
    private ForumMessage.NotificationInfo replyTarget;

    @SuppressLint("HandlerLeak")
    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideLoading();
            hideEmptyView();
            hideErrorView();
            listView.stopRefresh();
            listView.stopLoadMore();
            loading = false;
            switch (msg.what) {
                case 1003:
                    enqueueInfo(context.getResources().getString(R.string.jc));
                    break;
                case 3001:
                    List ls = (List) msg.obj;
                    listView.updateRefreshTime();
                    adapter.replaceComments(ls);
                    break;
                case 3002:
                    // The error view shows only when nothing is listed, so a failed page keeps the
                    // comments already shown.
                    if (adapter.isEmpty()) {
                        showErrorView();
                    }
                    enqueueInfo(getResString(R.string.eg));
                    break;
                case 3003:
                    List ls1 = (List) msg.obj;
                    adapter.mergeComments(ls1);
                    break;
                case 3004:
                    // No more pages: paging goes off, and noMoreData keeps the check below from
                    // turning it back on.
                    enqueueInfo(getResString(R.string.im));
                    listView.setPullLoadEnable(false);
                    noMoreData = true;
                    break;
                case 3005:
                    adapter.clearComments();
                    showContent();
                    break;
                case 3006:
                    // Removing the footer ends handed-in mode, so resetInput now also clears the
                    // quoted target and restores the post hint.
                    if (footerView != null) {
                        listView.removeFooterView(footerView);
                        footerView = null;
                        resetInput();
                    }
                    break;
                case 3007:
                    enqueueInfo(getResString(R.string.eg));
                    break;
            }
            Logger.log("ForumPostDetailView", "count: " + adapter.getCount() + ", localCount:" + adapter.getPendingCount() + ", mLocalDelte :" + localDeleteCount);
            // Paging stays enabled only while the server-loaded comments fill whole pages of 15
            if ((adapter.getCount() - adapter.getPendingCount() + localDeleteCount) % 15 == 0 && !noMoreData && adapter.getCount() > 0) {
                listView.setPullLoadEnable(true);
            } else {
                listView.setPullLoadEnable(false);
            }
        }
    };

    // Handles results of post and comment actions on the view's thread. Every message clears all
    // three pending flags and the loading view before its code is handled. Codes with no case,
    // including non-zero success codes passed through, end in a generic message.
    private Handler actionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            deletePending = false;
            unfavoritePending = false;
            reportPending = false;
            hideLoading();
            switch (msg.what) {
                case 1003:
                    enqueueInfo(context.getResources().getString(R.string.jc));
                    break;
                case 2006:
                    enqueueInfo(getResString(R.string.bg));
                    // A failed comment delete also drops the reply target.
                    targetFloor = -1;
                    replyTarget = null;
                    break;
                case 2007:
                    enqueueError(getResString(R.string.bh));
                    int pendingBefore = adapter.getPendingCount();
                    // Removes the comment that was sent with the remove request.
                    adapter.removeComment((ForumMessage.NotificationInfo) msg.obj);
                    if (adapter.getCount() <= 0) {
                        showContent();
                    }
                    // Adds a deleted server row back into the paging check above, so removing one
                    // comment from a full page of 15 does not switch paging off. A deleted local
                    // comment leaves the pending count instead.
                    if (adapter.getPendingCount() == pendingBefore) {
                        localDeleteCount++;
                    }
                    targetFloor = -1;
                    replyTarget = null;
                    // Dispatches 1013 with the post and false, where onReplySaved dispatches 1013
                    // with true.
                    ActionDispatcher.getInstance().dispatch(1013, post, false);
                    break;
                case 3002:
                    enqueueInfo(context.getResources().getString(R.string.eg));
                    break;
                case 1018:
                    enqueueInfoRes(R.string.g4);
                    break;
                case 2003:
                    handleExtraMessage(msg);
                    break;
                case 2008:
                    hideLoading();
                    // Before the pop: the list it rebuilds loads without the post (its position is stale).
                    ActionDispatcher.getInstance().dispatch(1015, listPosition);
                    DanmuViewManager.popView();
                    // 1014 carries the text to show once this view is gone.
                    ActionDispatcher.getInstance().dispatch(1014, getResString(R.string.bh));
                    break;
                case 2009:
                    hideLoading();
                    enqueueInfo(getResString(R.string.bg));
                    break;
                case 2010:
                    hideLoading();
                    enqueueError(getResString(R.string.kd));
                    break;
                case 2011:
                    hideLoading();
                    enqueueInfo(getResString(R.string.kc));
                    break;
                case 2014:
                    hideLoading();
                    // A successful essence change flips the local flag, redraws the header title
                    // and dispatches 1011. The message shown depends on the old flag.
                    if (post.getIsEssence() == 1) {
                        enqueueError(getResString(R.string.lt));
                        post = ForumMessage.MessageInfo.newBuilder(post).setIsEssence(0).build();
                    } else {
                        enqueueError(getResString(R.string.i0));
                        post = ForumMessage.MessageInfo.newBuilder(post).setIsEssence(1).build();
                    }
                    headerView.setTitleText(post);
                    ActionDispatcher.getInstance().dispatch(1011);
                    break;
                case 2015:
                    hideLoading();
                    // The flag is unchanged on failure, so the message matches the action that
                    // failed.
                    if (post.getIsEssence() == 1) {
                        enqueueInfo(getResString(R.string.ls));
                    } else {
                        enqueueInfo(getResString(R.string.hz));
                    }
                    break;
                case 2012:
                    hideLoading();
                    // A successful top change flips the local flag, redraws the header title and
                    // dispatches 1011, as in 2014.
                    if (post.getIsTop() == 1) {
                        enqueueError(getResString(R.string.lr));
                        post = ForumMessage.MessageInfo.newBuilder(post).setIsTop(0).build();
                    } else {
                        enqueueError(getResString(R.string.hy));
                        post = ForumMessage.MessageInfo.newBuilder(post).setIsTop(1).build();
                    }
                    headerView.setTitleText(post);
                    ActionDispatcher.getInstance().dispatch(1011);
                    break;
                case 2013:
                    hideLoading();
                    // The top flag is unchanged on failure, so the message matches the action that
                    // failed.
                    if (post.getIsTop() == 1) {
                        enqueueInfo(getResString(R.string.lq));
                    } else {
                        enqueueInfo(getResString(R.string.hx));
                    }
                    break;

                default:
                    enqueueInfoRes(R.string.b8);
                    break;
            }
        }
    };

    // Matches the button text set as its tag in onIconClick. Each toggle accepts either of its two
    // labels, because the label depends on the current state.
    private View.OnClickListener moreMenuListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag().equals(getResString(R.string.kb))) {
                reportPost();
            } else if (view.getTag().equals(getResString(R.string.l6)) ||
                    view.getTag().equals(getResString(R.string.li))) {
                toggleEssence();
            } else if (view.getTag().equals(getResString(R.string.jp)) ||
                    view.getTag().equals(getResString(R.string.lh))) {
                toggleTop();
            } else if (view.getTag().equals(getResString(R.string.dp))) {
                editPost();
            } else if (view.getTag().equals(getResString(R.string.bf))) {
                confirmDelete();
            } else if (view.getTag().equals(getResString(R.string.a8))) {
                chooseButtons.hide();
            } else if (view.getTag().equals(getResString(R.string.l1)) ||
                    view.getTag().equals(getResString(R.string.l0))) {
                // Order change: the request asks for the opposite of descendingOrder, which flips
                // only once that request succeeds. The tracked event follows the current order.
                if (!descendingOrder) {
                    EventTracker.reportForumOnlyAuthorClick(context);
                } else {
                    EventTracker.reportForumShowAllClick(context);
                }
                chooseButtons.hide();
                loading = true;
                showLoading();
                loadPosts(0, 15, !descendingOrder, true);
            }
        }
    };

    // Deletes the whole post after confirmation. unfavoritePending blocks a second request.
    // Success (2008) pops this view, and the empty case shows the network message through 3002.
    protected void confirmDelete() {
        chooseButtons.hide();
        if (!AccountStore.isLoggedIn(context)) {
            DanmuViewManager.showLoginDialog();
        } else if (!unfavoritePending) {
            // The null first listener means the cancel button only closes the dialog.
            DanmuViewManager.showDialog("", getResString(R.string.g6), getResString(R.string.a8), getResString(R.string.bf), null, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    chooseButtons.hide();
                    unfavoritePending = true;
                    showLoading();
                    ForumRequester.requestPostEdit(ForumMessage.EditType.XXBBSEditType_Remove,
                            session.getForumId(), post.getPostId(), null, null, null, null,
                            getResString(R.string.bf), new ResultCallback() {
                                @Override
                                public void onSuccess(int resultCode, Object data) {
                                    if (resultCode == 0) {
                                        actionHandler.sendEmptyMessage(2008);
                                    } else {
                                        actionHandler.sendEmptyMessage(resultCode);
                                    }
                                }

                                @Override
                                public void onEmpty() {
                                    actionHandler.sendEmptyMessage(3002);
                                }

                                @Override
                                public void onFailure(int resultCode, Object data) {
                                    if (resultCode == 1002) {
                                        actionHandler.sendEmptyMessage(2003);
                                    } else {
                                        actionHandler.sendEmptyMessage(2006);
                                    }
                                }
                            }, null);
                }
            }, false);
        }
    }

    // Opens view 1203 with type 1 and the current post.
    protected void editPost() {
        chooseButtons.hide();
        if (!AccountStore.isLoggedIn(context)) {
            DanmuViewManager.showLoginDialog();
        } else {
            DialogHelper.ActionParams params = new DialogHelper.ActionParams();
            params.post = post;
            params.type = 1;
            DanmuViewManager.showView(1203, params);
        }
    }

    // Asks for the opposite of the current top flag, using the post's own forum id. It is blocked
    // while a page load is running, and a result arrives as 2012 on success or 2013 on other
    // failures.
    protected void toggleTop() {
        chooseButtons.hide();
        if (!AccountStore.isLoggedIn(context)) {
            DanmuViewManager.showLoginDialog();
        } else if (!loading) {
            showLoading();
            ForumRequester.requestTop(
                    post.getForum().getForumId(), post.getPostId(), (post.getIsTop() == 1) ? false : true,
                    new ResultCallback() {
                        @Override
                        public void onSuccess(int resultCode, Object data) {
                            if (resultCode == 0) {
                                actionHandler.sendEmptyMessage(2012);
                            } else {
                                actionHandler.sendEmptyMessage(resultCode);
                            }
                        }

                        @Override
                        public void onEmpty() {
                            actionHandler.sendEmptyMessage(3002);
                        }

                        @Override
                        public void onFailure(int resultCode, Object data) {
                            if (resultCode == 1002) {
                                actionHandler.sendEmptyMessage(2003);
                            } else {
                                actionHandler.sendEmptyMessage(2013);
                            }
                        }
                    });
        }
    }

    // Asks for the opposite of the current essence flag, using the post's own forum id. It is
    // blocked while a page load is running, and a result arrives as 2014 on success or 2015 on
    // other failures.
    protected void toggleEssence() {
        chooseButtons.hide();
        if (!AccountStore.isLoggedIn(context)) {
            DanmuViewManager.showLoginDialog();
        } else if (!loading) {
            showLoading();
            ForumRequester.requestEssence(
                    post.getForum().getForumId(), post.getPostId(), (post.getIsEssence() == 1) ? false : true,
                    new ResultCallback() {
                        @Override
                        public void onSuccess(int resultCode, Object data) {
                            if (resultCode == 0) {
                                actionHandler.sendEmptyMessage(2014);
                            } else {
                                actionHandler.sendEmptyMessage(resultCode);
                            }
                        }

                        @Override
                        public void onEmpty() {
                            actionHandler.sendEmptyMessage(3002);
                        }

                        @Override
                        public void onFailure(int resultCode, Object data) {
                            if (resultCode == 1002) {
                                actionHandler.sendEmptyMessage(2003);
                            } else {
                                actionHandler.sendEmptyMessage(2015);
                            }
                        }
                    });
        }
    }

    // Reports the post once per pending round. A result arrives as 2010 on success, 2011 on other
    // failures, or 3002 when empty.
    protected void reportPost() {
        chooseButtons.hide();
        if (!AccountStore.isLoggedIn(context)) {
            DanmuViewManager.showLoginDialog();
        } else if (!reportPending) {
            reportPending = true;
            showLoading();
            ForumRequester.requestPostEdit(ForumMessage.EditType.XXBBSEditType_BadReport, session.getForumId(),
                    post.getPostId(), null, null, null, null,
                    "report", new ResultCallback() {
                        @Override
                        public void onSuccess(int resultCode, Object data) {
                            if (resultCode == 0) {
                                actionHandler.sendEmptyMessage(2010);
                            } else {
                                actionHandler.sendEmptyMessage(resultCode);
                            }
                        }

                        @Override
                        public void onEmpty() {
                            actionHandler.sendEmptyMessage(3002);
                        }

                        @Override
                        public void onFailure(int resultCode, Object data) {
                            if (resultCode == 1002) {
                                actionHandler.sendEmptyMessage(2003);
                            } else {
                                actionHandler.sendEmptyMessage(2011);
                            }
                        }
                    }, null);
        }
    }

    @Override
    public void onMessage(int messageCode, Object... args) {
        switch (messageCode) {
            case 1005:
                // 1005 from ActionDispatcher refreshes and closes the input bar. It is registered
                // in onShow and unregistered in onDismiss.
                refreshInput();
                inputView.hideInput();
                break;
        }
    }

    private void refreshInput() {
        inputView.clearPic();
    }

    // Runs when ForumPostEditor reports a saved reply. It clears replySending, dispatches 1013
    // with the post, true and the new floor, inserts the comment into the adapter, and empties the
    // input. The notification event is reported only when the view opened with handed-in comments.
    private void onReplySaved(ForumMessage.NotificationInfo item) {
        if (openParams.comments != null && openParams.comments.size() > 0) {
            EventTracker.reportNotificationCommentSucceed(context);
        }
        replySending = false;
        hideLoading();
        enqueueError(getResString(R.string.b7));
        ActionDispatcher.getInstance().dispatch(1013, post, true, item.getFloor());
        hideErrorView();
        hideEmptyView();
        adapter.insertComment(item);
        // The picture check comes before clearInput, while the path is still set.
        if (inputView != null && !TextUtils.isEmpty(inputView.getPicPath())) {
            EventTracker.reportForumCommentPhotoSendSucceed(context);
        }
        inputView.clearInput();
    }

    // Clears replySending first so the user can retry, then maps the code. -1 gives the network
    // message via 3002, 1002 the session dialog via 2003, 1018 clears the text and shows its
    // message, 1003 its own message, and anything else a send-failed text.
    private void onSendFailed(ChatEvent event) {
        replySending = false;
        hideLoading();
        if (event.getCode() == -1) {
            actionHandler.sendEmptyMessage(3002);
        } else if (event.getCode() == 1002) {
            actionHandler.sendEmptyMessage(2003);
        } else if (event.getCode() == 1018) {
            ((EditText) inputView.findViewById(R.id.h1)).setText(null);
            enqueueInfoRes(R.string.g4);
        } else if (event.getCode() == 1003) {
            enqueueInfoRes(R.string.jc);
        } else {
            enqueueInfo(getResString(R.string.b4));
        }
    }

    // favorite is the icon's current selected state, so true removes the favorite and false adds
    // it.
    private void setFavoriteState(boolean favorite) {
        if (!AccountStore.isLoggedIn(context)) {
            DanmuViewManager.showLoginDialog();
        } else {
            showLoading();
            if (favorite) {
                postEditor.removeFavorite(session.getForumId(), post.getPostId());
                EventTracker.reportForumUnfavoriteClick(context);
            } else {
                postEditor.addFavorite(session.getForumId(), post.getPostId());
                EventTracker.reportForumFavoriteClick(context);
            }
        }
    }

    // The first favorite per account shows a different text once. The flag key joins the uin, for
    // example uin 42 uses "42_first_favorite", which reads true until markFirstFavorite stores
    // false.
    private void onFavoriteAdded() {
        hideLoading();
        favoriteView.setSelected(true);
        long uin = AccountStore.getUin();
        if (isFirstFavorite(uin)) {
            enqueueError(getResString(R.string.g9));
            markFirstFavorite(uin);
        } else {
            enqueueErrorRes(R.string.k);
        }
        ActionDispatcher.getInstance().dispatch(1021, listPosition, true);
    }

    private void onFavoriteFailed(ChatEvent event) {
        hideLoading();
        // For code -1 the text depends on whether the network is up.
        if (event.getCode() == -1) {
            if (NetworkUtils.isNetworkAvailable(context)) {
                enqueueInfoRes(R.string.j);
            } else {
                enqueueInfoRes(R.string.eg);
            }
        } else if (event.getCode() == 1003) {
            enqueueInfo(getResString(R.string.jc) + getResString(R.string.j));
        } else if (event.getCode() == 1002) {
            DanmuViewManager.showSessionDialog();
        } else {
            enqueueInfoRes(R.string.j);
        }
    }

    private boolean isFirstFavorite(long uin) {
        return SharedPrefs.getBoolean(uin + "_first_favorite", true);
    }

    private void markFirstFavorite(long uin) {
        SharedPrefs.putBoolean(uin + "_first_favorite", false);
    }

    private void onFavoriteRemoved() {
        hideLoading();
        favoriteView.setSelected(false);
        enqueueErrorRes(R.string.k9);
        ActionDispatcher.getInstance().dispatch(1021, listPosition, false);
    }

    // Failure texts for removing a favorite: -1 gives the network message, 1002 the session
    // dialog, and other codes their own message.
    private void onUnfavoriteFailed(ChatEvent event) {
        hideLoading();
        if (event.getCode() == -1) {
            enqueueInfoRes(R.string.eg);
        } else if (event.getCode() == 1002) {
            DanmuViewManager.showSessionDialog();
        } else {
            enqueueInfoRes(R.string.k7);
        }
    }
}

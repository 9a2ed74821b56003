/*
 * Builds a chat screen: a pull-enabled message list, an input bar with an expression panel, a
 * bottom choice layout and a long-press popup menu whose entries come from registered
 * title-to-listener actions. The constructor finds the child views, wires list and input
 * callbacks, then calls the subclass hooks onCreateContent and setupButtons, so subclasses see the
 * protected view fields already set. Typed text flows through a login check, validation and
 * newline collapsing into the abstract sendMessage, while expressions, picked photos and retry
 * taps go to their own abstract hooks. The popup overlay is built lazily from menuActions and
 * dropped by onEmojiPanelClosed so it is rebuilt on next use.
 */
package com.alnoVo.DanMuKu.View.Chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.DialogHelper.ChatMessageParam;
import com.alnoVo.DanMuKu.ChatModel.ChatMessage;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.DanMuKu.Widget.ChooseButtonLayout;
import com.alnoVo.DanMuKu.Widget.ExpressionView;
import com.alnoVo.DanMuKu.Widget.TagSelectPage;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.Widget.ExListView.ExListView;
import com.garrofen.utils.EmojiUtils2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseChatPanel extends BaseMiddleView implements ExListView.PullLoadListener {
    /**
     * Views are looked up before initMessageList and initInputView run, since both dereference
     * those fields; the expression panel starts hidden and the picture button visible.
     */
    public BaseChatPanel(Context context, Object param) {
        super(context, param);

        addContentLayout(R.layout.a3);

        addOverlayView(LayoutInflater.from(this.context).inflate(R.layout.c9, this, false));

        messageList = (ExListView) findViewById(R.id.e_);
        inputView = (ChatInputView) findViewById(R.id.ea);
        expressionView = (ExpressionView) findViewById(R.id.ng);
        expressionView.setDeleteVisible(true);
        // A chosen expression is tracked, closes the keyboard or panel, and is forwarded to the
        // subclass as its index.
        expressionView.setOnSelectExpressionListener(new ExpressionView.OnSelectExpressionListener() {
            @Override
            public void onExpressionSelected(int expressionIndex) {
                EventTracker.reportChatXbotSend(BaseChatPanel.this.context);
                inputView.hideInputPanels();
                BaseChatPanel.this.onExpressionSelected(expressionIndex);
            }
        });
        expressionPanel = findViewById(R.id.tc);
        inputView.bindExpression(expressionView, expressionPanel);
        inputView.setPicChooseEnabled(true);
        expressionPanel.setVisibility(GONE);

        chooseButtonLayout = (ChooseButtonLayout) findViewById(R.id.ee);

        initMessageList();
        initInputView();

        onCreateContent(context, param);
        setupButtons(chooseButtonLayout);
        onEmojiPanelClosed();
    }

    /**
     * Clears every registered menu action and forgets the built overlay, so the next long press
     * rebuilds the popup from whatever actions are registered by then.
     */
    protected void onEmojiPanelClosed() {
        menuActions.clear();
        popupOverlay = null;
    }

    protected abstract void onExpressionSelected(int index);

    /**
     * Pull-to-refresh is on and load-more off, and normal transcript mode lets the list follow new
     * items when it is already at the bottom.
     */
    private void initMessageList() {
        messageAdapter = new ChatMessageAdapter();
        // Tapping retry on a message is routed to the abstract onMessageClicked.
        messageAdapter.setRetryListener(new ChatMessageAdapter.RetryListener() {
            @Override
            public void onRetry(ChatMessage message) {
                onMessageClicked(message);
            }
        });
        messageList.setAdapter(messageAdapter);
        messageList.setPullRefreshEnable(true);
        messageList.setPullLoadEnable(false);
        messageList.resetState();
        messageList.setXListViewListener(this);
        messageList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ChatMessage message = (ChatMessage) parent.getAdapter().getItem(position);
                if (canCopy(message)) {
                    showPopupMenu(view.findViewById(R.id.ek), message);
                }
                return true;
            }
        });
        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatMessage message = (ChatMessage) parent.getAdapter().getItem(position);

                // For type-3 messages the message text is passed as the single image URL to view
                // 1108 with controls hidden; taps on other types do nothing here.
                if (message.getType() == 3) {
                    inputView.hideInputPanels();

                    String pkg = message.getMessage();
                    ChatMessageParam param = new ChatMessageParam();
                    param.imageUrls = new String[]{pkg};
                    param.hideControls = true;
                    DanmuViewManager.showView(1108,
                            param);
                }
            }
        });
        messageList.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the press that starts a gesture closes the input panels; returning false
                // leaves scrolling and item clicks to the list.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    inputView.hideInputPanels();
                }
                return false;
            }
        });
    }

    /**
     * Subclasses override this to suppress the popup menu for some messages; the default allows it
     * for all.
     */
    protected boolean canCopy(ChatMessage message) {
        return true;
    }

    /**
     * Places the popup's left edge at the target's horizontal centre and its top 35dp above the
     * target: at density 2 with a target top of 400px, topMargin is 400 - 70 = 330. The message is
     * kept as the container's tag for menuItemClickListener to read.
     */
    private void showPopupMenu(View target, ChatMessage message) {
        if (popupOverlay == null) {
            buildPopupMenu();
        }
        // 修改位置
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) popupMenuContainer.getLayoutParams();
        Rect rect = new Rect();
        target.getGlobalVisibleRect(rect);

        params.leftMargin = rect.centerX();
        params.topMargin = (int) (rect.top - 35 * getResources().getDisplayMetrics().density);

        popupMenuContainer.setLayoutParams(params);

        popupMenuContainer.setTag(message);
        // The overlay becomes a child of this panel; a tap anywhere on it removes it again.
        addView(popupOverlay);
    }

    /**
     * Inflates the overlay and fills the container with one 30dp-high label per registered title,
     * in insertion order since menuActions is a LinkedHashMap, separated by 1px white dividers
     * with 8dp side margins.
     */
    private void buildPopupMenu() {
        popupOverlay = LayoutInflater.from(getContext()).inflate(
                R.layout.l, this, false);
        popupMenuContainer = (ViewGroup) popupOverlay.findViewById(R.id.bn);
        popupOverlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeViewInLayout(popupOverlay);
                invalidate();
            }
        });
        final int itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                30, getResources().getDisplayMetrics());
        int dividerMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                8, getResources().getDisplayMetrics());
        // One LayoutParams object is shared by every divider.
        LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(1, itemHeight);
        dividerLayoutParams.leftMargin = dividerMargin;
        dividerLayoutParams.rightMargin = dividerMargin;
        // Each label carries its title as its tag, which menuItemClickListener uses as the key to
        // find the listener.
        Set<String> titles = menuActions.keySet();
        for (String title : titles) {
            // 添加文本
            TextView tv = new TextView(getContext());
            tv.setText(title);
            tv.setTag(title);
            tv.setOnClickListener(menuItemClickListener);
            tv.setTextColor(getResources().getColor(R.color.al));
            tv.setTextSize(12);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, itemHeight));
            popupMenuContainer.addView(tv);
            // 添加竖条
            View divider = new View(getContext());
            divider.setBackgroundColor(Color.WHITE);
            divider.setLayoutParams(dividerLayoutParams);
            popupMenuContainer.addView(divider);
        }
        // 删除最后一个竖条
        if (!menuActions.isEmpty()) {
            popupMenuContainer.removeViewAt(popupMenuContainer.getChildCount() - 1);
        }
    }

    /**
     * A title registered twice keeps its first menu position while the later listener replaces the
     * earlier one; a popup that is already built shows new titles only after it is rebuilt.
     */
    public void registerMenuAction(String title, MenuActionListener listener) {
        menuActions.put(title, listener);
    }

    private void initInputView() {
        inputView.setOnInputListener(new ChatInputView.InputListener() {
            @Override
            public void onInputTouched() {
                // Selecting position getCount() scrolls the list to its last message when the
                // input is touched.
                messageList.setSelection(messageAdapter.getCount());
            }

            @Override
            public boolean onSendText(CharSequence text) {
                // Without a login the login dialog is shown and false is returned, so the input
                // keeps its text.
                if (!AccountStore.isLoggedIn(context)) {
                    DanmuViewManager.showLoginDialog();
                    return false;
                }
                if (isValidText(text)) {
                    String input = text.toString();
                    // Text containing both "[e" and "&]" is counted as an emoji send before
                    // conversion.
                    if (input.contains("[e") && input.contains("&]")) {
                        EventTracker.reportChatEmojiSend(context);
                    }

                    // The normalized text goes through EmojiUtils2.convertEmoji before reaching
                    // the subclass's sendMessage; returning true tells the input view to clear its
                    // field.
                    String str = normalizeText(text.toString());
                    sendMessage(EmojiUtils2.convertEmoji(str, context));
                    return true;
                }
                return false;
            }

            @Override
            public void onExpressionToggled(boolean expressionShown) {
            }

            @Override
            public void onMoreClicked() {
                showMoreMenu();
            }

            @Override
            public void onHintRequested() {
                enqueueInfoRes(R.string.ah);
            }
        });
    }

    /**
     * Rejects null, empty and whitespace-only text: "  \n\t" loses all its whitespace and becomes
     * empty, so the result is false.
     */
    private boolean isValidText(CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        String str = text.toString().trim().replaceAll("\\s", "");
        return !TextUtils.isEmpty(str);
    }

    /**
     * Trims both ends and collapses any run of three or more newlines to two, so "a\n\n\n\nb"
     * becomes "a\n\nb".
     */
    private String normalizeText(String text) {
        return text.trim().replaceAll("\\n{3,}", "\n\n");
    }

    /**
     * Shows two buttons colored al and c4; the click handler compares the tapped view's tag with
     * the first label, opens the photo picker on a match, and hides the layout on every click.
     */
    private void showMoreMenu() {
        int[] colors = {R.color.al, R.color.c4};
        String[] texts = {getResString(R.string.e3), getResString(R.string.a8)};
        chooseButtonLayout.addButtons(colors, texts,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag().equals(getResString(R.string.e3))) {
                            openPhotoPicker();
                        }
                        chooseButtonLayout.hide();
                    }
                });
        chooseButtonLayout.show();
    }

    /**
     * Opens view 1107 with a listener that tracks the send and passes the picked items to
     * onPhotosPicked, capped at getMaxPhotoCount items.
     */
    private void openPhotoPicker() {
        TagSelectPage.OnTagsSelectedListener listener = new TagSelectPage.OnTagsSelectedListener() {
            @Override
            public void onTagsSelected(List tags) {
                EventTracker.reportChatPhotoSend(context);
                onPhotosPicked(tags);
            }
        };
        PhotoPickView.PhotoPickParam param = new PhotoPickView.PhotoPickParam();
        param.listener = listener;
        param.maxCount = (getMaxPhotoCount());
        DanmuViewManager.showView(1107, param);
    }

    /**
     * Default cap of nine photos per pick, which subclasses may override.
     */
    protected int getMaxPhotoCount() {
        return 9;
    }

    protected abstract void onCreateContent(Context context, Object param);

    protected abstract void setupButtons(ChooseButtonLayout buttonLayout);

    protected abstract void onPhotosPicked(List tags);

    protected abstract void onMessageClicked(ChatMessage message);

    protected abstract void sendMessage(String text);

    @Override
    protected void onIconClick() {
        inputView.hideInputPanels();
        setupButtons(chooseButtonLayout);
        chooseButtonLayout.show();
    }

    @Override
    protected void onHeaderTouch() {
        super.onHeaderTouch();
        hideInput();
    }

    @Override
    protected void hideInput() {
        inputView.hideInputPanels();
    }

    /**
     * Back first closes the keyboard or expression panel; only when neither was open does it reach
     * the base class.
     */
    @Override
    protected void onBack() {
        if (!inputView.hideInputPanels()) {
            super.onBack();
        }
    }

    /**
     * Pull callbacks do nothing here unless a subclass overrides them.
     */
    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }

    protected ExListView messageList;
    protected ChatMessageAdapter messageAdapter;
    protected ChatInputView inputView;
    protected ExpressionView expressionView;
    protected View expressionPanel;
    protected ChooseButtonLayout chooseButtonLayout;
    protected View popupOverlay;
    protected ViewGroup popupMenuContainer;
    /**
     * Ordered map from menu title to MenuActionListener; its iteration order sets the popup's item
     * order.
     */
    protected Map menuActions = new LinkedHashMap();

    /**
     * Reads and clears the message stored on the container, removes the overlay, then runs the
     * listener registered under the tapped label's title; a title with no listener only closes the
     * menu.
     */
    private View.OnClickListener menuItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            final ChatMessage message = (ChatMessage) popupMenuContainer.getTag();
            popupMenuContainer.setTag(null);
            removeViewInLayout(popupOverlay);
            invalidate();

            String title = (String) v.getTag();
            MenuActionListener listener = (MenuActionListener) menuActions.get(title);
            if (listener != null) {
                listener.onMenuAction(message);
            }
        }
    };

    /**
     * Called with the message the popup was opened on.
     */
    interface MenuActionListener {
        void onMenuAction(ChatMessage message);
    }
}

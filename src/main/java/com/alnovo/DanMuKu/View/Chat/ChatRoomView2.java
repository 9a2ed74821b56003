/*
 * Runs a private chat with one target user. Outgoing text, picture and expression messages are
 * each stored in ChatMessageStore, shown as pending and handed to ChatPresenter to send. The
 * presenter reports back through the Handler built in the constructor, and its MessageCallback
 * maps each message code to one of the private result methods at the bottom. chatTarget and
 * selfInfo are set in onCreateContent and read throughout. The presenter and handler live from the
 * constructor until onDismiss, which saves the draft and releases both.
 */
package com.alnoVo.DanMuKu.View.Chat;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.FavoriteManager;
import com.alnoVo.DanMuKu.Widget.ChooseButtonLayout;
import com.alnoVo.DanMuKu.ChatModel.ChatMessage;
import com.alnoVo.DanMuKu.data.chat.ChatMessageStore;
import com.alnoVo.DanMuKu.ChatModel.ChatUser;
import com.alnoVo.DanMuKu.model.ChatEvent;
import com.alnoVo.DanMuKu.data.chat.MessageResult;
import com.alnoVo.Model.UserInfo;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.EventTracker;
import com.garrofen.utils.EmojiUtils;
import com.garrofen.utils.TextFormatter;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomView2 extends BaseChatPanel
{
    /**
     * Built in the constructor with MessageCallback; the presenter posts its results here, and the
     * constructor also uses it for the delayed keyboard show.
     */
    private Handler handler;
    private ChatPresenter presenter;
    /**
     * The ChatUser passed as createParam; its uin keys the presenter, each message's target id,
     * the draft and the block calls.
     */
    private ChatUser chatTarget;
    /**
     * Built in onCreateContent only when AccountStore has user info, and null otherwise; outgoing
     * messages then carry a null user, and onUserChanged skips its check.
     */
    private ChatUser selfInfo;

    /**
     * Unknown codes fall through the switch, yet the message is still reported as handled by
     * returning true.
     */
    private class MessageCallback implements Handler.Callback
    {
        @Override
        public boolean handleMessage(Message message)
        {
            switch (message.what)
            {
                case 1005:
                    // Each case casts message.obj to the type its method expects, so the presenter
                    // must pair codes and payloads exactly as listed here or a ClassCastException
                    // follows.
                    onHistoryLoaded((List<ChatMessage>) message.obj);
                    break;

                case 1001:
                    onSendResult((MessageResult) message.obj);
                    break;

                case 1000:
                    // An incoming message from the target, shown through addMessageToList.
                    ChatMessage msg = (ChatMessage) message.obj;
                    addMessageToList(msg);
                    break;

                case 1006:
                    showMoreMenu();
                    break;

                case 1007:
                    handleErrorCode((Integer) message.obj);
                    break;

                case 1008:
                    // Reconnects on request without touching the list.
                    presenter.connect();
                    break;

                case 1009:
                    onBlockSucceeded((Long) message.obj);
                    break;

                case 1010:
                    onBlockFailed((ChatEvent) message.obj);
                    break;

                case 1011:
                    onUnblockSucceeded((Long) message.obj);
                    break;

                case 1012:
                    onUnblockFailed((ChatEvent) message.obj);
                    break;
            }

            return true;
        }
    }


    public ChatRoomView2(Context context, Object createParam)
    {
        // chatTarget is assigned only in onCreateContent, so the base constructor must run that
        // method before returning; otherwise the next line reads a null chatTarget.
        super(context, createParam);
        setActionBarTitle(chatTarget.getNickname());
        showLeftButton();
        showRightIcon();

        // One fixed uin gets the read-only system layout instead of a normal chat.
        if (chatTarget.getUin() == 995925)
        {
            showAsSystemChat();
        }

        handler = new Handler(new MessageCallback());
        // Order matters here: the handler must exist before the presenter is built with it, and
        // the target is set before connect and loadHistory so their results belong to this chat.
        presenter = new ChatPresenter(handler, chatTarget.getUin());
        presenter.setChatTarget(chatTarget);
        presenter.connect();
        presenter.loadHistory();

        // 将聊天记录中存储的草稿贴出
        String draft = presenter.getDraft(chatTarget.getUin());

        // A stored draft is rendered back with formatting and emoji spans, and the keyboard opens
        // 800 ms later. That Runnable sits on handler, so if the view closes first,
        // removeCallbacksAndMessages in onDismiss cancels it.
        if (!TextUtils.isEmpty(draft))
        {
            TextFormatter formatter = TextFormatter.getInstance(context);
            CharSequence cs = formatter.format(draft);
            SpannableString ss = EmojiUtils.parseEmoji(context, cs);
            inputView.setText(ss);
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    inputView.showKeyboard();
                }
            }, 800);
        }
    }

    /**
     * Read-only layout: the input bar is hidden, item click and long-click handling is removed,
     * the right-side buttons are dropped, and the title comes from a resource instead of the
     * target's nickname.
     */
    private void showAsSystemChat()
    {
        setActionBarTitle(getResources().getString(R.string.pn));
        inputView.setVisibility(View.GONE);
        messageList.setOnItemClickListener(null);
        messageList.setOnItemLongClickListener(null);
        hideRightButtons();
    }

    @Override
    protected void onIconClick()
    {
        if (AccountStore.isLoggedIn(context))
        {
            super.onIconClick();
        }
        else
        {
            inputView.hideInputPanels();
            DanmuViewManager.showLoginDialog();
        }
    }

    @Override
    public void onShow()
    {
        super.onShow();
        hidden = true;
    }

    @Override
    protected void onCreateContent(Context context, Object createParam)
    {
        if (createParam == null)
        {
            DanmuViewManager.popView();
        }
        else
        {
            chatTarget = (ChatUser) createParam;
            UserInfo userInfo = AccountStore.getUserInfo();

            if (userInfo != null)
            {
                selfInfo = new ChatUser();
                selfInfo.setHeadUrl(userInfo.getsHeadImg());
                selfInfo.setNickname(userInfo.getNickname());
                selfInfo.setUin(AccountStore.getUin().longValue());
                // The adapter gets the user's own uin, which it can use to tell the user's
                // messages from the target's.
                messageAdapter.setSelfId(selfInfo.getUin());
            }
        }
    }

    @Override
    protected void setupButtons(ChooseButtonLayout layout)
    {
        // Three buttons with parallel color and text arrays; the first button's label depends on
        // whether the target is in FavoriteManager.
        int[] colors = new int[]{R.color.al, R.color.al, R.color.c4};
        String text = isFavorite() ? getResString(R.string.lj) : getResString(R.string.a2);
        String[] buttonText = new String[]{text, getResString(R.string.kb), getResString(R.string.a8)};
        chooseButtonLayout.addButtons(colors, buttonText,
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Buttons are told apart by their tag string: a tag equal to kb submits a
                        // report with no message, a2 blocks and lj unblocks. For example, a
                        // successful block adds the target to FavoriteManager, isFavorite turns
                        // true, and the rebuilt first button carries lj, so the next tap unblocks.
                        if (view.getTag().equals(getResString(R.string.kb)))
                        {
                            EventTracker.reportChatPrivateReport(context);
                            presenter.submit(chatTarget.getUin(), (ChatMessage) null);
                        }
                        // 屏蔽/解除屏蔽
                        else if (view.getTag().equals(getResString(R.string.a2)))
                        {
                            EventTracker.reportChatBlockClick(context);
                            showLoading();
                            presenter.block(chatTarget.getUin());
                        }
                        else if (view.getTag().equals(getResString(R.string.lj)))
                        {
                            EventTracker.reportChatUnblockClick(context);
                            showLoading();
                            presenter.unblock(chatTarget.getUin());
                        }

                        // 关闭选项窗
                        ChatRoomView2.this.chooseButtonLayout.hide();
                    }
                }
        );
    }

    /**
     * Registers a menu action under label kb that passes the chosen message to submitMessage.
     */
    @Override
    protected void onEmojiPanelClosed()
    {
        // 提交消息
        registerMenuAction(getResString(R.string.kb), new MenuActionListener()
        {
            @Override
            public void onMenuAction(ChatMessage message)
            {
                submitMessage(message);
            }
        });
    }

    @Override
    protected boolean canCopy(ChatMessage msg)
    {
        // This class writes state 1 when a message is queued, 0 when onSendResult confirms it, and
        // 2 when the send fails; only state 0 may be copied.
        return msg.getState() == 0;
    }

    @Override
    public void onUserChanged()
    {
        super.onUserChanged();

        if (selfInfo != null)
        {
            long uin = AccountStore.getUin();

            // Leaves only when a different positive uin is logged in; a uin of 0 or less keeps the
            // view open.
            if (uin > 0 && uin != selfInfo.getUin())
            {
                // 切换用户时会退出当前视图
                DanmuViewManager.popView();
            }
        }
    }

    private boolean isFavorite()
    {
        // FavoriteManager membership is what this class updates on block and unblock success, so
        // it decides which label the first button shows.
        return FavoriteManager.getInstance().contains(chatTarget.getUin());
    }

    /**
     * All three senders share these steps: state 1 with a timestamp in seconds, group 1, store
     * insert, session update, adapter add, then the presenter call.
     */
    @Override
    protected void sendMessage(String userInput)
    {
        ChatMessage message = new ChatMessage();
        // 文本消息
        message.setType(1);
        message.setMessage(userInput);
        // Seconds since the epoch, cast to int; onRefresh passes these same values as the history
        // boundary.
        message.setTimestamp((int) (System.currentTimeMillis() / 1000));
        message.setState(1);
        message.setGroupId(1);
        message.setTargetId(chatTarget.getUin());
        message.setUserInfo(selfInfo);
        ChatMessageStore chatMessageStore = ChatMessageStore.getInstance();
        // The message returned by the store is used from here on; its row id is how onSendResult
        // finds this row in the adapter.
        message = chatMessageStore.insert(message);
        chatMessageStore.updateSession(message);
        messageAdapter.addMessage(message);
        presenter.send(message);
    }

    @Override
    protected void onPhotosPicked(List photoList)
    {
        //get photo path so convert it
        if (photoList != null && photoList.size() > 0)
        {
            ChatMessageStore messageStore = ChatMessageStore.getInstance();
            // Each path becomes its own type 3 message, stored and shown one by one; then all of
            // them go out in a single sendImages call.
            List<ChatMessage> picMsgList = new ArrayList(photoList.size());

            // The raw list is cast element by element to String, so a non-String entry would throw
            // here.
            for (String absPath : (List<String>) photoList)
            {
                ChatMessage message = new ChatMessage();
                // 图片消息
                message.setType(3);
                message.setMessage(absPath);
                message.setTimestamp((int) (System.currentTimeMillis() / 1000));
                message.setState(1);
                message.setGroupId(1);
                message.setTargetId(chatTarget.getUin());
                message.setUserInfo(selfInfo);
                message = messageStore.insert(message);
                messageStore.updateSession(message);
                messageAdapter.addMessage(message);
                picMsgList.add(message);
            }

            presenter.sendImages(picMsgList);
        }
    }

    @Override
    protected void onExpressionSelected(int expId)
    {
        ChatMessage message = new ChatMessage();
        // 表情消息
        message.setType(4);
        message.setExpressionId(expId);
        message.setTimestamp((int) (System.currentTimeMillis() / 1000));
        message.setState(1);
        message.setGroupId(1);
        message.setTargetId(chatTarget.getUin());
        message.setUserInfo(selfInfo);
        ChatMessageStore chatMessageStore = ChatMessageStore.getInstance();
        message = chatMessageStore.insert(message);
        chatMessageStore.updateSession(message);
        messageAdapter.addMessage(message);
        presenter.send(message);
    }

    @Override
    protected void onMessageClicked(ChatMessage message)
    {
        // Resending a message re-stamps it with the current time and sets it back to state 1 in
        // both the store and the session, then adds it to the list again.
        message.setTimestamp((int) (System.currentTimeMillis() / 1000));
        message.setState(1);
        ChatMessageStore messageStore = ChatMessageStore.getInstance();
        messageStore.updateTimestamp(message, message.getTimestamp());

        messageStore.updateState(message.getRowId(), 1);
        messageStore.updateSession(message);

        // Pictures are resent through sendImages as a one-item list; every other type goes through
        // send.
        if (message.getType() == 3)
        {
            List<ChatMessage> list = new ArrayList(1);
            list.add(message);
            presenter.sendImages(list);

            message.setGroupId(1);
            messageAdapter.addMessage(message);
        }
        else
        {
            message.setGroupId(1);
            messageAdapter.addMessage(message);
            presenter.send(message);
        }
    }

    /**
     * Shows loading after submitting; for example, the 1006 and 1007 results both call
     * hideLoading.
     */
    protected void submitMessage(ChatMessage message)
    {
        presenter.submit(chatTarget.getUin(), message);
        showLoading();
    }

    @Override
    public void onDismiss()
    {
        super.onDismiss();
        presenter.reset(chatTarget.getUin());
        String draft = inputView.getEditTextStr();

        // An empty string is saved when the input is empty, so an older draft does not come back
        // next time.
        if (!TextUtils.isEmpty(draft))
        {
            presenter.saveDraft(chatTarget.getUin(), draft);
        }
        else
        {
            presenter.saveDraft(chatTarget.getUin(), "");
        }

        // Clears the delayed keyboard Runnable and any presenter results still queued, so no
        // callback reaches the view after release.
        handler.removeCallbacksAndMessages(null);
        presenter.release();
    }

    @Override
    public void onRefresh()
    {
        // Pull-to-refresh asks for messages older than the top row. For example, a top row stamped
        // 5000 requests history before 5000; an empty list uses the current time instead.
        if (!messageAdapter.isEmpty())
        {
            ChatMessage msg = (ChatMessage) messageAdapter.getItem(0);
            int preTime = msg.getTimestamp();
            presenter.loadHistoryBefore(preTime);
        }
        else
        {
            presenter.loadHistoryBefore((int) (System.currentTimeMillis() / 1000));
        }
    }

    private void addMessageToList(ChatMessage msg)
    {
        // Incoming messages are attributed to the target.
        msg.setUserInfo(chatTarget);
        messageAdapter.addMessage(msg);
    }

    private void onSendResult(MessageResult result)
    {
        // The request is the ChatMessage built by a sender, and its rowId locates the adapter row.
        ChatMessage msg = (ChatMessage) result.getRequest();
        long rowId = msg.getRowId();

        if (result.getError() == null)
        {
            if (msg.getType() == 3)
            {
                EventTracker.reportChatPhotoSendSucceed(context);
            }

            // When the response carries a message, its text replaces the local text in both the
            // adapter row and the message object.
            if (result.getResponse() != null)
            {
                ChatMessage rsp = (ChatMessage) result.getResponse();
                messageAdapter.updateMessageStatusAndText(rowId, 0, rsp.getMessage());
                msg.setMessage(rsp.getMessage());
            }
            else
            {
                messageAdapter.updateMessageStatus(rowId, 0);
            }
        }
        else
        {
            // Code 1003 and code -1 each show their own notice, and 1001 resets the presenter and
            // shows the session dialog. Any error, listed or not, marks the row as state 2.
            int code = result.getError().getCode();

            if (code == 1003)
            {
                enqueueInfoRes(R.string.ak);
            }
            else if (code == -1)
            {
                enqueueInfoRes(R.string.ae);
            }
            else if (code == 1001)
            {
                // 登录失效
                presenter.reset(chatTarget.getUin());
                DanmuViewManager.showSessionDialog();
            }

            messageAdapter.updateMessageStatus(rowId, 2);
        }
    }

    private void onHistoryLoaded(List<ChatMessage> msgList)
    {
        for (ChatMessage msg : msgList)
        {
            // History messages in state 1 are attributed to the user and all others to the target.
            if (msg.getState() == 1)
            {
                msg.setUserInfo(selfInfo);
            }
            else
            {
                msg.setUserInfo(chatTarget);
            }
        }

        // An empty batch while messages are shown means nothing older exists. An empty batch on an
        // empty list takes the else branch and adds nothing.
        if (msgList.isEmpty() && !messageAdapter.isEmpty())
        {
            // 没有更多了
            enqueueInfoRes(R.string.in);
        }
        else
        {
            messageAdapter.addMessages(msgList, true);
            // If the batch goes before the existing rows, position msgList.size() is the row that
            // was on top. For example, 20 loaded rows select position 20, placed half a header
            // height from the top.
            int preHeight = messageList.getPullRefreshHeaderHeight() / 2;
            messageList.setSelectionFromTop(msgList.size(), preHeight);
        }

        // The refresh indicator is stopped on every path.
        if (messageList.getPullRefresh())
        {
            messageList.stopRefresh();
        }
    }

    /**
     * Runs for code 1006: clears loading and shows an error notice.
     */
    private void showMoreMenu()
    {
        hideLoading();
        enqueueErrorRes(R.string.ap);
    }

    private void handleErrorCode(int errCode)
    {
        hideLoading();

        // 1001 opens the session dialog; any other code shows the same generic notice.
        switch (errCode)
        {
            case 1001:
                DanmuViewManager.showSessionDialog();
                break;

            default:
                enqueueInfoRes(R.string.ao);
                break;
        }
    }

    private void onBlockSucceeded(long targetId)
    {
        hideLoading();
        // FavoriteManager is updated before setupButtons, so the rebuilt first button already
        // shows the unblock label.
        FavoriteManager.getInstance().add(targetId); //更新本地记录
        enqueueErrorRes(R.string.a4);
        setupButtons(chooseButtonLayout);
    }

    private void onBlockFailed(ChatEvent event)
    {
        hideLoading();

        // 1001 opens the session dialog; -1 and every other code show the same notice.
        if (event.getCode() == -1)
        {
            enqueueInfoRes(R.string.a3);
        }
        else if (event.getCode() == 1001)
        {
            DanmuViewManager.showSessionDialog();
        }
        else
        {
            enqueueInfoRes(R.string.a3);
        }
    }

    private void onUnblockSucceeded(long targetId)
    {
        hideLoading();
        FavoriteManager.getInstance().remove(targetId); //更新本地记录
        enqueueErrorRes(R.string.ll);
        setupButtons(chooseButtonLayout);
    }

    private void onUnblockFailed(ChatEvent event)
    {
        hideLoading();

        // Here -1 and all other non-1001 codes show different notices.
        if (event.getCode() == -1)
        {
            enqueueInfoRes(R.string.ae);
        }
        else if (event.getCode() == 1001)
        {
            DanmuViewManager.showSessionDialog();
        }
        else
        {
            enqueueInfoRes(R.string.lk);
        }
    }
}

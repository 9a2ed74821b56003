/*
 * Runs one channel's chat room: typed text, picked photos and expressions become outgoing
 * messages, and a per-message menu offers delete, block or resend. Each outgoing message is stored
 * with state 1 and a row id from the elapsed-real-time clock, added to the adapter and handed to a
 * ChatPresenter. The presenter reports back through a Handler whose callback dispatches on message
 * codes and updates rows by that row id. The channel and current user come from onCreateContent,
 * the user is rebuilt in onResume, and onStop saves the draft and last timestamp before destroying
 * the presenter.
 */
package com.alnoVo.DanMuKu.View.Chat;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.ChatPermissions;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.DialogHelper.ChannelActionParams;
import com.alnoVo.DanMuKu.Widget.ChooseButtonLayout;
import com.alnoVo.DanMuKu.data.chat.MessageResult;
import com.alnoVo.DanMuKu.model.ChatEvent;
import com.alnoVo.DanMuKu.ChatModel.ChatMessage;
import com.alnoVo.DanMuKu.data.chat.ChatMessageStore;
import com.alnoVo.DanMuKu.ChatModel.ChatUser;
import com.alnoVo.Model.UserInfo;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.EventTracker;
import com.garrofen.utils.EmojiUtils;
import com.garrofen.utils.TextFormatter;
import com.garrofen.utils.prefs.SharedPrefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChatRoomView extends BaseChatPanel {

	/**
	 * Assigned only in onCreateContent, either directly or from the share parameters. The title,
	 * every outgoing message's extra flags and all permission checks read it.
	 */
	private com.alnoVo.DanMuKu.data.chat.ChannelInfo channel;
	/**
	 * Built from the account store when a user is logged in and null otherwise. The send paths and
	 * permission helpers need it non-null, while onEmojiPanelClosed and canReply test it first.
	 */
	private ChatUser currentUser;
    /**
     * Non-null only when the view was opened with ChannelActionParams. Its image path is sent as a
     * photo by sendShareMessage.
     */
    private ChannelActionParams shareParams;

    /**
     * Created on the constructing thread. The presenter posts all of its results here, and onStop
     * removes whatever is still queued, including the delayed keyboard and scroll runnables.
     */
    private Handler handler;

    private ChatPresenter presenter;

	public ChatRoomView(Context context, Object object) {
		super(context, object);

        // initInputView reads channel, which only onCreateContent assigns, so the title can be
        // built here only once that has run.
        initInputView();

		showLeftButton();
        setRightIcon(R.drawable.av);
        messageList.setPullRefreshEnable(false);
        messageList.setPullLoadEnable(false);

        messageAdapter.setShowDelete(true);
        // Avatar taps need a login, since initMessageList shows the login dialog and returns false
        // otherwise. Only messages in state 0 open view 1102 with the sender's user info.
        messageAdapter.setAvatarListener(new ChatMessageAdapter.AvatarClickListener() {
            @Override
            public void onAvatarClick(ChatMessage msg) {
                if (initMessageList()) {
                    // the reserved sender id opens no profile
                    if (msg.getTargetId() != 995925L && msg.getState() == 0) {
                        DanmuViewManager.showView(1102, msg.getUserInfo());
                    }
                }
            }
        });

        // Picture choosing in the input view stays off unless the shared preference enables it.
        boolean enabled = SharedPrefs.getBoolean("danmu_channel_pic_send", false);
        inputView.setPicChooseEnabled(enabled);

        handler = new Handler(new MessageHandlerCallback());
        // The presenter is bound to the channel id and posts to handler, so the handler has to
        // exist before the presenter is created.
        presenter = new ChatPresenter(handler, channel.getId());
        presenter.start();
        presenter.loadMessages();
        String draft = presenter.getDraft();
        // A saved draft is restored with emoji spans, and the keyboard opens 800 ms later. An
        // empty or null draft leaves the input untouched.
        if (!TextUtils.isEmpty(draft)) {
            TextFormatter formatter = TextFormatter.getInstance(context);
            SpannableString text = EmojiUtils.toSpannable(context, formatter.format(draft));
            inputView.setText(text);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    inputView.showKeyboard();
                }
            }, 800);
        }
	}

    /**
     * Returns true when logged in. Otherwise it opens the login dialog and returns false, so
     * callers just stop.
     */
    private boolean initMessageList() {
        boolean enabled = true;
        if (!AccountStore.isLoggedIn(getContext())) {
            DanmuViewManager.showLoginDialog();
            enabled = false;
        }
        return enabled;
    }

	private void initInputView() {
        // The title shows the name and member count; for example, a channel named Lobby with 42
        // members gives Lobby (42). updateChannel calls this again after a count change.
        String title = String.format("%s (%d)", channel.getName(), channel.getMemberCount());
        setActionBarTitle(title);
	}

	@Override
	protected void onCreateContent(Context context, Object object) {
		// Accepts either a ChannelInfo or a ChannelActionParams, whose channel field is used. A
		// null object pops the view.
		if (object == null) {
			DanmuViewManager.popView();
		}

		if (object instanceof com.alnoVo.DanMuKu.data.chat.ChannelInfo) {
			channel = (com.alnoVo.DanMuKu.data.chat.ChannelInfo) object;
		} else if (object instanceof ChannelActionParams) {
            shareParams = (ChannelActionParams) object;
            channel = shareParams.channel;
        }

        // Without a logged-in user, currentUser stays null and the adapter gets no self id.
        UserInfo userInfo = AccountStore.getUserInfo();
		if (userInfo != null) {
			currentUser = new ChatUser();
			currentUser.setUin(AccountStore.getUin().longValue());
			currentUser.setHeadUrl(userInfo.getsHeadImg());
			currentUser.setNickname(userInfo.getNickname());

            messageAdapter.setSelfId(currentUser.getUin());
		}
	}

	@Override
	protected void setupButtons(ChooseButtonLayout choose) {

	}

    @Override
    protected void onEmojiPanelClosed() {
        super.onEmojiPanelClosed();

        // The menu actions depend on the user. With no user, only resend is offered. Otherwise
        // delete needs canDelete, block needs canBlock, and resend is left out when isRestricted
        // is true for this user and channel.
        if (currentUser == null) {
            registerMenuAction(getResString(R.string.kb), new MenuActionListener() {
                @Override
                public void onMenuAction(ChatMessage msg) {
                    retryMessage(msg);
                }
            });
        } else {
            if (openPhotoPicker()) {
                registerMenuAction(getResString(R.string.bf), new MenuActionListener() {
                    @Override
                    public void onMenuAction(ChatMessage msg) {
                        showDeleteDialog(msg);
                        EventTracker.reportChatDeleteClick(context);
                    }
                });
            }

            if (buildPopupMenu()) {
                registerMenuAction(getResString(R.string.x), new MenuActionListener() {
                    @Override
                    public void onMenuAction(ChatMessage msg) {
                        showBlockDialog(msg);
                    }
                });
            }

            if (!showMoreMenu()) {
                registerMenuAction(getResString(R.string.kb), new MenuActionListener() {
                    @Override
                    public void onMenuAction(ChatMessage msg) {
                        retryMessage(msg);
                    }
                });
            }
        }
    }

    @Override
	protected void sendMessage(String text) {
		// Type 1 is a text message. State 1 marks it pending until handleSendResult sets 0 on
		// success or 2 on failure, finding the row by the row id set below.
		ChatMessage message = new ChatMessage();
		message.setType(1);
		message.setMessage(text);
		// Timestamps are whole seconds since the epoch, narrowed to int.
		message.setTimestamp((int) (System.currentTimeMillis() / 1000));
		message.setState(1);
		message.setGroupId(1);
		message.setTargetId(currentUser.getUin());
		message.setUserInfo(currentUser);
        // The elapsed-real-time value becomes the row id that handleSendResult and message 1014
        // use to find this message's adapter row.
        message.setRowId(SystemClock.elapsedRealtime());
        message.setExtraFlags(channel.getId());

        ChatMessageStore store = ChatMessageStore.getInstance();
        // The instance returned by the store replaces the local one, so the adapter and the
        // presenter both get the stored message.
        message = store.insert(message);

		messageAdapter.addMessage(message);
        presenter.sendMessage(message);
	}

    @Override
    protected void onPhotosPicked(List list) {
        // An empty or null list sends nothing. Each path becomes its own type-3 message, and all
        // of them go to the presenter in one sendImages call.
        if (list != null && list.size() > 0) {
            List<ChatMessage> messages = new ArrayList<ChatMessage>(list.size());
            ChatMessageStore store = ChatMessageStore.getInstance();
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                ChatMessage message = new ChatMessage();
                String path = (String) iterator.next();
                message.setType(3);
                message.setMessage(path);
                message.setTimestamp((int) (System.currentTimeMillis() / 1000));
                message.setState(1);
                message.setGroupId(1);
                message.setTargetId(currentUser.getUin());
                message.setUserInfo(currentUser);
                message.setRowId(SystemClock.elapsedRealtime());
                message.setExtraFlags(channel.getId());

                message = store.insert(message);

                messageAdapter.addMessage(message);
                messages.add(message);
            }
            presenter.sendImages(messages);

            // Scrolls to the newest row 200 ms later. The count check keeps setSelection from
            // getting -1.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (messageAdapter.getCount() > 0)
                        messageList.setSelection(messageAdapter.getCount() - 1);
                }
            }, 200);
        }
    }

    @Override
    protected void onExpressionSelected(int id) {
        ChatMessage message = new ChatMessage();
        // Type 4 carries only the expression id and no text, and it goes through sendMessage like
        // text does.
        message.setType(4);
        message.setExpressionId(id);
        message.setTimestamp((int) (System.currentTimeMillis() / 1000));
        message.setState(1);
        message.setGroupId(1);
        message.setTargetId(currentUser.getUin());
        message.setUserInfo(currentUser);
        message.setRowId(SystemClock.elapsedRealtime());
        message.setExtraFlags(channel.getId());

        ChatMessageStore store = ChatMessageStore.getInstance();
        message = store.insert(message);

        messageAdapter.addMessage(message);
        presenter.sendMessage(message);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (messageAdapter.getCount() > 0)
                    messageList.setSelection(messageAdapter.getCount() - 1);
            }
        }, 200);
    }

    @Override
    protected void onMessageClicked(ChatMessage msg) {
        // Resends a message: the timestamp is refreshed and the state reset to 1, both on the
        // object and in the store, before sending.
        msg.setTimestamp((int) (System.currentTimeMillis() / 1000));
        msg.setState(1);

        ChatMessageStore store = ChatMessageStore.getInstance();
        store.update(msg);
        store.updateState(msg.getRowId(), 1);

        // Image messages (type 3) go through sendImages as a one-element list, and all others go
        // through sendMessage. Either way the message is added to the adapter again with group id
        // 1.
        if (msg.getType() == 3) {
            List list = new ArrayList(1);
            list.add(msg);
            presenter.sendImages(list);
            msg.setGroupId(1);
            messageAdapter.addMessage(msg);
            return;
        }

        presenter.sendMessage(msg);
        msg.setGroupId(1);
        messageAdapter.addMessage(msg);
    }

    private void retryMessage(ChatMessage msg) {
        // Needs a login, and nothing is retried while isRestricted is true for this user and
        // channel.
        if (!AccountStore.isLoggedIn(context)) {
            DanmuViewManager.showLoginDialog();
            return;
        }

        if (!showMoreMenu()) {
            showLoading();
            presenter.retryMessage(msg);
        }
    }

	private void showDeleteDialog(final ChatMessage message) {
		// Deletion runs only from the dialog's confirm listener. The loading indicator stays up
		// until a handler message such as 1005, 1006 or 1009 hides it.
		DanmuViewManager.showDialog("", getResString(R.string.am),
				getResString(R.string.a8), getResString(R.string.bf), null,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showLoading();
						presenter.deleteMessage(message);
					}
				}, false);
	}

    private void showBlockDialog(final ChatMessage message) {
		// Blocks the user whose id is the message's target id. As with delete, the loading
		// indicator shows until a handler result hides it.
		DanmuViewManager.showDialog("", getResString(R.string.al),
				getResString(R.string.a8), getResString(R.string.u), null,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showLoading();
						presenter.blockUser(message.getTargetId());
					}
				}, false);
	}

    /**
     * Own messages and the reserved sender id cannot be replied to. A null currentUser only skips
     * the own-message test.
     */
    protected boolean canReply(ChatMessage msg) {
        boolean can = true;
        if ((currentUser != null && msg.getTargetId() == currentUser.getUin()) || msg.getTargetId() == 995925L) {
            can = false;
        }
        return can;
    }

    /**
     * These three helpers return the ChatPermissions answers isRestricted, canDelete and canBlock
     * for the current user in this channel. Each one needs currentUser non-null.
     */
    private boolean showMoreMenu() {
        return ChatPermissions.getInstance().isRestricted(currentUser.getUin(), channel.getId());
    }

    private boolean openPhotoPicker() {
        return ChatPermissions.getInstance().canDelete(currentUser.getUin(), channel.getId());
    }

    private boolean buildPopupMenu() {
        return ChatPermissions.getInstance().canBlock(currentUser.getUin(), channel.getId());
    }

    @Override
    protected void onIconClick() {
        EventTracker.reportChatInfoClick(context);
        DanmuViewManager.showView(1104, channel);
    }

    @Override
	public void onPause() {
		super.onPause();
        presenter.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
        // Rebuilds the user on each resume, so a login that happened while paused takes effect. It
        // then re-registers the message menu through onEmojiPanelClosed.
        UserInfo userInfo = AccountStore.getUserInfo();
        if (userInfo != null) {
            currentUser = new ChatUser();
            currentUser.setUin(AccountStore.getUin().longValue());
            currentUser.setHeadUrl(userInfo.getsHeadImg());
            currentUser.setNickname(userInfo.getNickname());
            messageAdapter.setSelfId(currentUser.getUin());
            onEmojiPanelClosed();
        }
	}

    @Override
    public void onStop() {
        super.onStop();

        // The timestamp of the last adapter row is handed to the presenter. An empty adapter saves
        // nothing.
        if (!messageAdapter.isEmpty()) {
            ChatMessage last = (ChatMessage) messageAdapter.getItem(messageAdapter.getCount() - 1);
            presenter.saveLastTimestamp(last.getTimestamp());
        }

        String draft = inputView.getEditTextStr();
        // Empty input clears any previously saved draft, so a sent or cleared draft does not come
        // back.
        if (!TextUtils.isEmpty(draft)) {
            presenter.saveDraft(draft);
        } else {
            presenter.saveDraft("");
        }

        // Queued results and delayed runnables are dropped before the presenter is destroyed, so
        // none of them runs against a stopped view.
        handler.removeCallbacksAndMessages(null);
        presenter.destroy();
    }

    @Override
    protected int getMaxPhotoCount() {
        return 1;
    }

    /**
     * Runs for handler message 1008. A non-empty list is added to the adapter and scrolled to its
     * end, and any pending share image is sent afterwards whether or not the list had rows.
     */
    private void onImagesChosen(List list) {
        if (list != null && list.size() > 0) {
            messageAdapter.addMessages(list, true);
            messageList.setSelection(messageAdapter.getCount() - 1);
        }
        sendShareMessage();
    }

    private void sendShareMessage() {
        if (shareParams != null) {
            List chooses = new ArrayList(1);
            chooses.add(shareParams.imagePath);
            onPhotosPicked(chooses);
            // Sent once: the room shown again from its tag's data is the channel's room.
            DanmuViewManager.sDataTable.put(getTag(), channel);
        }
    }

    /**
     * The request is the message that was sent, and its row id finds the adapter row. Success sets
     * state 0, taking the server's text when a response is present. Failure sets state 2 after a
     * code-specific notice: code 1003 shows R.string.ak, -1 shows R.string.ae, 1001 opens the
     * session dialog, and other codes show nothing extra.
     */
    private void handleSendResult(MessageResult result) {
        ChatMessage msg = (ChatMessage) result.getRequest();
        long rowId = msg.getRowId();
        if (result.getError() == null) {
            if (msg.getType() == 3) {
                EventTracker.reportChatPhotoSendSucceed(context);
            }
            if (shareParams != null && !TextUtils.isEmpty(shareParams.imagePath)) {
                EventTracker.reportCaptureShareChatIdSucceed(context);
            }
            if (result.getResponse() != null) {
                ChatMessage message = (ChatMessage) result.getResponse();
                messageAdapter.updateMessageStatusAndText(rowId, 0, message.getMessage());
            } else {
                messageAdapter.updateMessageStatus(rowId, 0);
            }
        } else {
            int code = result.getError().getCode();
            if (code == 1003) {
                enqueueInfoRes(R.string.ak);
            } else if (code == -1) {
                enqueueInfoRes(R.string.ae);
            } else if (code == 1001) {
                DanmuViewManager.showSessionDialog();
            }
            messageAdapter.updateMessageStatus(rowId, 2);
        }
    }

    /**
     * Handles message 1006. Code 1001 opens the session dialog, and any other code shows the
     * R.string.ao notice.
     */
    private void handleError(int result) {
        hideLoading();
        if (result == 1001) {
            DanmuViewManager.showSessionDialog();
        } else {
            enqueueInfoRes(R.string.ao);
        }
    }

    /**
     * Only the member count is copied from the fresh channel; for example, a count of 43 retitles
     * the room Name (43). A null channel changes nothing.
     */
    private void updateChannel(com.alnoVo.DanMuKu.data.chat.ChannelInfo channel) {
        if (channel != null) {
            this.channel.setMemberCount(channel.getMemberCount());
            initInputView();
        }
    }

    /**
     * Handles message 1009. The row whose id equals the message's channel id is removed, the
     * loading indicator is hidden, and a notice is shown and reported.
     */
    private void onSendFailed(ChatMessage message) {
        messageAdapter.removeMessage(message.getChannelId());
        hideLoading();
        enqueueErrorRes(R.string.bh);
        EventTracker.reportChatDeleteSucceed(context);
    }

    /**
     * Messages 1010, 1012 and 1013 each hide the loading indicator and show one fixed notice. The
     * event passed with 1013 is not read.
     */
    private void onNotAllowed() {
        hideLoading();
        enqueueInfoRes(R.string.bg);
    }

    private void onForbidden() {
        hideLoading();
        enqueueErrorRes(R.string.w);
    }

    private void onKicked(ChatEvent event) {
        hideLoading();
        enqueueInfoRes(R.string.v);
    }

    private class MessageHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // True is returned for every code, including unknown ones, so each message counts as
            // handled here.
            switch (msg.what) {
            case 1000:
                ChatMessage message = (ChatMessage) msg.obj;

                messageAdapter.addMessage(message);
                // The list jumps to a received message only when the count exceeds the last
                // visible position by exactly one. For example, count 10 with position 9 scrolls,
                // while position 5 leaves the user's place alone.
                if (messageList != null && (messageAdapter.getCount()
                        - messageList.getLastVisiblePosition() == 1)) {
                    messageList.setSelection(messageAdapter.getCount() - 1);
                }
                break;
            case 1006:
                handleError((Integer) msg.obj);
                break;
            case 1001:
                MessageResult result = (MessageResult) msg.obj;
                handleSendResult(result);
                break;
            case 1005:
                hideLoading();
                enqueueErrorRes(R.string.ap);
                break;
            case 1007:
                com.alnoVo.DanMuKu.data.chat.ChannelInfo channel = (com.alnoVo.DanMuKu.data.chat.ChannelInfo) msg.obj;
                updateChannel(channel);
                break;
            case 1008:
                List chooses = (List) msg.obj;
                onImagesChosen(chooses);
                break;
            case 1009:
                ChatMessage message1 = (ChatMessage) msg.obj;
                onSendFailed(message1);
                break;
            case 1010:
                onNotAllowed();
                break;
            case 1011:
                // Message 1011 carries the id of a row to remove.
                long channelId = ((Long) msg.obj).longValue();
                messageAdapter.removeMessage(channelId);
                break;
            case 1012:
                onForbidden();
                break;
            case 1013:
                onKicked((ChatEvent) msg.obj);
                break;
            case 1014:
                // Message 1014 gives the row found by its row id the id held in its channel id
                // field.
                ChatMessage update = (ChatMessage) msg.obj;
                messageAdapter.updateMessageId(update.getRowId(), update.getChannelId());
                break;
            default:
                break;
            }
            return true;
        }
    }

}

/*
 * Backs a chat list view by keeping messages in display order and binding each row to one of two
 * layouts, chosen by whether the sender's uin equals selfId. Every change to the list also updates
 * the time-header positions, a uin-to-user map and a map of group-id-1 messages keyed by row id.
 * Status updates arrive later by row id and affect only messages still in that map. Avatar and
 * state-view clicks read the row position stored in the view's tag during binding.
 */
package com.alnoVo.DanMuKu.View.Chat;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.ChatModel.ChatMessage;
import com.alnoVo.DanMuKu.ChatModel.ChatUser;
import com.alnoVo.DanMuKu.Main.ChatPermissions;
import com.alnoVo.DanMuKu.Widget.EmojiIcons;
import com.garrofen.utils.EmojiUtils;
import com.garrofen.utils.ImageLoader;
import com.garrofen.utils.TextFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMessageAdapter extends BaseAdapter {

	/**
	 * An entry is dropped by the first status update for its row id, so later updates for that row
	 * id do nothing.
	 */
	private Map pendingMessages;

	/**
	 * Rows take their name and avatar from here rather than from their own message, so the user
	 * info of the latest message from a uin wins.
	 */
	private Map userInfoMap;

	private ImageLoader imageLoader;

	private long selfId;

	private List messages;

	/**
	 * Keys are indices into messages, so any insert or removal before a key requires a rebuild.
	 */
	private SparseBooleanArray timeSeparators;

	private boolean showDelete = false;

	private RetryListener retryListener;

	private AvatarClickListener avatarListener;

	private View.OnClickListener retryClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (retryListener != null) {
				// The tag is the position written in bindViewHolder; the message leaves the list
				// before the listener gets it, and separators are rebuilt because later positions
				// shift down by one.
				int pos = (Integer) v.getTag();
				ChatMessage message = (ChatMessage) messages.remove(pos);
				retryListener.onRetry(message);
				updateTimeSeparators();
			}
		}

	};

	private View.OnClickListener avatarClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (avatarListener != null) {
				int pos = (Integer) v.getTag();
				ChatMessage message = (ChatMessage) messages.get(pos);
				avatarListener.onAvatarClick(message);
			}
		}

	};

	public static interface RetryListener {

		public void onRetry(ChatMessage message);

	}

	public static interface AvatarClickListener {

		public void onAvatarClick(ChatMessage message);

	}

	static class ViewHolder {
		TextView timeView;
		TextView nameView;
		ImageView selectedIcon;
		ImageView avatarView;
		TextView contentText;
		ImageView imageContent;
		ImageView statusIcon;
		MessageStateView stateView;
	}

	public ChatMessageAdapter() {
		imageLoader = ImageLoader.getInstance();
		messages = new ArrayList();
		timeSeparators = new SparseBooleanArray();
		pendingMessages = new HashMap();
		userInfoMap = new HashMap();
	}

	/**
	 * History goes to the front and shifts every existing position, so the separators and the user
	 * map are rebuilt rather than patched.
	 */
	public void addMessages(List messages, boolean isHistory) {
		if (isHistory) {
			this.messages.addAll(0, messages);
		} else {
			this.messages.addAll(messages);
		}

		for (int i = 0; i < messages.size(); i++) {
			ChatMessage message = (ChatMessage) messages.get(i);
			// 1: still being sent
			if (message.getGroupId() == 1) {
				pendingMessages.put(message.getRowId(), message);
			}
		}

		updateTimeSeparators();
		updateUserInfoMap();
		notifyDataSetChanged();
	}

	/**
	 * A header starts when a message is more than 300 seconds after the last header's message, not
	 * the previous message. Example: timestamps 1000, 1200, 1400 give headers at 0 (1000 from the
	 * start value 0) and 2 (1400 − 1000 = 400), but not at 1 (200).
	 */
	private void updateTimeSeparators() {
		timeSeparators.clear();
		int lastTimestamp = 0;
		for (int i = 0; i < messages.size(); i++) {
			ChatMessage message = (ChatMessage) messages.get(i);
			if ((message.getTimestamp() - lastTimestamp) > (5 * 60)) {
				timeSeparators.append(i, true);
				lastTimestamp = message.getTimestamp();
			}
		}
	}

	public void setSelfId(long uid) {
		this.selfId = uid;
		notifyDataSetChanged();
	}

	/**
	 * Messages without user info are skipped.
	 */
	private void updateUserInfoMap() {
		userInfoMap.clear();
		for (int i = 0; i < messages.size(); i++) {
			ChatUser userInfo = ((ChatMessage) messages.get(i)).getUserInfo();
			if (userInfo != null) {
				userInfoMap.put(userInfo.getUin(), userInfo);
			}
		}
	}

	/**
	 * A row id that is not in the map is ignored without a refresh.
	 */
	public void updateMessageStatus(long rowId, int status) {
		ChatMessage message = (ChatMessage) pendingMessages.remove(rowId);
		if (message != null) {
			message.setGroupId(status);
			notifyDataSetChanged();
		}
	}

	public void updateMessageStatusAndText(long rowId, int status,
			String messageText) {
		ChatMessage message = (ChatMessage) pendingMessages.remove(rowId);
		if (message != null) {
			message.setMessage(messageText);
			message.setGroupId(status);
			notifyDataSetChanged();
		}
	}

	public void addMessage(ChatMessage message) {
		messages.add(message);

		// Patches instead of rebuilding, using the same rule against the message at the last
		// header; the first message of an empty list always gets a header.
		if (timeSeparators.size() > 0) {
			int lastKey = timeSeparators.keyAt(timeSeparators.size() - 1);
			ChatMessage lastMessage = (ChatMessage) messages.get(lastKey);
			if ((message.getTimestamp() - lastMessage.getTimestamp()) > (5 * 60)) {
				timeSeparators.append((messages.size() - 1), true);
			}
		} else {
			timeSeparators.append(0, true);
		}

		// Dereferenced without a null check, so a message passed here must carry user info.
		ChatUser user = message.getUserInfo();
		userInfoMap.put(user.getUin(), user);

		if (message.getGroupId() == 1) {
			pendingMessages.put(message.getRowId(), message);
		}
		notifyDataSetChanged();
	}

	/**
	 * Only the first match is removed; separators are rebuilt because later positions shift.
	 */
	public void removeMessage(long channelId) {
		for (int i = 0; i < messages.size(); i++) {
			if (((ChatMessage) messages.get(i)).getChannelId() == channelId) {
				messages.remove(i);
				updateTimeSeparators();
				notifyDataSetChanged();
				break;
			}
		}
	}

	public void updateMessageId(long rowId, long channelId) {
		for (int i = 0; i < messages.size(); i++) {
			if (((ChatMessage) messages.get(i)).getRowId() == rowId) {
				((ChatMessage) messages.get(i)).setChannelId(channelId);
				break;
			}
		}
	}

	public void setShowDelete(boolean showDelete) {
		this.showDelete = showDelete;
	}

	public void setAvatarListener(AvatarClickListener listener) {
		this.avatarListener = listener;
	}

	@Override
	public int getItemViewType(int position) {
		ChatMessage message = (ChatMessage) messages.get(position);
		ChatUser user = message.getUserInfo();
		// Own messages get type 1 and all others type 0; getViewTypeCount must stay 2 so the list
		// recycles a view only into a row of the same type.
		if (user != null && user.getUin() == selfId) {
			return 1;
		}
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			if (getItemViewType(position) == 0) {
				view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.a4, parent, false);
			} else {
				view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.a5, parent, false);
			}

			ViewHolder holder = new ViewHolder();
			holder.timeView = (TextView) view.findViewById(R.id.ef);
			holder.nameView = (TextView) view.findViewById(R.id.ei);
			holder.selectedIcon = (ImageView) view.findViewById(R.id.ej);
			holder.avatarView = (ImageView) view.findViewById(R.id.eg);
			holder.contentText = (TextView) view.findViewById(R.id.el);
			holder.imageContent = (ImageView) view.findViewById(R.id.en);
			holder.statusIcon = (ImageView) view.findViewById(R.id.em);
			holder.stateView = (MessageStateView) view.findViewById(R.id.eo);
			holder.avatarView.setOnClickListener(avatarClickListener);
			// Null-checked because a layout need not contain this view.
			if (holder.stateView != null) {
				holder.stateView.setOnClickListener(retryClickListener);
			}

			view.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) view.getTag();
		bindViewHolder(holder, position, parent.getContext());
		return view;
	}

	private void bindViewHolder(ViewHolder holder, int position, Context context) {
		ChatMessage message = (ChatMessage) messages.get(position);

		// Refreshed on every bind because a recycled view may have served another position.
		holder.avatarView.setTag(position);

		// Each handled type sets all three content views' visibility, since a recycled row keeps
		// whatever the previous message left visible.
		switch (message.getType()) {
			// text
			case 1:
				SpannableString content = EmojiUtils.replaceEmoji(context,
						TextFormatter.getInstance(context).format(message.getMessage()));
				holder.contentText.setText(content);
				holder.contentText.setVisibility(View.VISIBLE);
				holder.imageContent.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.GONE);
				break;

			// image
			case 3:
				String imageUrl = ChatFormatter.formatContent(message.getMessage(), message.getImageWidth(), message.getImageHeight());
				imageLoader.displayImage(imageUrl, holder.imageContent, R.drawable.y);

				holder.contentText.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.GONE);
				holder.imageContent.setVisibility(View.VISIBLE);
				break;

			// expression
			case 4:
				holder.statusIcon.setVisibility(View.VISIBLE);
				holder.contentText.setVisibility(View.GONE);
				holder.imageContent.setVisibility(View.GONE);

				// -1 means no icon for this id, so the placeholder drawable is shown.
				int resId = EmojiIcons.iconForIndex(message.getExpressionId());
				if (resId != -1) {
					holder.statusIcon.setImageResource(resId);
				} else {
					holder.statusIcon.setImageResource(R.drawable.y);
				}

				break;
			default:
				break;
		}

		ChatUser user = message.getUserInfo();
		if (user != null) {
			if (message.getUserInfo().getUin() == 995925L) {
				holder.nameView.setText(R.string.pn);
				holder.avatarView.setImageResource(R.drawable.a1);
			} else {
				user = (ChatUser) userInfoMap.get(user.getUin());
				if (user != null) {
					holder.nameView.setText(user.getNickname());

					String url = user.getHeadUrl();
					// A null or empty url clears any recycled avatar image and shows a background
					// drawable instead.
					if (TextUtils.isEmpty(url)) {
						holder.avatarView.setImageDrawable(null);
						holder.avatarView.setBackgroundResource(R.drawable.a3);
					} else {
						imageLoader.displayAvatar(url, holder.avatarView,
								R.drawable.x);
					}
				}
			}

			// The selection icon appears only in delete mode and when ChatPermissions reports
			// manager status for this uin and the message's extra flags.
			if (showDelete && ChatPermissions.getInstance().isManager(user.getUin(), message.getExtraFlags())) {
				holder.selectedIcon.setVisibility(View.VISIBLE);
			} else {
				holder.selectedIcon.setVisibility(View.GONE);
			}
		}

		if (timeSeparators.get(position, false)) {
			holder.timeView.setVisibility(View.VISIBLE);
			holder.timeView.setText(ChatFormatter.formatTime(message
					.getTimestampMillis()));
		} else {
			holder.timeView.setVisibility(View.GONE);
		}

		if (holder.stateView != null) {
			// The tag gives the retry click its position; only a failed message leaves the view
			// clickable, so retries fire only for failures.
			holder.stateView.setTag(position);
			// 2: sending failed, 1: still being sent
			if (message.getGroupId() == 2) {
				holder.stateView.setClickable(true);
				holder.stateView.showError();
			} else if (message.getGroupId() == 1) {
				holder.stateView.setClickable(false);
				holder.stateView.showLoading();
			} else {
				holder.stateView.setClickable(false);
				holder.stateView.hide();
			}
		}
	}

	public void setRetryListener(RetryListener listener) {
		retryListener = listener;
	}

}

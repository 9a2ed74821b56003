/*
 * Shows comment notifications as list rows with an avatar, a nickname, a shortened comment preview
 * (prefixed when the post has images), display text, a time and a read or unread background.
 * setItems replaces the list, addItems appends to it, and getLastItemId gives the paging cursor,
 * so this adapter has the same contract as the compact one with an extra subtitle line. Rows are
 * reused through a PhotoViewHolder kept in the view tag.
 */
package com.alnoVo.DanMuKu.View.Notification;

import android.content.Context;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.notice.NotificationMessage;
import com.garrofen.utils.EmojiUtils;
import com.garrofen.utils.ImageLoader;
import com.garrofen.utils.TextFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class NotificationAdapter extends BaseAdapter {
	private List items = new ArrayList();
	private ImageLoader imageLoader = ImageLoader.getInstance();

	public void setItems(List responseItems) {
		items.clear();
		items.addAll(responseItems);
		notifyDataSetChanged();
	}

	public void addItems(List followingItems) {
		items.addAll(followingItems);
		notifyDataSetChanged();
	}

	public long getLastItemId() {
		if (items.size() > 0) {
			return ((NotificationMessage) items.get(items.size() - 1))
					.getNotifyId();
		}
		return -1;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row creates and tags its holder; a recycled row reads the holder back from its
		// tag.
		PhotoViewHolder holder = null;

		if (convertView == null) {
			holder = new PhotoViewHolder();
			convertView = View.inflate(parent.getContext(),
					R.layout.br, null);
			holder.image = (ImageView) convertView
					.findViewById(R.id.dk);
			holder.title = (TextView) convertView.findViewById(R.id.dm);
			holder.subtitle = (TextView) convertView.findViewById(R.id.ly);
			holder.time = (TextView) convertView.findViewById(R.id.lz);
			holder.count = (TextView) convertView.findViewById(R.id.m0);
			convertView.setTag(holder);
		} else {
			holder = (PhotoViewHolder) convertView.getTag();
		}

		NotificationMessage item = (NotificationMessage) items.get(position);

		if (item != null) {

			imageLoader.displayImage(item.getUserInfo().getHeadUrl(),holder.image, R.drawable.a3);
			holder.title.setText(item.getUserInfo().getNickname());
			Context context = parent.getContext();
			// The comment is formatted first and then shortened to a width of 50 by truncateText,
			// before emoji parsing turns it into spans.
			final String subtitle = truncateText(TextFormatter.getInstance(context).format(
					item.getCommentText()), 50);
			SpannableString subtitleSp = EmojiUtils.parseEmoji(context, subtitle);
			// A comment with a picture gets a "[Photo]" prefix ahead of the truncated content. The shown
			// text can therefore be longer than the truncation limit.
			if (item.getPost().getImageCount() > 0) {
				SpannableString attachSp = EmojiUtils.parseEmoji(context, "[Photo]"
						+ subtitle);
				holder.subtitle.setText(attachSp);
			} else {
				holder.subtitle.setText(subtitleSp);
			}
			final SpannableString time = EmojiUtils.parseEmoji(context,
					TextFormatter.getInstance(context).format(item.getDisplayText(context)));
			// As in the compact adapter, the field named time shows the display text and count
			// shows the formatted timestamp.
			holder.time.setText(time);
			holder.count.setText(TimeFormatter.formatTime(item.getTime()));
			if (item.isRead()) {
				convertView.setBackgroundResource(R.color.ac);
			} else {
				convertView.setBackgroundResource(R.color.ah);
			}
		}
		return convertView;
	}

	/**
	 * Shortens text to a width budget in which each emoji match counts as 4 and every other
	 * character counts as 1, and appends "..." when it cuts. If the budget runs out at an emoji,
	 * the cut falls at the end of the previous emoji, so the plain text in between is dropped too.
	 * For example, with length 50, 30 plain characters, one emoji and then 30 more plain
	 * characters: width becomes 34 at the emoji, and the remaining 30 characters push it past 50.
	 * The cut is therefore at end + 16, which keeps the emoji and 16 of the trailing characters.
	 * Text whose raw length is at most the limit is returned unchanged.
	 */
	private String truncateText(String text, int length) {
		if (text.length() > length) {
			Matcher m = EmojiUtils.EMOJI_PATTERN.matcher(text);

			int start, end = 0, width = 0; // 裁剪的字符长度
			while (m.find()) {
				start = m.start();
				width += (start - end) + 4;
				if (width >= length) {
					break;
				}

				end = m.end();
			}

			// end has not moved past the emoji that exceeded the budget, so the cut keeps only
			// whole segments that fit.
			if (width >= length) {
				text = text.substring(0, end) + "...";
			} else if (text.length() + width - end >= length) {
				// The space left in the budget after the last counted emoji decides how many
				// trailing plain characters are kept.
				int index = end + length - width;
				text = text.substring(0, index) + "...";
			}
		}

		return text;
	}

	static class PhotoViewHolder {
		ImageView image;
		TextView title;
		TextView subtitle;
		TextView time;
		TextView count;
	}
}

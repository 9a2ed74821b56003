/*
 * Shows notification messages as list rows with an avatar, a nickname, formatted display text, a
 * time and a background that marks read versus unread. setItems replaces the whole list and
 * addItems appends to it; each then tells the list to redraw. getLastItemId gives the controller
 * the paging cursor. Rows are inflated once and then reused, with a CompactViewHolder kept in the
 * row's tag so views are not looked up again on every bind.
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

public class CompactNotificationAdapter extends BaseAdapter {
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

	/**
	 * Returns the notify id of the last loaded item, which callers pass as the cursor for the next
	 * page; returns -1 when the list is empty.
	 */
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

	/**
	 * The id is just the position, so it changes for the same message whenever setItems replaces
	 * the list.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a newly inflated row gets a holder; a recycled convertView already carries one in
		// its tag, which the cast below relies on.
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(),
					R.layout.bs, null);
			CompactViewHolder holder = new CompactViewHolder();
			holder.image = (ImageView) convertView
					.findViewById(R.id.dk);
			holder.title = (TextView) convertView.findViewById(R.id.dm);
			holder.divider = convertView.findViewById(R.id.jj);
			holder.time = (TextView) convertView.findViewById(R.id.lz);
			holder.count = (TextView) convertView.findViewById(R.id.m0);
			convertView.setTag(holder);
		}

		CompactViewHolder holder = (CompactViewHolder) convertView.getTag();

		NotificationMessage item = (NotificationMessage) items.get(position);

		// A null item leaves a recycled row showing whatever it was last bound to.
		if (item != null) {

			imageLoader.displayImage(item.getUserInfo().getHeadUrl(),holder.image, R.drawable.a3);
			holder.title.setText(item.getUserInfo().getNickname());
			Context context = parent.getContext();
			// The field named time gets the display text, after TextFormatter and then emoji
			// parsing; the field named count gets the formatted timestamp.
			final SpannableString time = EmojiUtils.parseEmoji(context,
					TextFormatter.getInstance(context).format(item.getDisplayText(context)));
			holder.time.setText(time);
			holder.count.setText(TimeFormatter.formatTime(item.getTime()));
			// Both branches set the background, because a recycled row may still carry the other
			// read state.
			if (item.isRead()) {
				convertView.setBackgroundResource(R.color.ac);
			} else {
				convertView.setBackgroundResource(R.color.ah);
			}
		}
		return convertView;
	}

	static class CompactViewHolder {
		ImageView image;
		TextView title;
		View divider;
		TextView time;
		TextView count;
	}
}

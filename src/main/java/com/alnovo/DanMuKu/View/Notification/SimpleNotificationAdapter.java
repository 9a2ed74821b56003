/*
 * Shows notification messages as simpler list rows that bind the raw comment text, a formatted
 * time and a read or unread background. The list contract matches the other adapters: setItems
 * replaces the list, addItems appends to it, each redraws the list, and getLastItemId supplies the
 * paging cursor. Rows are reused through a SimpleViewHolder stored in the view tag.
 */
package com.alnoVo.DanMuKu.View.Notification;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.notice.NotificationMessage;
import com.garrofen.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SimpleNotificationAdapter extends BaseAdapter {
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
	 * Returns the last item's notify id as the next-page cursor, or -1 when nothing is loaded.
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

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift when setItems replaces the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A holder is created only for a newly inflated row; recycled rows are expected to carry
		// one already.
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(),
					R.layout.bt, null);
			SimpleViewHolder holder = new SimpleViewHolder();
			holder.image = (ImageView) convertView
					.findViewById(R.id.dk);
			holder.title = (TextView) convertView.findViewById(R.id.dm);
			holder.action = (TextView) convertView.findViewById(R.id.m1);
			holder.time = (TextView) convertView.findViewById(R.id.m0);
			convertView.setTag(holder);
		}

		SimpleViewHolder holder = (SimpleViewHolder) convertView.getTag();

		NotificationMessage item = (NotificationMessage) items.get(position);

		if (item != null) {
			// The comment text goes in as it is, without the formatting, truncation or emoji
			// parsing that NotificationAdapter applies.
			holder.action.setText(item.getCommentText());
			holder.time.setText(TimeFormatter.formatTime(item.getTime()));
			// Both branches set the background so that a recycled row never keeps the other item's
			// read colour.
			if (item.isRead()) {
				convertView.setBackgroundResource(R.color.ac);
			} else {
				convertView.setBackgroundResource(R.color.ah);
			}
		}
		return convertView;
	}

	static class SimpleViewHolder {
		ImageView image;
		TextView title;
		TextView action;
		TextView time;
	}
}

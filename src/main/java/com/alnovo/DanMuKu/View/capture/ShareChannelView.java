/*
 * Lists the chat channels from MediaManager so a captured image can be shared to one of them. The
 * constructor argument is kept as the image path, and the list is filled once from getChannels.
 * Tapping a row opens a confirm dialog. Confirming reports the click, returns to view 1001, shows
 * view 1100, then shows view 1101 with a ChannelActionParams holding the channel and path. Back
 * and the action bar back both open a dialog whose confirm pops this view.
 */
package com.alnoVo.DanMuKu.View.capture;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.DialogHelper.ChannelActionParams;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.DanMuKu.data.chat.ChannelInfo;
import com.alnoVo.DanMuKu.data.chat.MediaManager;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.Widget.ExListView.ExListView;
import com.garrofen.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ShareChannelView extends BaseMiddleView implements AdapterView.OnItemClickListener {
	
	private ChannelAdapter listAdapter;
	private ExListView listView;
	/**
	 * The constructor argument cast to String and passed on as imagePath.
	 */
	private String sourceId; 
	
	public ShareChannelView(Context context, Object source) {
		super(context, source);
		sourceId = (String) source;
		
		addContentLayout(R.layout.ac);
		setActionBarTitle(getResString(R.string.kw));
		showLeftButton();
		hideRightButtons();
		
		listView = (ExListView) findViewById(R.id.fk);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		listView.setOnItemClickListener(this);
		listAdapter = new ChannelAdapter();
		listView.setAdapter(listAdapter);
		
		// getChannels must not return null here, because addAll throws NullPointerException on a
		// null list.
		listAdapter.setItems(MediaManager.getInstance().getChannels());
	}

	@Override
	protected void onBack() {
		onClickBack();
	}

	@Override
	protected void onClickBack() {
		DanmuViewManager.showDialog("", getResString(R.string.a9),
				getResString(R.string.a8), getResString(R.string.pc), null,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						DanmuViewManager.popView();
					}
				}, false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads the row from the parent's adapter rather than from listAdapter directly.
		ChannelInfo channelInfo = (ChannelInfo) parent.getAdapter().getItem(position);
		showConfirm(channelInfo);
	}

	static class ChannelAdapter extends BaseAdapter {

		private List items = new ArrayList();

		public void setItems(List list) {

			items.clear();
			// Copies the elements, so later changes to the source list do not reach the adapter
			// until setItems is called again.
			items.addAll(list);
			notifyDataSetChanged();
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
		public View getView(int position, View contentView, ViewGroup parent) {

			// Reuses a recycled row when one is given. The icon and name are always reset so a
			// reused row never shows the previous channel.
			if (contentView == null) { 
				contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cl, parent, false);
			}  
			
			ImageView icon = (ImageView) contentView.findViewById(R.id.oe);
			TextView nameText = (TextView) contentView.findViewById(R.id.of); 
			
			ChannelInfo channelInfo = (ChannelInfo) items.get(position);

			// 显示频道图标
			if (TextUtils.isEmpty(channelInfo.getIconUrl())) {
				icon.setImageResource(R.drawable.a3);
			} else { 
				ImageLoader.getInstance().display(channelInfo.getIconUrl(), icon, R.drawable.x);
			} 
			nameText.setText(channelInfo.getName());
			
			return contentView;
		}
	}

	private void showConfirm(final ChannelInfo channel) {
		DanmuViewManager.showDialog("",
				getResString(R.string.kv) + channel.getName(),
				getResString(R.string.a8), getResString(R.string.ix), null,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						EventTracker.reportCaptureShareChatIdClick(context);
						// The order matters: view 1101 is shown last, so it ends up on top of 1100
						// after the stack returns to 1001.
						DanmuViewManager.backToView(1001);
						DanmuViewManager.showView(1100);
						ChannelActionParams params = new ChannelActionParams();
						params.channel = channel;
						params.imagePath = sourceId;
						
						DanmuViewManager.showView(1101, params);
					}
				}, false);
		// Reported when the dialog opens, before any choice; the confirm click is reported
		// separately.
		EventTracker.reportCaptureShareChatId(context);
	}
	
}

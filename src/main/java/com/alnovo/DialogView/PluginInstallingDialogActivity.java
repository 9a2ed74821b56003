/*
 * Runs a waiting screen for a plugin install that the back key cannot close. onCreate parses a
 * PluginInfo from the intent and starts its DownloadTask, while a Timer-driven Handler animates
 * dots. downloadReceiver accepts download-change broadcasts whose name extra matches markName and
 * moves the screen to a finished or failed state, which reveals the close and cancel buttons.
 * During the wait the screen either shows a grid of AppItems from ConfigManager, where a tapped
 * item is replaced after a delay, or preloads an interstitial that may be shown before the
 * activity finishes.
 */
package com.alnoVo.DialogView;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.InvalidProtocolBufferException;
import com.proto.model.AppListProto.AppItem;
import com.proto.model.PluginProto.PluginInfo;
import com.xmodlite.R;
import com.alnoVo.Utils.FbAdSwitch;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.ad.ConfigManager;
import com.alnoVo.ad.ExternAdManager;
import com.alnoVo.download.DownloadTask;
import com.alnoVo.Utils.ReceiverUtils;
import com.garrofen.utils.ImageLoader;
import com.garrofen.utils.LinkOpener;
import com.garrofen.utils.log.Logger;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PluginInstallingDialogActivity extends Activity implements View.OnClickListener {
	Context hostContext;
	View listPanel;
	View emptyPanel;
	GridView appGrid;
	PluginAdapter adapter;
	View closeButton;

	TextView titleText;
	TextView subtitleText;
	TextView progressDotsLeft;
	TextView progressDotsRight;
	View cancelButton;

	Timer dotsTimer;

	private String markName;

	/**
	 * resumed is true between onStart and onStop; finishOnResume makes the next onStart finish the
	 * activity after an interstitial has been shown over it.
	 */
	private boolean resumed = false;
	private boolean finishOnResume = false;

	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Broadcasts for other downloads are dropped by comparing the name extra with
			// markName; if the intent carried no mark name, markName stays null and every
			// broadcast is dropped.
			String name = intent.getExtras().getString("name");
			if ((name == null) || (!name.equals(markName))) {
				return;
			}

			// State 1 means finished, state 0 is ignored, and any other value is treated as a
			// failure.
			if (intent.getExtras().getInt("state") == 1) {

				onInstallFinished();
			} else if (intent.getExtras().getInt("state") != 0) {

				onInstallFailed();
			}
		}
	};

	private int dotCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.w);
		hostContext = PluginInstallingDialogActivity.this;

		// initViews must run before initData and startDotsAnimation because both touch the views;
		// the receiver is registered before the download starts so it can receive that download's
		// broadcasts.
		initViews();
		initData();
		registerDownloadReceiver();
		startDotsAnimation();

		handleSoftwareObject();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// resumed is set in onStart despite its name; if an interstitial was shown, returning to
		// this activity finishes it.
		resumed = true;

		if (finishOnResume) {
			finish();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		resumed = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dotsTimer != null) {
			dotsTimer.cancel();
			dotsTimer = null;
		}
		// Pending dot updates are removed so the handler stops touching views after destruction;
		// unregisterReceiver is wrapped because it throws for a receiver that is not registered.
		dotsHandler.removeMessages(0);
		ExternAdManager.getInstance().removeAd("FB_Detail_Mod_Installed");
		try {
			unregisterReceiver(downloadReceiver);
		} catch (Exception e) {

		}
	}

	private void initViews() {

		emptyPanel = findViewById(R.id.d5);
		cancelButton = findViewById(R.id.d8);

		subtitleText = (TextView) findViewById(R.id.d6);
		listPanel = findViewById(R.id.d9);
		closeButton = findViewById(R.id.db);
		titleText = (TextView) findViewById(R.id.d_);
		progressDotsLeft = (TextView) findViewById(R.id.da);
		progressDotsRight = (TextView) findViewById(R.id.d7);
		cancelButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		appGrid = (GridView) findViewById(R.id.dc);
		appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, final int position, long id) {
				AppItem item = (AppItem) adapter.getItemAt(position);

				if (item == null) {
					return;
				}

				EventTracker.reportAdToolClick(hostContext, item.getKey());
				LinkOpener
						.open(hostContext, item.getTarget());

				dotsHandler.postDelayed(new Runnable() {

					@Override
					public void run() {

						try {

							AppItem newItem = null;
							boolean isRepeated;
							// Draws candidates until one is not already in the grid or is the item
							// at the tapped position itself; any exception, such as one from an
							// empty list, is logged and leaves the grid unchanged.
							do {
								newItem = (AppItem) ConfigManager.getInstance(hostContext)
										.getList(1, true).get(0);
								isRepeated = adapter.containsItem(newItem);
							} while (isRepeated && !newItem.getKey().equals(adapter.getItemAt(position).getKey()));

							if (newItem != null) {
								adapter.replaceItem(position, newItem);
							}
						} catch (Exception e) {

							Logger.log(
									PluginInstallingDialogActivity.class.getSimpleName(), "" + e);
						}
					}
				}, getResources().getInteger(R.integer.a));
			}
		});
	}

	private void initData() {

		if (getIntent().hasExtra("assistReceiverMarkName")) {

			markName = getIntent().getStringExtra("assistReceiverMarkName");
		}

		// When the placement is enabled and FbAdSwitch is on, the grid stays hidden and the
		// interstitial is preloaded. Otherwise list 3 from ConfigManager fills the grid, and each
		// shown item is reported once.
		if (ExternAdManager.getInstance().isEnabled("FB_Detail_Mod_Installed")
				&& FbAdSwitch.isOn()) {
			setListVisible(false);
			markInstalledFlag();
		} else {

			List<AppItem> lst = ConfigManager.getInstance(hostContext).getList(3);

			// A null or empty list shows the empty panel and leaves adapter null, so the grid has
			// nothing to tap.
			if ((lst == null) || (lst.size() == 0)) {
				setListVisible(false);
				return;
			}
			for (AppItem item : lst) {
				EventTracker.reportAdToolShow(hostContext, item.getKey());
			}

			adapter = new PluginAdapter(hostContext, lst);
			appGrid.setAdapter(adapter);
			setListVisible(true);
		}
	}

	private void registerDownloadReceiver() {

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.alnoVo.download_change");

		try {
			// If registration throws, the receiver is unregistered and registered once more; a
			// failure in that retry is not caught.
			ReceiverUtils.registerInApp(this, downloadReceiver, filter);
		} catch (Exception e) {

			unregisterReceiver(downloadReceiver);
			ReceiverUtils.registerInApp(this, downloadReceiver, filter);
		}
	}

	private void setListVisible(boolean visible) {
		if (visible) {
			listPanel.setVisibility(View.VISIBLE);
			emptyPanel.setVisibility(View.GONE);
		} else {
			listPanel.setVisibility(View.GONE);
			emptyPanel.setVisibility(View.VISIBLE);
		}
	}

	private void handleSoftwareObject() {

		if (getIntent().hasExtra("SoftwareObject")) {
			try {
				PluginInfo obj = PluginInfo
						.parseFrom(getIntent().getByteArrayExtra("SoftwareObject"));
				new DownloadTask(getApplicationContext(), obj).startDownload();
			} catch (InvalidProtocolBufferException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Built on the main thread along with the activity, so messages sent from the Timer thread
	 * update the TextViews on the main thread.
	 */
	private Handler dotsHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				StringBuffer buf = new StringBuffer();
				// dotCount cycles from 1 to 6: a count of 6 becomes 0 and then 1, so after six
				// dots the text drops back to a single dot.
				dotCount = dotCount % 6;
				dotCount += 1;
				for (int i = 0; i < dotCount; i++) {
					buf.append(".");
				}

				progressDotsLeft.setText(buf.toString());
				progressDotsRight.setText(buf.toString());

				break;
			}
		}
	};

	private void startDotsAnimation() {

		if (dotsTimer == null) {
			dotsTimer = new Timer();
		}

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				dotsHandler.sendEmptyMessage(0);
			}
		};

		// Fires at once and then every 500 ms; both buttons are hidden so the screen cannot be
		// left until onInstallFinished or onInstallFailed shows them.
		dotsTimer.schedule(task, 0, 500);

		cancelButton.setVisibility(View.GONE);
		closeButton.setVisibility(View.GONE);
		titleText.setText(R.string.cu);
		subtitleText.setText(R.string.cu);
	}

	private void onInstallFinished() {

		if (dotsTimer != null) {
			dotsTimer.cancel();
		}

		dotsTimer = null;
		progressDotsLeft.setVisibility(View.GONE);
		progressDotsRight.setVisibility(View.GONE);

		closeButton.setVisibility(View.VISIBLE);
		titleText.setText(R.string.ct);

		// If the interstitial is not ready, the cancel button and finished text appear; if it is
		// ready and the activity is started, finishAfterToast takes over. If it is ready but the
		// activity is stopped, only the close button is offered.
		if (!ExternAdManager.getInstance().isInterstitialReady(
				"FB_Detail_Mod_Installed")) {
			cancelButton.setVisibility(View.VISIBLE);
			subtitleText.setText(R.string.ct);
		} else {

			if (resumed) {
				finishAfterToast();
			}
		}
	}

	private void onInstallFailed() {
		if (dotsTimer != null) {
			dotsTimer.cancel();
		}

		dotsTimer = null;
		progressDotsLeft.setVisibility(View.GONE);
		progressDotsRight.setVisibility(View.GONE);

		cancelButton.setVisibility(View.VISIBLE);
		closeButton.setVisibility(View.VISIBLE);
		titleText.setText(R.string.cs);
		subtitleText.setText(R.string.cs);
	}

	@Override
	public void onBackPressed() {
		// not allowed
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.d8: // cancelButton
		case R.id.db: // close button
			finish();
			break;
		}
	}

	/**
	 * Grid adapter over the AppItem list handed to it; replaceItem writes into that same list and
	 * refreshes the grid.
	 */
	private class PluginAdapter extends BaseAdapter {

		private Context context;
		private List items;
		private ImageLoader appManager;

		public PluginAdapter(Context context, List lst) {
			this.context = context;
			items = lst;
			appManager = ImageLoader.getInstance();
		}

		@Override
		public int getCount() {

			return items.size();
		}

		@Override
		public Object getItem(int position) {

			return getItemAt(position);
		}

		public AppItem getItemAt(int position) {

			return (AppItem) items.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		public void replaceItem(int position, AppItem newItem) {
			items.set(position, newItem);
			notifyDataSetChanged();
		}

		/**
		 * Matches by key, not by identity; a null item is never reported as contained.
		 */
		public boolean containsItem(AppItem item) {
			if (item != null) {
				for (Object o : items) {
					if (((AppItem) o).getKey().equals(item.getKey())) {
						return true;
					}
				}
			}
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// Rows are inflated once and reused through a ViewHolder kept in the tag, so only the
			// icon and name are rebound per position.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.bi, null);
				holder = new ViewHolder();
				holder.iconView = (ImageView) convertView.findViewById(R.id.jz);
				holder.nameView = (TextView) convertView.findViewById(R.id.k0);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			AppItem item = getItemAt(position);

			appManager.display(item.getIconUrl(), holder.iconView,
					R.drawable.eu);
			holder.nameView.setText(item.getName());

			return convertView;
		}

		public class ViewHolder {
			public ImageView iconView;
			public TextView nameView;
		}
	}

	private void markInstalledFlag() {
		ExternAdManager.getInstance().loadInterstitial("FB_Detail_Mod_Installed");
	}

	private void finishAfterToast() {
		emptyPanel.setVisibility(View.INVISIBLE);
		Toast.makeText(this, R.string.ct, Toast.LENGTH_LONG).show();

		if (ExternAdManager.getInstance().isInterstitialReady(
				"FB_Detail_Mod_Installed") && dotsHandler != null) {
			// The flag is set before the ad is posted, so returning from the ad's screen ends this
			// activity in onStart; without a ready ad, finish happens at once.
			finishOnResume = true;

			dotsHandler.post(new Runnable() {

				@Override
				public void run() {
					ExternAdManager.getInstance().showAd("FB_Detail_Mod_Installed");
				}
			});
		} else {

			finish();
		}
	}
}

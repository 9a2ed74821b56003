/*
 * Shows the packages in PackageStateManager.serverPackageMap as a list of update rows and lets the
 * user start or pause their downloads. Each row is keyed by the hash of its package's download
 * URL. The same key names the ConnectionManager task and tags the row view, and updateall and
 * refreshPendingVisibility compute it again. getView draws a row from its task's state, while
 * DownloadReceiver changes a row already on screen from broadcast extras. The list view and
 * adapter are static fields set up in onCreate and nulled in onDestroy, and the adapter reads the
 * static items list.
 */
package com.alnoVo.View;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.proto.model.GameProto;
import com.xmodlite.R;
import com.alnoVo.Model.AppInfo;
import com.alnoVo.Model.PackageStateItem;
import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.View.Base.NewBaseDetailActivity;
import com.alnoVo.Widget.MyTextView;
import com.alnoVo.ad.ConnectionManager;
import com.alnoVo.ad.LinkLauncher;
import com.alnoVo.database.FileManager;
import com.alnoVo.download.DownloadTask;
import com.alnoVo.pkgstate.InstalledAppStore;
import com.alnoVo.pkgstate.PackageStateManager;
import com.alnoVo.Utils.ReceiverUtils;
import com.garrofen.utils.ImageLoader;
import com.garrofen.utils.common.FileHashUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 游戏下载列表
 */
public class UpdateManagerActivity extends BaseActivity {

	public static ListView listView;
	public static DownloadAdapter adapter;
	/**
	 * Filled from downloadStore.getAll() in loadData.
	 */
	public static ArrayList tasks;
	/**
	 * PackageStateItem entries copied from serverPackageMap. getView casts each element, and
	 * notifyDataSetChanged swaps in a fresh list.
	 */
	public static ArrayList items;
	FileManager downloadStore;
	DownloadReceiver receiver;
	public static boolean refreshing = false;
	public Map viewMap;
	/**
	 * True from loadData until onDestroy.
	 */
	public static boolean isForeground = false;
	/**
	 * Update-all bar: getView shows it for any row without a task, updateall hides it, and
	 * refreshPendingVisibility recomputes it.
	 */
	RelativeLayout pendingBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.e7);
		// Views must be found before loadData builds the adapter, because bindAdapter needs both
		// the list view and the adapter in place.
		this.initViews();
		this.loadData();
		this.bindAdapter();
	}

	private void bindAdapter() {
		listView.setAdapter(adapter);
	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.ux);
		pendingBar = (RelativeLayout) findViewById(R.id.uz);
	}

	/**
	 * The receiver registered here is unregistered in onKeyDown (back key) and back(), each just
	 * before finish(), and otherwise in onDestroy.
	 */
	private void loadData() {
		isForeground = true;
		downloadStore = new FileManager(this);
		receiver = new DownloadReceiver();
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.alnoVo.download_change");
		ReceiverUtils.registerInApp(this, receiver, myIntentFilter);
		tasks = (ArrayList) downloadStore.getAll();
		items = new ArrayList();
		// A null map leaves items empty, so the list shows no rows.
		if (PackageStateManager.serverPackageMap != null) {
			Collection values = PackageStateManager.serverPackageMap.values();
			items.addAll(values);
		}
		viewMap = new HashMap();
		adapter = new DownloadAdapter(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			unregisterReceiver(receiver);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void back(View v) {
		unregisterReceiver(receiver);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isForeground = false;
		adapter = null;
		listView = null;
		try {
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			// already unregistered by the back key or back()
		}
	}
	
	public class DownloadAdapter extends BaseAdapter {
		private Context context;
		ViewHolder holder;
		public HashMap holderMap;

		public DownloadAdapter(Context c) {
			context = c;
			holder = new ViewHolder();
			holderMap = new HashMap();
		}

		public int getCount() {
			return items.size();
		}

		/**
		 * Returns the position itself, not the item, and getItemId is always 0.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return 0;
		}

		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public void notifyDataSetChanged() {
			// Rebuilds items from the current map before the base class redraws the list, so
			// getCount and getView see the same snapshot. A null map keeps the previous list.
			if (PackageStateManager.serverPackageMap != null) {
				Collection values = PackageStateManager.serverPackageMap.values();
				items = new ArrayList();
				items.addAll(values);
			}
			super.notifyDataSetChanged();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Stays empty when hashing the URL throws IOException, so every such row shares the
			// key "".
			String key = "";
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = (LinearLayout) inflater.inflate(R.layout.bw, null);
				holder = new ViewHolder();

				holder.nameText = (TextView) convertView.findViewById(R.id.m_);
				holder.titleText = (TextView) convertView.findViewById(R.id.m5);
				holder.stateText = (TextView) convertView.findViewById(R.id.m6);
				holder.actionLayout = (RelativeLayout) convertView.findViewById(R.id.m8);
				holder.iconImage = (ImageView) convertView.findViewById(R.id.ma);
				holder.statusIcon = (MyTextView) convertView.findViewById(R.id.m9);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.ir);
				holder.progressText = (TextView) convertView.findViewById(R.id.m7);
				holder.detailLayout = (RelativeLayout) convertView.findViewById(R.id.mb);
			}else {
				// Both branches build a fresh holder by looking up each child view. The view's tag
				// holds the row key rather than the holder.
				holder = new ViewHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.m_);
				holder.titleText = (TextView) convertView.findViewById(R.id.m5);
				holder.stateText = (TextView) convertView.findViewById(R.id.m6);
				holder.actionLayout = (RelativeLayout) convertView.findViewById(R.id.m8);
				holder.iconImage = (ImageView) convertView.findViewById(R.id.ma);
				holder.statusIcon = (MyTextView) convertView.findViewById(R.id.m9);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.ir);
				holder.progressText = (TextView) convertView.findViewById(R.id.m7);
				holder.detailLayout = (RelativeLayout) convertView.findViewById(R.id.mb);
			}
			try {
				// The row key is the hash of the download URL, as a string. It must match the key
				// used for ConnectionManager tasks and for the receiver's tag lookup.
				key = FileHashUtils.computeHash(((PackageStateItem)items.get(position)).getSoftData().getSoftInfo().getBaseInfo().getDownloadInfo().getUrl())+"";
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A blank icon URL clears the image and leaves only the default background.
			holder.iconImage.setBackgroundResource(R.drawable.eu);
			if (((PackageStateItem)items.get(position)).getSoftData().getSoftInfo().getIcon().getUrl().length() != 0) {
				ImageLoader.getInstance().displayImage(((PackageStateItem)items.get(position)).getSoftData().getSoftInfo().getIcon().getUrl(), holder.iconImage,
						R.drawable.eu);
			} else {
				holder.iconImage.setImageDrawable(null);
				holder.iconImage.setBackgroundResource(R.drawable.eu);
			}
			// Each listener gets the key twice, as key and as name. DownloadClickListener stores
			// its downloadStore record under that name.
			holder.detailLayout.setOnClickListener(new DetailClickListener(key, key, ((PackageStateItem)items.get(position)).getSoftData()));
			holder.iconImage.setOnClickListener(new DetailClickListener(key, key, ((PackageStateItem)items.get(position)).getSoftData()));
			holder.actionLayout.setOnClickListener(new DownloadClickListener(key, key,
					((PackageStateItem)items.get(position)).getSoftData()));
			holder.titleText.setText(((PackageStateItem)items.get(position)).getSoftData().getSoftInfo().getBaseInfo().getName());
			// With no task, the row shows "installed version->server version" and the update-all
			// bar is shown, since at least one package still needs a download.
			DownloadTask task = ConnectionManager.getTask(key);
			if (task == null) {
				pendingBar.setVisibility(View.VISIBLE);
				InstalledAppStore installedStore = xxApplication.appContext.getInstalledAppStore();
				// Expects the installed store to hold an AppInfo for this package name.
				holder.progressText.setText(((AppInfo) (installedStore.find(((PackageStateItem)items.get(position)).getSoftData().getPackageName()))).getVersionName()+"->"+((PackageStateItem)items.get(position)).getSoftData().getSoftInfo().getBaseInfo().getVersionName());
				holder.statusIcon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ju));
				// 8 is View.GONE.
				holder.progressBar.setVisibility(8);
				holder.stateText.setVisibility(8);
			} else {
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.stateText.setVisibility(View.VISIBLE);
				// Each listed state sets its own icon and label. Any other state keeps the icon
				// and text already on the row view but still updates the bar.
				if (task.state == 2) {
					holder.statusIcon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.jq));
					holder.stateText.setText(R.string.dj);
					setProgressText(holder.progressText, task.downloadedBytes, task.totalBytes);
				} else if (task.state == 0) {
					holder.statusIcon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.jt));
					holder.stateText.setText(R.string.h6);
					setProgressText(holder.progressText, task.downloadedBytes, task.totalBytes);
				} else if (task.state == 3) {
					holder.statusIcon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.jo));
					holder.stateText.setText(R.string.dl);
					setProgressText(holder.progressText, task.downloadedBytes, task.totalBytes);
				} else if (task.state == 7) {
					holder.statusIcon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.d7));
					holder.stateText.setText(R.string.dn);
					setProgressText(holder.progressText, task.downloadedBytes, task.totalBytes);
				}

				// Bar maximum is the total byte count and progress is the downloaded count.
				holder.progressBar.setMax(task.totalBytes);
				holder.progressBar.setProgress(task.downloadedBytes);
			}

			// The tag lets DownloadReceiver find this row with findViewWithTag.
			convertView.setTag(key);
			// Keyed by the status icon view, so a recycled row overwrites its own entry instead of
			// adding a new one.
			holderMap.put(holder.statusIcon, holder.nameText);
			return convertView;
		}
	}

	static class ViewHolder {
		TextView nameText;
		TextView titleText;
		TextView stateText;
		TextView progressText;
		MyTextView statusIcon;
		RelativeLayout actionLayout;
		RelativeLayout detailLayout;
		ImageView iconImage;
		ProgressBar progressBar;
	}

	/**
	 * Opens the detail screen for one package.
	 */
	class DetailClickListener implements View.OnClickListener {
		private String key;
		private String name;
		private GameProto.SoftData softData;

		public DetailClickListener(String key, String name, GameProto.SoftData info) {
			this.key = key;
			this.name = name;
			this.softData = info;
		}

		@Override
		public void onClick(View v) {
			Bundle bundle=new Bundle();
 
			// The package reaches the detail screen through the LaunchState singleton rather than
			// the intent, and the bundle put on the intent is empty.
			LinkLauncher.LaunchState.getInstance().setActionInfo(softData);
			Intent intent = new Intent(UpdateManagerActivity.this, NewBaseDetailActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * Changes one visible row from a "com.alnoVo.download_change" broadcast without rebinding the
	 * adapter.
	 */
	class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String packageName = intent.getExtras().getString("name");
			// Looks up the row whose tag equals the "name" extra. If no drawn row matches, the
			// broadcast is dropped.
			View view = listView.findViewWithTag(packageName);
			if (view == null) {
				return;
			}

			ProgressBar pb = (ProgressBar) view.findViewById(R.id.ir);
			pb.setVisibility(View.VISIBLE);
			TextView stateText = (TextView) view.findViewById(R.id.m6);
			stateText.setVisibility(View.VISIBLE);
			TextView statusIcon = (TextView) view.findViewById(R.id.m9);
			TextView progressText = (TextView) view.findViewById(R.id.m7);
			// State 0 and the fallback branch draw the bar from the "total" (progress) and "len"
			// (maximum) extras. States 1 and 2 fill it as 1 of 1. State 7 changes only the icon
			// and label, so the bar and byte text keep their previous values.
			if (intent.getExtras().getInt("state") == 0) {
				statusIcon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.jt));
				stateText.setText(R.string.h6);
				pb.setMax(intent.getExtras().getInt("len"));
				pb.setProgress(intent.getExtras().getInt("total"));
				setProgressText(progressText, intent.getExtras().getInt("total"), intent.getExtras().getInt("len"));
			} else if (intent.getExtras().getInt("state") == 1) {
				statusIcon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.js));
				stateText.setText(R.string.h3);
				pb.setMax(1);
				pb.setProgress(1);
				setProgressText(progressText, intent.getExtras().getInt("total"), intent.getExtras().getInt("len"));
			} else if (intent.getExtras().getInt("state") == 2) {
				statusIcon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.jq));
				stateText.setText(R.string.h1);
				pb.setMax(1);
				pb.setProgress(1);
				setProgressText(progressText, intent.getExtras().getInt("total"), intent.getExtras().getInt("len"));
			} else if (intent.getExtras().getInt("state") == 7) {
				statusIcon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.d7));
				stateText.setText(R.string.dn);
			} else {
				statusIcon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.jo));
				stateText.setText(R.string.dl);
				pb.setMax(intent.getExtras().getInt("len"));
				pb.setProgress(intent.getExtras().getInt("total"));
				setProgressText(progressText, intent.getExtras().getInt("total"), intent.getExtras().getInt("len"));
			}
		}
	}
	
	/**
	 * Formats two byte counts as megabytes with one truncated decimal, dividing by 1,000,000.
	 * Integer division by 100000 runs before the float division: 2,345,678 becomes 23, then 2.3,
	 * shown as "2.3M". Cutting the string one character after the dot keeps one decimal. Int
	 * values stay below 2148 after scaling, so String.valueOf never switches to exponent form
	 * here.
	 */
	private void setProgressText(TextView tv, int total, int len) {
		String downloadedText = String.valueOf(total / 100000 / 10F);
		downloadedText = downloadedText.substring(0, downloadedText.indexOf(".") + 2);
		String totalText = String.valueOf(len / 100000 / 10F);
		totalText = totalText.substring(0, totalText.indexOf(".") + 2);
		tv.setText(downloadedText + "M" + "/" + totalText + "M");
	}
	
	
	/**
	 * Starts, resumes or pauses the download of one package.
	 */
	class DownloadClickListener implements View.OnClickListener {
		private String key;
		private String name;
		private GameProto.SoftData softData;
		/**
		 * Starts at zero, so the first click on an existing task always gets through.
		 */
		private long lastClickTime;

		public DownloadClickListener(String key, String name, GameProto.SoftData info) {
			this.key = key;
			this.name = name;
			this.softData = info;
		}

		@Override
		public void onClick(View v) {
			// With no task, the package is recorded in downloadStore, a task is created under the
			// row key and started, and the update-all bar is then recomputed.
			if (ConnectionManager.getTask(key) == null) {
				downloadStore.add(name, softData);
				ConnectionManager.addTask(key, new DownloadTask(getApplicationContext(), softData.getSoftInfo()));
				ConnectionManager.startTask(key);
				refreshPendingVisibility();
			} else {
				// ignore clicks repeated within one second
				long time = System.currentTimeMillis();
				// The timestamp is refreshed even for ignored clicks, so taps kept under one
				// second apart go on being ignored.
				if(time - lastClickTime < 1000) {
					lastClickTime = time;
					return;
				}
				lastClickTime = time;

				// States 2 and 3 start the task again and state 0 pauses it. Any other state
				// leaves the task unchanged.
				if (ConnectionManager.getTask(key).state == 3||ConnectionManager.getTask(key).state == 2) {
					ConnectionManager.startTask(key);
					refreshPendingVisibility();
				} else if (ConnectionManager.getTask(key).state == 0) {
					ConnectionManager.pauseTask(key);
					refreshPendingVisibility();
				}
			}
		}
	}
	/**
	 * Button handler that starts a download for every package in serverPackageMap that has no
	 * task, using the same URL-hash key as the rows, then hides the update-all bar. Packages that
	 * already have a task, in any state, are left as they are.
	 */
	public void updateall(View v) {
		for (Iterator it = PackageStateManager.serverPackageMap.entrySet().iterator(); it.hasNext();) {  
	        Map.Entry entry = (Map.Entry) it.next();  
	        String key = "";
			try {
				key = FileHashUtils.computeHash(((PackageStateItem)entry.getValue()).getSoftData().getSoftInfo().getBaseInfo().getDownloadInfo().getUrl())+"";
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (ConnectionManager.getTask(key) == null) {
				// Stored under the hash key, the same value DownloadClickListener stores through
				// its name field.
				downloadStore.add(key, ((PackageStateItem)entry.getValue()).getSoftData());
				ConnectionManager.addTask(key, new DownloadTask(getApplicationContext(), ((PackageStateItem)entry.getValue()).getSoftData().getSoftInfo()));
				ConnectionManager.startTask(key);
			}
	    }
		pendingBar.setVisibility(View.GONE);
	}

	/**
	 * Shows the update-all bar while at least one package has no task. For example, three packages
	 * with tasks for two leave count at 3 - 2 = 1, so the bar stays visible.
	 */
	private void refreshPendingVisibility() {
		// counts the packages that have no download task yet
		int count = 0;
		for (Iterator it = PackageStateManager.serverPackageMap.entrySet().iterator(); it.hasNext();) {  
			count++;
	        Map.Entry entry = (Map.Entry) it.next();  
	        String key = "";
			try {
				key = FileHashUtils.computeHash(((PackageStateItem)entry.getValue()).getSoftData().getSoftInfo().getBaseInfo().getDownloadInfo().getUrl())+"";
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(ConnectionManager.getTask(key) != null) {
				count--;
			}
	    }
		if(count != 0) {
			pendingBar.setVisibility(View.VISIBLE);
		} else {
			pendingBar.setVisibility(View.GONE);
		}
	}
}

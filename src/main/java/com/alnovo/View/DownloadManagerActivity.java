/*
 * Shows the downloads held in a FileManager store as a list, keeps each row in step with
 * download-change broadcasts, and lets the user pause or resume a download, or cancel and delete
 * it in edit mode. onCreate finds the views, then loads the list, registers DownloadReceiver and
 * builds DownloadAdapter, then attaches the adapter, in that order, because each step uses what
 * the one before set up. Each row is keyed by the hash of its download URL. The adapter tags rows
 * with it, and the receiver, the click listener and ConnectionManager all look entries up by that
 * same key. The adapter's notifyDataSetChanged reloads the list from the store before redrawing.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.proto.model.GameProto;
import com.xmodlite.R;
import com.alnoVo.Model.GameEntry;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.Utils.ShareUtils;
import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.View.Base.NewBaseDetailActivity;
import com.alnoVo.Widget.EditSwitch;
import com.alnoVo.Widget.MyTextView;
import com.alnoVo.ad.ConnectionManager;
import com.alnoVo.ad.LinkLauncher;
import com.alnoVo.database.FileManager;
import com.alnoVo.download.DownloadTask;
import com.garrofen.utils.ImageLoader;
import com.garrofen.utils.common.FileHashUtils;
import com.garrofen.utils.ToastHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DownloadManagerActivity extends BaseActivity {

	public ListView listView;
	/**
	 * Static, so every instance shares it; initData sets it and onDestroy sets it back to null.
	 */
	public static DownloadAdapter downloadAdapter;

	/**
	 * GameEntry rows in adapter order, replaced as a whole from downloadStore.getAll() on every
	 * notifyDataSetChanged call.
	 */
	public ArrayList    downloadList;
	public Map          viewPairs;
	public static boolean    isReady        = false;
	/**
	 * True from initData until onDestroy.
	 */
	public static boolean    isActive       = false;
	private       Context    context;
	FileManager      downloadStore;
	DownloadReceiver receiver;
	private       View       emptyView;
	private       View       backButton;
	private       EditSwitch editSwitch;
	/**
	 * Set while an edit-mode swap animation is running, so edit() ignores taps until the second
	 * animation ends.
	 */
	private 	  boolean	 isAnimating = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.e6);

		context = this;
		findViews();
		initData();
		initListView();
	}

	private void initListView() {
		listView.setAdapter(downloadAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header rows shift list positions, so subtracting the header count maps a tapped
				// position onto downloadList, and a negative result (a header tap) is ignored.
				// With one header, position 3 reads index 2.
				if (position - listView.getHeaderViewsCount() >= 0) {
					GameProto.SoftData softData = ((GameEntry) downloadList.get(position - listView.getHeaderViewsCount()))
							.getSoftData();
					// The detail screen gets the tapped item through LaunchState's shared action
					// info rather than the intent, so this must be set before startActivity.
					LinkLauncher.LaunchState.getInstance().setActionInfo(softData);
					Intent i = new Intent(context, NewBaseDetailActivity.class);
					i.putExtra("isFromWeb", true);
					startActivity(i);
				}
			}
		});
	}

	private void findViews() {
		emptyView = this.findViewById(R.id.uy);
		listView = (ListView) this.findViewById(R.id.ux);
		editSwitch = (EditSwitch)this.findViewById(R.id.uw);
		backButton = this.findViewById(R.id.be);	
	}

	/**
	 * Runs after findViews because the back button listener below needs the view already found.
	 */
	private void initData() {
		isActive = true;
		downloadStore = new FileManager(this);
		receiver = new DownloadReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.alnoVo.download_change");
		// Paired with the unregisterReceiver call in onDestroy.
		this.registerReceiver(receiver, filter);
		downloadList = (ArrayList) downloadStore.getAll();
		viewPairs = new HashMap();
		downloadAdapter = new DownloadAdapter(this);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back(v);
				
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void back(View view) {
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

		// Any exception from unregistering is swallowed so that the static fields below are still
		// reset.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}

		isActive = false;
		downloadAdapter = null;
	}

	/**
	 * Sizes are shown in decimal megabytes with one truncated decimal digit: the whole part is
	 * size / 1,000,000 and the digit is the hundred-thousands place of the remainder. For
	 * 2,345,678 of 10,000,000 bytes: "2" + "." + 3 and "10" + "." + 0 give "2.3M/10.0M".
	 */
	private void setProgressText(TextView sizeText, int downloadedSize, int totalSize) {
		String downloadedStr = (downloadedSize / 1000000) + "." + (downloadedSize % 1000000 / 100000);
		String downloaded = downloadedStr.substring(0, downloadedStr.indexOf(".") + 2);
		String totalStr = (totalSize / 1000000) + "." + (totalSize % 1000000 / 100000);
		String total = totalStr.substring(0, totalStr.indexOf(".") + 2);
		sizeText.setText(downloaded + "M" + "/" + total + "M");
	}

	/**
	 * Toggles the switch and, for every action-button and edit-hint pair the adapter recorded,
	 * fades out the visible one and then fades in the other. ani1 plays on the visible view, and
	 * its end swaps visibility and starts ani2 on the other view, whose end clears isAnimating.
	 */
	public void edit(View v) {
		
		if(isAnimating)
			return;
		
		editSwitch.toggle();
		for (Map.Entry pair : (Set<Map.Entry>) downloadAdapter.viewMap.entrySet()) {
			final  TextView button   = (TextView) pair.getKey();
			final TextView editHint = (TextView) pair.getValue();
			final Animation ani1 =  AnimationUtils.loadAnimation(this.getApplicationContext(),
					R.anim.j);
			final Animation ani2 = AnimationUtils.loadAnimation(this.getApplicationContext(),
					R.anim.i);
			
			// A visible button means the row is leaving normal mode, so the button fades out and
			// the hint fades in; the else branch does the reverse.
			if (button.getVisibility() == View.VISIBLE) {
				button.startAnimation(ani1);
				ani1.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						isAnimating = true;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						button.setVisibility(View.GONE);
						editHint.setVisibility(View.VISIBLE);
						editHint.startAnimation(ani2);
					}
				});
				ani2.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						isAnimating = false;
					}
				});
				
			} else {
				editHint.startAnimation(ani1);
				ani1.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						
						isAnimating = true;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						editHint.setVisibility(View.GONE);
						button.setVisibility(View.VISIBLE);
						button.startAnimation(ani2);
					}
				});
				ani2.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						isAnimating = false;
					}
				});
			}
		}
	}

	public void share(View view) {
		ShareUtils.shareApp(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	static class ViewHolder {
		TextView        nameText;
		TextView        statusText;
		ImageView       iconView;
		ProgressBar     progressBar;
		TextView        sizeText;
		RelativeLayout  clickArea;
		MyTextView      actionButton;
		TextView        editHint;
	}

	/**
	 * Updates one row in place from a broadcast instead of redrawing the list. The "name" extra is
	 * matched against row tags, which the adapter sets to the URL hash. When no shown row has that
	 * tag, the broadcast changes nothing, and getView rebuilds the row from ConnectionManager when
	 * it next appears.
	 */
	class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String tag = intent.getExtras().getString("name");
			View view = listView.findViewWithTag(tag);
			if (view != null) {
				ProgressBar pgBar = (ProgressBar) view.findViewById(R.id.ir);
				TextView statusText = (TextView) view.findViewById(R.id.m6);
				TextView actionButton = (TextView) view.findViewById(R.id.m9);
				TextView sizeText = (TextView) view.findViewById(R.id.m7);
				// The default look is restored before branching because only the state 7 branch
				// changes it, so a row that showed state 7 would otherwise keep that styling.
				actionButton.setBackgroundResource(R.drawable.io);
				actionButton.setTextColor(getResources().getColor(R.color.al));
				if (intent.getExtras().getInt("state") == 0) {
					actionButton.setText(R.string.l8);
					// string resource id
					statusText.setText(2131165346);
					// Here "len" is the bar maximum and "total" the progress, and setProgressText
					// is given total as the downloaded size and len as the full size.
					pgBar.setMax(intent.getExtras().getInt("len"));
					pgBar.setProgress(intent.getExtras().getInt("total"));
					setProgressText(sizeText, intent.getExtras().getInt("total"),
							intent.getExtras().getInt("len"));
				} else if (intent.getExtras().getInt("state") == 1) {
					actionButton.setText(R.string.dd);
					statusText.setText(R.string.h3);
					// States 1 and 2 show a full bar by using a maximum of 1 and progress of 1,
					// whatever the byte counts are.
					pgBar.setMax(1);
					pgBar.setProgress(1);
					setProgressText(sizeText, intent.getExtras().getInt("total"),
							intent.getExtras().getInt("len"));
				} else if (intent.getExtras().getInt("state") == 2) {
					actionButton.setText(R.string.dd);
					statusText.setText(R.string.h1);
					pgBar.setMax(1);
					pgBar.setProgress(1);
					setProgressText(sizeText, intent.getExtras().getInt("total"),
							intent.getExtras().getInt("len"));
				} else if (intent.getExtras().getInt("state") == 7) {
					actionButton.setText(R.string.dn);
					actionButton.setTextColor(getResources().getColor(R.color.c0));
					actionButton.setBackgroundResource(R.drawable.in);
					statusText.setText(R.string.dn);
				} else {
					actionButton.setText(R.string.dk);
					statusText.setText(R.string.dl);
					pgBar.setMax(intent.getExtras().getInt("len"));
					pgBar.setProgress(intent.getExtras().getInt("total"));
					setProgressText(sizeText, intent.getExtras().getInt("total"),
							intent.getExtras().getInt("len"));
					// This branch toasts only when the broadcast carries a "message" extra.
					if (intent.hasExtra("message")) {
						ToastHelper.show(context, R.string.di);
					}
				}
			}
		}
	}

	/**
	 * Builds rows from downloadList and reads each row's live state and byte counts from
	 * ConnectionManager, using the URL hash as the key.
	 */
	public class DownloadAdapter extends BaseAdapter {

		ViewHolder holder;
		private Context context;
		/**
		 * Maps each row's action button to its edit hint so edit() can animate every row. Keys are
		 * view objects, so a reused row replaces its entry instead of adding one.
		 */
		public HashMap  viewMap;

		public DownloadAdapter(Context context) {
			this.context = context;
			holder = new ViewHolder();
			viewMap = new HashMap();
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		/**
		 * The list is reloaded from the store before the super call so the ListView's recount sees
		 * the current records. The delete path in DownloadItemClickListener relies on this.
		 */
		@Override
		public void notifyDataSetChanged() {
			downloadList = (ArrayList) downloadStore.getAll();
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(context)
						.inflate(R.layout.bv, null);
				view = linearLayout;

				holder = new ViewHolder();
				holder.editHint = (TextView) view.findViewById(R.id.m_);
				holder.nameText = (TextView) view.findViewById(R.id.m5);
				holder.statusText = (TextView) view.findViewById(R.id.m6);
				holder.clickArea = (RelativeLayout) view.findViewById(R.id.m8);
				holder.iconView = (ImageView) view.findViewById(R.id.ma);
				holder.actionButton = (MyTextView) view.findViewById(R.id.m9);
				holder.progressBar = (ProgressBar) view.findViewById(R.id.ir);
				holder.sizeText = (TextView) view.findViewById(R.id.m7);
			} else {
				view = convertView;
				holder = new ViewHolder();
				holder.editHint = (TextView) view.findViewById(R.id.m_);
				holder.nameText = (TextView) view.findViewById(R.id.m5);
				holder.statusText = (TextView) view.findViewById(R.id.m6);
				holder.clickArea = (RelativeLayout) view.findViewById(R.id.m8);
				holder.iconView = (ImageView) view.findViewById(R.id.ma);
				holder.actionButton = (MyTextView) view.findViewById(R.id.m9);
				holder.progressBar = (ProgressBar) view.findViewById(R.id.ir);
				holder.sizeText = (TextView) view.findViewById(R.id.m7);
			}
			// Visibility follows the switch, so rows created or reused during edit mode match the
			// rows already shown.
			if (editSwitch.isNormalMode()) {
				holder.editHint.setVisibility(View.GONE);
				holder.actionButton.setVisibility(View.VISIBLE);
			} else {
				holder.editHint.setVisibility(View.VISIBLE);
				holder.actionButton.setVisibility(View.GONE);
			}

			// The row key is the hash of the download URL. It becomes the view tag, the click
			// listener's key and the ConnectionManager lookup key, so all three need the same
			// derivation.
			String md5Hash = "";
			try {
				md5Hash = String.valueOf(FileHashUtils.computeHash(((GameEntry) downloadList.get(position)).getSoftData().getAppInfo()
						.getBaseInfo().getFile().getUrl()));
			} catch (IOException e) {
				e.printStackTrace();
			}
			holder.actionButton.setBackgroundColor(context.getResources().getColor(R.color.x));
			// An empty icon URL falls back to the placeholder drawable, which is also passed as
			// the loader's placeholder.
			if (((GameEntry) downloadList.get(position)).getSoftData().getAppInfo().getIcon().getUrl().length() != 0) {
				ImageLoader.getInstance().displayImage(((GameEntry) downloadList.get(position)).getSoftData().getAppInfo()
						.getIcon().getUrl(), holder.iconView, R.drawable.eu);
			} else {
				holder.iconView.setImageResource(R.drawable.eu);
			}

			holder.clickArea.setOnClickListener(new DownloadItemClickListener(md5Hash,
					((GameEntry) downloadList.get(position)).getSavePath(), ((GameEntry) downloadList
							.get(position)).getSoftData().getAppInfo().getBaseInfo().getName()));
			holder.nameText.setText(((GameEntry) downloadList.get(position)).getSoftData().getAppInfo().getBaseInfo().getName());
			DownloadTask downloadTask = ConnectionManager.getTask(md5Hash);
			// The default look is reset first because a reused view may still carry the state 7
			// styling.
			holder.actionButton.setTextColor(getResources().getColor(R.color.al));
			holder.actionButton.setBackgroundResource(R.drawable.io);
			if (downloadTask.state == 2) {
				holder.actionButton.setText(R.string.dd);
				holder.statusText.setText(R.string.dj);
				setProgressText(holder.sizeText, downloadTask.downloadedBytes,
						downloadTask.totalBytes);
			} else if (downloadTask.state == 0) {
				holder.actionButton.setText(R.string.l8);
				// string resource id
				holder.statusText.setText(2131165346);
				setProgressText(holder.sizeText, downloadTask.downloadedBytes,
						downloadTask.totalBytes);
			} else if (downloadTask.state == 3) {
				holder.actionButton.setText(R.string.dk);
				holder.statusText.setText(R.string.dl);
				setProgressText(holder.sizeText, downloadTask.downloadedBytes,
						downloadTask.totalBytes);
			} else if (downloadTask.state == 7) {
				holder.actionButton.setBackgroundResource(R.drawable.in);
				holder.actionButton.setTextColor(getResources().getColor(R.color.c0));
				holder.actionButton.setText(R.string.dn);
				holder.statusText.setText(R.string.dn);
				setProgressText(holder.sizeText, downloadTask.downloadedBytes,
						downloadTask.totalBytes);
			}

			// The bar is set from the task's byte counts for every state, after the branches
			// above.
			holder.progressBar.setMax(downloadTask.totalBytes);
			holder.progressBar.setProgress(downloadTask.downloadedBytes);
			// Lets DownloadReceiver and the edit-mode delete find this row with findViewWithTag.
			view.setTag(md5Hash);
			viewMap.put(holder.actionButton, holder.editHint);
			return view;
		}

		@Override
		public int getCount() {
			// Besides returning the size, this switches between the list and the empty view and
			// hides the edit switch when there are no rows. Because the ListView calls it when
			// data changes, the screen follows every reload.
			if (downloadList==null||downloadList.size() == 0) {
				listView.setVisibility(View.GONE);
				editSwitch.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.VISIBLE);
				editSwitch.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
			return downloadList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

	}

	class DownloadItemClickListener implements View.OnClickListener {
		private String fileName;
		private String savePath;
		private String title;
		/**
		 * Time of the last normal-mode tap, used to debounce start and pause.
		 */
		private long   lastClickTime;
		
		

		public DownloadItemClickListener(String fileName, String savePath, String title) {
			this.fileName = fileName;
			this.savePath = savePath;
			this.title = title;
		}
		

		@Override
		public void onClick(View v) {
			// In edit mode a tap deletes the row: an animation plays on the row found by tag, and
			// at its end the task is paused before its target file is deleted, then it is removed
			// from ConnectionManager and the store, the adapter reloads and the cancel is
			// reported.
			if (!editSwitch.isNormalMode()) {
				Animation ani = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.x);
				View view = listView.findViewWithTag(fileName);
				view.startAnimation(ani);
				ani.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {

						ConnectionManager.pauseTask(fileName);
						if (ConnectionManager.getTasks().containsKey(fileName)) {
							if (((DownloadTask) ConnectionManager.getTasks().get(fileName)).targetFile.exists()) {
								((DownloadTask) ConnectionManager.getTasks().get(fileName)).targetFile.delete();
							}
						}
						ConnectionManager.remove(fileName);
						downloadStore.delete(fileName);
						downloadAdapter.notifyDataSetChanged();
						EventTracker.reportDownloadCancel(DownloadManagerActivity.this, title);
					}
				});
			} else {
				// A tap within 1000 ms of the previous one is ignored and also restarts the
				// window. With taps at 0, 800 and 1600 ms after a long gap, only the first acts,
				// because each later tap is 800 ms after the one before.
				long deltaTime = System.currentTimeMillis()-lastClickTime;
				if(deltaTime < 1000){
					lastClickTime = System.currentTimeMillis();
					return;
				}
				lastClickTime = System.currentTimeMillis();
				DownloadTask downloadTask = ConnectionManager.getTask(fileName);
				if (downloadTask != null) {
					// States 3 and 2 restart the task and state 0 pauses it. Other states leave it
					// unchanged.
					if (downloadTask.state == 3
							|| downloadTask.state == 2) {
						ConnectionManager.startTask(fileName);
					} else if (downloadTask.state == 0) {
						ConnectionManager.pauseTask(fileName);
					}
				}
			}
		}
	}

}

/*
 * Feeds a sectioned list with two kinds of rows: tool entries with a download button, and promoted
 * plugin entries shown as a title and icon. The section helper gives each position a section.
 * Section 1 becomes plugin rows and every other section becomes tool rows, with tools after the
 * plugin section indexed by subtracting the plugin count. Tool rows read live task state from
 * ConnectionManager under a hash of the download URL, and their button pauses, resumes, launches,
 * opens a web page or starts a download. Plugin rows report shows and clicks and, after a delay,
 * swap their entry for a freshly fetched one.
 */
package com.alnoVo.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.proto.model.GameProto;
import com.proto.model.PluginProto;
import com.xmodlite.R;
import com.alnoVo.DialogView.PluginInstallingDialogActivity;
import com.alnoVo.Model.ProtoHolder;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.Utils.GameLauncher;
import com.alnoVo.Widget.ExDetailDownloadController;
import com.alnoVo.Widget.ExDetailDownloadController.DownloadState;
import com.alnoVo.Widget.ExListView.SectionHelper;
import com.alnoVo.ad.ConfigManager;
import com.alnoVo.ad.ConnectionManager;
import com.alnoVo.database.FileManager;
import com.alnoVo.database.UserPluginDao;
import com.alnoVo.download.DownloadTask;
import com.garrofen.utils.LinkOpener;
import com.garrofen.utils.ImageLoader;
import com.garrofen.utils.AppInstallChecker;
import com.garrofen.utils.common.FileHashUtils;
import com.garrofen.utils.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * 工具
 */
public class ToolListAdapter extends BaseAdapter {

	/**
	 * Supplies section start positions and the section of each position; the index math in getView
	 * treats section 0 as tools before the plugins, section 1 as the plugins and section 2 as the
	 * tools after them.
	 */
	private SectionHelper listView;
	
    private Context context;
    
    /**
     * Tool entries cast to GameProto.SoftData; section 0 rows index it directly, section 2 rows
     * index it after skipping the plugin rows.
     */
    private List list;
    
    /**
     * Time of the last download-button click, shared by every tool row, so the one-second guard
     * spans the whole list rather than a single button.
     */
    private long lastClickTime;
    
    /**
     * PluginProto.PluginEntry entries for section 1; the delayed refresh in bindPluginItem
     * replaces entries in place by index.
     */
    private List plugins;
    
    /**
     * Records of downloads already started, keyed by file hash; a hash found here blocks a second
     * start from the button.
     */
    private FileManager downloadDb;
    
    private ImageLoader imageLoader;
    
    /**
     * Bound to the looper of the thread that builds the adapter; the delayed plugin refresh runs
     * there and updates row views.
     */
    private Handler handler;
    
	public ToolListAdapter(SectionHelper listView, Context context,
			List toolList, List plugins, Map inactiveAppLaunchCountsMap) {
		super();
		this.listView = listView;
		this.context = context;
		this.list = toolList;
		// Null lists become empty lists so getCount and getView can size them without null checks.
		if (list == null) {
			list = new ArrayList();
		}
		this.plugins = plugins;
		if (this.plugins == null) {
			this.plugins = new ArrayList();
		}
		this.downloadDb = new FileManager(context);
		imageLoader = ImageLoader.getInstance();
        handler = new Handler();
	}

	@Override
	public int getCount() {
		// Each tool and each plugin is one row, e.g. 5 tools and 2 plugins give 7 rows; section
		// headers are drawn inside rows, not as extra positions.
		int count = list.size() + plugins.size();
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Section 1 maps to type 0 (plugin layout), every other section to type 1 (tool layout),
		// so ListView only hands back a convertView of the matching layout.
		return listView.getSectionForPosition(position) == 1 ? 0 : 1;
	}

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns, here 0 and 1.
        return 2;
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh holder on each call; views are looked up again from convertView every time, and
		// tool rows use the view tag for the file hash instead of the holder.
		final ViewHolder holder = new ViewHolder();
		
		int type =   getItemViewType(position);
		// Start position of the plugin section; a value above 0 means rows come before it, which
		// decides whether the section 0 header can show.
		final int gmc = listView.getPositionForSection(1);
		// Plugin count, used to turn section 2 positions back into tool indexes.
		final int size = plugins.size();
		Logger.debug("getView", "position: " + String.valueOf(position) + " getsectionforposition: " + String.valueOf(listView.getSectionForPosition(position)));
		Logger.debug("getView", "type: " + String.valueOf(type));
		Logger.debug("getVIew", "count: " + String.valueOf(getCount()));
		switch (type) {
		case 0: {
			// With no plugins nothing is inflated or bound for this row.
			if(plugins != null && plugins.size() > 0) {
				if (convertView == null) {
					convertView = View.inflate(context, R.layout.b6, null);
				}
				holder.titleText = (TextView) convertView.findViewById(R.id.ia);
                holder.headerLayout = (RelativeLayout) convertView.findViewById(R.id.i8);
                holder.iconView = (ImageView) convertView.findViewById(R.id.i_);
                // Only the first plugin row shows the section header.
                if (position == listView.getPositionForSection(1)) {
                	holder.headerLayout.setVisibility(View.VISIBLE);
                }
                bindPluginItem(position, holder, convertView);		
			}

			break;
		}
		case 1: {
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.c7, null);
			}

			holder.headerLayout = (RelativeLayout) convertView
					.findViewById(R.id.i8);
			holder.actionLayout = (RelativeLayout) convertView
					.findViewById(R.id.kl);
			holder.titleText = (TextView) convertView.findViewById(R.id.i9);
			holder.iconView = (ImageView) convertView.findViewById(R.id.na);
			holder.subtitleText = (TextView) convertView
					.findViewById(R.id.nb);
			holder.sizeText = (TextView) convertView.findViewById(R.id.nc);
			holder.statusLayout = (RelativeLayout) convertView
					.findViewById(R.id.mq);
			holder.downloadButton = (ExDetailDownloadController) convertView
					.findViewById(R.id.jn);
			// Guards against positions beyond the combined row count.
			if (position < list.size() + plugins.size()) {
				int sectionforposition = listView.getSectionForPosition(position);
				final GameProto.SoftData soft;
				// Section 0 positions index the tool list directly; later positions skip the
				// plugin rows, e.g. with 3 plugins position 7 reads tool 4. The state set here is
				// provisional, since bindToolItem sets it again.
				if (sectionforposition == 0) {
					soft = (GameProto.SoftData) list.get(position);
					holder.downloadButton.setDownloadState(DownloadState.INSTALLED);
				} else {
					soft = (GameProto.SoftData) list.get(position - size);
					holder.downloadButton.setDownloadState(DownloadState.UNDOWNLOAD);
				}
				if (soft != null) {
					if (sectionforposition == 0) {
						Logger.debug("SECTION_INSTALLED_TOOL", String.valueOf(position));
						Logger.debug("SECTION_INSTALLED_TOOL", String.valueOf(listView.getPositionForSection(0)));
						// The section 0 header appears only on that section's first row, and only
						// when the plugin section does not start at 0.
						if (gmc > 0) {
							if (position == listView.getPositionForSection(sectionforposition)) {
								holder.headerLayout.setVisibility(View.VISIBLE);
								holder.titleText
								.setText(context.getString(R.string.h4));
							} else {
								holder.headerLayout.setVisibility(View.GONE);
							}
						} else {
							holder.headerLayout.setVisibility(View.GONE);
						}
					} else if (sectionforposition == 2) {
						Logger.debug("SECTION_UNINSTALLED_TOOL", "position: " + String.valueOf(position));
						Logger.debug("SECTION_UNINSTALLED_TOOL", "getPositionForSection: " + String.valueOf(listView.getPositionForSection(2)));
						// When plugins exist the section 2 header stays hidden; with no plugins it
						// appears on the first section 2 row with its own title.
						if (size > 0) {
							holder.headerLayout.setVisibility(View.GONE);
						} else if (size == 0) {
							if (position == listView.getPositionForSection(sectionforposition)) {
								holder.headerLayout.setVisibility(View.VISIBLE);
								holder.titleText
										.setText(context.getString(R.string.iv));
							} else {
								holder.headerLayout.setVisibility(View.GONE);
							}
						}
					}
					bindToolItem(holder, soft, convertView);
				}
			}
			break;
		}
		}
		return convertView;
	}

	/**
	 * Derives the row's task key, picks the button state from install status, URLs and any known
	 * task, then wires the click handler and fills the text and icon.
	 */
	private void bindToolItem(final ViewHolder holder, final GameProto.SoftData soft, View convertView) {
		try {
			// The task key is the hash of the download URL; on IOException it stays null.
			holder.fileHash = String.valueOf(FileHashUtils.hash(soft.getDetail().getBase().getDownloadFile().getUrl()));
		} catch (IOException e) {
		}
		// a tool is downloadable if it has either a download url or a web url
		boolean hasUrl = true;
		if ((soft.getDetail().getBase().getDownloadFile().getUrl().length() <= 0) && (soft.getDetail().getBase().getWebUrl().length() <= 0)) {
			hasUrl = false;
		}
		// Order matters: a tool that is not installed but has either URL gets the download state,
		// and an installed one gets the installed state. Only a tool with neither URL reaches the
		// third branch, where the button is hidden.
		if (!AppInstallChecker.isInstalled(context, soft.getPackageName()) && hasUrl) {
			holder.downloadButton.setDownloadState(DownloadState.UNDOWNLOAD);
			holder.downloadButton.setVisibility(View.VISIBLE);
		} else if (AppInstallChecker.isInstalled(context, soft.getPackageName())) {
			holder.downloadButton.setDownloadState(DownloadState.INSTALLED);
			holder.downloadButton.setVisibility(View.VISIBLE);
		} else if (!AppInstallChecker.isInstalled(context, soft.getPackageName()) && soft.getDetail().getBase().getDownloadFile().getUrl().length() == 0) {
			holder.downloadButton.setDownloadState(DownloadState.NONE);
			holder.downloadButton.setVisibility(View.GONE);
		}
		// A known task overrides the install-based state: codes 2, 0, 1, 3 and 7 map to
		// DOWNLOADFINISH, DOWNLOADING, INSTALLED, STOPING and WAITNG; any other code keeps the
		// state chosen above.
		if (ConnectionManager.getTasks().containsKey(holder.fileHash)) {
			if (((DownloadTask) ConnectionManager.getTasks().get(holder.fileHash)).state == 2) {
				holder.downloadButton.updateProgress(DownloadState.DOWNLOADFINISH, 1, 1);
			} else if (((DownloadTask) ConnectionManager.getTasks().get(holder.fileHash)).state == 0) {
				holder.downloadButton.updateProgress(DownloadState.DOWNLOADING,
                        ((DownloadTask) ConnectionManager.getTasks().get(holder.fileHash)).totalBytes,
                        ((DownloadTask) ConnectionManager.getTasks().get(holder.fileHash)).downloadedBytes);
			}
			else if (((DownloadTask) ConnectionManager.getTasks().get(holder.fileHash)).state == 1) {
				holder.downloadButton.updateProgress(DownloadState.INSTALLED, 1, 1);
			}
			else if (((DownloadTask) ConnectionManager.getTasks().get(holder.fileHash)).state == 3) {
				holder.downloadButton.updateProgress(DownloadState.STOPING,
						((DownloadTask) ConnectionManager.getTasks().get(holder.fileHash)).totalBytes, ((DownloadTask) ConnectionManager
								.getTasks().get(holder.fileHash)).downloadedBytes);
			} 
			else if (((DownloadTask) ConnectionManager.getTasks().get(holder.fileHash)).state == 7) {
				holder.downloadButton.updateProgress(DownloadState.WAITNG,
						((DownloadTask) ConnectionManager.getTasks().get(holder.fileHash)).totalBytes, ((DownloadTask) ConnectionManager
							.getTasks().get(holder.fileHash)).downloadedBytes);
			}
		}
		holder.downloadButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				long currentTime = System.currentTimeMillis();
				// A click within 1000 ms of the previous one is dropped but still moves the
				// timestamp, so tapping faster than once a second keeps being ignored.
				if (currentTime - lastClickTime < 1000) {
					// ignore repeated clicks within one second
					lastClickTime  = currentTime;
					return;
				}
				lastClickTime = currentTime;
				// The button's current state picks the action: STOPING resumes the task,
				// DOWNLOADFINISH calls startDownload on it, DOWNLOADING pauses it and INSTALLED
				// launches the app.
				if (holder.downloadButton.state == DownloadState.STOPING) {
					holder.downloadButton.setDownloadState(DownloadState.DOWNLOADING);
					if (ConnectionManager.getTask(holder.fileHash) != null) {
						ConnectionManager.startTask(holder.fileHash);
					}
				}
				else if (holder.downloadButton.state == DownloadState.DOWNLOADFINISH) {
					if (ConnectionManager.getTask(holder.fileHash) != null) {
						ConnectionManager.getTask(holder.fileHash).startDownload();

					}
				} else if (holder.downloadButton.state == DownloadState.DOWNLOADING) {
					holder.downloadButton.setDownloadState(DownloadState.STOPING);
					if (ConnectionManager.getTask(holder.fileHash) != null) {
						ConnectionManager.pauseTask(holder.fileHash);
					}
				} else if (holder.downloadButton.state == DownloadState.INSTALLED) {
					// Launches the tool, then reports the launch with a flag telling whether a
					// user plugin record exists for this tool id.
					GameLauncher.launch(soft.getPackageName(),context, soft.getDetail().getBase().getName());
					UserPluginDao dao = new UserPluginDao(context);
					ProtoHolder pluginItem = dao.getPlugin(soft.getDetail().getId());
					EventTracker.reportToolLaunch(context, soft.getDetail().getBase().getName(), pluginItem != null);
				} else if (soft.getDetail().getBase().getDownloadFile().getUrl().length() == 0) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(soft.getDetail().getBase().getWebUrl()));
						context.startActivity(intent);
					} catch (Exception e) {
					}
				} else {
					// A hash already in the download records starts nothing, so a second tap
					// cannot queue a duplicate task.
					if (downloadDb.find(holder.fileHash) == null) {
                        holder.downloadButton.setDownloadState(DownloadState.DOWNLOADING);
						notifyDataSetChanged();
						// Records the download and registers the task under the same hash that
						// bindToolItem looks up, then starts it and reports two events.
						downloadDb.add(holder.fileHash, soft);
						ConnectionManager.addTask(holder.fileHash, new DownloadTask(
								context, soft.getDetail()));
						ConnectionManager.startTask(holder.fileHash);
						EventTracker.reportToolDownload(context, soft.getDetail().getBase().getName());
						EventTracker.reportDownloadClick(context, soft.getDetail().getBase().getName());
					}
				}
			}
		});
		convertView.setTag(holder.fileHash);
		holder.subtitleText.setText(soft.getDetail().getBase().getName());
		holder.sizeText.setText(soft.getDetail().getSize());

		// An empty icon URL falls back to the placeholder drawable, which also serves as the
		// loading placeholder for a real URL.
		if (soft.getDetail().getIcon().getUrl().length() != 0) {
			ImageLoader
					.getInstance()
					.display(soft.getDetail().getIcon().getUrl(),
							holder.iconView, R.drawable.eu);
		} else {
			holder.iconView.setImageResource(R.drawable.eu);
		}
	}
	
	private void bindPluginItem(final int position, final ViewHolder holder, View convertView){
		// Offset within the plugin section, e.g. a section start of 4 and position 5 give plugin
		// 1.
		final int index = position - listView.getSectionStartPositions()[1];
		holder.titleText.setText(((PluginProto.PluginEntry) plugins.get(index)).getTitle());
		imageLoader.display(((PluginProto.PluginEntry) plugins.get(index)).getIconUrl(), holder.iconView, R.drawable.eu);
		// Reported on every bind, so a row that scrolls back into view reports again.
		EventTracker.reportAdToolShow(context, ((PluginProto.PluginEntry) plugins.get(index)).getId());
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EventTracker.reportAdToolClick(context, ((PluginProto.PluginEntry) plugins.get(index)).getId());
				LinkOpener.open(context, ((PluginProto.PluginEntry) plugins.get(index)).getLink());
				// After a delay read from an integer resource, the clicked entry is replaced by a
				// plugin fetched from ConfigManager.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						try {
	                        boolean flag = false;
	                        // Takes the first entry of getPlugins(1) and flags whether its id is
	                        // already among the listed plugins.
	                        PluginProto.PluginEntry o1 = (PluginProto.PluginEntry) ConfigManager.getInstance(context).getPlugins(1).get(0);
	                        Iterator iterator = plugins.iterator();
	                        while(iterator.hasNext()) {
	                        	PluginProto.PluginEntry e = (PluginProto.PluginEntry)iterator.next();
	                        	if(e.getId().equals(o1.getId()))
	                        		flag = true;
	                        }

	                        // keep fetching while the fetched plugin is already listed, until it is
	                        // one not listed or the one at this position
	                        while(flag && !o1.getId().equals(((PluginProto.PluginEntry)plugins.get(index)).getId()))
	                        {
	                            // Each pass refetches and rechecks against the whole list; the
	                            // loop ends once the fetched id is unlisted or matches the entry
	                            // at index.
	                            o1 = (PluginProto.PluginEntry) ConfigManager.getInstance(context).getPlugins(1).get(0);
	                            flag = false;
	                            iterator = plugins.iterator();
	                            while(iterator.hasNext()) {
	                            	if(((PluginProto.PluginEntry)iterator.next()).getId().equals(o1.getId()))
	                            		flag = true;
	                            }
	                        }
	                        if(o1 != null)
	                        {
	                            // Replaces the entry at index in place, keeping the row count, and
	                            // updates the captured holder's title and icon directly rather
	                            // than through notifyDataSetChanged.
	                            plugins.set(index, o1);
	                            holder.titleText.setText(((PluginProto.PluginEntry)plugins.get(index)).getTitle());
	                            imageLoader.display(((PluginProto.PluginEntry)plugins.get(index)).getIconUrl(), holder.iconView, R.drawable.eu);
	                        }
	                    }
	                    catch(Exception exception)
	                    {
	                        // Any failure before the set, such as an empty fetched list, is logged
	                        // and leaves the entry unchanged.
	                        Logger.error(PluginInstallingDialogActivity.class.getSimpleName(), (new StringBuilder()).append(exception).toString());
	                    }
					}
				}, context.getResources().getInteger(R.integer.a));
			}
		});		
	}
	
	/**
	 * Per-row view references; plugin rows fill only the header, title and icon, while tool rows
	 * fill the other views too, plus the file hash.
	 */
	class ViewHolder {
		/**
		 * Key into the ConnectionManager tasks and the download records; null when hashing failed.
		 */
		String fileHash;
		RelativeLayout headerLayout;
		TextView titleText;
		RelativeLayout actionLayout;
		ImageView iconView;
		TextView subtitleText;
		TextView sizeText;
		RelativeLayout statusLayout;
		ExDetailDownloadController downloadButton;
	}
}

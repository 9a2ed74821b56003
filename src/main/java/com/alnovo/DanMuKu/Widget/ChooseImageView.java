/*
 * Shows a grid of images from an image repository for the user to pick from, with a slide-in panel
 * that lists folders to switch between. Construction inflates the layout and binds views and
 * listeners. It then loads folders on a background thread, builds the starting selection from the
 * given paths, and posts the adapter setup back to the main thread. The grid adapter reports count
 * changes through selectListener, and these go on to the ImageChooseListener with the column
 * count. selectedImages is shared with the grid adapter, and chosenCopy is guarded by this
 * object's lock between the loading thread and release.
 */
package com.alnoVo.DanMuKu.Widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.xmodlite.R;
import com.garrofen.utils.ImageLoader;
import com.garrofen.utils.log.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChooseImageView extends LinearLayout
{
	private ListView gridView;
	private List<ImageItem> items;
	/**
	 * Selected images keyed by path, where the LinkedHashMap keeps them in the order the paths
	 * were given; this same map object is handed to every ImageGridAdapter built here.
	 */
	private Map<String, ImageItem> selectedImages = new LinkedHashMap<String, ImageItem>();
	private ImageGridAdapter adapter;

	private View backdrop;
	// folder list
	private ListView folderList;
	private List<FolderInfo> folders;
	private GroupListAdapter folderAdapter;
	private View folderPanel;
	// choose copy
	private Map<String, ImageItem> chosenCopy = new LinkedHashMap<String, ImageItem>();
	// select listener
	private ImageGridAdapter.CountChangeListener selectListener = new ImageGridAdapter.CountChangeListener()
	{
		@Override
		public void onCountChanged(int count) {
			ChooseImageView.this.notifyChosen(count);
		}
	};

	private int columnCount;
	private ImageChooseListener listener;
	private Context context;
	private List<String> imagePaths;

	public ChooseImageView(Context context, int columnCount, List<String> imagePaths, ImageChooseListener listener)
	{
		super(context);
		// Set before init so that the count report posted at the end of loading can reach it.
		this.listener = listener;
		init(context, columnCount, imagePaths);
	}

	private void init(Context context, int columnCount, List<String> imagePaths)
	{
		this.context = context;
		this.columnCount = columnCount;
		this.imagePaths = imagePaths;

		Logger.log("ForumChooseImgView", "ChooseImageView Size:" + imagePaths.size());

		LayoutInflater.from(this.context).inflate(R.layout.d0, this);

		bindViews();
		bindListeners();
		// A copy is passed so the loading thread's list is not affected when release later clears
		// imagePaths.
		loadData(new ArrayList<String>(this.imagePaths));

		// Rebuilds only when an adapter already exists; the first adapter is created in the
		// main-thread step of loadData.
		refreshAdapter();
	}

	public void refreshAdapter()
	{
		if (adapter != null)
		{
			this.adapter = new ImageGridAdapter(context, items, columnCount, selectListener, selectedImages);
			gridView.setAdapter(adapter);
		}
	}

	/**
	 * Returns the selected paths in the order of the adapter's selection map, so it needs the
	 * adapter created by loadData and cannot be used after release drops it.
	 */
	public ArrayList getKeySet()
	{
		 Map<String, ImageItem> mp = adapter.getSelectedMap();
		 return new ArrayList(mp.keySet());
	}

	private void bindViews()
	{
		backdrop = findViewById(R.id.q2);
		gridView = (ListView) findViewById(R.id.py);

		folderPanel = findViewById(R.id.pz);
		folderList = (ListView) findViewById(R.id.q1);
	}

	private void bindListeners()
	{
		gridView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScroll(AbsListView view, int first, int count, int total)
			{
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}
		});

		folderList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Clicking the folder that is already selected does nothing; otherwise exactly one
				// folder ends up selected.
				if (!folders.get(position).isSelected())
				{
					for (FolderInfo folder : folders)
						folder.setSelected(false);
					folders.get(position).setSelected(true);
					// Swaps the grid to the clicked folder's images but keeps the shared selection
					// map, so picks made in other folders stay selected.
					setItems(folders.get(position).getImages());
					folderAdapter.notifyDataSetChanged();
					toggleFolders();
					if(listener != null)
					{
						listener.onFolderChanged(folders.get(position).getName());
					}
				}
			}
		});

		// The panel and the backdrop both toggle the panel, so a tap outside the list while it is
		// open closes it.
		folderPanel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleFolders();
			}
		});
		backdrop.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleFolders();
			}
		});
	}


	private void loadData(final List<String> imagePaths)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				// Runs off the main thread, and the result needs at least one folder because the
				// first one is selected and indexed directly.
				folders = ImageRepository.getInstance(context).getFolders(true);
				// select the first folder
				folders.get(0).setSelected(true);

				if (selectedImages == null)
					selectedImages = new LinkedHashMap<String, ImageItem>();
				// For each path, an image of the first folder with an equal path is used,
				// otherwise a bare ImageItem holding only the path; e.g. paths [a, b] with only a
				// in that folder give {a: folder item, b: new item}, and a repeated path keeps one
				// entry.
				if (imagePaths != null)
				{
					selectedImages.clear();
					for (String path : imagePaths)
					{
						for (ImageItem image : folders.get(0).getImages())
							if (image.getPath().equals(path))
							{
								selectedImages.put(path, image);
							}
						if (!selectedImages.containsKey(path))
						{
							ImageItem image = new ImageItem();
							image.setPath(path);
							selectedImages.put(path, image);
						}
					}
				}

				// Locks on this object, as release does when it nulls chosenCopy, so a load that
				// finishes after release skips the copy.
				synchronized (ChooseImageView.this)
				{
					if (chosenCopy != null)
					{
						for (Map.Entry<String, ImageItem> entry : selectedImages.entrySet())
						{
							chosenCopy.put(entry.getKey(), entry.getValue());
						}
					}
				}

				// Views and adapters are touched only on the main thread, so this setup is posted
				// to the main looper.
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						// Built with the current items field, which setItems replaces right after
						// with the first folder's images.
						adapter = new ImageGridAdapter(context, items, columnCount, selectListener, selectedImages);
						gridView.setAdapter(adapter);

						setItems(folders.get(0).getImages());

						folderAdapter = new GroupListAdapter(context, folders);
						folderList.setAdapter(folderAdapter);
						// The starting count includes paths that were not found in the first
						// folder.
						notifyChosen(selectedImages.size());
					}
				});
			}
		}.start();
	}

	/**
	 * Needs the adapter from loadData; folder clicks can only come after the folder adapter is set
	 * in that same step.
	 */
	private void setItems(List<ImageItem> items)
	{
		this.items = items;
		adapter.setItems(this.items);
		adapter.notifyDataSetChanged();
	}

	public void notifyChosen(int size)
	{
		if (listener != null)
			listener.onChooseCountChanged(size, columnCount);
	}


	//跳转文件夹列表
	public void toggleFolders()
	{
		// When the panel is visible it is set GONE only when the hide animation ends, so the
		// animation stays on screen while it runs.
		if (folderPanel.getVisibility() == View.VISIBLE)
		{
			folderPanel.setBackgroundResource(R.color.d0);
			Animation anim = AnimationUtils.loadAnimation(context, R.anim.u);
			anim.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation) { }

				@Override
				public void onAnimationRepeat(Animation animation) { }

				@Override
				public void onAnimationEnd(Animation animation)
				{
					folderPanel.setVisibility(View.GONE);
				}
			});
			folderPanel.startAnimation(anim);
		}
		else
		{
			Animation anim = AnimationUtils.loadAnimation(context, R.anim.t);
			// Made visible before the animation starts so the show animation can be seen; the
			// background and focus are applied once it ends.
			folderPanel.setVisibility(View.VISIBLE);
			anim.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation) { }

				@Override
				public void onAnimationRepeat(Animation animation) { }

				@Override
				public void onAnimationEnd(Animation animation)
				{
					folderPanel.setBackgroundResource(R.color.ae);
					folderPanel.setFocusable(true);
					folderPanel.requestFocus();
				}
			});
			folderPanel.startAnimation(anim);
		}
	}


	//释放内存
	public void release()
	{
		// The adapter is released and dropped, so getKeySet and setItems cannot be used after
		// this.
		if (adapter != null)
		{
			adapter.release();
			adapter = null;
		}
		synchronized (this)
		{
			chosenCopy.clear();
			chosenCopy = null;
		}

		// Empties the list object given to the constructor, which the caller also holds; loadData
		// worked on its own copy.
		imagePaths.clear();
		imagePaths = null;

		ImageLoader.clearCache();
		System.gc();
	}

	public static interface ImageChooseListener
	{
		void onChooseCountChanged(int chosenCount, int columnCount);

		void onFolderChanged(String folderName);
	}

}

/*
 * Lists the repository's image folders, and when one is tapped opens another view with a request
 * carrying that folder, the mode and a callback. Folders load on a background thread, and the
 * adapter is set on the main thread. Tags picked in the opened view reach the listener given to
 * the constructor, and the top view is then popped.
 */
package com.alnoVo.DanMuKu.Widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.garrofen.utils.log.Logger;

import java.util.List;

public class FolderPickerView extends LinearLayout {
	private List<FolderInfo> folders;
	private FolderAdapter folderAdapter;
	private ListView folderList;
	private Context context;
	private TagSelectPage.OnTagsSelectedListener callback;
	private int mode;

	public FolderPickerView(Context context, Object listener, int mode) {
		super(context);
		this.context = context;
		// The listener must be an OnTagsSelectedListener; any other type fails this cast and the
		// constructor throws.
		this.callback = (TagSelectPage.OnTagsSelectedListener) listener;
		this.mode = mode;
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.d1, this);
		bindViews();
		loadFolders();
	}

	private void bindViews() {
		folderList = (ListView) findViewById(R.id.q4);
	}


	private void loadFolders() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Fetched off the main thread and kept in the field, so that folder clicks can
				// index into it by position.
				folders = ImageRepository.getInstance(context).getFolders(true);

				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						folderAdapter = new FolderAdapter(context, new FolderAdapter.FolderClickListener() {
							@Override
							public void onFolderSelected(int position) {
								Logger.log("initData", "position: " + position);

								PickRequest req = new PickRequest();

								// Wraps the caller's listener so tags are forwarded when one was
								// given, and the view is popped either way.
								req.setCallback(new TagSelectPage.OnTagsSelectedListener() {
									@Override
									public void onTagsSelected(List tags) {
										if (callback != null)
											callback.onTagsSelected(tags);

										DanmuViewManager.popView();
									}
								});
								req.setFolder(folders.get(position));
								req.setMode(mode);
								DanmuViewManager.showView(1110, req);
							}
						}, folders);
						folderList.setAdapter(folderAdapter);
					}
				});
			}
		}).start();

	}

	/**
	 * Carries the chosen folder, the mode and the tag callback to the view opened on a folder
	 * click.
	 */
	public static class PickRequest {
		private TagSelectPage.OnTagsSelectedListener callback;
		private FolderInfo folder;
		private int mode;

		public TagSelectPage.OnTagsSelectedListener getCallback() {
			return callback;
		}

		public void setCallback(TagSelectPage.OnTagsSelectedListener callback) {
			this.callback = callback;
		}

		public FolderInfo getFolder() {
			return folder;
		}

		public void setFolder(FolderInfo folder) {
			this.folder = folder;
		}

		public int getMode() {
			return mode;
		}

		public void setMode(int mode) {
			this.mode = mode;
		}
	}
}

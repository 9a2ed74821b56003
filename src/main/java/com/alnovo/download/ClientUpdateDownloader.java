/*
 * Downloads an update APK on a background thread, reports each step by broadcast and then hands
 * the finished file to PackageUtils for installation. startDownload picks the target file and
 * starts a DownloadThread, which streams the response into that file and calls updateState with
 * the state codes used here: 2 while downloading, 1 when done and 3 on error. The downloading flag
 * is shared between callers and the thread, so a second start for the same URL is skipped while
 * the first is running.
 */
package com.alnoVo.download;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.proto.model.ForumProto;
import com.xmodlite.R;
import com.alnoVo.Utils.PackageUtils;
import com.alnoVo.View.xxApplication;
import com.garrofen.utils.ToastHelper;
import com.garrofen.utils.common.FileHashUtils;
import com.garrofen.utils.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ClientUpdateDownloader {
	private static ClientUpdateDownloader downloader =null;
	private Context mContext;
	private volatile boolean downloading = false;
	private ForumProto.AvatarPayload updateInfo;
	private File apkFile;
	private int totalSize;
	private String displayName;
	private int state = 0;
	private String versionTag;

	private Intent broadIntent;

	private ClientUpdateDownloader(Context ctx){
		mContext =ctx;
		broadIntent = new Intent("com.xmodlite.client_update");
	}

	/**
	 * Keeps the Context from the first call, and later calls return the same instance whatever
	 * context they pass.
	 */
	public synchronized static ClientUpdateDownloader getInstance(Context ctx){
		if (downloader==null){
			downloader =new ClientUpdateDownloader(ctx);
		}
		return downloader;
	}
	
	public synchronized void startDownload(ForumProto.AvatarPayload info, String versionTag){
		if (info==null||TextUtils.isEmpty(versionTag)){
            return;
        }
		// The path depends only on the package name and the version tag, so a new start for the
		// same version replaces any earlier file.
		apkFile = new File(xxApplication.downloadDir + mContext.getPackageName() + "_" + versionTag + ".apk");
		Logger.debug("ClientUpdateDownloader", "mIsDownloading" + downloading);
		// Skips only when the same URL is already downloading; a different URL or an idle
		// downloader restarts from byte 0.
		if(updateInfo == null||!updateInfo.getUrl().equals(info.getUrl()) || !downloading) { //不重复下载
			updateInfo = info;
			totalSize = updateInfo.getSize();
			this.versionTag = versionTag;
			try {
				// If hashing fails, displayName keeps its previous value, which is null on the
				// first download.
				displayName = String.valueOf(FileHashUtils.getHash(updateInfo.getUrl()));
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (apkFile.exists()) {
				apkFile.delete();
			}
			updateState(2, 0);
			downloading = true;
			new DownloadThread(updateInfo.getUrl(), 0,totalSize).start();
		}
	}
	/**
	 * Reuses the last info and tag; before any start the info is null, so startDownload returns at
	 * once.
	 */
	public void retryDownload(){
		startDownload(updateInfo,versionTag);
	}

	public int getState() {
		return state;
	}

	/**
	 * Every call broadcasts name, state, total and progress on the same reused intent. State 1
	 * also starts installation, and state 3 posts the error toast through the main looper because
	 * this method is called from the download thread.
	 */
	private void updateState(int state, int progress){
		this.state = state;
		broadIntent.putExtra("name", displayName);
		broadIntent.putExtra("state", state);
		broadIntent.putExtra("total", totalSize);
		broadIntent.putExtra("progress", progress);
		mContext.sendBroadcast(broadIntent);
		if(state == 1){
			PackageUtils.installApk(mContext, apkFile);
		}if(state == 3){ //下载出错
			new Handler(mContext.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					ToastHelper.show(mContext,R.string.io);
				}
			});
		}
	}


	class DownloadThread extends Thread {
		String url;
		int startOffset = 0;
		int endOffset;

		public DownloadThread(String url, int startOffset, int endOffset) {
			this.url = url;
			this.startOffset = startOffset;
			this.endOffset = endOffset;
		}

		@Override
		public void run() {
			InputStream is = null;
			HttpURLConnection connection = null;
			FileOutputStream fOut = null;
			try {
				downloading = true;
				URL u = new URL(url);
				connection = (HttpURLConnection) u.openConnection();
				// Asks for the range from byte 0 up to the expected size given in the update info.
				connection.setRequestProperty("Range", "bytes="+startOffset+"-"+endOffset);
				connection.setRequestMethod("GET");
				connection.setConnectTimeout(10000);
				is = connection.getInputStream();
				fOut = new FileOutputStream(apkFile);
				byte [] buffer  =new byte[1024];
				int len = 0 ;
				int progress = 0;
				while (true) {
					len = is.read(buffer);
					// End of stream, or a running total above totalSize, reports state 1 and
					// starts installation, so a stream shorter than totalSize still counts as
					// finished.
					if (len == -1 || progress > totalSize) {
						updateState(1, progress);
						break;
					}
					if (!downloading) {
						updateState(3, 0); //取消下载
						return;
					}
					fOut.write(buffer, 0, len);
					progress += len;
					updateState(2, progress);
				}

			} catch (Exception e) {
				// Any failure, whether while connecting or while writing, deletes the partial file
				// before state 3 is reported.
				if(apkFile!=null&&apkFile.exists()){
					apkFile.delete();
				}
				updateState(3, 0); //下载出错
			}finally {
				// Cleared on every exit, so a later startDownload for the same URL runs again;
				// each close has its own try because any of the three may still be null when the
				// connection failed early.
				downloading = false;
				try {
					fOut.flush();
					fOut.close();
				}catch (Exception E){}
				try {
					is.close();
				} catch (Exception E) {
				}
				try {
					connection.disconnect();
				} catch (Exception E) {
				}
			}

		}
	}
}

/*
 * Lists downloadable apps, each row pairing icon, name and version with a ProgressButton, and
 * relays events from the singleton AppDownloadManager. Listener callbacks only post messages to a
 * Handler; on its thread, results go to DownloadCallback and each message ends with a list
 * refresh, so rows redraw from the manager's current state. getView binds the button from the
 * item's saved state first. For the package the manager is tracking, it then checks the manager's
 * file path: an existing file means open, otherwise the manager is stopped and reset. Starting a
 * download is left to the click listener passed in.
 */
package com.alnoVo.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.Model.AppInfo;
import com.alnoVo.Model.DownloadItem;
import com.alnoVo.Utils.PackageUtils;
import com.alnoVo.Widget.ProgressButton;
import com.alnoVo.ad.AppDownloadManager;
import com.garrofen.utils.LinkOpener;
import com.garrofen.utils.ToastHelper;

import java.io.File;
import java.util.ArrayList;

public class DownloadAdapter extends BaseAdapter implements AppDownloadManager.DownloadListener {
    private Context context;
    private View.OnClickListener clickListener;
    private ArrayList items;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the adapter, so
     * construction needs a thread with a Looper, and the callback and refresh run there.
     */
    private Handler handler;
    private DownloadCallback callback;

    public DownloadAdapter(Context context, View.OnClickListener listener, DownloadCallback callback, ArrayList data) {
        this.context = context;
        this.clickListener = listener;
        this.callback = callback;
        this.items = data;
        handler = new Handler() {
            public void handleMessage(Message msg) {
                // 1001: 下载成功，1002: 下载失败，其他消息只刷新列表
                switch (msg.what) {
                    // The path travels in obj only for 1001; whichever message arrives, the
                    // refresh below runs after any callback.
                    case 1001:
                        String filepath = (String) msg.obj;
                        DownloadAdapter.this.callback.onFileReady(filepath);
                        break;
                    case 1002:
                        DownloadAdapter.this.callback.onFailed();
                        break;
                }
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Null and empty lists give null, but a position past the end of a non-empty list still
        // throws.
        return items != null ? (items.size() > 0 ? items.get(position) : null) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        DownloadItem item = (DownloadItem) items.get(position);
        AppInfo appInfo = item.getAppInfo();
        // Items without AppInfo render as a bare View; its tag is null, so the instanceof check
        // below inflates a real row instead of reusing it.
        if (appInfo == null) {
            convertView = new View(context);
        } else {
            if (convertView == null || !(convertView.getTag() instanceof ButtonHolder)) {
                convertView = View.inflate(context, R.layout.c0, null);
                ButtonHolder holder = new ButtonHolder();
                holder.iconView = convertView.findViewById(R.id.mj);
                holder.nameView = convertView.findViewById(R.id.mk);
                holder.versionView = convertView.findViewById(R.id.ml);
                holder.actionButton = convertView.findViewById(R.id.mm);
                convertView.setTag(holder);
            }

            ButtonHolder holder = (ButtonHolder) convertView.getTag();
            holder.iconView.setBackgroundDrawable(appInfo.getIcon());
            holder.nameView.setText(appInfo.getAppName());
            holder.versionView.setText(appInfo.getVersionName());

            holder.actionButton.titleView.setTextColor(context.getResources().getColor(R.color.al));

            ProgressButton.ButtonState buttonState = item.getButtonState();
            if (buttonState == ProgressButton.ButtonState.BUTTON_STATE_NORMAL
                    || buttonState == ProgressButton.ButtonState.BUTTON_STATE_FAILED) {
                holder.bindDownloadAction(position);
            } else if (buttonState == ProgressButton.ButtonState.BUTTON_STATE_PROCESS) {
                // Progress comes from the manager rather than the item, so every row in the
                // process state shows the same value; values above 100 leave the button as it was.
                int progress = AppDownloadManager.getInstance().getProgress();
                Log.i("DownloadAdapter", "progress=" + progress);
                if (progress <= 100) {
                    holder.actionButton.setProgress(progress);
                    holder.actionButton.titleView.setText(R.string.oe);
                    holder.actionButton.setClickable(false);
                }
            } else if (buttonState == ProgressButton.ButtonState.BUTTON_STATE_COMPLETE) {
                // 下载完成，更改按钮状态
                holder.bindOpenAction();
            }

            /**
             * 每次刷新界面时，如果正在下载的是该App的包且下载未完成，
             * 根据下载的文件是否存在来设置按钮状态
             */
            if (buttonState != ProgressButton.ButtonState.BUTTON_STATE_COMPLETE && appInfo.getPackageName()
                    .equals(AppDownloadManager.getInstance().getPackageName())) {
                // 下载没有完成，指定包名也相等，判断文件是否存在
                if (!TextUtils.isEmpty(AppDownloadManager.getInstance().getFilePath())) {
                    if (new File(AppDownloadManager.getInstance().getFilePath()).exists()) {
                        // 文件存在，改状态为下载完成
                        holder.bindOpenAction();
                    } else {
                        // 文件不存在，改状态为下载前
                        AppDownloadManager.getInstance().stop();
                        AppDownloadManager.getInstance().reset();
                        holder.bindDownloadAction(position);
                    }

                } else {
                    // An empty path gets the same treatment as a missing file: the manager is
                    // stopped, reset and the row offers a download again.
                    AppDownloadManager.getInstance().stop();
                    AppDownloadManager.getInstance().reset();
                    holder.bindDownloadAction(position);
                }
            }
        }
        return convertView;
    }

    @Override
    public void onProgress(int percent) {
        // The percentage is dropped; the refresh reads progress back from AppDownloadManager in
        // getView.
        if (handler != null) {
            handler.sendEmptyMessage(1000);
        }
    }

    @Override
    public void onFinish(boolean isSuccess, String filepath) {
        if (handler != null) {
            // Success posts 1001 with the file path and failure 1002, so DownloadCallback runs on
            // the handler's thread.
            Message msg = new Message();
            if (isSuccess) {
                msg.what = 1001;
                msg.obj = filepath;
            } else {
                msg.what = 1002;
            }
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onStateChanged() {
        if (handler != null) {
            handler.sendEmptyMessage(1000);
        }
    }

    public interface DownloadCallback {

        void onFailed();

        void onFileReady(String filepath);
    }

    /**
     * Row views for one app; as an inner class it uses the adapter's context, items, clickListener
     * and handler.
     */
    class ButtonHolder {
        ImageView iconView;
        TextView nameView;
        TextView versionView;
        ProgressButton actionButton;

        /**
         * Puts the button in its idle state; a click checks, in order, that no download is running
         * and that the target app is installed before delegating to clickListener.
         */
        public void bindDownloadAction(final int position) {
            actionButton.setProgress(0);
            actionButton.titleView.setText(R.string.od);
            actionButton.setClickable(true);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AppDownloadManager.getInstance().isDownloading()) {
                        ToastHelper.show(context, R.string.oi);
                        return;
                    }
                    // The item is looked up by the captured position at click time, so it reflects
                    // the list as it is then, not as it was bound.
                    AppInfo appInfo = ((DownloadItem) items.get(position)).getAppInfo();

                    // 判断所要修改的App有没有安装
                    if (!PackageUtils.isPackageInstalled(context, appInfo.getPackageName())) {
                        // The check uses the app's own package, so the click goes through only for
                        // apps already installed on the device.
                        ToastHelper.show(context, appInfo.getAppName() + context.getString(R.string.og));
                        return;
                    }

                    if (clickListener != null && view != null) {
                        // The position goes in the view's tag so the shared listener can tell
                        // which row was clicked.
                        view.setTag(position);
                        clickListener.onClick(view);
                    }
                }
            });
        }

        public void bindOpenAction() {
            actionButton.setProgress(0);
            actionButton.setClickable(true);
            actionButton.titleView.setText(R.string.dj);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The path is read at click time; if it is empty or the file is gone, the
                    // manager is stopped and reset and a 1000 message redraws the list from that
                    // reset state.
                    String localPath = AppDownloadManager.getInstance().getFilePath();
                    File localFile = new File(localPath);
                    if (!TextUtils.isEmpty(localPath) && localFile.exists()) {
                        LinkOpener.open(context, new File(localPath));
                    } else {
                        AppDownloadManager.getInstance().stop();
                        AppDownloadManager.getInstance().reset();
                        handler.sendEmptyMessage(1000);
                    }
                }
            });

        }

    }
}

/*
 * Renders plugin records as rows showing version, update date, either an activity hint or a
 * description with size, and an action button. The button's label comes from comparing the row's
 * version with the copy stored in UserPluginDao: a match shows the installed state, anything else
 * offers a download. A click checks the download URL and hashes it into a key. It then clears the
 * cached entry and any old zip under that key, reports two events, starts a DownloadTask and shows
 * the shared loadingView. That view doubles as a busy flag, so further clicks are ignored while it
 * is visible.
 */
package com.alnoVo.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.proto.model.PluginProto;
import com.xmodlite.R;
import com.alnoVo.Model.ProtoHolder;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.View.xxApplication;
import com.alnoVo.database.FileManager;
import com.alnoVo.database.UserPluginDao;
import com.alnoVo.download.DownloadTask;
import com.garrofen.utils.common.FileHashUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AssistListAdapter extends BaseAdapter {

    /**
     * Holds PluginProto.PluginInfo elements; getView casts each one and fails with
     * ClassCastException on anything else.
     */
    List items;
    Context context;
    View emptyView;
    View loadingView;
    private FileManager cache;
    /**
     * Hash key of the URL from the most recent click, read back through getFileKey; stays empty
     * until the first click and keeps its previous value if hashing throws.
     */
    private String fileKey = "";
    private UserPluginDao database;
    private SimpleDateFormat dateFormat;

    public AssistListAdapter(Context context, List items, View emptyView, View loadingView) {
        this.context = context;
        this.items = items;
        this.emptyView = emptyView;
        this.loadingView = loadingView;
        this.database = new UserPluginDao(this.context);
        cache = new FileManager(this.context);
        // Month/day/year with no zero padding, used for each row's update date.
        this.dateFormat = new SimpleDateFormat("M/d/yyyy");

    }

    @Override
    public int getCount() {
        // Toggling emptyView here is a side effect, so its visibility follows the list size every
        // time the list asks for the count.
        if (items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        return items.size();
    }

    @Override
    public Object getItem(int arg0) {
        return arg0;
    }

    @Override
    public long getItemId(int id) {
        return 0;
    }

    public int getItemViewType(int position) {
        return 0;
    }

    public String getFileKey() {
        return this.fileKey;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PluginProto.PluginInfo plugin = (PluginProto.PluginInfo) this.items.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bk, parent, false);

            holder = new ViewHolder();
            holder.actionButton = convertView.findViewById(R.id.k5);
            holder.titleView = convertView.findViewById(R.id.k7);
            holder.sizeView = convertView.findViewById(R.id.kb);
            holder.statusView = convertView.findViewById(R.id.kd);
            holder.hintView = convertView.findViewById(R.id.ke);
            holder.sizeLayout = convertView.findViewById(R.id.k_);
            holder.dateView = convertView.findViewById(R.id.k9);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (plugin != null) {
            holder.titleView.setText(plugin.getBaseInfo().getVersion());

            // The stored update time is in seconds; multiplying by 1000L in long arithmetic gives
            // the milliseconds Date expects.
            holder.dateView.setText(dateFormat.format(new Date(plugin.getBaseInfo().getUpdateTime() * 1000L)));

            // Activity-type plugins with non-empty activity text show the hint instead of the size
            // block; every other plugin shows description and size.
            if (plugin.getOpenType() == PluginProto.OpenType.SWOPT_Acivity && !TextUtils.isEmpty(plugin.getActivityText())) {
                holder.sizeLayout.setVisibility(View.GONE);
                holder.hintView.setVisibility(View.VISIBLE);
                holder.hintView.setText(plugin.getActivityText());
            } else {
                holder.hintView.setVisibility(View.GONE);
                holder.sizeLayout.setVisibility(View.VISIBLE);
                holder.statusView.setText(plugin.getBaseInfo().getDescription());
                // Bytes are divided by 1000, then the string is cut one digit after the point,
                // truncating rather than rounding: 123456 gives 123.456, shown as "123.4KB".
                String size = String.valueOf(plugin.getBaseInfo().getFileInfo().getSize() / 1000.0);
                size = size.substring(0, size.indexOf(".") + 2);
                holder.sizeView.setText(size + "KB");
            }

            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A visible loadingView means a download was started from this list and the
                    // view has not been hidden yet, so the click is dropped.
                    if (loadingView.getVisibility() == View.VISIBLE) {
                        return;
                    }


                    // The h4 label is the installed state set further down when the versions
                    // match, so there is nothing to download.
                    if (((TextView) v).getText().equals(context.getString(R.string.h4))) {
                        return;
                    }

                    // A missing file info or an empty URL shows the same toast and aborts before
                    // any cache entry or file is touched.
                    if (plugin.getBaseInfo().getFileInfo() != null) {
                        if (plugin.getBaseInfo().getFileInfo().getUrl().length() == 0) {
                            Toast.makeText(context, context.getResources().getString(R.string.dg), Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else {
                        Toast.makeText(context, R.string.dg, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    try {
                        fileKey = String.valueOf(FileHashUtils.getHash(plugin.getBaseInfo().getFileInfo().getUrl()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Any cached entry under this key is removed before the new download begins.
                    if (cache.find(fileKey) != null) {
                        cache.delete(fileKey);
                    }

                    EventTracker.reportInstallMod(context, plugin.getBaseInfo().getName());
                    EventTracker.reportHistoryInstall(context, plugin.getBaseInfo().getName(), plugin.getBaseInfo().getVersion());

                    // The key is appended to downloadDir with no separator added, so this path
                    // only points inside the directory if downloadDir ends with one.
                    File lastFile = new File(xxApplication.downloadDir + fileKey + ".zip");
                    if (lastFile.exists()) {
                        lastFile.delete();
                    }

                    // 下载插件
                    new DownloadTask(context, plugin).startDownload();
                    // 更改loadingImg的状态

                    loadingView.setVisibility(View.VISIBLE);
                }
            });
            // The label is chosen on every bind, after the listener is set, by comparing version
            // strings with the stored copy; the listener reads the label back at click time.
            ProtoHolder temp = database.getPlugin(plugin.getId());
            if (temp != null && temp.getProto().getBaseInfo().getVersion().equals(plugin.getBaseInfo().getVersion())) {
                holder.actionButton.setBackgroundResource(R.drawable.iy);
                holder.actionButton.setText(R.string.h4);
                holder.actionButton.setTextColor(context.getResources().getColor(R.color.c0));
            } else {
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setBackgroundResource(R.drawable.ih);
                holder.actionButton.setClickable(true);
                holder.actionButton.setText(R.string.d_);
                holder.actionButton.setTextColor(context.getResources().getColor(R.color.al));
            }
        }
        return convertView;
    }

    /**
     * Caches the row's child views in the view tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView actionButton, titleView, sizeView, statusView, dateView, hintView;
        View sizeLayout;
    }

}

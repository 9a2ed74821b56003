/*
 * Drives a two-section list: plugin records from UserPluginDao fill the first section and
 * installed items the second, with SectionHelper counts deciding which section a position falls
 * in. notifyDataSetChanged reloads the plugin records and replaces the installed list with an
 * empty one. It then asks InstalledActivity to refresh and rebuilds SectionHelper from the old
 * titles and the new sizes. Plugin rows show name, version, icon and a badge when
 * PackageStateManager.upgradeMap has an entry for the plugin. Tapping one either starts an upgrade
 * download, locking the list behind loadingLayout, or opens AssistDetailActivity; installed rows
 * are display-only.
 */
package com.alnoVo.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.proto.model.GameProto;
import com.proto.model.PluginProto;
import com.xmodlite.R;
import com.alnoVo.ad.LinkLauncher;
import com.alnoVo.Model.InstalledItem;
import com.alnoVo.Model.PackageStateItem;
import com.alnoVo.Model.ProtoHolder;
import com.alnoVo.View.AssistDetailActivity;
import com.alnoVo.View.InstalledActivity;
import com.alnoVo.Widget.ExListView.SectionHelper;
import com.alnoVo.database.InstalledToolStore;
import com.alnoVo.database.UserPluginDao;
import com.alnoVo.download.DownloadTask;
import com.alnoVo.pkgstate.PackageStateManager;
import com.garrofen.utils.ImageLoader;
import com.garrofen.utils.SizeFormatter;

import java.util.ArrayList;
import java.util.List;

public class SectionListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Installed rows are InstalledItem and plugin rows ProtoHolder; getView casts accordingly.
     */
    private List installedItems;
    private List remoteItems;
    private UserPluginDao database;
    /**
     * Its counts are {plugin rows, installed rows}, and a new instance replaces it on each
     * notifyDataSetChanged.
     */
    private SectionHelper sectionIndexer;
    private InstalledToolStore dataStore;
    private Intent intent;
    private LinearLayout emptyLayout;
    private ListView listView;
    private LinearLayout loadingLayout;


    public SectionListAdapter(SectionHelper sectionIndexer, Context context, List installedItems, List remoteItems,
                              Intent intent, LinearLayout emptyLayout, LinearLayout loadingLayout, ListView listView) {
        this.sectionIndexer = sectionIndexer;
        this.loadingLayout = loadingLayout;
        this.context = context;
        this.installedItems = installedItems;
        this.remoteItems = remoteItems;
        this.intent = intent;
        this.emptyLayout = emptyLayout;
        this.listView = listView;
        this.database = new UserPluginDao(context);
        this.dataStore = new InstalledToolStore(context);
    }

    @Override
    public int getCount() {
        // Null lists become empty ones here, so a null list counts as zero rows and shows
        // emptyLayout instead of throwing.
        if (installedItems == null) {
            installedItems = new ArrayList();
        }

        if (remoteItems == null) {
            remoteItems = new ArrayList();
        }

        // emptyLayout follows the combined size as a side effect of every count query.
        if ((installedItems.size() + remoteItems.size()) == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }

        return installedItems.size() + remoteItems.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Observers read getCount as soon as they are notified, so the super call comes after the
     * lists and section counts are reloaded below.
     */
    @Override
    public void notifyDataSetChanged() {
        remoteItems = database.getAllPlugins();
        installedItems = new ArrayList();

        // The cast needs getSections to return an actual String[] at runtime; any other Object[]
        // throws ClassCastException.
        Object[] objs = sectionIndexer.getSections();
        String[] strArr = (String[]) objs;
        // The installed list was just emptied, so its count is always 0 here; three stored plugins
        // give {3, 0}.
        int[] tempArr = {remoteItems.size(), installedItems.size()};
        InstalledActivity.refreshInstalled();
        sectionIndexer = new SectionHelper(strArr, tempArr);
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are inflated once and later rebound through the holder kept in the tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.bo, null);

            ViewHolder holder = new ViewHolder();
            holder.headerLayout = convertView.findViewById(R.id.kn);
            holder.titleView = convertView.findViewById(R.id.ko);

            holder.contentLayout = convertView.findViewById(R.id.kl);
            holder.sectionLabel = convertView.findViewById(R.id.km);
            holder.iconView = convertView.findViewById(R.id.kp);

            holder.installedBadge = convertView.findViewById(R.id.ku);

            holder.clickLayout = convertView.findViewById(R.id.kt);
            holder.nameView = convertView.findViewById(R.id.kq);
            holder.detailView = convertView.findViewById(R.id.kr);

            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        // Out-of-range positions get the row as it is; calling getCount here also refreshes
        // emptyLayout.
        if (position >= getCount() || position < 0) {
            return convertView;
        }

        // Positions at or past the plugin count belong to the installed section: with counts {3,
        // 2}, position 4 maps to installed index 1.
        if (sectionIndexer.getSectionCounts()[0] <= position) {
            int index = position - sectionIndexer.getSectionCounts()[0];

            // The index is also checked against the list itself, since the counts change only when
            // notifyDataSetChanged rebuilds the helper.
            if (index < installedItems.size()) {
                GameProto.SoftData softData = ((InstalledItem) installedItems.get(index)).getSoftData();
                if (softData != null) {
                    holder.nameView.setText(" " + softData.getSoftInfo().getBaseInfo().getName());
                    // Joins the user count and the SizeFormatter output as "<users> Users |
                    // <size>M".
                    holder.detailView.setText(softData.getSoftInfo().getUserCount() + " Users" + " | "
                            + SizeFormatter.formatMb(softData.getSoftInfo().getBaseInfo().getFileInfo().getSize()) + "M");
                    // An empty icon URL skips ImageLoader and shows the eu drawable directly;
                    // otherwise the same drawable is passed along with the URL.
                    if (softData.getSoftInfo().getIcon().getUrl().length() != 0) {

                    /*
                        load icon through imageloader, the request is from URL
                     */
                        ImageLoader.getInstance().displayImage(softData.getSoftInfo().getIcon().getUrl(), holder.iconView, R.drawable.eu);
                    } else {
                        holder.iconView.setImageResource(R.drawable.eu);
                    }

                    // On a section's first row, an empty plugin section means this is position 0,
                    // so the label text is set and section forced to 1 to pick the installed
                    // title; the header stays hidden in every branch and only its text changes.
                    int section = sectionIndexer.getSectionForPosition(position);
                    if (position == sectionIndexer.getPositionForSection(section)) {
                        if (sectionIndexer.getSectionCounts()[0] == 0) {
                            holder.contentLayout.setVisibility(View.GONE);
                            holder.sectionLabel.setText(context.getResources().getString(R.string.o));
                            section = 1;
                        } else {
                            holder.contentLayout.setVisibility(View.GONE);
                        }
                        holder.headerLayout.setVisibility(View.GONE);
                        holder.titleView.setText(" " + (String) sectionIndexer.getSections()[section]);
                    } else {
                        holder.headerLayout.setVisibility(View.GONE);
                    }

                    // Installed rows hide the click area, so they have no tap action.
                    holder.clickLayout.setVisibility(View.GONE);

                }
            }
        } else if (position < remoteItems.size()) {
            // Reached only for positions below the plugin count, further bounded by the list's own
            // size.
            PluginProto.PluginInfo plugin = ((ProtoHolder) remoteItems.get(position)).getProto();

            if (plugin != null) {
                holder.nameView.setText(plugin.getBaseInfo().getName());
                holder.detailView.setText(context.getResources().getString(R.string.n6) + plugin.getBaseInfo().getVersion());

                if (plugin.getIcon().getUrl().length() != 0) {
                    ImageLoader.getInstance().displayImage(((ProtoHolder) remoteItems.get(position)).getProto().getIcon().getUrl(), holder.iconView, R.drawable.eu);
                } else {
                    holder.iconView.setImageResource(R.drawable.eu);
                }

                // The badge marks plugins that have an entry in the upgrade map, looked up by
                // plugin id.
                if (PackageStateManager.upgradeMap.containsKey(plugin.getId())) {
                    holder.installedBadge.setVisibility(View.VISIBLE);
                } else {
                    holder.installedBadge.setVisibility(View.GONE);
                }

                final View clickView = holder.clickLayout;
                final ProtoHolder item = (ProtoHolder) remoteItems.get(position);
                holder.clickLayout.setVisibility(View.VISIBLE);
                holder.clickLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The bound item is captured; the map is read at click time.
                            if (PackageStateManager.upgradeMap.containsKey(item.getIndex())) {
                                // Upgrade path: the loading layout goes up and both the row's
                                // click area and the list are disabled before the download starts,
                                // so no second tap lands meanwhile; within this listener only the
                                // catch below undoes that.
                                loadingLayout.setVisibility(View.VISIBLE);
                                clickView.setEnabled(false);
                                listView.setEnabled(false);
                                new DownloadTask(context,
                                        ((PackageStateItem) PackageStateManager.upgradeMap.get(item.getIndex())).getSoftData()
                                                .getPlugin()).startDownload();
                            } else {
                                Bundle bundle = new Bundle();
                                // The detail screen reads the plugin from LaunchState; it also goes
                                // serialized under "message".
                                LinkLauncher.LaunchState.getInstance().setDetailInfo(item.getProto());
                                bundle.putByteArray("message", item.getProto().toByteArray());
                                Intent intent = new Intent(context, AssistDetailActivity.class);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            }
                        } catch (Exception e) {
                            // Any exception from either path puts the loading layout, the click
                            // area and the list back into their usable state.
                            loadingLayout.setVisibility(View.GONE);
                            clickView.setEnabled(true);
                            listView.setEnabled(true);
                        }
                    }
                });

                // Same first-row check as the installed branch; the header stays hidden and only
                // its title text is updated.
                int section = sectionIndexer.getSectionForPosition(position);
                if (position == sectionIndexer.getPositionForSection(section)) {
                    holder.headerLayout.setVisibility(View.GONE);
                    holder.titleView.setText((String) sectionIndexer.getSections()[section]);
                } else {
                    holder.headerLayout.setVisibility(View.GONE);
                }
            }
        }
        return convertView;
    }

    /**
     * Child views of one row, looked up once at inflation and kept in the row's tag.
     */
    class ViewHolder {
        LinearLayout headerLayout;
        TextView titleView;

        LinearLayout contentLayout;
        TextView sectionLabel;
        ImageView iconView;

        ImageView installedBadge;

        RelativeLayout clickLayout;
        TextView nameView, detailView;
    }
}

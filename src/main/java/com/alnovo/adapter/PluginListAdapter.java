/*
 * Backs a list of AppInfo2 plugin entries and mixes in up to two extra rows: a native ad and a
 * promoted plugin. The promoted row lives inside items as a null marker placed by setPluginItem,
 * with pluginPosition as its index, so getItemViewType reports type 1 there. The ad is not in
 * items, so getCount adds one row and getView shifts later positions back before reading items.
 * Regular rows bind from the soft data, then from the installed-app store and the game and plugin
 * DAOs, and their install button calls ItemActionListener. The ad and promoted views are each
 * built once and reused.
 */
package com.alnoVo.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.proto.model.AdProto;
import com.proto.model.GameProto;
import com.xmodlite.R;
import com.alnoVo.DialogView.PluginInstallingDialogActivity;
import com.alnoVo.Model.AppInfo;
import com.alnoVo.Model.ProtoHolder;
import com.alnoVo.Model.AppInfo2;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.View.xxApplication;
import com.alnoVo.Widget.DynamicHeightImageView;
import com.alnoVo.Widget.MyTextView;
import com.alnoVo.ad.ConfigManager;
import com.alnoVo.database.UserGameDao;
import com.alnoVo.database.UserPluginDao;
import com.alnoVo.pkgstate.PackageStateManager;
import com.garrofen.utils.ImageLoader;
import com.garrofen.utils.LinkOpener;
import com.garrofen.utils.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class PluginListAdapter extends BaseAdapter {

    /**
     * Holds AppInfo2 entries plus the null marker inserted by setPluginItem; getItem returns
     * entries by raw index, so the marker comes back as null.
     */
    private ArrayList items;

    /**
     * Static, so one value is shared by every instance of this adapter.
     */
    private static boolean pluginSelected = false;

    /**
     * Maps package names to server game records and plugin uids.
     */
    private UserGameDao pluginRepo;

    /**
     * Reads a plugin's switch state and its ProtoHolder by uid; getView replaces this instance
     * during binding, and the install click reads whichever instance is current.
     */
    private UserPluginDao pluginLoader;

    private Resources resources;

    private ItemActionListener listener;

    private Context context;
    private NativeAd nativeAd;
    private View adView;
    private boolean hasAd = false;
    private int adPosition;
    /**
     * One flag per row index, used directly as the array index, so it covers indexes 0 to 998; a
     * true flag keeps the upgrade badge hidden for that row.
     */
    public boolean[] expandedFlags;
    /**
     * Entry bound into the promoted view; the click handler may replace it with a newer entry from
     * ConfigManager.
     */
    private AdProto.AdInfo plugin;

    /**
     * Single promoted row view, created on first use and returned for every call whatever
     * convertView is passed.
     */
    View pluginView;

    ImageLoader imageLoader;
    /**
     * -1 means no promoted row; otherwise it is the items index of the null marker, compared in
     * getItemViewType.
     */
    private int pluginPosition = -1;

    public PluginListAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
        pluginLoader = new UserPluginDao(context);
        pluginRepo = new UserGameDao(context);
        resources = context.getResources();
        expandedFlags = new boolean[999];
        imageLoader = ImageLoader.getInstance();
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Passing null removes the promoted row. Otherwise position is read as one-based unless it is
     * past the end: with 10 items, position 3 puts the marker at index 2, and position 15 clamps
     * it to index 10, the end of the list.
     */
    public void setPluginItem(AdProto.AdInfo plugin, int position) {
        this.pluginPosition = position;
        this.plugin = plugin;
        pluginSelected = true;
        if (plugin != null) {
            // a marker left by an earlier call is dropped so the new position takes effect
            items.remove(null);
            if (pluginPosition > items.size()) {
                pluginPosition = items.size();
            } else {
                pluginPosition = position - 1;
            }
            // a null entry in the list marks the slot of the promoted plugin
            boolean exist = false;
            for (Object o : items) {
                if (o == null) {
                    exist = true;
                    break;
                }
            }
            // Only one marker is added; if a null is still present after the removal above, none
            // is inserted.
            if (!exist) {
                items.add(pluginPosition, null);
            }
            pluginSelected = true;
            notifyDataSetChanged();
        } else {
            // Clearing resets the type lookup, removes any null marker from items and refreshes.
            pluginSelected = false;
            pluginPosition = -1;
            items.remove(null);
            // Dropping the listener stops the cached view from opening the old link if it is shown
            // again.
            if (pluginView != null) {
                pluginView.setOnClickListener(null);
            }
            notifyDataSetChanged();
        }
    }

    public void setItems(ArrayList items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Receives the install button's click with the row's app name, package name and the plugin
     * record looked up for that package.
     */
    public static interface ItemActionListener {
        public void onPluginAction(String pluginName, String pluginPackageName, ProtoHolder proto);
    }

    /**
     * Caches a regular row's child views; it is stored as the row's tag, which the promoted and ad
     * views never receive.
     */
    class ViewHolder {
        private TextView labelView;
        TextView statusText;
        TextView extraText;
        LinearLayout installButton;
        MyTextView nameView;
        ImageView icon;
        View divider;
        ImageView arrowIcon;
        TextView versionText;
        LinearLayout container;
        RelativeLayout badge;
        int position = -1;
    }

    /**
     * Ignores position, convertView and parent; binds the current plugin onto the cached view and
     * replaces its click listener on each call, and with no plugin the view keeps what it showed
     * before.
     */
    private View getPluginView(int position, View convertView, ViewGroup parent) {
        if (pluginView == null) {
            pluginView = LayoutInflater.from(context).inflate(R.layout.b6, null);
        }

        final ImageView iconView = (ImageView) pluginView.findViewById(R.id.i_);
        final TextView titleView = (TextView) pluginView.findViewById(R.id.ia);

        imageLoader = ImageLoader.getInstance();

        if (plugin != null) {
            // The title is set even when the icon URL is null; the icon then keeps its previous
            // image.
            if (plugin.getIconUrl() != null)
                imageLoader.displayImage(plugin.getIconUrl(), iconView, R.drawable.eu);
            titleView.setText(plugin.getTitle());

            // A click reports the ad click for the plugin's id, opens its link, then schedules a
            // refresh of the promoted entry.
            pluginView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventTracker.reportAdMyGameClick(context, plugin.getId());
                    String url = plugin.getLinkUrl();
                    LinkOpener.open(context, url);

                    // Bound to the main looper so the delayed rebind touches views on the UI
                    // thread; the delay comes from an integer resource.
                    Handler handler = new Handler(context.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Takes the first entry of the type-1 ad list; an empty list
                                // throws on get(0) and lands in the catch, which only logs.
                                List myGamePlugins = ConfigManager
                                        .getInstance(context).getAds(1);
                                AdProto.AdInfo temp = (AdProto.AdInfo) myGamePlugins.get(0);
                                // Swaps only when a different id arrives, then rebinds this view
                                // and refreshes the list; the same id leaves everything unchanged.
                                if (temp != null && !temp.getId().equals(plugin.getId())) {
                                    plugin = temp;
                                    titleView.setText(plugin.getTitle());
                                    imageLoader.displayImage(plugin.getIconUrl(), iconView,
                                            R.drawable.eu);
                                    notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                Logger.log(PluginInstallingDialogActivity.class.getSimpleName(), e + "");
                            }
                        }
                    }, context.getResources().getInteger(R.integer.a));
                }
            });
        }
        return pluginView;
    }

    public AdProto.AdInfo getPlugin() {
        return plugin;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With two or fewer items the ad takes the last row; with more it takes exactly
        // adPosition. Example: 2 items give 3 rows with row 2 as the ad; 6 items and adPosition 4
        // make row 4 the ad.
        if (hasAd) {
            final int size = getCount() - 1;
            if (size <= 2 && position == getCount() - 1) {
                convertView = getAdView(position, convertView, parent);
                return convertView;
            } else if (size > 2 && position == adPosition) {
                convertView = getAdView(position, convertView, parent);
                return convertView;
            }
        }

        // rows after the ad are shifted by one
        if (hasAd && getCount() - 1 > 2 && position > adPosition) {
            // Example: 6 items and adPosition 4, so row 5 reads index 4 and row 6 reads index 5.
            final int tempPos = position - 1;
            position = tempPos;
        }

        // The shifted index is checked, so it lines up with pluginPosition, which is an items
        // index.
        if (1 == getItemViewType(position)) {
            convertView = getPluginView(position, convertView, parent);
        } else {
            final ViewHolder holder;
            // A recycled view without a tag, such as the cached ad or promoted view, is not
            // reused; a fresh row is inflated instead.
            if (convertView == null || convertView.getTag() == null) {
                convertView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.c1, null);
                holder = new ViewHolder();
                holder.nameView = (MyTextView) convertView.findViewById(R.id.mw);
                holder.labelView = (TextView) convertView.findViewById(R.id.ms);
                holder.container = (LinearLayout) convertView.findViewById(R.id.mn);
                holder.statusText = (TextView) convertView.findViewById(R.id.mo);
                holder.installButton = (LinearLayout) convertView.findViewById(R.id.mv);
                holder.icon = (ImageView) convertView.findViewById(R.id.mp);
                holder.divider = convertView.findViewById(R.id.mt);
                holder.arrowIcon = (ImageView) convertView.findViewById(R.id.mu);
                holder.badge = (RelativeLayout) convertView.findViewById(R.id.mq);
                holder.versionText = (TextView) convertView.findViewById(R.id.mr);
                holder.extraText = (TextView) convertView.findViewById(R.id.mx);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A null marker or an entry without soft data falls back to the promoted view, even
            // when pluginPosition does not point here.
            if (items.get(position) == null || ((AppInfo2) items.get(position)).getSoftData() == null) {
                convertView = getPluginView(position, convertView, parent);
            } else {

                final GameProto.SoftData softData = ((AppInfo2) items.get(position))
                        .getSoftData();
                String packageName = softData.getPackageName();
                // Looks up the installed app for this package; null means it is not installed.
                AppInfo mach = xxApplication.appContext.getInstalledAppStore().find(
                        packageName);
                // The name, package and icon are first bound from the soft data; an installed
                // package with a server record overrides them below.
                holder.nameView.setPackageName(packageName);
                holder.nameView.setAppName(softData.getDetail().getBaseInfo().getName());
                holder.labelView.setText(softData.getDetail().getBaseInfo().getName());
                holder.icon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.eu));
                // Only an installed package gets the status text, badge handling and install
                // click; an uninstalled one keeps just the name and placeholder set above.
                if (mach != null) {
                    AppInfo2 serverItem = pluginRepo.getGameByPackage(mach
                            .getPackageName());
                    pluginLoader = new UserPluginDao(context);
                    int status = 0;
                    // The installed app's name and icon override the soft data only when the game
                    // DAO also has a record for the package; status then comes from the plugin
                    // switch for that record's uid.
                    if (serverItem != null) {

                        holder.nameView.setPackageName(mach.getPackageName());
                        holder.nameView.setAppName(mach.getAppName());

                        if (mach.getIcon() != null) {
                            holder.icon.setBackgroundDrawable(mach.getIcon()
                                    .getCurrent());
                        } else {
                            holder.icon.setBackgroundDrawable(context
                                    .getResources().getDrawable(
                                            R.drawable.eu
                                    ));
                        }
                        holder.labelView.setText(mach.getAppName());

                        // An empty installed name falls back to the soft data name.
                        if (mach.getAppName().length() != 0) {
                            holder.labelView.setText(mach.getAppName());
                        } else {
                            holder.labelView.setText(softData.getDetail()
                                    .getBaseInfo().getName());
                        }

                        status = pluginLoader.getSwitch(serverItem
                                .getPluginUid());

                        holder.badge.setVisibility(View.GONE);
                        // The badge shows only when upgradeMap exists, holds the package name from
                        // the soft data's package info, and this row's expandedFlags entry is
                        // false; any other case keeps it hidden.
                        if (PackageStateManager.upgradeMap == null
                                || !PackageStateManager.upgradeMap.containsKey(softData.getPackageInfo()
                                .getPackageName())
                                || expandedFlags[position] == true) {
                            holder.badge.setVisibility(View.GONE);
                        } else {
                            holder.badge.setVisibility(View.VISIBLE);
                        }

                    }

                    // Status stays 0 when there is no server record, so that case also shows the
                    // extra text.
                    holder.extraText.setVisibility(View.GONE);
                    // Status -1 keeps the extra text hidden; the divider is then hidden only when
                    // the record's plugin uid is also -1.
                    if (status == -1) {
                        if (serverItem != null) {
                            if (serverItem.getPluginUid() == -1) {
                                holder.nameView
                                        .setText(context.getResources().getString(R.string.de));
                                holder.nameView.setBackgroundResource(R.drawable.il);
                                holder.divider.setVisibility(View.GONE);
                            } else {
                                holder.nameView
                                        .setText(context.getResources().getString(R.string.de));
                                holder.nameView.setBackgroundResource(R.drawable.il);
                                holder.divider.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (status == 0) {
                        holder.nameView.setText(context.getResources().getString(R.string.de));
                        holder.nameView.setBackgroundResource(R.drawable.il);
                        holder.divider.setVisibility(View.VISIBLE);
                        holder.extraText.setVisibility(View.VISIBLE);
                    } else {
                        holder.nameView.setText(context.getResources().getString(R.string.de));
                        holder.nameView.setBackgroundResource(R.drawable.il);
                        holder.divider.setVisibility(View.VISIBLE);
                        holder.extraText.setVisibility(View.VISIBLE);
                    }

                    // The listener is replaced on every bind and reads package and name from the
                    // row's nameView at click time, so a recycled row reports what it currently
                    // shows.
                    holder.installButton
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (listener != null) {
                                        String targetPackageName = holder.nameView
                                                .getPackageName();
                                        String targetName = holder.nameView
                                                .getAppName();
                                        // The package maps to a plugin uid through the game DAO,
                                        // and that uid to a ProtoHolder through the plugin DAO,
                                        // which goes to the listener.
                                        int remoteId = pluginRepo.getPluginUid(targetPackageName);
                                        ProtoHolder proto = pluginLoader
                                                .getPlugin(remoteId);
                                        listener.onPluginAction(targetName,
                                                targetPackageName, proto);
                                    }
                                }
                            });

                    if (softData.getNotice().length() == 0) {
                        holder.arrowIcon.setVisibility(View.INVISIBLE);
                    } else {
                        holder.arrowIcon.setVisibility(View.INVISIBLE);
                    }

                    holder.container.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    public boolean hasAdView() {
        return hasAd;
    }

    /**
     * Does not refresh the list; the caller must call notifyDataSetChanged for the list to pick up
     * the extra ad row.
     */
    public void setNativeAd(NativeAd nativeAd, int position) {
        this.nativeAd = nativeAd;
        adPosition = position;
        hasAd = true;
    }

    /**
     * Returns null when no NativeAd is set; the view is built once and reused for every ad row,
     * inflated against parent without attaching so it gets layout params from the list.
     */
    private View getAdView(int position, View convertView, ViewGroup parent) {

        if (nativeAd == null) {
            return null;
        }
        if (adView == null) {
            adView = LayoutInflater.from(context).inflate(R.layout.bb,
                    parent, false);
            nativeAd.registerViewForInteraction(adView);

            ImageView adIconImage = (ImageView) adView.findViewById(R.id.j7);
            if (nativeAd.getAdIcon() != null) {
                NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(),
                        adIconImage);
            }

            TextView adTitle = (TextView) adView.findViewById(R.id.j8);
            if (nativeAd.getAdTitle() != null) {
                adTitle.setText(nativeAd.getAdTitle());
            }

            TextView adBody = (TextView) adView.findViewById(R.id.j9);
            if (nativeAd.getAdBody() != null) {
                adBody.setText(nativeAd.getAdBody());
            }

            DynamicHeightImageView adCoverImage = (DynamicHeightImageView) adView
                    .findViewById(R.id.j_);
            if (nativeAd.getAdCoverImage() != null) {
                int height = nativeAd.getAdCoverImage().getHeight();
                int width = nativeAd.getAdCoverImage().getWidth();
                // Height over width sets the cover's height ratio, e.g. a 1200 by 600 image gives
                // 0.5, so the cover is half as tall as it is wide.
                double ratio = (double) height / width;
                adCoverImage.setHeightRatio(ratio);
                NativeAd.downloadAndDisplayImage(nativeAd.getAdCoverImage(),
                        adCoverImage);
            }

            TextView adCallToAction = (TextView) adView.findViewById(R.id.ja);
            if (nativeAd.getAdCallToAction() != null) {
                adCallToAction.setText(nativeAd.getAdCallToAction());
            }

            AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd,
                    true);
            RelativeLayout.LayoutParams layoutParams;
            // The AdChoices view keeps its own params when it has them, otherwise wraps content,
            // and is pinned to the right edge of the RelativeLayout.
            if (adChoicesView.getLayoutParams() != null) {
                layoutParams = new RelativeLayout.LayoutParams(adChoicesView.getLayoutParams());
            } else {
                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ((RelativeLayout) adView.findViewById(R.id.j5))
                    .addView(adChoicesView, layoutParams);
        }
        return adView;
    }

    @Override
    public int getCount() {
        // The promoted marker is already inside items, so only the ad adds a row: 6 entries plus
        // an ad give 7.
        return hasAd ? items.size() + 1 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Uses the raw index with no ad shift, and the marker entry returns null.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // Two row types: 0 for regular rows and 1 for the promoted row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the marker index gives type 1; with pluginPosition at -1 every row is type 0.
        if (position == pluginPosition) {
            return 1;
        } else {
            return 0;
        }
    }
}

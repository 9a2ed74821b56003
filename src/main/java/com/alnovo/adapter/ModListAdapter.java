/*
 * Backs a list of mod entries, each a GameProto.SoftData shown as its name plus " MOD" with an
 * icon, and can insert one native ad row among them. setNativeAd stores the ad and its target row,
 * turns on hasAd and refreshes the list. From then on getCount reports one extra row, and getView
 * first decides whether the requested row is the ad, then maps later rows back to list indexes.
 * The ad view is built on the first request and the same instance is returned for every later ad
 * row. Item rows are recycled through a ViewHolder kept in the view tag.
 */
package com.alnoVo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.proto.model.GameProto;
import com.xmodlite.R;
import com.alnoVo.Widget.DynamicHeightImageView;
import com.garrofen.utils.ImageLoader;

import java.util.ArrayList;

public class ModListAdapter extends BaseAdapter {

    /**
     * Raw list; getView casts each entry to GameProto.SoftData, and setItems swaps the whole list
     * and refreshes.
     */
    ArrayList items;

    private Context context;

    private NativeAd nativeAd;
    /**
     * Built on the first ad request and returned unchanged afterwards, so its content reflects the
     * NativeAd held at that first call.
     */
    private View adView;
    private boolean hasAd = false;
    /**
     * Row the ad takes once more than two items exist and the list reaches this row; set only
     * through setNativeAd.
     */
    private int adPosition;

    private int adIndex = -1;

    public ModListAdapter(Context context, ArrayList items) {
        super();
        this.context = context;
        this.items = items;
    }

    public void setItems(ArrayList items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The ad adds exactly one row: 5 items plus an ad give 6 rows.
        return hasAd ? items.size() + 1 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {

        // With 2 or fewer items, or too few to reach adPosition, the ad takes the last row;
        // otherwise it takes adPosition.
        if (hasAd) {
            // getCount minus the ad row, so the number of items. Example: 5 items and adPosition 3
            // make row 3 the ad; 2 items make row 2, the last of 3 rows, the ad; 4 items and
            // adPosition 10 make row 4, the last row, the ad.
            final int size = getCount() - 1;
            if ((size <= 2 || size < adPosition) && position == getCount() - 1) {
                return getAdView(position, contentView, parent);
            } else if (size > 2 && position == adPosition) {
                return getAdView(position, contentView, parent);
            }
        }

        // rows after the ad are shifted by one
        if (hasAd && getCount() - 1 > 2 && position > adPosition) {
            // Example: 5 items and adPosition 3, so row 4 reads item 3 and row 5 reads item 4, and
            // every item is still shown once.
            final int tempPos = position - 1;
            position = tempPos;
        }

        GameProto.SoftData item = (GameProto.SoftData) items.get(position);

        ViewHolder holder;
        // The ad view never gets a tag, so when it comes back for recycling this check fails and a
        // fresh item row is inflated rather than casting it to ViewHolder.
        if (contentView != null && contentView.getTag() != null) {
            holder = (ViewHolder) contentView.getTag();
        } else {
            contentView = View.inflate(context, R.layout.c5, null);
            holder = new ViewHolder();

            holder.icon = (ImageView) contentView.findViewById(R.id.n9);
            holder.nameText = (TextView) contentView.findViewById(R.id.n_);

            contentView.setTag(holder);
        }

        // A null entry leaves a recycled row showing whatever it last held.
        if (item != null) {
            String modAppName = item.getDetail().getBaseInfo()
                    .getName()
                    + " MOD";
            holder.nameText.setText(modAppName);

            // An empty icon URL clears the image and shows the placeholder as background;
            // otherwise the loader fetches the URL with the same placeholder.
            if (item.getDetail().getIconInfo().getUrl()
                    .length() != 0) {
                ImageLoader.getInstance().displayImage(
                        item.getDetail()
                                .getIconInfo().getUrl(),
                        holder.icon, R.drawable.eu);
            } else {
                holder.icon.setImageDrawable(null);
                holder.icon.setBackgroundResource(R.drawable.eu);
            }
        }
        return contentView;
    }

    /**
     * Caches the two child views found once per inflated row, so rebinding skips findViewById.
     */
    static class ViewHolder {
        public TextView nameText;
        public ImageView icon;

    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is reported only at adIndex, which starts at -1; every other row is type 0.
        if (position == adIndex) {
            return 1;
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public boolean hasAd() {
        return hasAd;
    }

    /**
     * A second call replaces the stored ad and position, but an adView already built keeps the
     * first ad's content.
     */
    public void setNativeAd(NativeAd nativeAd, int position) {
        this.nativeAd = nativeAd;
        adPosition = position;
        hasAd = true;
        notifyDataSetChanged();
    }

    /**
     * Returns null when no NativeAd is set; position, convertView and parent are not used, and the
     * layout is inflated with no parent.
     */
    private View getAdView(int position, View convertView, ViewGroup parent) {

        if (nativeAd == null) {
            return null;
        }
        if (adView == null) {
            adView = LayoutInflater.from(context).inflate(R.layout.bb,
                    null);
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
                // Height over width sets the cover's height, e.g. a 1200 by 600 image gives 0.5,
                // so a 400 pixel wide cover is 200 pixels tall.
                double ratio = (double) height / width;
                adCoverImage.setHeightRatio(ratio);
                NativeAd.downloadAndDisplayImage(nativeAd.getAdCoverImage(),
                        adCoverImage);
            }

            TextView adCallToAction = (TextView) adView.findViewById(R.id.ja);
            if (nativeAd.getAdCallToAction() != null) {
                adCallToAction.setText(nativeAd.getAdCallToAction());
            }

            // The AdChoices view keeps its own layout params when it has them, otherwise wraps
            // content, and is pinned to the right edge of the RelativeLayout.
            AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd,
                    true);
            RelativeLayout.LayoutParams layoutParams;
            if (adChoicesView.getLayoutParams() == null) {
                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
            } else {
                layoutParams = new RelativeLayout.LayoutParams(adChoicesView.getLayoutParams());
            }
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ((RelativeLayout) adView.findViewById(R.id.j5))
                    .addView(adChoicesView, layoutParams);
        }
        return adView;
    }
}

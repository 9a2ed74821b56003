/*
 * Shows a list of forum messages as feed rows, each with a cover image, a badge, a title, a
 * formatted date, play and comment counts, and two buttons. setItems swaps in the backing list and
 * asks the list view to redraw. getView then reads each message's meta and avatar to fill a
 * recycled or newly inflated row. The share and action buttons pass the bound message, or the
 * avatar's link, to a FeedActionListener that may be null.
 */
package com.alnoVo.DanMuKu.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.protocol.forum.ForumMessage;
import com.proto.model.ForumProto;
import com.xmodlite.R;
import com.garrofen.utils.ImageLoader;
import com.garrofen.utils.TextFormatter;

import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends BaseAdapter{

    /**
     * Caches the row's child views once, when the row is inflated, so rebinding a recycled row
     * needs no further lookups.
     */
    static class FeedViewHolder {
        ImageView cover;
        View badge;
        TextView title;
        TextView subtitle;
        TextView playCount;
        TextView commentCount;
        ImageView shareButton;

        View actionButton;

        public FeedViewHolder(Context context,View view){
            cover = (ImageView) view.findViewById(R.id.im);
            title = (TextView) view.findViewById(R.id.io);
            subtitle = (TextView) view.findViewById(R.id.iq);
            playCount = (TextView) view.findViewById(R.id.iw);
            commentCount = (TextView) view.findViewById(R.id.iy);
            shareButton = (ImageView) view.findViewById(R.id.iz);
            actionButton = view.findViewById(R.id.il);
            badge = view.findViewById(R.id.in);
        }
    }

    private Context context;
    /**
     * Stays null until setItems gets a non-null list, and getCount reports 0 until then.
     */
    private ArrayList items;
    private FeedActionListener listener;
    private ImageLoader imageLoader;

    public FeedAdapter(Context context, FeedActionListener listener){
        this.context = context;
        this.listener = listener;
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : (ForumMessage.MessageInfo)items.get(position);
    }

    /**
     * The given list object is kept as it is. A null argument keeps the previous list, but the
     * view is still notified.
     */
    public void setItems(List items){
        if(items != null) {
            this.items = (ArrayList) items;
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FeedViewHolder holder = null;
        if(convertView == null){

            convertView = View.inflate(context, R.layout.b_, null);
            holder = new FeedViewHolder(context,convertView);
            convertView.setTag(holder);
        }else{
            holder = (FeedViewHolder)convertView.getTag();
        }

        final ForumMessage.MessageInfo message = (ForumMessage.MessageInfo) items.get(position);

        ForumProto.Meta meta = message.getMeta();
        final ForumProto.AvatarPayload avatar = meta.getAvatar();

        // Setting the placeholder first stops a recycled row from showing the previous row's cover
        // while the new image loads.
        holder.cover.setImageResource(R.color.o);
        // A load is requested only when there is a URL. The callback changes the image only for a
        // non-null drawable, so a failed load leaves the placeholder.
        if(avatar.getImageUrl()!= null){
            imageLoader.loadImage(avatar.getImageUrl(), holder.cover, new ImageLoader.ImageLoadCallback() {
                @Override
                public void onLoaded(Drawable drawable, ImageView iv, String url) {
                    if (drawable != null) {
                        iv.setImageDrawable(drawable);
                    }
                }
            });
        }

        // A badge value of 0 removes the badge from the layout, and any other value shows it.
        holder.badge.setVisibility(meta.getBadge() == 0 ? View.GONE : View.VISIBLE);

        String title = message.getTitle();
        holder.title.setText(TextUtils.isEmpty(title) ? "" : title);

        // The message time is formatted with the feed date format, and an empty result is shown as
        // an empty string.
        String subtitle = TextFormatter.formatDate(message.getTime(), TextFormatter.DATE_FORMAT_FEED);
        holder.subtitle.setText(TextUtils.isEmpty(subtitle) ? "" : subtitle);
        // Concatenating with "" turns the count into text, so 42 shows "42". TextView.setText(int)
        // would instead treat the number as a string resource id.
        holder.playCount.setText(""+message.getPlayCount());
        holder.commentCount.setText(""+message.getCommentCount());

        // Listeners are set again on every bind so the final message they capture matches this
        // position, even when the row was recycled.
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.share(message);
                }
            }
        });

        // This passes the avatar's getUrl, not the image URL used for the cover.
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onActionClick(avatar.getUrl());
                }
            }
        });

        return convertView;
    }

    /**
     * Callbacks for the row buttons. A null listener makes both buttons do nothing.
     */
    public interface FeedActionListener {
        void share(ForumMessage.MessageInfo info);

        void onActionClick(String url);
    }
}

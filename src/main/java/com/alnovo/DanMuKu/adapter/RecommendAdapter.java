/*
 * Keeps a list of recommendations and shows each one as a row with a title, an image, a clickable
 * area and a divider. The list is created in the constructor, so it is never null. addItem appends
 * an item, and replaceItem overwrites a slot only when no stored item has the same id. Both record
 * a show event with EventTracker. A click on a row passes its item and position to the
 * OnRecommendClickListener given at construction.
 */
package com.alnoVo.DanMuKu.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.proto.forum.ForumRecommend;
import com.xmodlite.R;
import com.alnoVo.Utils.EventTracker;
import com.garrofen.utils.ImageLoader;
import com.garrofen.utils.log.Logger;

import java.util.ArrayList;

public class RecommendAdapter extends BaseAdapter {

    /**
     * Tag for the comparison log lines written by replaceItem.
     */
    public String logTag = "RecommendViewAdapter";
    public static class RecommendViewHolder{
        public TextView title;
        public ImageView image;
        public View    actionArea;
        public View    divider;
    }

    public interface OnRecommendClickListener{
        public void onItemSelected(ForumRecommend.Recommendation item, int position);
    }

    private Context context;
    private ArrayList<ForumRecommend.Recommendation> items;
    private ImageLoader                             imageLoader;
    private OnRecommendClickListener                listener;

    public RecommendAdapter(Context ctx, OnRecommendClickListener listener)
    {
        context = ctx;
        items = new ArrayList<ForumRecommend.Recommendation>();
        imageLoader = ImageLoader.getInstance();
        this.listener = listener;
    }

    /**
     * Does not call notifyDataSetChanged, so the list view sees the new item only at a later
     * notify, for example one made by replaceItem.
     */
    public void addItem(ForumRecommend.Recommendation item){
        items.add(item);
        EventTracker.reportAdFloatShow(context,item.getId());
    }

    /**
     * Compares ids with equals against every stored item, including the one at position. Any match
     * returns false with no change and no event. For example, with ids [a, b], replacing position
     * 1 with id a gives false, while id c replaces b and gives true.
     */
    public boolean replaceItem(ForumRecommend.Recommendation item, int position) {

        for (int i=0; i< items.size(); i++) {
            Logger.log(logTag,"list id:" + items.get(i).getId() +", info id :" + item.getId());
            if (items.get(i).getId().equals(item.getId())) {
                return false;
            }
        }

        EventTracker.reportAdFloatShow(context,item.getId());
        items.set(position, item);
        notifyDataSetChanged();
        return true;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }
    public ForumRecommend.Recommendation getItemAt(int position)
    {
        return (ForumRecommend.Recommendation)items.get(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        RecommendViewHolder holder;

        if(convertView == null){
            holder = new RecommendViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.bf, null);

            holder.title = (TextView)convertView.findViewById(R.id.jo);
            holder.image = (ImageView)convertView.findViewById(R.id.jm);
            holder.actionArea    = convertView.findViewById(R.id.jn);
            holder.divider = convertView.findViewById(R.id.cd);

            convertView.setTag(holder);
        }else{
            holder = (RecommendViewHolder)convertView.getTag();
        }

        final ForumRecommend.Recommendation item = items.get(position);
        holder.title.setText(item.getTitle());

        // The image loader also receives the eu drawable resource along with the URL and target
        // view.
        imageLoader.displayImage(item.getImageUrl(), holder.image, R.drawable.eu);

        // The final position is captured when the row is bound, so a click reports the slot this
        // row showed at that bind.
        holder.actionArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemSelected(item, position);
            }
        });

        // Only the last row hides its divider. The else branch is needed because a recycled row
        // may have been the last one before.
        if (position == items.size() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        return convertView;
    }
}

/*
 * Adapts one page of a list of emoji names for a grid, mapping each page-local position to its
 * index in the full list and drawing the matching bitmap.
 */
package com.alnoVo.DanMuKu.Widget;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.xmodlite.R;
import com.alnoVo.View.xxApplication;
import com.garrofen.utils.EmojiUtils;

import java.util.List;

public class EmojiAdapter extends BaseAdapter {

    private List<String> items;
    private int page;
    private int pageSize;
    private LayoutInflater inflater;

    public EmojiAdapter(int page, int pageSize, List<String> items, LayoutInflater inflater) {
        this.page = page;
        this.pageSize = pageSize;
        this.items = items;
        this.inflater = inflater;
    }

    /**
     * Counts the items on this page, capped at pageSize and zero when the page starts past the
     * end; e.g. 50 items with pageSize 21 put page 2 at index 42, holding 8.
     */
    @Override
    public int getCount() {
        int size = 0;
        int start = pageSize * page;
        for (int i = start; i < items.size(); i++) {
            if (size == pageSize)
                break;
            size++;
        }
        return size;
    }

    @Override
    public Object getItem(int future_size) {
        // Maps the page-local position to the full-list index, the same way getView does.
        return items.get(future_size + page * pageSize);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int future_size, View convertView, ViewGroup parent) {
        EmojiHolder holder;
        // New rows are inflated and keep their ImageView in a tag, so recycled rows skip the
        // lookup.
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.bn, parent, false);
            holder = new EmojiHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.kk);
            convertView.setTag(holder);
        } else {
            holder = (EmojiHolder) convertView.getTag();
        }
        final int idx = future_size + page * pageSize;
        int drawableId;
        // The name icon_emoji_delete gets a fixed drawable; every other name is turned into a
        // drawable id through EmojiUtils.
        if (items.get(idx).equals("icon_emoji_delete")) {
            drawableId = R.drawable.jx;
        } else {
            drawableId = EmojiUtils.getDrawableId(xxApplication.appContext, items.get(idx));
        }
        // A new BitmapDrawable wraps the bitmap for the id on every bind, including for recycled
        // rows.
        Bitmap bitmap = EmojiUtils.getBitmap(inflater.getContext(), drawableId);
        @SuppressWarnings("deprecation")
		BitmapDrawable d = new BitmapDrawable(bitmap);
        holder.icon.setImageDrawable(d);
        return convertView;
    }

    private final class EmojiHolder {
        ImageView icon;
    }
}

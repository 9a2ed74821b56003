/*
 * Adapts one page of EmojiIcons' fixed icon drawables for a grid, with each page-local position
 * offset by page times pageSize.
 */
package com.alnoVo.DanMuKu.Widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.xmodlite.R;

public class IconGridAdapter extends BaseAdapter {
    private Context context;
    private int page;
    private int pageSize;
    private int[] icons;

    public IconGridAdapter(int page, int pageSize, Context context) {
        this.icons = EmojiIcons.getIcons();
        this.page = page;
        this.pageSize = pageSize;
        this.context = context;
    }

    @Override
    public int getCount() {
        int size = 0;
        int start = pageSize * page;
        for (int i = start; i < icons.length; i++) {
            if (size == pageSize)
                break;
            size++;
        }
        return size;
    }

    @Override
    public Object getItem(int position) {
        return icons[page * pageSize + position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        IconHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(context);
        if (view == null) {
            view = inflater.inflate(R.layout.bn, parent, false);
            // The row height is set to 45dp only when a row is inflated; recycled rows keep it.
            view.getLayoutParams().height = dpToPx(parent.getContext(), 45);
            holder = new IconHolder();
            holder.image = (ImageView) view.findViewById(R.id.kk);
            view.setTag(holder);
        } else {
            holder = (IconHolder) view.getTag();
        }
        holder.image.setImageResource(icons[page * pageSize + position]);
        return view;
    }

    private static int dpToPx(Context context, float dp) {
        // Adds 0.5 before truncating so the result rounds to the nearest pixel; at density 1.5,
        // 45dp gives 67.5 + 0.5 = 68.
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    private final class IconHolder {
        ImageView image;
    }
}

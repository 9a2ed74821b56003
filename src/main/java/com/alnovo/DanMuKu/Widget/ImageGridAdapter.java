package com.alnoVo.DanMuKu.Widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garrofen.utils.ImageLoader;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pictures in rows of four for a ListView, each with a check mark; a tap selects or unselects one.
 * The selection maps path to picture (the caller's map when one is given), so it outlives a change
 * of folder, and holds at most maxCount pictures: when it is full a tap on another picture does
 * nothing, except with a maximum of one, where the selection moves to it.
 */
public class ImageGridAdapter extends BaseAdapter {
    private static final int COLUMNS = 4;
    private static final int PLACEHOLDER_COLOR = 0xFFE0E0E0;
    private static final int SELECTED_SHADE = 0x66000000;

    private Context context;
    private List<ImageItem> items;
    private int maxCount;
    private CountChangeListener listener;
    private Map<String, ImageItem> selectedMap;

    public ImageGridAdapter(Context context, List<ImageItem> items, int maxCount, CountChangeListener listener) {
        this(context, items, maxCount, listener, null);
    }

    public ImageGridAdapter(Context context, List<ImageItem> items, int maxCount, CountChangeListener listener,
                            Map<String, ImageItem> selectedMap) {
        this.context = context;
        this.items = items;
        this.maxCount = maxCount;
        this.listener = listener;
        this.selectedMap = selectedMap != null ? selectedMap : new LinkedHashMap<String, ImageItem>();
    }

    public void setItems(List<ImageItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /** The selected pictures by path, in the order they were selected. */
    public Map<String, ImageItem> getSelectedMap() {
        return selectedMap;
    }

    /** Drops the pictures and the listener; the list shows nothing more. */
    public void release() {
        items = null;
        listener = null;
        notifyDataSetChanged();
    }

    /** The number of rows. */
    @Override
    public int getCount() {
        return items == null ? 0 : (items.size() + COLUMNS - 1) / COLUMNS;
    }

    /** The pictures of a row. */
    @Override
    public Object getItem(int position) {
        int start = position * COLUMNS;
        return items.subList(start, Math.min(start + COLUMNS, items.size()));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            int gap = dpToPx(2);
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(gap, gap, gap, 0);
            for (int i = 0; i < COLUMNS; i++) {
                Cell cell = new Cell(context);
                cell.setOnClickListener(cellClickListener);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                lp.leftMargin = gap;
                lp.rightMargin = gap;
                row.addView(cell, lp);
            }
        }
        for (int i = 0; i < COLUMNS; i++) {
            bindCell((Cell) row.getChildAt(i), position * COLUMNS + i);
        }
        return row;
    }

    private void bindCell(Cell cell, int index) {
        if (index >= items.size()) {
            cell.item = null;
            cell.setVisibility(View.INVISIBLE);
            return;
        }
        ImageItem item = items.get(index);
        cell.setVisibility(View.VISIBLE);
        // A cell that already shows this picture keeps its image, so a tap does not reload it.
        if (cell.item != item) {
            String url = TextUtils.isEmpty(item.getThumbnailPath()) ? item.getPath() : item.getThumbnailPath();
            cell.image.setImageDrawable(new ColorDrawable(PLACEHOLDER_COLOR));
            ImageLoader.getInstance().load(url, cell.image, new ImageLoader.ImageLoadCallback() {
                @Override
                public void onLoaded(Drawable drawable, ImageView view, String url) {
                    if (drawable != null) {
                        view.setImageDrawable(drawable);
                    }
                }
            });
        }
        cell.item = item;

        boolean selected = selectedMap.containsKey(item.getPath());
        cell.check.setImageResource(selected ? android.R.drawable.checkbox_on_background
                : android.R.drawable.checkbox_off_background);
        if (selected) {
            cell.image.setColorFilter(SELECTED_SHADE);
        } else {
            cell.image.clearColorFilter();
        }
    }

    private View.OnClickListener cellClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageItem item = ((Cell) v).item;
            if (item == null) {
                return;
            }
            String path = item.getPath();
            if (selectedMap.containsKey(path)) {
                selectedMap.remove(path);
            } else if (selectedMap.size() < maxCount) {
                selectedMap.put(path, item);
            } else if (maxCount == 1) {
                selectedMap.clear();
                selectedMap.put(path, item);
            } else {
                return;
            }
            notifyDataSetChanged();
            if (listener != null) {
                listener.onCountChanged(selectedMap.size());
            }
        }
    };

    private int dpToPx(float dp) {
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    /** A square cell: the picture, and its check mark in the top right corner. */
    private class Cell extends FrameLayout {
        ImageView image;
        ImageView check;
        ImageItem item;

        Cell(Context context) {
            super(context);
            image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            check = new ImageView(context);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dpToPx(24), dpToPx(24),
                    Gravity.TOP | Gravity.RIGHT);
            lp.topMargin = dpToPx(4);
            lp.rightMargin = dpToPx(4);
            addView(check, lp);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }

    public interface CountChangeListener {
        void onCountChanged(int count);
    }
}

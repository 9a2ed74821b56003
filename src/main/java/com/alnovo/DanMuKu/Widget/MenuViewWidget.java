/*
 * A menu laid out as a grid: addItem records each item's id, icon, label and click listener in
 * parallel lists. layoutItems turns them into rows of five equal-width cells and pads the last row
 * with invisible placeholders. The item views it builds are kept in lists with the same order, so
 * showHint and hideHint can find an item's hint by its id. Items must be added before layoutItems;
 * views added after layout appear only when layoutItems runs again.
 */
package com.alnoVo.DanMuKu.Widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xmodlite.R;
import com.garrofen.utils.log.Logger;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class MenuViewWidget extends LinearLayout {
    /**
     * These four lists always grow together in addItem, so index i describes the same item in
     * each.
     */
    private ArrayList<Integer> itemIds;
    private ArrayList<Drawable> icons;
    private ArrayList<String> labels;
    private ArrayList<View.OnClickListener> clickListeners;

    /**
     * Filled only by createItemView during layoutItems, in the same order as itemIds.
     */
    private ArrayList<ImageView> imageViews;
    private ArrayList<View> itemViews;
    private ArrayList<TextView> textViews;
    private ArrayList<TextView> hintViews;
    private int columns = 5;

    public MenuViewWidget(Context context) {
        super(context);

        initLists();
    }

    public MenuViewWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        initLists();
    }

    private void initLists() {
        setOrientation(VERTICAL);
        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(param);
        itemViews = new ArrayList<View>();
        imageViews = new ArrayList<ImageView>();
        clickListeners = new ArrayList<View.OnClickListener>();
        textViews = new ArrayList<TextView>();
        hintViews = new ArrayList<TextView>();

        itemIds = new ArrayList<Integer>();
        icons = new ArrayList<Drawable>();
        labels = new ArrayList<String>();
    }

    /**
     * Every cell shares one set of params with zero width and weight 1, so each takes an equal
     * share of its row. The view lists are cleared first so their indexes line up with itemIds
     * again.
     */
    public void layoutItems() {
        removeAllViews();
        imageViews.clear();
        textViews.clear();
        hintViews.clear();
        itemViews.clear();
        LayoutParams param = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        param.weight = 1;
        LinearLayout line = null;
        for (int i = 0; i < itemIds.size(); i++) {
            // A new row starts at every multiple of columns: with 5 columns, items 0, 5, 10 and so
            // on each open a row.
            if (i % columns == 0) {
                line = new LinearLayout(getContext());
                line.setOrientation(HORIZONTAL);
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                line.setLayoutParams(lp);
                addView(line);
            }
            View item = createItemView(icons.get(i), labels.get(i), clickListeners.get(i), itemIds.get(i));
            item.setTag(itemIds.get(i));
            line.addView(item, param);
        }
        // Pads the last row with invisible placeholders: 7 items give lineCount 2 and fillCount 3.
        // With 0 items or an exact multiple of 5, no padding is added.
        if (itemIds.size() % columns != 0) {
            int lineCount = itemIds.size() / columns + 1;
            int fillCount = lineCount * columns - itemIds.size();
            Logger.info("MenuViewWidget", "line: " + lineCount + ", fill: " + fillCount);
            for (int j = 0; j < fillCount; j++) {
                View v = LayoutInflater.from(getContext()).inflate(R.layout.bx, null);
                v.setVisibility(View.INVISIBLE);
                line.addView(v, param);
            }
        }
    }

    private View createItemView(Drawable d, String label, OnClickListener listener, int id) {
        View view;
        ImageView icon;

        // Id 9 uses layout by and sets its icon as the image; every other id uses bx and sets the
        // icon as the background.
        if (id == 9) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.by, null);
            icon = (ImageView) view.findViewById(R.id.md);
            icon.setImageDrawable(d);
        } else {
            view = LayoutInflater.from(getContext()).inflate(R.layout.bx, null);
            icon = (ImageView) view.findViewById(R.id.md);
            icon.setBackgroundDrawable(d);
        }

        TextView labelText = (TextView) view.findViewById(R.id.me);
        labelText.setText(label);
        TextView hint = (TextView) view.findViewById(R.id.mf);
        hint.setVisibility(View.INVISIBLE);
        view.setOnClickListener(listener);

        imageViews.add(icon);
        textViews.add(labelText);
        hintViews.add(hint);
        itemViews.add(view);
        return view;
    }

    /**
     * indexOf finds the first matching id. The size check skips ids whose views layoutItems has
     * not built yet.
     */
    public void showHint(int id) {
        int pos = itemIds.indexOf(id);
        if (pos >= 0 && pos < hintViews.size()) {
            hintViews.get(pos).setVisibility(View.VISIBLE);
        }
    }

    public void hideHint(int id) {
        int pos = itemIds.indexOf(id);
        if (pos >= 0 && pos < hintViews.size()) {
            hintViews.get(pos).setVisibility(View.INVISIBLE);
        }
    }

    public void addItem(int id, int iconRes, String label, View.OnClickListener listener) {
        itemIds.add(id);
        icons.add(getResources().getDrawable(iconRes));
        labels.add(label);
        clickListeners.add(listener);
    }

    /**
     * Returns the icon of the most recently built item; with no items laid out, get(-1) throws
     * IndexOutOfBoundsException.
     */
    public ImageView getLastestImageView() {
        return imageViews.get(imageViews.size() - 1);
    }

    public int getCount() {
        return itemIds.size();
    }

    /**
     * Clears the item data and view references but does not remove child views, which stay on
     * screen until layoutItems runs again.
     */
    public void clearItems() {
        imageViews.clear();
        textViews.clear();
        clickListeners.clear();
        itemViews.clear();
        hintViews.clear();

        itemIds.clear();
        icons.clear();
        labels.clear();
    }
}

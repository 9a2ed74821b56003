/*
 * An overlay page that lists one folder's images for multiple selection. A PickRequest passed as
 * data supplies the folder, the result callback and the mode, which serves as the maximum count.
 * As the ImageGridAdapter reports selection changes, the action bar's right text shows the label
 * with "(count/max)". A right tap collects the adapter's selected keys, hands them to the callback
 * and pops the page.
 */
package com.alnoVo.DanMuKu.Widget;

import android.content.Context;
import android.widget.ListView;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.View.BaseMiddleView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TagSelectPage extends BaseMiddleView {
    /**
     * Both maps are keyed by image path and keep insertion order. They are filled only from a
     * preselected list given to loadTags.
     */
    private Map             selectedTags   = new LinkedHashMap();
    private Map             allTags        = new LinkedHashMap();
    private ListView        listView;
    private List            tagItems;
    private ImageGridAdapter adapter;
    private FolderInfo      tagGroup;
    private int                                      maxCount;
    private OnTagsSelectedListener                   selectListener;
    private FolderPickerView.PickRequest             source;
    /**
     * Rewrites the right-hand action text each time the adapter's selection count changes, for
     * example "(2/9)".
     */
    private ImageGridAdapter.CountChangeListener     countCallback  = new ImageGridAdapter.CountChangeListener() {
        @Override
        public void onCountChanged(int count) {
            setActionBarRightText(getResString(R.string.kn) + "(" + count + "/" + maxCount + ")");
        }
    };


    public TagSelectPage(Context context, Object data) {
        super(context, data);
        isOverlay = true;
        this.context = context;
        source = (FolderPickerView.PickRequest) data;
        tagGroup = source.getFolder();
        selectListener = source.getCallback();
        tagItems = tagGroup.getImages();
        // The request's mode is used as the selection limit.
        maxCount = source.getMode();

        hidden = true;
        setActionBarTitle(tagGroup.getName());

        setActionBarRightText(getResString(R.string.kn) + "(0/" + maxCount + ")");
        initPage(this.context, source.getMode(), null);
    }

    public interface OnTagsSelectedListener {
        public void onTagsSelected(List list);
    }

    /**
     * The layout must be added before loadTags runs, because loadTags sets the adapter on the
     * ListView found here.
     */
    private void initPage(Context context, final int maxCount, List list) {
        this.context = context;
        this.maxCount = maxCount;
        onEmojiPanelClosed();
        loadTags(list);
    }


    private void onEmojiPanelClosed() {
        addContentLayout(R.layout.cz);
        listView = (ListView) findViewById(R.id.px);
    }

    /**
     * For each preselected path, the folder item with the same path is stored; if no item matches,
     * a new ImageItem holding only that path is stored instead. Duplicate paths keep a single
     * entry.
     */
    private void loadTags(List list) {
        if (list != null) {
            for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
                String tag = (String) iterator.next();
                Iterator itr = tagItems.iterator();

                do {
                    if (!itr.hasNext()) {
                        break;
                    }
                    ImageItem i = (ImageItem) itr.next();
                    if (i.getPath().equals(tag)) {
                        selectedTags.put(tag, i);
                    }
                } while (true);

                if (!selectedTags.containsKey(tag)) {
                    ImageItem ti = new ImageItem();
                    ti.setPath(tag);
                    selectedTags.put(tag, ti);
                }
            }

        }
        java.util.Map.Entry entry;
        // Copies every selected entry into allTags: the update clause runs after each body assigns
        // entry.
        for (Iterator iterator = selectedTags.entrySet().iterator(); iterator.hasNext(); allTags.put(entry.getKey(), entry.getValue()))
            entry = (java.util.Map.Entry) iterator.next();

        // The adapter gets the folder's images and the limit; the preselected maps are not passed
        // to it.
        adapter = new ImageGridAdapter(context, tagItems, maxCount, countCallback);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onRightClick() {
        // The result is built from the adapter's selected map keys, not from selectedTags.
        Collection c = adapter.getSelectedMap().keySet();
        List t = new ArrayList();
        t.addAll(c);
        if (selectListener != null) {
            selectListener.onTagsSelected(t);
        }
        // The callback runs first, and then this page is popped off the view stack.
        DanmuViewManager.popView();
    }
}

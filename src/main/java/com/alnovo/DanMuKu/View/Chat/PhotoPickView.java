package com.alnoVo.DanMuKu.View.Chat;

import android.content.Context;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.DanMuKu.Widget.FolderPickerView;
import com.alnoVo.DanMuKu.Widget.TagSelectPage;

/**
 * The photo picker's first page (tag 1107): the phone's picture folders. A folder opens its
 * pictures (tag 1110, TagSelectPage); the paths picked there go to the param's listener, and this
 * page and that one close.
 */
public class PhotoPickView extends BaseMiddleView {

    public PhotoPickView(Context context, Object data) {
        super(context, data);
        // Stacked over the chat room, which stays live to get the picked photos.
        isOverlay = true;
        PhotoPickParam param = (PhotoPickParam) data;
        setActionBarTitle(getResString(R.string.e3));
        hideRightButtons();
        addContentView(new FolderPickerView(this.context, param.listener, param.maxCount));
    }

    /** What the chat hands over: who gets the picked paths, and how many may be picked. */
    public static class PhotoPickParam {
        public TagSelectPage.OnTagsSelectedListener listener;
        public int maxCount;
    }
}

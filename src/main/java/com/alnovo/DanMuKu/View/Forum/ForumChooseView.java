/*
 * Shows an overlay image picker whose pre-selected items, maximum count and result callback all
 * come from the ForumChooseParams passed as the view's extra. The ChooseImageView reports
 * selection and folder changes through a listener, which rewrites the action bar count text and
 * title. Pressing the right action bar text hands the chooser's selected keys to the callback,
 * closes the view and records the event. The chooser is released when the view is dismissed.
 */
package com.alnoVo.DanMuKu.View.Forum;

import android.content.Context;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.DialogHelper;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.DanMuKu.Widget.ChooseImageView;
import com.alnoVo.Utils.EventTracker;
import com.garrofen.utils.log.Logger;

import java.util.List;

public class ForumChooseView extends BaseMiddleView {

    private ChooseImageView chooser;
    private DialogHelper.ForumChooseParams chooseParams;
    private ChooseCallback callback;
    private List items;
    private int maxCount;

    public ForumChooseView(Context context, Object extra) {
        super(context, extra);
        isOverlay = true;
        // The extra must be a ForumChooseParams: any other type throws here, and a null extra
        // fails on the next line.
        chooseParams = (DialogHelper.ForumChooseParams) extra;
        items = chooseParams.items;
        maxCount = chooseParams.maxCount;
        callback = chooseParams.callback;

        setActionBarTitle(getResString(R.string.gv));
        // The initial count uses the pre-selected list, so 2 chosen items with a maximum of 9 show
        // the prefix followed by "(2/9)".
        setActionBarRightText(String.format("%s(%d/%d)", getResString(R.string.ix), items.size(), maxCount));

        // chooserListener is a field initializer, which runs right after super() returns, so it is
        // already set when the chooser is built here.
        chooser = new ChooseImageView(this.context, maxCount, items, chooserListener);
        addContentView(chooser);
    }

    @Override
    public void onShow() {
        super.onShow();
        hidden = true;
    }

    @Override
    protected void onRightClick() {
        super.onRightClick();
        Logger.d("ForumInputChooseImgView", "size:" + chooser.getKeySet().size());
        // The callback runs before popView, while this view is still on the view stack.
        callback.onSelected(chooser.getKeySet());
        DanmuViewManager.popView();
        EventTracker.reportForumCommentPhotoAddSucceed(context);
    }

    private ChooseImageView.ImageChooseListener chooserListener = new ChooseImageView.ImageChooseListener() {

        @Override
        public void onChooseCountChanged(int selected, int total) {
            setActionBarRightText(String.format("%s(%d/%d)",
                    getResString(R.string.ix), selected, total));
        }

        @Override
        public void onFolderChanged(String text) {
            setActionBarTitle(text);
        }

    };

    public interface ChooseCallback {
        void onSelected(List keys);
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        // Releases the chooser only after the base class has finished its own dismiss handling.
        chooser.release();
    }

}

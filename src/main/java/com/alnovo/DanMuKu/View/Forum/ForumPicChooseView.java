/*
 * Picks more pictures for a forum post, up to nine in total including those already chosen. The
 * chooser receives the remaining quota, and the action-bar count updates with each change. A tap
 * on the right button hands the picked set out through ActionDispatcher and closes the view.
 */
package com.alnoVo.DanMuKu.View.Forum;

import android.content.Context;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.ActionDispatcher;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.DanMuKu.Widget.ChooseImageView;
import com.garrofen.utils.log.Logger;

import java.util.ArrayList;

public class ForumPicChooseView extends BaseMiddleView
{
    ArrayList selectedImages;
    ChooseImageView imageChooser;
    private ChooseImageView.ImageChooseListener countListener
            = new ChooseImageView.ImageChooseListener()
    {
        @Override
        public void onChooseCountChanged(int selectCount, int verifyCount)
        {
            // Shows the combined count: for example, 3 already selected plus 2 picked gives (5/9).
            setActionBarRightText(getResString(R.string.ix) + "("
                    + (selectedImages.size() + selectCount) + "/9)");
        }

        @Override
        public void onFolderChanged(String title)
        {
            setActionBarTitle(title);
        }
    };

    public ForumPicChooseView(Context context, Object createParam)
    {
        super(context, createParam);
        isOverlay = true;
        setActionBarTitle(getResString(R.string.gv));
        setActionBarRightText(getResString(R.string.ix) + "");
        selectedImages = (ArrayList) createParam;
        // createParam must be the list of already selected images; with 3 of them, the chooser
        // allows 6 more.
        imageChooser = new ChooseImageView(this.context, 9 - selectedImages.size(), new ArrayList<String>(),
                countListener);
        addContentView(imageChooser);
    }

    @Override
    public void onShow()
    {
        super.onShow();
        hidden = true;
    }

    @Override
    protected void onRightClick()
    {
        super.onRightClick();
        Logger.debug("ForumChooseImgView", "size:" + imageChooser.getKeySet().size());
        // The picked set is dispatched as action 1004 before the view is popped.
        ActionDispatcher.getInstance()
                .dispatch(1004, imageChooser.getKeySet());
        DanmuViewManager.popView();
    }

    @Override
    public void onDismiss()
    {
        super.onDismiss();
        // Releases the chooser when the view closes.
        imageChooser.release();
    }
}

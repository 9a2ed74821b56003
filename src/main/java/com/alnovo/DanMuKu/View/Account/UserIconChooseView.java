/*
 * Lets the user pick one image from a grid, crop it, and hand the cropped bitmap to the listener
 * passed in as the view's data. The constructor casts that data to the listener and stacks the
 * grid and a hidden clip layout in the content area. While in grid mode, the right button opens
 * the first chosen image, downscaled, in a new clip layout and sets the clipping flag. In clipping
 * mode, the right button delivers the clipped bitmap and pops the view. Back in clipping mode
 * returns to the grid, and onStop releases the grid.
 */
package com.alnoVo.DanMuKu.View.Account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.DanMuKu.Widget.ChooseImageView;
import com.alnoVo.DanMuKu.Widget.ClipImageLayout;
import com.garrofen.utils.log.Logger;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("InflateParams")
public class UserIconChooseView extends BaseMiddleView {

    public interface OnIconChosenListener {
        void onBitmapChosen(Bitmap bitmap);
    }

    private ChooseImageView imageGrid;
    private ClipImageLayout clipLayout;
    private boolean clipping = false;
    private OnIconChosenListener callback;

    public UserIconChooseView(Context context, Object data) {
        super(context, data);
        // Stacked over the profile page, which stays live to get the chosen bitmap.
        isOverlay = true;
        // A null data value passes the cast and is tolerated later by the null check in
        // onRightClick; any other non-listener object throws here.
        callback = (OnIconChosenListener) data;
        setActionBarTitle(getResString(R.string.gv));
        setActionBarRightText(getResString(R.string.ix) + "(0/0)");
        showLeftButton();
        initViews(context);
        clipping = false;
        addContentView(imageGrid);
        addContentView(clipLayout);
    }

    private void initViews(Context context) {
        imageGrid = new ChooseImageView(context, 1, new ArrayList<String>(), gridListener);
        clipLayout = new ClipImageLayout(context, null);
        // The clip layout stays hidden until an image has been chosen and the right button
        // pressed.
        clipLayout.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();
        imageGrid.release();
    }

    private ChooseImageView.ImageChooseListener gridListener = new ChooseImageView.ImageChooseListener() {
        @Override
        public void onChooseCountChanged(int currentNums, int maxNums) {
            // Keeps the right button's label in step with the grid's selection count, replacing
            // the initial 0/0.
            setActionBarRightText(getResString(R.string.ix) + "(" + currentNums + "/" + maxNums + ")");
        }

        @Override
        public void onFolderChanged(String dirName) {
            setActionBarTitle(dirName);
        }
    };

    @Override
    protected void onRightClick() {
        if (clipping) {
            if (callback != null && clipLayout != null) {
                Logger.debug("FloatUserIconChooseView", "bitmap:" + clipLayout.getClippedBitmap());
                callback.onBitmapChosen(clipLayout.getClippedBitmap());
            }
            // The view is popped even when there is no callback, so this button always closes the
            // chooser once cropping has started.
            DanmuViewManager.popView();
        } else {
            if (imageGrid.getKeySet().size()>0) {
                // the first chosen image is opened in the clip layout
                String path = (String) imageGrid.getKeySet().get(0);
                imageGrid.setVisibility(View.GONE);
                // The previous clip layout is removed and a new instance added, so each image
                // opened here starts in a clip layout of its own.
                contentLayout.removeView(clipLayout);
                clipLayout = new ClipImageLayout(context, null);
                addContentView(clipLayout);
                clipLayout.setVisibility(View.VISIBLE);
                clipLayout.setZoomImageViewSrc(loadScaledBitmap(path));
                clipping = true;
            }
        }
    }

    @Override
    protected void onClickBack() {
        // While the grid is showing, back leaves the view through the base class; while cropping,
        // it only swaps back to the grid and stays open.
        if (imageGrid.getVisibility() == View.VISIBLE) {
            super.onClickBack();
        } else {
            imageGrid.setVisibility(View.VISIBLE);
            clipLayout.setVisibility(View.GONE);
            clipping = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the inherited hidden flag after the base resume has run, so the base cannot
        // overwrite it.
        hidden = true;
    }

    private Bitmap loadScaledBitmap(String path) {

        final int MAX_WIDTH = 2048;
        final int MAX_HEIGHT = 2048;

        BitmapFactory.Options option = new BitmapFactory.Options();
        // This first pass reads only the dimensions, so no pixel memory is allocated for large
        // files.
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, option);

        int width = option.outWidth;
        int height = option.outHeight;

        // halve the sample size until the decoded image fits the maximum size
        int scale = 1;
        // The loop yields a power-of-two sample size. For example, a 5000x3000 image becomes
        // 2500x1500 with scale 2 (still too wide), then 1250x750 with scale 4, and decodes at that
        // size.
        while (width > MAX_WIDTH || height > MAX_HEIGHT) {
            width /= 2;
            height /= 2;
            scale *= 2;
        }

        option.inJustDecodeBounds = false;
        option.inSampleSize = scale;
        // A path with no file on disk gives null instead of a decode attempt.
        return (new File(path).exists() ? BitmapFactory.decodeFile(path, option) : null);
    }
}

/*
 * A crop screen that stacks a zoomable image view and a border overlay, both full size, inside a
 * relative layout. Before either child is created, it sets the shared static clip size on both
 * classes from the screen orientation, so the two agree. Cropping is handed to the zoom view.
 */
package com.alnoVo.DanMuKu.Widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.xmodlite.R;

@SuppressLint("ResourceAsColor")
public class ClipImageLayout extends RelativeLayout {
    private ZoomImageView zoomImageView;
    private ClipImageBorderView borderView;

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // clipSize is static on both classes, so the layout built last decides the size for every
        // instance: 150 in landscape, 80 otherwise.
        boolean isLandscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? true
                : false;
        if (isLandscape) {
            ZoomImageView.clipSize = 150f;
            ClipImageBorderView.clipSize = 150;
        } else {
            ZoomImageView.clipSize = 80f;
            ClipImageBorderView.clipSize = 80;
        }
        zoomImageView = new ZoomImageView(context);
        borderView = new ClipImageBorderView(context);
        this.setBackgroundColor(getContext().getResources().getColor(R.color.al));
        RelativeLayout.LayoutParams lp;
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The border view is added second, so it draws over the image.
        this.addView(zoomImageView, lp);
        this.addView(borderView, lp);
    }

    public Bitmap getClippedBitmap() {
        return zoomImageView.getClippedBitmap();
    }

    public void setZoomImageViewSrc(Bitmap bit) {
        zoomImageView.setImageBitmap(bit);
    }
}

package com.alnoVo.Widget.banner;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.proto.model.GameProto;
import com.garrofen.utils.ImageLoader;

import java.util.ArrayList;

/**
 * Builds the pages of a picture carousel (banners, screenshots) and its row of dots, one dot per
 * page; the selected dot is the page shown.
 */
public class BannerHelper {

    private final Context context;
    private final ArrayList<ImageView> dots = new ArrayList<ImageView>();

    public BannerHelper(Context context) {
        this.context = context;
    }

    public void setCount(int count) {
        release();
        for (int i = 0; i < count; i++) {
            createIndicator(i);
        }
    }

    /** Dot i, made on first use, so an extra page (an ad) can get a dot after the counted ones. */
    public ImageView createIndicator(int index) {
        while (dots.size() <= index) {
            StateListDrawable look = new StateListDrawable();
            look.addState(new int[]{android.R.attr.state_selected}, oval(0xffffffff));
            look.addState(new int[0], oval(0x80ffffff));
            ImageView dot = new ImageView(context);
            dot.setImageDrawable(look);
            dots.add(dot);
        }
        return dots.get(index);
    }

    private static ShapeDrawable oval(int color) {
        ShapeDrawable shape = new ShapeDrawable(new OvalShape());
        shape.getPaint().setColor(color);
        return shape;
    }

    /** The dot in a holder of widthDp x heightDp with a gap on each side, ready for a dot row. */
    public View wrapIndicator(View dot, int widthDp, int heightDp) {
        if (dot.getParent() instanceof ViewGroup) {
            ((ViewGroup) dot.getParent()).removeView(dot);
        }
        float density = context.getResources().getDisplayMetrics().density;
        FrameLayout holder = new FrameLayout(context);
        int gap = (int) (3 * density);
        holder.setPadding(gap, 0, gap, 0);
        holder.addView(dot, new FrameLayout.LayoutParams((int) (widthDp * density), (int) (heightDp * density)));
        return holder;
    }

    public void setSelected(int index) {
        for (int i = 0; i < dots.size(); i++) {
            dots.get(i).setSelected(i == index);
        }
    }

    public View createScreenshotView(String url) {
        ImageView page = new ImageView(context);
        page.setScaleType(ImageView.ScaleType.CENTER_CROP);
        page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ImageLoader.getInstance().displayImage(url, page, 0);
        return page;
    }

    /** A banner page shows the picture stored for that banner in BannerStore. */
    public View createBannerView(GameProto.SoftData banner) {
        int index = BannerStore.bannerList.indexOf(banner);
        String url = index >= 0 && index < BannerStore.iconUrls.length ? BannerStore.iconUrls[index] : null;
        return createScreenshotView(url);
    }

    /** Drops the dots, taking each out of its row. */
    public void release() {
        for (ImageView dot : dots) {
            if (dot.getParent() instanceof ViewGroup) {
                ((ViewGroup) dot.getParent()).removeView(dot);
            }
        }
        dots.clear();
    }
}

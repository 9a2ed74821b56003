/*
 * Shows a full-screen floating pager of images given by URL in a chat message param, with a save
 * button, a close button and tap-to-close on each image. The constructor reads the URLs, start
 * index and bar flag, wires both buttons, builds one page per URL in initViews and then plays the
 * entrance animation. The adapter loads each page's image through the shared ImageLoader when the
 * page is instantiated, adds a PhotoAttacher for zooming, and records the drawable and ImageView
 * so releaseResources can drop them on dismissal. currentIndex follows the selected page and
 * decides which image the save button writes.
 */
package com.alnoVo.DanMuKu.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.DialogHelper;
import com.alnoVo.DanMuKu.Main.FloatWindowBase;
import com.alnoVo.DanMuKu.Widget.HackyViewPager;
import com.alnoVo.DanMuKu.Widget.PhotoAttacher;
import com.garrofen.utils.ImageLoader;
import com.garrofen.utils.log.Logger;
import com.garrofen.utils.ToastHelper;
import com.garrofen.utils.BitmapSaver;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * 图片预览界面
 *
 */
public class ImagePreviewView extends FloatWindowBase implements
        ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Indexed like imageUrls and filled as each page finishes loading, so slots for pages that
     * never loaded stay null.
     */
    private Drawable[] drawables;
    ImageLoader imageLoader;
    private LayoutInflater inflater;
    /**
     * One inflated page per URL, in the same order. It is set to null in releaseResources, and
     * both the adapter and the load callback check for that.
     */
    private List pageViews;
    private Context context;
    public String[] imageUrls;
    /**
     * Starts at the index from the param and is then updated by onPageSelected. The save handler
     * uses it to choose the URL.
     */
    public int currentIndex;
    private TextView pageIndicator;

    private View animatedView;

    private ImagePagerAdapter pagerAdapter;

    private HackyViewPager viewPager;

    /**
     * ImageViews that have received a bitmap. releaseResources clears their bitmaps; entries are
     * only used for clearing, so their order does not matter there.
     */
    private ArrayList shownImages = new ArrayList();

    /**
     * When true, the bottom bar is hidden in initViews.
     */
    private boolean hideControls;

    private RelativeLayout bottomBar;

    /**
     * Holds only the attacher of the most recently loaded page, because each successful load
     * replaces it.
     */
    PhotoAttacher photoView;

    public ImagePreviewView(Context context, DialogHelper.ChatMessageParam param) {
        super(context, param);
        this.context = context;
        imageUrls = param.imageUrls;
        currentIndex = param.currentIndex;
        hideControls = param.hideControls;
        // Get singleton instance of ImageLoader
        imageLoader = ImageLoader.getInstance();

        inflater = LayoutInflater.from(this.context);
        inflater.inflate(R.layout.image_preview, this);

        findViewById(R.id.st).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Gets the bitmap for the current URL from the loader; null sends control
                        // to the failure toast below.
                        Bitmap bmp = imageLoader
                                .getBitmap(imageUrls[currentIndex]);

                        // 首先保存图片
                        if (bmp != null) {
                            File appDir = new File(
                                    "/sdcard/com.xmodlite/post_image/");
                            if (!appDir.exists()) {
                                appDir.mkdirs();
                            }
                            // A millisecond timestamp gives repeated saves different names unless
                            // two saves land in the same millisecond.
                            String fileName = System.currentTimeMillis()
                                    + ".png";
                            File file = new File("/sdcard/com.xmodlite/post_image/"
                                    + fileName);
                            BitmapSaver.save(bmp, file);
                            // 最后通知图库更新
                            context.sendBroadcast(new Intent(
                                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.parse("file://"
                                            + file.getAbsolutePath())));
                            ToastHelper
                                    .showToast("Save successful in /sdcard/com.xmodlite/post_image/"
                                            + file.getName());
                        } else {
                            ToastHelper.showToast(R.string.f2);
                        }
                    }
                });

        findViewById(R.id.sq)
                .setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The close button uses the same animated exit as the back key and
                                // a tap on the image.
                                animateOut();
                            }
                        });

        initViews();
        animateIn();
    }

    private class PhotoMatrixListener implements
            PhotoAttacher.MatrixListener {

        /**
         * Zoom and pan changes are received but ignored.
         */
        @Override
        public void onMatrixChanged(RectF position) {
        }
    }

    private class PhotoTapListener implements
            PhotoAttacher.ViewTapCallback {

        @Override
        public void onViewTap(View view, float x, float y) {
            // A single tap on a zoomable image closes the preview.
            animateOut();
        }
    }

    /**
     * Finds the child views, applies the bar visibility, and inflates one detached page per URL,
     * tagged with that URL. It then attaches the adapter and jumps to the start index.
     */
    @SuppressLint("InflateParams")
    private void initViews() {
        animatedView = findViewById(R.id.bv);
        viewPager = (HackyViewPager) findViewById(R.id.s2);
        pageIndicator = (TextView) findViewById(R.id.s1);
        bottomBar = (RelativeLayout) findViewById(R.id.q0);
        if (hideControls) {
            bottomBar.setVisibility(View.GONE);
        } else {
            bottomBar.setVisibility(View.VISIBLE);
        }

        pageViews = new ArrayList();
        // Sized to the URL count, so an adapter position indexes it directly.
        drawables = new Drawable[imageUrls.length];
        for (final String url : imageUrls) {
            View page = inflater.inflate(R.layout.c2,
                    null);

            //set the url to each view
            page.setTag(url);

            pageViews.add(page);
        }

        pagerAdapter = new ImagePagerAdapter();

        viewPager.setAdapter(pagerAdapter);

        viewPager.setOnPageChangeListener(this);
        // Runs after setAdapter so the pager already has pages to move to.
        viewPager.setCurrentItem(currentIndex);

    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        // Keeps the save target in step with the page the user is viewing.
        currentIndex = arg0;
    }

    /**
     * Assumes a BitmapDrawable: any other non-null drawable type throws ClassCastException here.
     */
    public Bitmap toBitmap(Drawable drawable) {
        return drawable != null ? ((BitmapDrawable) drawable).getBitmap()
                : null;
    }

    /**
     * Starts the exit animation, with fill-after so the view holds its final frame, and removes
     * the window after a fixed 200 ms delay. The animation listener callbacks do nothing, so
     * removal does not wait for the animation's own end.
     */
    public void animateOut() {
        Animation animation = AnimationUtils.loadAnimation(context,
                R.anim.h);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        animatedView.startAnimation(animation);

        // Posted on this view's queue, so the pop runs on the UI thread after the delay.
        postDelayed(new Runnable() {

            @Override
            public void run() {
                DanmuViewManager.popView();
            }
        }, 200);
    }

    /**
     * fillAfter keeps the view in the animation's end state once it finishes.
     */
    public void animateIn() {
        Animation animation = AnimationUtils.loadAnimation(context,
                R.anim.g);
        animation.setFillAfter(true);
        animatedView.startAnimation(animation);
    }

    /**
     * Clears bitmaps from the shown ImageViews, detaches drawable callbacks, releases the last
     * PhotoAttacher, then nulls every reference so nothing can touch them afterwards.
     */
    public void releaseResources() {
        Iterator iter = shownImages.iterator();
        while (iter.hasNext()) {
            ((ImageView) iter.next()).setImageBitmap(null);
        }

        for (Drawable draw : drawables) {
            BitmapDrawable drawable;
            // A drawable that is not a BitmapDrawable throws on the cast and is skipped, as are
            // null slots.
            try {
                drawable = (BitmapDrawable) draw;
                if (drawable == null) continue;
            } catch (Exception e) {
                continue;
            }
            drawable.setCallback(null);
        }
        
        if (photoView!=null){
            photoView.release();
        }

        photoView = null;
        // With pageViews null, getCount returns 0 and any image load that finishes late returns
        // early.
        pageViews.clear();
        pageViews = null;

        drawables = null;
        viewPager = null;
        inflater = null;
        imageLoader = null;
        pageIndicator = null;
        animatedView = null;

        shownImages.clear();
        shownImages = null;

        pagerAdapter = null;
    }

    /**
     * Only the back key's down event triggers the exit and is consumed; its up event and other
     * keys go to the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            animateOut();
            result = true;
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    @Override
    public void onShow() {
    }

    /**
     * Catches any Throwable from the release so a failure there cannot escape the dismissal path;
     * the log line still runs.
     */
    @Override
    public void onDismiss() {
        try {
            releaseResources();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Logger.debug("NeicunYouhua", "onViewDestory");
    }

    /**
     * Full-screen, focusable, centered system-alert window that covers the screen.
     */
    @Override
    public void initWindowParams() {
        setClickBlankType(5);
        coverScreen = true;
        needFocus = true;
        windowParams = new WindowManager.LayoutParams();
        windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        windowParams.format = 1;
        windowParams.gravity = Gravity.CENTER;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Page adapter to handle image display
     */
    public class ImagePagerAdapter extends android.support.v4.view.PagerAdapter {

        @Override
        public int getCount() {

            // Zero count if null
            return (pageViews == null) ? 0 : pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return view == obj;
        }

        /**
         * Only detaches the page from the pager; it stays in pageViews so instantiateItem can
         * attach it again.
         */
        @Override
        public void destroyItem(View container, int position,
                Object object) {

            View pageView = (View) object;

            if (pageView != null) {
                // Remove the page from the pager
                ((HackyViewPager) container).removeView(pageView);
            }

        }

        @Override
        public void setPrimaryItem(ViewGroup container, final int position,
                Object object) {
            if (pageIndicator != null) {
                // For valid positions this gives position + 1, e.g. with 5 images position 4
                // becomes 5 % 6 = 5, shown as "5/5".
                int total = imageUrls.length;
                pageIndicator
                        .setText((position + 1) % (total + 1) + "/" + total);

                // The superclass call is skipped once releaseResources has nulled the indicator.
                super.setPrimaryItem(container, position, object);
            }
        }


        /**
         * Shows the progress bar, starts an async image load for the page, and attaches and
         * returns the page at once. When the load succeeds, the callback fills the ImageView, adds
         * a PhotoAttacher and records the drawable and view for later release.
         */
        @Override
        public Object instantiateItem(final ViewGroup container,
                final int position) {

            Object pageView = null;

            // After release there are no pages, so a blank view stands in.
            if (pageViews == null)
                return new View(context);

            View view = (View) pageViews.get(position);
            final ProgressBar pb = (ProgressBar) view
                    .findViewById(R.id.mz);
            pb.setVisibility(View.VISIBLE);
            ImageView img = (ImageView) view.findViewById(R.id.my);
            // For positions below the URL count the modulo leaves the position unchanged, e.g. 2 %
            // 5 = 2.
            imageLoader.loadImage(imageUrls[position % imageUrls.length], img,
                    new ImageLoader.ImageLoadCallback() {
                        @Override
                        public void onLoaded(Drawable result,
                                ImageView view, String url) {
                            pb.setVisibility(View.GONE);
                            // The window may have been dismissed while the image was loading.
                            if (pageViews == null) return;
                            if (result != null) {
                                
                                view.setImageBitmap(toBitmap(result));

                                // Detaches and reattaches the page after its image is set.
                                container.removeView((View) pageViews
                                        .get(position));
                                container.addView((View) pageViews
                                        .get(position));

                                photoView = new PhotoAttacher(view);

                                photoView
                                        .setMatrixListener(new PhotoMatrixListener());
                                photoView
                                        .setViewTapListener(new PhotoTapListener());

                                drawables[position] = result;

                                // A slot already holding a view at this index is overwritten;
                                // otherwise the view is appended, so indices follow load order
                                // rather than pager position.
                                if (position < shownImages.size()
                                        && shownImages.get(position) != null) {
                                    shownImages.set(position, view);
                                } else {
                                    shownImages.add(view);
                                }
                            }

                        }
                    });

            // Removing first avoids adding a view that still has this container as its parent,
            // which addView rejects.
            container.removeView((View) pageViews.get(position));
            container.addView((View) pageViews.get(position));
            pageView = pageViews.get(position);

            return pageView;
        }
    }

}

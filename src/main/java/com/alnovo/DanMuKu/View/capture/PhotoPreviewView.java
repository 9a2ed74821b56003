/*
 * Shows one captured image full screen and opens a share menu from the action bar. The constructor
 * stores the path, builds the menu in initViews, fills a ViewPager with one page through
 * PhotoPagerAdapter, and plays the entry animation. Menu buttons are matched by tag against label
 * strings and route to channel, platform or Facebook sharing, or close the menu. Back closes an
 * open menu first and otherwise plays an exit animation that ends in view 1001. onDismiss releases
 * the zoom helper, bitmap and view references, so the instance is not used again after that.
 */
package com.alnoVo.DanMuKu.View.capture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.DialogHelper.ActionParams;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.DanMuKu.View.ShareFacebookActivity;
import com.alnoVo.DanMuKu.Widget.ChooseButtonLayout;
import com.alnoVo.DanMuKu.Widget.HackyViewPager;
import com.alnoVo.DanMuKu.Widget.PhotoAttacher;
import com.alnoVo.DanMuKu.data.chat.MediaManager;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.prefs.PrefStore;
import com.garrofen.utils.BitmapProcessor;
import com.garrofen.utils.BitmapSaver;
import com.garrofen.utils.ImageLoader;
import com.garrofen.utils.ImageWatermark;
import com.garrofen.utils.prefs.SharedPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhotoPreviewView extends BaseMiddleView implements ViewPager.OnPageChangeListener {

    /**
     * Raw list of String paths; after setupPager it holds only imagePath.
     */
    private ArrayList imagePaths;// 列表中的图片
    private TextView titleText;
    private ImageView currentImage;
    private View indicatorView;
    /**
     * photoAttacher, currentImage and currentBitmap all refer to the page the adapter instantiated
     * most recently.
     */
    private PhotoAttacher photoAttacher;// 图片的各种缩放，拖动等操作处理
    private HackyViewPager viewPager;
    public String imagePath;
    private Bitmap currentBitmap;// 当前显示的图片
    private PhotoPagerAdapter pagerAdapter;
    private ChooseButtonLayout chooseButtons;// 选择框

    /**
     * imagePath is set before initViews because initViews calls setupPager, which reads it. The
     * later setupPager call clears the list again and installs a fresh adapter.
     */
    public PhotoPreviewView(Context context, Object object) {
        super(context, object);
        addContentLayout(R.layout.dh);
        this.imagePath = (String) object;
        setActionBarTitle(getResString(R.string.a_));
        String shareBtnText = this.context.getResources().getString(R.string.ks);
        setActionBarRightText(shareBtnText);
        initViews();
        setupPager();
        onEmojiPanelClosed();
    }

    /**
     * 是否可以分享图片
     */
    private boolean canSendPicture() {
        // Offers the channel option only when the preference is on and MediaManager returns a
        // non-empty channel list; a null list gives false.
        boolean imageSendEnable = SharedPrefs.getBoolean("danmu_channel_pic_send", false);
        List channelInfos = MediaManager.getInstance().getChannels();
        return channelInfos != null && channelInfos.size() > 0 && imageSendEnable;
    }

    @Override
    protected void onHeaderTouch() {
        super.onHeaderTouch();

        chooseButtons.hide();
    }

    @Override
    protected void onClickBack() {
        exitWithAnimation();
    }

    @Override
    protected void onBack() {
        // The first back press collapses the menu, and the next one exits.
        if (chooseButtons.shown) {
            chooseButtons.hide();
        } else {
            exitWithAnimation();
        }
    }

    @Override
    protected void onRightClick() {
        super.onRightClick();
        chooseButtons.show();
    }

    /**
     * 退出时的关闭动画效果
     */
    private void exitWithAnimation() {
        // Fill-after keeps the final frame shown until onAnimationEnd calls backToView(1001).
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.h);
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
                DanmuViewManager.backToView(1001);
            }
        });
        findViewById(R.id.e2).startAnimation(animation);
    }

    @Override
    protected void onBlankClick() {
        chooseButtons.hide();
    }

    // 图片预览中只有一张图
    private void setupPager() {
        // Clearing and then adding one path keeps the count at 1, so the indicator always ends up
        // GONE here.
        imagePaths.clear();
        imagePaths.add(imagePath);
        if (imagePaths.size() > 1) {
            indicatorView.setVisibility(View.VISIBLE);
        } else {
            indicatorView.setVisibility(View.GONE);
        }
        pagerAdapter = new PhotoPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        titleText.setVisibility(View.GONE);
    }

    private void initViews() {
        viewPager = (HackyViewPager) findViewById(R.id.s2);
        indicatorView = findViewById(R.id.q0);
        titleText = (TextView) findViewById(R.id.s1);
        imagePaths = new ArrayList();
        setupPager();
        chooseButtons = (ChooseButtonLayout) findViewById(R.id.ee);

        // 点开"分享到频道"文本时,若不满足分享图片的条件时,隐藏此文本
        boolean sendPicture = canSendPicture();
        StringBuilder sb = new StringBuilder();
        if (sendPicture) {
            sb.append(getResString(R.string.ac)).append(",");
        }
        sb.append(getResString(R.string.g3)).append(",");
        sb.append(getResString(R.string.a8));

        String[] btnText = sb.toString().split(",");
        int[] textColorArray = new int[btnText.length];
        // Every entry gets color al except the last, the a8 label, which gets c4.
        Arrays.fill(textColorArray, R.color.al);
        textColorArray[textColorArray.length - 1] = R.color.c4;
        chooseButtons.addButtons(textColorArray, btnText, buttonListener);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    /**
     * Plays R.anim.g on the whole view with fill-after; the constructor calls it as the entry
     * animation.
     */
    public void onEmojiPanelClosed() {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.g);
        animation.setFillAfter(true);
        startAnimation(animation);
    }

    @Override
    public void onDismiss() {
        super.onDismiss();

        // Runs before releaseResources, which nulls currentImage that photoAttacher was built on.
        photoAttacher.release();
        pagerAdapter = null;
        releaseResources();
    }

    /**
     * Clears the list and nulls the views, then recycles the bitmap. Any exception silently ends
     * the remaining steps.
     */
    public void releaseResources() {
        try {
            // 图片ImageView要清空
            currentImage.setImageBitmap(null);
            currentImage = null;
            imagePaths.clear();
            imagePaths = null;
            viewPager = null;
            titleText = null;
            BitmapProcessor.recycle(currentBitmap);
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * 分享到[频道]
     */
    protected void shareToChannel() {
        //检查是否已经登录
        if (!AccountStore.isLoggedIn(getContext())) {
            // If not logged in, the login dialog opens and the menu stays open.
            DanmuViewManager.showLoginDialog();
        } else {
            chooseButtons.hide();
            DanmuViewManager.showView(1304, imagePath);
            EventTracker.reportCaptureShareChat(context);
        }
    }

    /**
     * 分享到平台
     */
    protected void shareToPlatform() {
        // 点击分享
        EventTracker.reportCaptureShare(context, DanMuKuService.gameAppName);

        if (!AccountStore.isLoggedIn(getContext())) {
            DanmuViewManager.showLoginDialog();
        } else {
            chooseButtons.hide();
            ActionParams params = new ActionParams();
            params.type = 3;
            params.imagePath = imagePath;
            // Passes an ActionParams holding the image path to view 1203.
            DanmuViewManager.showView(1203, params);
        }
    }

    /**
     * 隐藏选择框
     */
    protected void hideChooser() {
        chooseButtons.hide();
    }

    /**
     * 分享到Facebook
     */
    protected void shareToFacebook() {
        chooseButtons.hide();
        if (imagePaths != null && imagePaths.size() >= 1) {
            try {
                // Decodes the full image again for sharing. If decoding throws, currentBitmap
                // keeps the page's bitmap, and the watermark is applied to that.
                currentBitmap = BitmapProcessor.getInstance().decode(context, new File((String) imagePaths.get(0)));
            } catch (Exception e) {
                e.printStackTrace();
            }

            //set watermark
            currentBitmap = ImageWatermark.addWatermark(context, currentBitmap,
                    getResString(R.string.pn));

            //store pic first
            final File sharePicFile = new File("/sdcard/com.xmodlite/screenshot/water_temp.png");
            BitmapSaver.save(currentBitmap, sharePicFile);
            final Intent intent = new Intent(context, ShareFacebookActivity.class);
            intent.putExtra("SHARE_TO_FACEBOOK_TYPE", 1);
            intent.putExtra("SHARE_TO_FACEBOOK_PHOTO_URI", sharePicFile.getPath());
            // NEW_TASK is required by startActivity when context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            PrefStore prefStore = new PrefStore(DanMuKuService.instance);
            // The flag is stored before the share activity is launched.
            prefStore.putBoolean("IS_SHARE_FACEBOOK", true);
            context.startActivity(intent);
        }
    }

    private View.OnClickListener buttonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Dispatch compares the clicked view's tag with each label string in turn; a tag that
            // matches none does nothing.
            if (v.getTag().equals(getResString(R.string.ac))) {
                shareToChannel();
            } else if (v.getTag().equals(getResString(R.string.g3))) {
                shareToPlatform();
            } else if (v.getTag().equals(getResString(R.string.qp))) {
                shareToFacebook();
            } else if (v.getTag().equals(getResString(R.string.a8))) {
                hideChooser();
            }
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Handles back on ACTION_DOWN only and consumes it; every other key event goes to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            onBack();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void initWindowParams() {
        super.initWindowParams();
        hideWhileRecording = false;
    }

    public class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Returns 0 once releaseResources has nulled the list.
            return imagePaths == null ? 0 : imagePaths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own ImageView.
            return view == object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ImageView view = (ImageView) object;
            if (view != null) {
                ((HackyViewPager) container).removeView(view);
            }
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Every new page replaces currentImage, currentBitmap and photoAttacher.
            currentImage = new ImageView(context);
            currentImage.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // The modulo keeps the index inside the list; with one path it is always 0.
            currentImage.setTag(imagePaths.get(position % imagePaths.size()));
            // load photo here
            currentBitmap = ImageLoader.loadBitmap((String) imagePaths.get(position % imagePaths.size()),960);
            // A null bitmap leaves the ImageView empty, but it is still added and zoomable.
            if (currentBitmap != null) {
                currentImage.setImageBitmap(currentBitmap);
            }
            photoAttacher = new PhotoAttacher(currentImage);
            photoAttacher.setMatrixListener(new PhotoTapListener());
            ((HackyViewPager) container).addView(currentImage, 0);

            return currentImage;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }
    }

    private class PhotoTapListener implements PhotoAttacher.MatrixListener {

        @Override
        public void onMatrixChanged(RectF bounds) {
        }
    }
}

/*
 * Shows a native ad in a dialog by destroying and re-requesting the "FB_MyGame_Lucky" placement
 * through ExternAdManager, with this activity as the callback. This happens on open and on each
 * retry tap. onNativeAdLoaded switches to the view stored as loadingView and binds the ad's icon,
 * title, body, cover image, call to action and AdChoices icon into adContainer; onFailed shows the
 * error view. Shows and clicks are reported to EventTracker with the ad title, and the placement
 * is destroyed again in onDestroy.
 */
package com.alnoVo.DialogView;

import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.xmodlite.R;
import com.alnoVo.ad.ExternAdManager;
import com.alnoVo.ad.FbAdManager;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.Widget.DynamicHeightImageView;

public class LukyGameActivity extends BaseActivity implements FbAdManager.NativeAdCallback {

    private View loadingView;
    private View contentView;
    private View errorView;
    private RelativeLayout adContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t);
        initViews();
    }

    private void initViews() {
        loadingView = findViewById(R.id.co);
        adContainer = (RelativeLayout) findViewById(R.id.cp);
        contentView = findViewById(R.id.cx);
        errorView = findViewById(R.id.cy);

        // The d1 tap shows the content view at once and requests a new ad one second later through
        // a Handler on the main looper.
        findViewById(R.id.d1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showContent();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAd();
                    }
                }, 1000);
            }
        });

        // Views cw, d0 and cn each just close the dialog.
        findViewById(R.id.cw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.d0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // An empty listener makes the error view clickable, so taps on it do not reach views
        // beneath.
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        findViewById(R.id.cn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The content view shows first; the ad callbacks switch views when loading ends.
        showContent();
        loadAd();
    }

    private void bindNativeAd(final NativeAd ad) {
        // Registering the container lets the ad SDK track impressions and clicks on it.
        ad.registerViewForInteraction(adContainer);
        ImageView nativeAdIcon = (ImageView) findViewById(R.id.cs);
        if (ad.getAdIcon() != null) {
            NativeAd.downloadAndDisplayImage(ad.getAdIcon(), nativeAdIcon);
        }

        TextView nativeAdTitle = (TextView) findViewById(R.id.ct);
        if (ad.getAdTitle() != null) {
            nativeAdTitle.setText(ad.getAdTitle());
        }

        TextView nativeAdBody = (TextView) findViewById(R.id.cu);
        if (ad.getAdBody() != null) {
            nativeAdBody.setText(ad.getAdBody());
        }

        DynamicHeightImageView nativeAdMedia = (DynamicHeightImageView) findViewById(R.id.cq);
        if (ad.getAdCoverImage() != null) {
            int imageWidth = ad.getAdCoverImage().getWidth();
            // Height divided by width, e.g. 628 / 1200 = 0.523 for a 1200x628 cover.
            double widthHeightRatio = (double) ad.getAdCoverImage().getHeight() / (double) imageWidth;
            nativeAdMedia.setHeightRatio(widthHeightRatio);

            // 13dp converted to pixels for this screen, e.g. 26 px at density 2.0.
            float imgCorner = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 13,
                    getResources().getDisplayMetrics());
            nativeAdMedia.setUpCorner(imgCorner);

            NativeAd
                    .downloadAndDisplayImage(ad.getAdCoverImage(), nativeAdMedia);
        }

        TextView nativeAdCallToAction = (TextView) findViewById(R.id.cv);
        if (ad.getAdCallToAction() != null) {
            nativeAdCallToAction.setText(ad.getAdCallToAction());
        }
        // Add adChoices icon
        AdChoicesView adChoicesView = new AdChoicesView(LukyGameActivity.this, ad, true);
        RelativeLayout.LayoutParams rlp;//设置布局显示的位置
        // The AdChoices view's own params are copied when present so its size is kept, and the
        // BELOW rule puts it under the call-to-action view cv.
        if (adChoicesView.getLayoutParams() == null) {
            rlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
        } else {
            rlp = new RelativeLayout.LayoutParams(adChoicesView.getLayoutParams());
        }
        rlp.addRule(RelativeLayout.BELOW, R.id.cv);
        adContainer.addView(adChoicesView, rlp);
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    private void showContent() {
        contentView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    private void showError() {
        errorView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

    private void loadAd() {
        // Destroying first drops any earlier ad on this placement before the new request.
        ExternAdManager.getInstance().destroyAd("FB_MyGame_Lucky");
        ExternAdManager.getInstance().showInterstitialWithCallback("FB_MyGame_Lucky", this);
    }

    @Override
    public void onNativeAdLoaded(NativeAd ad) {
        showLoading();
        bindNativeAd(ad);
        // The show event is reported only after the ad is bound, labelled with its title.
        EventTracker.reportFbLuckyShow(this, ad.getAdTitle());
    }

    @Override
    public void onFailed() {
        showError();
    }

    @Override
    public void onNativeAdClicked(NativeAd ad) {
        EventTracker.reportFbLuckyClick(this, ad.getAdTitle());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroying here releases the placement's ad so it does not outlive the activity.
        ExternAdManager.getInstance().destroyAd("FB_MyGame_Lucky");
    }
}

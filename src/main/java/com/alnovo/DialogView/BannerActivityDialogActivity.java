/*
 * Shows an activity banner dialog built from an ActivityInfo protobuf passed as bytes under the
 * extra "activity_content_key". The layout switches between an image card and a placeholder
 * depending on whether an image URL is present, and the target URL gets the user info appended as
 * a URL-encoded query value. Confirm or an image tap marks the activity shown, broadcasts a
 * refresh, opens the link, reports the click and closes; cancel only marks it shown and closes.
 * Types 102 and 104 hide the cancel button, and type 102 turns confirm into a plain
 * mark-and-close.
 */
package com.alnoVo.DialogView;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.proto.data.ActivityProto;
import com.xmodlite.R;
import com.alnoVo.ad.LinkLauncher;
import com.alnoVo.download.ActivityCenter;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.Utils.UserInfoBuilder;
import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.View.xxApplication;
import com.garrofen.utils.ImageLoader;
import com.garrofen.utils.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class BannerActivityDialogActivity extends BaseActivity {

    //层叠类型
    private int activityType;
    private Context context;

    private TextView titleView;
    private TextView subtitleView;
    private ImageView bannerImage;
    private TextView confirmButton;
    private TextView cancelButton;
    private View placeholderView;
    private View contentContainer;
    private View bannerContainer;

    //广告内容
    private ActivityProto.ActivityInfo activityInfo;

    private int activityId;
    String title;
    /**
     * Starts empty so the no-image layout is the default until parsing sets it.
     */
    String imageUrl = "";
    /**
     * Empty when the activity has no URL, otherwise the activity URL followed by ?userinfo= and
     * the encoded user info.
     */
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p);
        context = this;

        Intent intent = getIntent();
        // Content that does not parse closes the dialog.
        try {
            activityInfo = ActivityProto.ActivityInfo.parseFrom(intent.getByteArrayExtra("activity_content_key"));//通知内容
            // getNumber() keeps the enum's wire value, which isRewardType and the 102 check
            // compare against.
            activityType = activityInfo.getType().getNumber();//广告类型
            imageUrl = activityInfo.getImageUrl();//图片
            activityId = activityInfo.getId();//广告ID
        } catch (Exception e) {
            finish();
            return;
        }

        title = activityInfo.getTitle();//标题
        String activityUrl = activityInfo.getUrl();
        // Protobuf string getters return an empty string when unset, so the length test is what
        // decides.
        if (activityUrl != null && activityUrl.length() != 0) {
            try {
                // The user info is URL-encoded as UTF-8 so it fits as a query parameter value.
                url = activityUrl + "?userinfo=" + URLEncoder.encode(UserInfoBuilder.getEncodedUserInfo(this), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            url = "";
        }
        Logger.d("BannerActivityDialogActivity", "mImageUrl" + imageUrl);
        Logger.d("BannerActivityDialogActivity", "mUrl" + url);

        confirmButton = (TextView) findViewById(R.id.c5);
        titleView = (TextView) findViewById(R.id.bz);
        bannerImage = (ImageView) findViewById(R.id.by);
        cancelButton = (TextView) findViewById(R.id.c4);

        confirmButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        //content
        contentContainer = findViewById(R.id.bx);
        placeholderView = findViewById(R.id.c0);
        bannerContainer = findViewById(R.id.bv);
        subtitleView = (TextView) findViewById(R.id.c1);

        // Params are created only when the view has none, so the width assignments below always
        // have an object to write to.
        if (null == bannerContainer.getLayoutParams()) {
            bannerContainer.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.MATCH_PARENT));
        }
        // Without an image the card is 300dp wide and the placeholder shows; with one it is 310dp
        // and the content shows, e.g. 600 or 620 px at density 2.0.
        if (TextUtils.isEmpty(imageUrl)) {
            bannerContainer.getLayoutParams().width = (int) (xxApplication.screenDensity * 300);
            contentContainer.setVisibility(View.GONE);
            placeholderView.setVisibility(View.VISIBLE);
        } else {
            bannerContainer.getLayoutParams().width = (int) (xxApplication.screenDensity * 310);
            contentContainer.setVisibility(View.VISIBLE);
            placeholderView.setVisibility(View.GONE);
        }

        titleView.setText(title);
        subtitleView.setText(title);
        bannerImage.setBackgroundResource((R.drawable.d));
        ImageLoader.getInstance().displayImage(imageUrl, bannerImage, R.drawable.d);
        bannerImage.setOnClickListener(clickListener);

        // For 102 and 104 the cancel button and view c6 are hidden and confirm gets the hp
        // background.
        if (isRewardType()) {
            cancelButton.setVisibility(View.GONE);
            findViewById(R.id.c6).setVisibility(View.GONE);
            confirmButton.setBackgroundResource(R.drawable.hp);

            // For 102 the shared listener on confirm is replaced, so confirm only marks the
            // activity read and closes, with no link launch or click report; the image keeps the
            // shared listener.
            if (102 == activityType) {
                confirmButton.setText(R.string.ix);
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyActivityRead();
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Runs on each button and image path before finish(), so the activity is recorded as shown
     * however the dialog is dismissed by a tap.
     */
    private void notifyActivityRead() {
        ActivityCenter.getInstance().markShown(activityInfo.getId());
        Intent intent = new Intent();
        intent.setAction("com.alnoVo.action.refresh.activity");
        intent.putExtra("isActivityRedRefresh", true);
        sendBroadcast(intent);
    }

    private boolean isRewardType() {
        return 104 == activityType || 102 == activityType;
    }

    /**
     * Overridden so each finish, including the one after a parse failure, plays the y/z
     * transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.y, R.anim.z);
    }

    /**
     * Confirm (c5) and the image (by) share one path; cancel (c4) only marks read and closes;
     * other ids do nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.by:
                case R.id.c5:
                    notifyActivityRead();
                    LinkLauncher.launch(context, activityInfo);
                    EventTracker.reportActivityWindowClick(BannerActivityDialogActivity.this, String.valueOf(activityInfo.getId()));
                    finish();
                    break;
                case R.id.c4:
                    notifyActivityRead();
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
}

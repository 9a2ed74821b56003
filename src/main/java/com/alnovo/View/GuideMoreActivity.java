/*
 * A static screen with a title, eight banner images from the layout, and a share button and a back
 * button. Share passes the activity to ShareUtils. Back, through the layout listener or the
 * back(View) handler, goes through finish, which clears every banner image before the activity
 * closes.
 */
package com.alnoVo.View;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.Utils.ShareUtils;
import com.alnoVo.View.Base.BaseActivity;

public class GuideMoreActivity extends BaseActivity {

    /**
     * Kept so the anonymous share listener can pass this activity to ShareUtils.
     */
    Context context;
    ImageView bannerImage1;
    ImageView bannerImage2;
    ImageView bannerImage3;
    ImageView bannerImage4;
    ImageView bannerImage5;
    ImageView bannerImage6;
    ImageView bannerImage7;
    ImageView bannerImage8;
    TextView title;
    RelativeLayout backLayout;
    RelativeLayout shareLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dt);
        context = this;
        title = (TextView) findViewById(R.id.ba);
        backLayout = (RelativeLayout) findViewById(R.id.be);
        title.setText(getString(R.string.qv));
        bannerImage1 = (ImageView) findViewById(R.id.tu);
        bannerImage2 = (ImageView) findViewById(R.id.tv);
        bannerImage3 = (ImageView) findViewById(R.id.tw);
        bannerImage4 = (ImageView) findViewById(R.id.tx);
        bannerImage5 = (ImageView) findViewById(R.id.ty);
        bannerImage6 = (ImageView) findViewById(R.id.tz);
        bannerImage7 = (ImageView) findViewById(R.id.u0);
        bannerImage8 = (ImageView) findViewById(R.id.u1);
        shareLayout = (RelativeLayout) findViewById(R.id.bf);
        // A tap on the share area opens sharing with this activity as the context.
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareUtils.share(context);
            }
        });
        // The back area does the same as back(View); both go through finish.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Takes a View so it can be used as a click handler.
     */
    public void back(View v) {
        finish();
    }

    @Override
    public void finish() {

        // Clears each banner's bitmap before super.finish so the views stop holding image
        // references.
        bannerImage1.setImageBitmap(null);
        bannerImage2.setImageBitmap(null);
        bannerImage3.setImageBitmap(null);
        bannerImage4.setImageBitmap(null);
        bannerImage5.setImageBitmap(null);
        bannerImage6.setImageBitmap(null);
        bannerImage7.setImageBitmap(null);
        bannerImage8.setImageBitmap(null);

        super.finish();
    }
}

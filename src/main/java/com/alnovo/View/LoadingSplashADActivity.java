/*
 * Shows a splash screen while SplashAdController loads an ad chosen by the launching intent, then
 * acts on the result and closes. handleIntent reads the splash type and starts either an app ad
 * load by app name and package or an activity ad load by id; the controller answers through the
 * handler. Message 1000 opens the detail screen for the returned SoftData, 1002 launches the
 * returned activity info through LinkLauncher, and the screen finishes after every message.
 */
package com.alnoVo.View;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.proto.data.ActivityProto;
import com.proto.model.GameProto;
import com.xmodlite.R;
import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.View.Base.NewBaseDetailActivity;
import com.alnoVo.View.controller.SplashAdController;
import com.alnoVo.ad.LinkLauncher;

public class LoadingSplashADActivity extends BaseActivity {
    /**
     * Built with a callback and no looper argument, so messages are handled on the thread that
     * creates the activity.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    openDetail((GameProto.SoftData) msg.obj);
                    break;

                case 1002:
                    showSplashAd((ActivityProto.ActivityInfo) msg.obj);
                    break;
            }
            // The splash screen closes after any result
            finish();
            return true;
        }
    });

    private SplashAdController splashAdController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.e3);
        findViewById(R.id.aj).setVisibility(View.VISIBLE);
        splashAdController = new SplashAdController(handler);
        handleIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the controller and clearing queued messages keeps a late load result from
        // opening a screen after this one is gone.
        splashAdController.release();
        handler.removeCallbacksAndMessages(null);
    }

    private void handleIntent() {
        final Intent intent = getIntent();
        // A missing extra gives -1, which falls to the default case and closes the screen at once.
        int type = intent.getIntExtra("KEY_SPLASH_AD_TYPE", -1);
        switch (type) {
            case 1:
            case 2:
            case 4: {
                final String appName = intent.getStringExtra("KEY_APP_NAME");
                final String pkgName = intent.getStringExtra("KEY_PKG_NAME");
                splashAdController.loadAppAd(appName, pkgName);
                break;
            }
            case 3: {
                // A missing id defaults to 0 and is still passed to the controller.
                final int id = intent.getIntExtra("KEY_ACTIVITY_ID", 0);
                splashAdController.loadActivityAd(id);
                break;
            }
            default:
                finish();
                break;
        }
    }

    private void openDetail(GameProto.SoftData data) {
        // The SoftData travels through the LaunchState singleton, not the intent, so the bundle
        // added below stays empty.
        LinkLauncher.LaunchState.getInstance().setActionInfo(data);
        Bundle bd = new Bundle();
        Intent in = new Intent(this, NewBaseDetailActivity.class);
        in.putExtras(bd);
        // Only type 2 marks the detail screen as opened from a mod; types 1 and 4 open it without
        // the flag.
        if (getIntent().getIntExtra("KEY_SPLASH_AD_TYPE", -1) == 2) {
            in.putExtra("isFromMod", true);
        }
        startActivity(in);
    }

    private void showSplashAd(ActivityProto.ActivityInfo info) {
        LinkLauncher.launch(this, info);
    }
}

/*
 * Plays a short full-screen slide-in of two panels after a capture, then reports the saved path
 * and moves on. The constructor stores the file path, inflates the layout, reports capture
 * success, binds the panels and starts the animation. When the bottom slide ends, after a further
 * 50 ms both panels are hidden and a toast shows the path. A preference then picks between opening
 * view 1302 with the path and popping this view.
 */
package com.alnoVo.DanMuKu.View.capture;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.FloatWindowBase;
import com.alnoVo.Utils.EventTracker;
import com.garrofen.utils.ToastHelper;
import com.garrofen.utils.prefs.SharedPrefs;

public class ShareAnimationView extends FloatWindowBase {

    private String filePath;
    private View topView;
    private View bottomView;
    private Animation topAnimation;
    private Animation bottomAnimation;

    public ShareAnimationView(Context context, Object object) {
        super(context, object);
        filePath = (String) object;
        LayoutInflater.from(context).inflate(R.layout.dg, this);
        EventTracker.reportCaptureSuccess(context, DanMuKuService.gameAppName);
        bindViews();
        setup();
    }

    private void setup() {
        animateIn();
    }

    public void animateIn() {
        if (topAnimation == null) {
            // The top panel slides in from one height above its own position over 200 ms, and the
            // bottom panel from one height below. Both animations are created once and reused on
            // later calls.
            topAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
            topAnimation.setDuration(200);
        }
        if (bottomAnimation == null) {
            bottomAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
            bottomAnimation.setDuration(200);
            // Only the bottom animation has an end listener. Both last 200 ms, so its end also
            // marks the end of the top slide.
            bottomAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            topView.setVisibility(GONE);
                            bottomView.setVisibility(GONE);
                            String toast = context.getResources().getString(R.string.km);
                            // The toast text is the R.string.km string with the file path appended
                            // directly.
                            String wholePath = toast + filePath;
                            ToastHelper.showToast(wholePath);
                            // 是否弹窗 替换 直接分享
                            boolean shareEnable = SharedPrefs.getBoolean("IS_SHARE_AFTER_CAPTURING_OPEND", true, SharedPrefs.DEFAULT_FILE);
                            if (shareEnable) {
                                DanmuViewManager.showView(1302, filePath);
                            } else {
                                DanmuViewManager.popView();
                            }
                        }
                    }, 50);
                }
            });
        }
        topView.setVisibility(View.VISIBLE);
        topView.startAnimation(topAnimation);
        bottomView.setVisibility(View.VISIBLE);
        bottomView.startAnimation(bottomAnimation);
    }

    private void bindViews() {
        topView = findViewById(R.id.ry);
        bottomView = findViewById(R.id.rz);
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void initWindowParams() {
        setClickBlankType(5);
        fillScreen = true;
        // The window is MATCH_PARENT in both directions, so this overlay covers the screen while
        // it animates.
        windowParams = new WindowManager.LayoutParams();
        windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.gravity = Gravity.CENTER;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
    }

    @Override
    public void onShow() {
    }
}

/*
 * Full-screen overlay that plays one video described by a share request. The constructor copies
 * the path and two flags from the param, inflates the layout, then builds a VideoPlayerWidget
 * inside the layout's container and starts it from time 0. playerObserver receives integer player
 * states but acts on none of them. The player is released in onDismiss, and the back key pops the
 * window through DanmuViewManager.
 */
package com.alnoVo.DanMuKu.View;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DialogHelper;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.FloatWindowBase;
import com.alnoVo.Widget.VideoPlayerWidget;
import com.garrofen.utils.log.Logger;
import com.garrofen.utils.keyboard.KeyboardUtils;

import java.util.Observable;
import java.util.Observer;

/**
 * 
 * 播放视频的窗口
 *
 */
public class VideoPlayView extends FloatWindowBase {

    private String videoPath;
    private VideoPlayerWidget videoPlayer;
    /**
     * Passed to the player as its removable setting.
     */
    private boolean canRemove;
    /**
     * Passed to the player to choose its native video module.
     */
    private boolean useNativeModule;

    public VideoPlayView(Context context, Object param) {
        super(context);
        // The param must be a DialogHelper.ShareRequest or this cast throws ClassCastException.
        videoPath = ((DialogHelper.ShareRequest) param).videoPath;
        Logger.debug("VideoPlayView", "mVideoPath "+ videoPath);
        canRemove = ((DialogHelper.ShareRequest) param).canRemove;
        useNativeModule = ((DialogHelper.ShareRequest) param).useNativeModule;
        
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.dc, this);

        // Runs after inflation because setupPlayer looks up the container view from the inflated
        // layout.
        initLayout();
        setupPlayer();
        setupExtras();
    }

    private void initLayout() {

    }

    /**
     * Creates the player, adds it to the container and configures it with the path, start offset
     * and observer, then starts playback and sets the play time to 0.
     */
    private void setupPlayer() {
        videoPlayer = new VideoPlayerWidget(context);
        FrameLayout container = (FrameLayout) findViewById(R.id.rf);
        container.addView(videoPlayer);
        videoPlayer.setNativeVideoModule(useNativeModule);
        videoPlayer.setVideo(videoPath, 0.0, playerObserver);
        videoPlayer.play();
        videoPlayer.setPlayTime(0);
        videoPlayer.setCanRemove(canRemove);
    }

    private void setupExtras() {
    }

    /**
     * A field initializer runs right after super() and before the constructor body, so this
     * observer already exists when setupPlayer passes it to the player.
     */
    Observer playerObserver = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            // The data must be an Integer; a null would throw NullPointerException when unboxed.
            int state = (Integer) data;
            switch (state) {
            case 0:
                break;
            case 1:
                break;
            default:
            }
        }
    };

    @Override
    public void onShow() {
        // Hides any open soft keyboard when the video window appears.
        KeyboardUtils.hideSoftInput(context, this);
    }

    @Override
    public void onDismiss() {
        // The player is created in the constructor, so it is set by the time the window is
        // dismissed.
        videoPlayer.release();
    }

    @Override
    public void dismiss() {
        super.dismiss();

    }

    /**
     * The window covers the screen but takes no focus, and FLAG_NOT_TOUCH_MODAL lets touches
     * outside it reach the windows behind.
     */
    @Override
    public void initWindowParams() {
        coverScreen = true;
        windowParams = new WindowManager.LayoutParams();
        needFocus = false;
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // RGBA_8888 gives the window a translucent pixel format.
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.gravity = Gravity.CENTER_HORIZONTAL;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
    }

    /**
     * The back key's down event pops the window and is consumed; other keys go to the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            DanmuViewManager.popView();
            result = true;
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }
}

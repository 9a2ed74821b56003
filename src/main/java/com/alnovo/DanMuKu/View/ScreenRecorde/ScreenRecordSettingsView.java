/*
 * Shows two screen-recording toggles, HD quality and front camera, and a fixed save path, with
 * each toggle stored as a boolean in the default SharedPrefs file. The constructor sets up the
 * action bar and inflates the layout. It then reads the stored prefs so each row's background
 * matches its value, and installs one click listener shared by both rows. A click rereads the
 * pref, flips it, swaps the background and reports an event when HD or the camera is turned on.
 */
package com.alnoVo.DanMuKu.View.ScreenRecorde;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.Utils.EventTracker;
import com.garrofen.utils.keyboard.KeyboardUtils;
import com.garrofen.utils.prefs.SharedPrefs;

@SuppressLint("InflateParams")
public class ScreenRecordSettingsView extends BaseMiddleView {
    private View qualityView;
    private View frontCameraView;
    private TextView pathText;

    public ScreenRecordSettingsView(Context context) {
        super(context, null);
        setActionBarTitle(getResString(R.string.kr));
        showLeftButton();
        hideRightButtons();
        View contentView = LayoutInflater.from(context).inflate(R.layout.d9, null);
        initData();
        // bindViews must run before bindClickListeners, because the listener is attached to the
        // fields it assigns; in the other order setOnClickListener would be called on null.
        bindViews(contentView);
        bindClickListeners();
        addContentView(contentView);

    }

    @Override
    public void onShow() {
        KeyboardUtils.hideSoftInput(context, this);
    }

    @Override
    public void onStop() {

    }

    @Override
    protected void onBlankClick() {
        super.onBlankClick();
        // Tapping outside the panel unwinds to view id 1000 instead of only closing this view.
        DanmuViewManager.backToView(1000);
    }

    private void initData() {
    }


    private void bindViews(View view) {
        qualityView = view.findViewById(R.id.qs);
        frontCameraView = view.findViewById(R.id.qu);
        pathText = (TextView) view.findViewById(R.id.qw);
        pathText.setText("/sdcard/com.xmodlite/videos");
        // Quality-normal defaults to true and front-camera to false, so on first use both rows
        // show e4; e5 therefore marks HD on or the camera on, in both rows alike.
        if (SharedPrefs.getBoolean("IS_SCREENRECORDER_QUALITY_NORMAL", true, SharedPrefs.DEFAULT_FILE)) {
            qualityView.setBackgroundResource(R.drawable.e4);
        } else {
            qualityView.setBackgroundResource(R.drawable.e5);
        }
        if (SharedPrefs.getBoolean("IS_SCREENRECORDER_FRONT_CAMERA_OPEN", false, SharedPrefs.DEFAULT_FILE)) {
            frontCameraView.setBackgroundResource(R.drawable.e5);
        } else {
            frontCameraView.setBackgroundResource(R.drawable.e4);
        }

    }

    private void bindClickListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each branch rereads the stored value rather than the view's state, so the pref
                // stays the source of truth and the background is set to match whatever was
                // stored.
                switch (v.getId()) {
                    case R.id.qs:
                        if (SharedPrefs.getBoolean("IS_SCREENRECORDER_QUALITY_NORMAL", true, SharedPrefs.DEFAULT_FILE)) {
                            qualityView.setBackgroundResource(R.drawable.e5);
                            SharedPrefs.putBoolean("IS_SCREENRECORDER_QUALITY_NORMAL", false, SharedPrefs.DEFAULT_FILE);
                            // Only switching to HD is reported; switching back to normal quality
                            // is not.
                            EventTracker.reportHdSetting(context);
                        } else {
                            qualityView.setBackgroundResource(R.drawable.e4);
                            SharedPrefs.putBoolean("IS_SCREENRECORDER_QUALITY_NORMAL", true, SharedPrefs.DEFAULT_FILE);
                        }
                        break;
                    case R.id.qu:
                        if (SharedPrefs.getBoolean("IS_SCREENRECORDER_FRONT_CAMERA_OPEN", false, SharedPrefs.DEFAULT_FILE)) {
                            frontCameraView.setBackgroundResource(R.drawable.e4);
                            SharedPrefs.putBoolean("IS_SCREENRECORDER_FRONT_CAMERA_OPEN", false, SharedPrefs.DEFAULT_FILE);
                        } else {
                            // Only enabling the front camera is reported, and the event is sent
                            // before the new value is written.
                            EventTracker.reportFrontCameraSetting(context);
                            frontCameraView.setBackgroundResource(R.drawable.e5);
                            SharedPrefs.putBoolean("IS_SCREENRECORDER_FRONT_CAMERA_OPEN", true, SharedPrefs.DEFAULT_FILE);
                        }
                }
            }
        };
        qualityView.setOnClickListener(listener);
        frontCameraView.setOnClickListener(listener);
    }


}

/*
 * Small floating button. When the GameSpeedSwitchIsOpen preference is on (default true), it
 * inflates its layout and records the content size in static fields; otherwise it stays empty. It
 * also stores any window params given to setParams and can read the status bar height by
 * reflection.
 */
package com.alnoVo.GameSpeed;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.xmodlite.R;
import com.garrofen.utils.prefs.SharedPrefs;

import java.lang.reflect.Field;

/**
 * 悬浮窗显示的自定义控件容器，实现点击开启下一个悬浮窗视图
 */
public class FloatWindowSmallView extends LinearLayout{

    /**
     * 记录小悬浮窗的宽度
     */
    public static int smallViewWidth;

    /**
     * 记录小悬浮窗的高度
     */
    public static int smallViewHeight;

    /**
     * 记录系统状态栏的高度
     */
    private static int statusBarHeight;


    private WindowManager windowManager;

    public LinearLayout contentLayout;

    /**
     * 小浮窗的参数
     */
    private WindowManager.LayoutParams layoutParams;

    @SuppressWarnings("deprecation")
	public FloatWindowSmallView(Context context) {
        super(context);
        Log.e("gamegamegame", "" + SharedPrefs.getBoolean("GameSpeedSwitchIsOpen", true));
        // The layout is inflated only when the switch is on; when it is off, contentLayout stays
        // null and the static sizes keep their earlier values.
        if(SharedPrefs.getBoolean("GameSpeedSwitchIsOpen", true))
        {
	        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	        LayoutInflater.from(context).inflate(R.layout.b2, this);
	        contentLayout = (LinearLayout) findViewById(R.id.hw);
	        smallViewWidth = contentLayout.getLayoutParams().width;
	        smallViewHeight = contentLayout.getLayoutParams().height;
        }
    }

    /**
     * 设置小悬浮窗的参数
     * @param params
     */
    public void setParams(WindowManager.LayoutParams params) {
        layoutParams = params;
    }

    /**
     * 获取状态栏的高度
     * @return
     */
    private int getStatusBarHeight() {
        // Reads the platform's internal status_bar_height id by reflection and converts it to
        // pixels. The static cache means this runs once per process on success; a failure leaves
        // 0, which is tried again on the next call.
        if(statusBarHeight==0) {
            try{
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = (Integer) field.get(o);
                statusBarHeight = getResources().getDimensionPixelSize(x);
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }
}

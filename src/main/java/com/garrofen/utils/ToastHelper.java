package com.garrofen.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garrofen.ResourceIds;

/**
 * Short toasts in the app's own toast layout, shown on the main thread from any thread. The calls
 * without a context use the one given to init (the overlay service's).
 */
public class ToastHelper {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void show(Context context, String text) {
        show(context, text, 0);
    }

    public static void show(Context context, int resId) {
        show(context, context.getString(resId));
    }

    public static void showRes(Context context, int resId) {
        show(context, resId);
    }

    public static void show(String text) {
        show(appContext, text);
    }

    public static void showToast(String text) {
        show(appContext, text);
    }

    public static void showToast(int resId) {
        show(appContext, resId);
    }

    /** Shown for ms milliseconds (at most the short toast time). */
    public static void showToast(String text, int ms) {
        show(appContext, text, ms);
    }

    private static void show(final Context context, final String text, final int ms) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                View view = LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.layout_toast, null);
                ((TextView) view.findViewById(ResourceIds.ViewIds.tv_toast)).setText(text);
                final Toast toast = new Toast(context.getApplicationContext());
                toast.setView(view);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
                if (ms > 0) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            toast.cancel();
                        }
                    }, ms);
                }
            }
        });
    }
}

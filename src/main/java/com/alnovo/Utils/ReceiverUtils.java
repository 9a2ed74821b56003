package com.alnoVo.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

public class ReceiverUtils {

    /**
     * Registers a receiver of the app's own broadcasts. From Android 13 it is not exported, so
     * other apps can't send to it; before that the platform has no such flag.
     */
    public static void registerInApp(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}

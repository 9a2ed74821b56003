// Stand-in for LoopMe: the obfuscated task that finds the device's ad id and hands it to its listener.
package com.loopme.b;

import android.content.Context;
import android.provider.Settings;

public class b_2 implements Runnable {
    private final Context context;
    private final a_2 listener;

    public b_2(Context context, a_2 listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.a(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public interface a_2 {
        void a(String info);
    }
}

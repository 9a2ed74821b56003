// Stand-in for LoopMe: a banner (the SDK's obfuscated LoopMeBanner) that loads one placeholder ad locally.
package com.loopme;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

public class w {
    private final String appKey;
    private Listener listener;
    private boolean ready;
    private boolean playing;
    private LoopMeBannerView view;

    public w(Context context, String appKey) {
        this.appKey = appKey;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Loads on the main thread: an app key gives the placeholder ad, none gives an error. */
    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready = !TextUtils.isEmpty(appKey);
                if (listener == null) return;
                if (ready) listener.a(w.this);
                else listener.a(w.this, new x("no app key"));
            }
        });
    }

    /** Binds the view the ad is drawn in; a click on it is an ad click. */
    public void a(LoopMeBannerView bannerView) {
        view = bannerView;
        view.setText("Sponsored: LoopMe ad " + appKey);
        view.setBackgroundColor(Color.LTGRAY);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.d(w.this);
            }
        });
    }

    /** Shows (or resumes) the ad in its bound view. */
    public void a(v adapter, View listView) {
        if (!ready || view == null || playing) return;
        playing = true;
        if (listener != null) listener.b(this);
    }

    /** Pauses the ad. */
    public void A() {
        playing = false;
    }

    public void dismiss() {
        if (view == null) return;
        view.setOnClickListener(null);
        view = null;
        playing = false;
        if (listener != null) listener.f(this);
    }

    public void destroy() {
        ready = false;
        listener = null;
        dismiss();
    }

    public interface Listener {
        /** loaded */
        void a(w ad);

        /** failed to load */
        void a(w ad, x error);

        /** shown */
        void b(w ad);

        /** clicked */
        void d(w ad);

        /** hidden */
        void f(w ad);
    }
}

// Stand-in for the Facebook SDK: shares content locally, logging it and answering with a new local post id.
package com.facebook.share;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.FacebookCallback;
import com.facebook.share.model.ShareContent;

public final class ShareApi {
    private static int lastPostId;

    public static void share(final ShareContent content, final FacebookCallback<Sharer.Result> callback) {
        final String postId = "local_" + nextPostId();
        Log.i("ShareApi", "shared " + postId + ": " + content);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onSuccess(new Sharer.Result(postId));
            }
        });
    }

    private static synchronized int nextPostId() {
        return ++lastPostId;
    }
}

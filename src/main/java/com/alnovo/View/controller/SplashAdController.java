/*
 * Looks up what a splash ad or a push names and hands the result to a Handler as a Message.
 * loadAppAd posts a protobuf package-state request and reports the first SoftData in the reply,
 * while loadActivityAd scans the promotion list for an id on the UploadRecordManager executor.
 * Both paths end in post, which goes quiet once release has cleared the handler.
 */
package com.alnoVo.View.controller;

import android.os.Handler;

import com.google.protobuf.InvalidProtocolBufferException;
import com.proto.data.ActivityProto;
import com.proto.model.GameProto;
import com.proto.model.PluginProto;
import com.alnoVo.DanMuKu.upload.UploadRecordManager;
import com.alnoVo.Utils.RequestHeaders;
import com.alnoVo.Utils.UserInfoBuilder;
import com.alnoVo.View.xxApplication;
import com.alnoVo.download.ActivityCenter;
import com.alnoVo.download.http.HttpClient2;
import com.alnoVo.download.http.RequestCallback;

import java.util.List;

/**
 * Finds what a splash ad or a push names and posts it to the handler: message 1000 with the
 * app's SoftData, 1002 with the promotion (ActivityInfo), or 1001 when there is none. Nothing is
 * posted after release.
 */
public class SplashAdController {

    private static final String URL = "https://api.appservice.example/packagestatev2.php";

    /**
     * Volatile so that the null written by release is seen by post on whichever thread runs the
     * callback or the queued task.
     */
    private volatile Handler handler;

    public SplashAdController(Handler handler) {
        this.handler = handler;
    }

    /** Asks the server about the package, as the package-state report does. */
    public void loadAppAd(String appName, String pkgName) {
        // Null names become empty strings, because generated protobuf setters throw on null.
        PluginProto.NativePackage pkg = PluginProto.NativePackage.newBuilder()
                .setName(appName == null ? "" : appName).setPackageName(pkgName == null ? "" : pkgName).build();
        byte[] body = PluginProto.PackageStateRequest.newBuilder()
                .setHeader(RequestHeaders.build("REQUEST_PACKAGE_STATEV2"))
                .setUserInfo(UserInfoBuilder.getUserInfo(xxApplication.appContext))
                .addItems(PluginProto.PluginPackageItem.newBuilder()
                        .setType(PluginProto.SoftwareType.SWT_NormalApp).setNativePackage(pkg))
                .build().toByteArray();
        HttpClient2.post(URL, body, new RequestCallback() {
            @Override
            public void onResponse(byte[] data) {
                GameProto.SoftData soft = null;
                try {
                    // A null body, an empty package list or a body that fails to parse all leave
                    // soft null, which is posted as 1001.
                    List<GameProto.SoftData> list = data == null ? null : GameProto.PackageStateResponse.parseFrom(data).getPackageList();
                    soft = list == null || list.isEmpty() ? null : list.get(0);
                } catch (InvalidProtocolBufferException e) {
                    soft = null;
                }
                post(soft != null ? 1000 : 1001, soft);
            }
        });
    }

    /** Looks the id up in the promotion list, once ActivityCenter has refreshed it. */
    public void loadActivityAd(final int id) {
        // The refresh is asked for first, so the task queued below reads getActivities only after
        // this call has returned.
        ActivityCenter.getInstance().refreshActivities();
        UploadRecordManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The first entry with a matching id wins; if two entries carry id 7, only the
                // first is posted.
                for (ActivityProto.ActivityInfo info : ActivityCenter.getInstance().getActivities()) {
                    if (info.getId() == id) {
                        post(1002, info);
                        return;
                    }
                }
                // No match, including an empty list, posts 1001 with no object.
                post(1001, null);
            }
        });
    }

    /**
     * Results still in flight after this are dropped in post.
     */
    public void release() {
        handler = null;
    }

    private void post(int what, Object obj) {
        // The field is read once, so a release between the null check and the send cannot cause a
        // null dereference.
        Handler target = handler;
        if (target != null) {
            target.obtainMessage(what, obj).sendToTarget();
        }
    }
}

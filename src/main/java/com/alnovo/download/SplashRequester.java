/*
 * Builds a GameRequest from the "REQUEST_SPLASH_LIST" header and the user info, posts its bytes
 * through HttpClient2 and turns the reply into one callback call.
 */
package com.alnoVo.download;

import com.google.protobuf.InvalidProtocolBufferException;
import com.proto.model.GameProto;
import com.proto.msg.SplashProto;
import com.alnoVo.Utils.RequestHeaders;
import com.alnoVo.Utils.UserInfoBuilder;
import com.alnoVo.View.xxApplication;
import com.alnoVo.download.http.HttpClient2;
import com.alnoVo.download.http.RequestCallback;
import com.alnoVo.net.http.ResultCallback;

/**
 * Asks the server for the splash list ("REQUEST_SPLASH_LIST"). The answer comes on a background
 * thread: onResult(0, SplashResponse), or onError(-1) without an answer, onError(-2) for an
 * unreadable one.
 */
public class SplashRequester {

    private static final String URL = "http://api.appcenter.example/splashlist.php";

    public static void requestSplashList(final ResultCallback callback) {
        // Runs on the caller's thread before the request is sent, so it always comes before
        // onResult or onError.
        callback.onStart();
        GameProto.GameRequest request = GameProto.GameRequest.newBuilder()
                .setHeader(RequestHeaders.create("REQUEST_SPLASH_LIST"))
                .setUserInfo(UserInfoBuilder.getUserInfo(xxApplication.appContext)).build();
        // HttpClient2 posts on a daemon thread and calls back there, so work on views must be
        // moved to the main thread.
        HttpClient2.post(URL, request.toByteArray(), new RequestCallback() {
            @Override
            public void onResponse(byte[] result) {
                // HttpSender gives null when the server cannot be reached or does not answer 200.
                if (result == null) {
                    callback.onError(-1, null);
                    return;
                }
                try {
                    // Code 0 comes with the parsed response.
                    callback.onResult(0, SplashProto.SplashResponse.parseFrom(result));
                } catch (InvalidProtocolBufferException e) {
                    callback.onError(-2, e);
                }
            }
        });
    }
}

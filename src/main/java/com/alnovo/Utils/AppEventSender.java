/*
 * Builds a URL-encoded form body by hand and posts it with HttpClient2 without a callback, so the
 * reply is dropped; any failure while building or posting is only logged.
 */
package com.alnoVo.Utils;

import android.content.Context;
import android.net.Uri;

import com.alnoVo.download.http.HttpClient2;
import com.garrofen.utils.log.Logger;

import java.util.Map;

/**
 * Posts one app event to the event server as a form: code, label (if any), each parameter, time
 * and userinfo (UserInfoBuilder.getEncodedUserInfo). Nothing comes back to the caller.
 */
public class AppEventSender {
    private static final String URL = "http://api.stat.example/appevent.php";

    public static void sendEvent(Context ctx, int code) {
        sendEvent(ctx, code, null, null);
    }

    public static void sendEvent(Context ctx, int code, String label) {
        sendEvent(ctx, code, label, null);
    }

    /**
     * Same request as sendEvent(ctx, code).
     */
    public static void send(Context ctx, int code) {
        sendEvent(ctx, code, null, null);
    }

    public static void sendEvent(Context ctx, int code, String label, Map<String, String> params) {
        try {
            // For code 5, label "a b" and params {k=v} the body starts code=5&label=a%20b&k=v;
            // keys, values and label are encoded, the code is not.
            StringBuilder form = new StringBuilder("code=" + code);
            if (label != null) {
                form.append("&label=").append(Uri.encode(label));
            }
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    form.append('&').append(Uri.encode(param.getKey())).append('=').append(Uri.encode(param.getValue()));
                }
            }
            // The time is Unix seconds; userinfo is already Base64 and is encoded again for the
            // form.
            form.append("&time=").append(System.currentTimeMillis() / 1000)
                    .append("&userinfo=").append(Uri.encode(UserInfoBuilder.getEncodedUserInfo(ctx)));
            HttpClient2.post(URL, form.toString().getBytes("UTF-8"), null);
        } catch (Exception e) {
            Logger.error("AppEventSender", e);
        }
    }
}

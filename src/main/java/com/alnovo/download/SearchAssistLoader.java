/*
 * Sends a search-assist request of the given type and reports the outcome through a Handler:
 * what=1 with the PluginResponse result list in obj, what=2 for a null reply, and what=3 if
 * parsing or sending fails. With a null context or handler it returns without sending anything.
 */
package com.alnoVo.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.proto.model.ForumProto;
import com.proto.model.PluginProto;
import com.alnoVo.Utils.RequestHeaders;
import com.alnoVo.Utils.UserInfoBuilder;
import com.alnoVo.download.http.HttpClient2;
import com.alnoVo.download.http.RequestCallback;

public class SearchAssistLoader {

    public static void requestSearchAssist(final Context context, int assistType, final Handler handler) {
        // Both arguments are required: the context supplies the user info, and the handler is the
        // only way results come back.
        if (context == null || handler == null) {
            return;
        }
        ForumProto.RequestHeader requestHeader = RequestHeaders.create("REQUEST_SEARCHASSIST");
        PluginProto.PluginRequest request = PluginProto.PluginRequest.newBuilder()
                .setHeader(requestHeader)
                .setUserInfo(UserInfoBuilder.getUserInfo(context))
                .setAssistType(assistType)
                .build();
        String url = "http://api.appcenter.example/searchassist.php";
        HttpClient2.post(url, request.toByteArray(), new RequestCallback() {
            @Override
            public void onResponse(byte[] result) {
                try {
                    if (result != null) {
                        PluginProto.PluginResponse response = PluginProto.PluginResponse.parseFrom(result);
                        // obtainMessage ties the message to this handler, so the result list is
                        // delivered on the handler's own thread.
                        Message msg = handler.obtainMessage();
                        msg.what = 1;
                        msg.obj = response.getResultList();
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(2);

                    }
                } catch (Exception e) {
                    handler.sendEmptyMessage(3);
                    e.printStackTrace();
                }
            }
        });
    }
}

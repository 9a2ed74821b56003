/*
 * Sends one update check and reacts to the reply asynchronously. The request is nested: ClientInfo
 * inside an Envelope, whose bytes become the body of a BaseProto.Request carrying the header. The
 * reply is unwrapped the same way, as a Request whose body is an AvatarPayload.
 */
package com.alnoVo.Utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.protobuf.InvalidProtocolBufferException;
import com.proto.messages.BaseProto;
import com.proto.messages.ClientProto;
import com.proto.model.ForumProto;
import com.alnoVo.download.http.HttpClient2;
import com.alnoVo.download.http.RequestCallback;
import com.garrofen.utils.log.Logger;

/**
 * The client-update check: posts this client to the base API (command 1001, envelope type 1). The
 * reply body is the newer client's file (name = its version, type = update control), or an empty
 * one when this client is current; a newer client opens ClientUpdateDialogActivity.
 */
public class UsageReporter {

    public static void sendReport(final Context context, ForumProto.RequestType requestType) {
        ForumProto.UserInfo user = UserInfoBuilder.getUserInfo(context);
        ClientProto.ClientInfo clientInfo = ClientProto.ClientInfo.newBuilder()
                .setUserInfo(user)
                .setModel(Build.MODEL)
                .setPackageName(context.getPackageName())
                .setVersionName(user.getVersionName())
                .build();
        ClientProto.Envelope envelope = ClientProto.Envelope.newBuilder().setCode(0).setType(1).setClientInfo(clientInfo).build();
        // Without a login the key is sent as an empty string, since protobuf setters reject null.
        String loginKey = AccountStore.getLoginKey();
        BaseProto.Header header = BaseProto.Header.newBuilder()
                .setCommand(1001)
                .setLoginKey(loginKey == null ? "" : loginKey)
                .setUin(user.getUin())
                .setRequestType(requestType)
                .build();
        BaseProto.Request request = BaseProto.Request.newBuilder().setVersion(1).setHeader(header)
                .setBody(envelope.toByteString()).build();
        HttpClient2.post("https://api.service.example/BaseAPI.php", request.toByteArray(), new RequestCallback() {
            @Override
            public void onResponse(byte[] data) {
                // A null reply is ignored without logging.
                if (data == null) {
                    return;
                }
                try {
                    // Only protobuf errors are caught; both layers must parse, or the check ends
                    // with a log entry.
                    ForumProto.AvatarPayload update = ForumProto.AvatarPayload.parseFrom(BaseProto.Request.parseFrom(data).getBody());
                    // An empty name means this client is current, so no dialog is shown.
                    if (!update.getName().isEmpty()) {
                        // The activity is named by string and needs NEW_TASK because context need
                        // not be an Activity; the dialog gets the whole payload plus its version
                        // and update control.
                        Intent intent = new Intent().setClassName(context, "com.alnoVo.DialogView.ClientUpdateDialogActivity")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra("object", update.toByteArray())
                                .putExtra("version", update.getName())
                                .putExtra("update_control", update.getType());
                        context.startActivity(intent);
                    }
                } catch (InvalidProtocolBufferException e) {
                    Logger.error("UsageReporter", e);
                }
            }
        });
    }
}

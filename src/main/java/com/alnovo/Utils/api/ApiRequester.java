/*
 * Sends a user-type request to the server and reports the outcome as a Handler message. It builds
 * a ClientInfo protobuf from device, app and account details and wraps it in an Envelope. It then
 * adds a Header with command 1001 plus the stored login key and uin from AccountStore, and posts
 * the serialized Request with HttpClient2. The reply arrives in a callback, which decodes the
 * nested Request and Envelope and forwards the result code as the message's what value.
 */
package com.alnoVo.Utils.api;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.proto.messages.BaseProto.Header;
import com.proto.model.ForumProto.ProductId;
import com.proto.messages.BaseProto.Request;
import com.proto.model.ForumProto.RequestType;
import com.proto.messages.ClientProto.ClientInfo;
import com.proto.messages.ClientProto.Envelope;
import com.proto.model.ForumProto.FeedbackType;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.UserInfoBuilder;
import com.alnoVo.View.xxApplication;
import com.alnoVo.download.http.HttpClient2;
import com.alnoVo.download.http.RequestCallback;

public class ApiRequester
{
    public static void postUserRequest(FeedbackType feedbackType, ProductId productId, String channel, String versionName, String imei, String imsi, String packageName, String appSignature, final Handler handler)
    {
        // Without a handler there is no way to report back, so nothing is built or sent.
        if (handler != null)
        {
            try
            {
                ClientInfo clientInfo = null;

                // Only the user-info part differs: without a product id it comes from getUserInfo,
                // with one from buildUserInfo for that product; every other field is the same.
                if (productId == null)
                {
                    clientInfo = ClientInfo.newBuilder().setUserInfo(UserInfoBuilder.getUserInfo(xxApplication.appContext))
                            .setChannel(channel)
                            .setModel(Build.MODEL)
                            .setPackageName(packageName)
                            .setAppSignature(appSignature)
                            .setVersionName(versionName)
                            .setImei(imei)
                            .setImsi(imsi)
                            .setFeedbackType(feedbackType)
                            .build();
                }
                else
                {
                    clientInfo = ClientInfo.newBuilder().setUserInfo(UserInfoBuilder.buildUserInfo(xxApplication.appContext, productId))
                            .setChannel(channel)
                            .setModel(Build.MODEL)
                            .setPackageName(packageName)
                            .setAppSignature(appSignature)
                            .setVersionName(versionName)
                            .setImei(imei)
                            .setImsi(imsi)
                            .setFeedbackType(feedbackType)
                            .build();
                }

                Envelope env = Envelope.newBuilder()
                        .setCode(0)
                        .setType(5)
                        .setClientInfo(clientInfo)
                        .build();

                // Generated protobuf setters throw on null, so a null login key or uin ends in the
                // catch below and reports 1 instead of posting.
                Header header = Header.newBuilder()
                        .setCommand(1001)
                        .setLoginKey(AccountStore.getLoginKey())
                        .setUin(AccountStore.getUin())
                        .setRequestType(RequestType.RT_User)
                        .build();

                // The envelope travels as raw bytes in the body, under protocol version 1.
                Request req = Request.newBuilder().setVersion(1).setHeader(header).setBody(env.toByteString()).build();
                HttpClient2.post("https://api.service.example/BaseAPI.php", req.toByteArray(), new RequestCallback()
                {
                    @Override
                    public void onResponse(byte[] response)
                    {
                        // 1999 unless the response carries a parseable result
                        int newMessage = 1999;
                        // The message is bound to the handler, so sendToTarget delivers it on the
                        // handler's thread whichever thread runs this callback.
                        Message msg = handler.obtainMessage();
                        msg.obj = null;

                        if (response != null)
                        {
                            try
                            {
                                Request resp = null;

                                // Two layers are decoded, the outer Request and then its body as
                                // an Envelope; a failure at either leaves the code at 1999.
                                resp = Request.parseFrom(response);

                                Envelope envelope = Envelope.parseFrom(resp.getBody());
                                newMessage = envelope.getResult();
                            }
                            catch (InvalidProtocolBufferException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        msg.what = newMessage;
                        msg.sendToTarget();
                    }
                });
            }
            catch (Exception e)
            {
                // Failures while building or posting report 1, distinct from the 1999 used for a
                // missing or unreadable response.
                handler.sendEmptyMessage(1);
            }
        }
    }
}

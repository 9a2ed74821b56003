package com.alnoVo.Utils.api;

import android.content.Context;

import com.google.protobuf.InvalidProtocolBufferException;
import com.proto.model.AccountProto;
import com.proto.model.ForumProto;
import com.alnoVo.Model.LoginData;
import com.alnoVo.Model.UserInfo;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.config.ApiEndpoints;
import com.alnoVo.download.http.HttpClient2;
import com.alnoVo.download.http.RequestCallback;
import com.alnoVo.download.http.ResultCallback;
import com.alnovo.upload.UploadRequestFactory;

/**
 * The account's requests to the user API, in the RequestProto.Request envelope; the reply is
 * ForumProto.Response{result, body}. The callback runs on the request's thread.
 */
public class AccountApi {

    public static final int REQUEST_LOGIN = 3001;

    private static final String PATH = "/user/api/XXUserManager.php";

    /**
     * Logs in; on success the login and the profile are stored (AccountStore) and the user name
     * kept as the last one, and onSuccess gets the LoginResponse. A refused login gives onFailure
     * with the server's result, no answer onCancel.
     */
    public static void login(final Context context, final String userName, String password, final ResultCallback callback) {
        AccountProto.LoginRequest login = AccountProto.LoginRequest.newBuilder().setUserName(userName)
                .setPassword(password).build();
        byte[] body = UploadRequestFactory.buildRequest(REQUEST_LOGIN, login.toByteString()).toByteArray();
        HttpClient2.post(ApiEndpoints.getBaseUrl() + PATH, body, new RequestCallback() {
            @Override
            public void onResponse(byte[] reply) {
                if (reply == null) {
                    callback.onCancel();
                    return;
                }
                try {
                    ForumProto.Response response = ForumProto.Response.parseFrom(reply);
                    if (response.getResult() != 0) {
                        callback.onFailure(response.getResult(), null);
                        return;
                    }
                    AccountProto.LoginResponse user = AccountProto.LoginResponse.parseFrom(response.getBody());
                    LoginData data = new LoginData();
                    data.setUin(user.getUin());
                    data.setLoginKey(user.getLoginKey());
                    AccountStore.saveLoginData(data);
                    UserInfo info = new UserInfo();
                    info.setUsername(userName);
                    info.setNickname(user.getNickname());
                    info.setsHeadImg(user.getHeadUrl());
                    AccountStore.saveUserInfo(context, info);
                    AccountStore.setLastUserName(userName);
                    callback.onSuccess(REQUEST_LOGIN, user);
                } catch (InvalidProtocolBufferException e) {
                    callback.onFailure(-1, e);
                }
            }
        });
    }
}

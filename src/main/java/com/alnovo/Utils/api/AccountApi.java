package com.alnoVo.Utils.api;

import android.content.Context;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.proto.model.AccountProto;
import com.alnoVo.Model.LoginData;
import com.alnoVo.Model.UserInfo;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.config.ApiEndpoints;
import com.alnoVo.download.http.EnvelopeSender;
import com.alnoVo.download.http.ResultCallback;

/** The account's requests to the user API (see EnvelopeSender for the envelope and the callback). */
public class AccountApi {

    public static final int REQUEST_LOGIN = 3001;

    private static final String PATH = "/user/api/XXUserManager.php";

    /**
     * Logs in; on success the login and the profile are stored (AccountStore) and the user name
     * kept as the last one before onSuccess gets the LoginResponse.
     */
    public static void login(final Context context, final String userName, String password, final ResultCallback callback) {
        AccountProto.LoginRequest login = AccountProto.LoginRequest.newBuilder().setUserName(userName)
                .setPassword(password).build();
        EnvelopeSender.send(ApiEndpoints.getBaseUrl() + PATH, REQUEST_LOGIN, login.toByteString(),
                new EnvelopeSender.BodyParser() {
                    @Override
                    public Object parse(ByteString body) throws InvalidProtocolBufferException {
                        AccountProto.LoginResponse user = AccountProto.LoginResponse.parseFrom(body);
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
                        return user;
                    }
                }, callback);
    }
}

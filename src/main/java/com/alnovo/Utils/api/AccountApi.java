package com.alnoVo.Utils.api;

import android.content.Context;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.proto.model.AccountProto;
import com.proto.model.ForumProto;
import com.alnoVo.Model.LoginData;
import com.alnoVo.Model.UserInfo;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.config.ApiEndpoints;
import com.alnoVo.download.http.EnvelopeSender;
import com.alnoVo.download.http.ResultCallback;

/** The account's requests to the user API (see EnvelopeSender for the envelope and the callback). */
public class AccountApi {

    public static final int REQUEST_LOGIN = 3001;
    public static final int REQUEST_USER_INFO = 3002;
    public static final int REQUEST_UPDATE_USER_INFO = 3003;
    public static final int REQUEST_CHANGE_PASSWORD = 3004;
    public static final int REQUEST_BIND_PHONE = 3005;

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
                        saveUser(context, userName, user.getNickname(), user.getHeadUrl(), user.getSexValue());
                        return user;
                    }
                }, callback);
    }

    /** The logged-in user's profile; stored (AccountStore) before onSuccess gets the Profile. */
    public static void requestUserInfo(final Context context, ResultCallback callback) {
        EnvelopeSender.send(ApiEndpoints.getBaseUrl() + PATH, REQUEST_USER_INFO, ByteString.EMPTY,
                new EnvelopeSender.BodyParser() {
                    @Override
                    public Object parse(ByteString body) throws InvalidProtocolBufferException {
                        AccountProto.Profile profile = AccountProto.Profile.parseFrom(body);
                        saveUser(context, profile.getUserName(), profile.getNickname(), profile.getHeadUrl(),
                                profile.getSexValue());
                        return profile;
                    }
                }, callback);
    }

    /**
     * Changes the profile: a null nickname, XXSex_None or a null avatar leaves that part as it is.
     * onSuccess gets the new Profile (not stored: requestUserInfo does that).
     */
    public static void updateUserInfo(Context context, String nickname, ForumProto.SexType sex,
                                      ForumProto.AvatarPayload avatar, ResultCallback callback) {
        AccountProto.UpdateUserInfoRequest.Builder update = AccountProto.UpdateUserInfoRequest.newBuilder().setSex(sex);
        if (nickname != null) {
            update.setNickname(nickname);
        }
        if (avatar != null) {
            update.setAvatar(avatar);
        }
        EnvelopeSender.send(ApiEndpoints.getBaseUrl() + PATH, REQUEST_UPDATE_USER_INFO, update.build().toByteString(),
                PROFILE, callback);
    }

    /** onSuccess gets null: the reply has no body. */
    public static void changePassword(Context context, String oldPassword, String newPassword, ResultCallback callback) {
        AccountProto.ChangePasswordRequest change = AccountProto.ChangePasswordRequest.newBuilder()
                .setOldPassword(oldPassword).setNewPassword(newPassword).build();
        EnvelopeSender.send(ApiEndpoints.getBaseUrl() + PATH, REQUEST_CHANGE_PASSWORD, change.toByteString(),
                new EnvelopeSender.BodyParser() {
                    @Override
                    public Object parse(ByteString body) {
                        return null;
                    }
                }, callback);
    }

    /** Binds the phone number to the account; onSuccess gets the new Profile. */
    public static void bindPhone(Context context, String phone, ResultCallback callback) {
        EnvelopeSender.send(ApiEndpoints.getBaseUrl() + PATH, REQUEST_BIND_PHONE,
                AccountProto.BindPhoneRequest.newBuilder().setPhone(phone).build().toByteString(), PROFILE, callback);
    }

    private static final EnvelopeSender.BodyParser PROFILE = new EnvelopeSender.BodyParser() {
        @Override
        public Object parse(ByteString body) throws InvalidProtocolBufferException {
            return AccountProto.Profile.parseFrom(body);
        }
    };

    /** Stores the user's profile (AccountStore) and keeps the user name as the last one. */
    private static void saveUser(Context context, String userName, String nickname, String headUrl, int sex) {
        UserInfo info = new UserInfo();
        info.setUsername(userName);
        info.setNickname(nickname);
        info.setsHeadImg(headUrl);
        info.setbHeadImg(headUrl);
        info.setSex(sex);
        AccountStore.saveUserInfo(context, info);
        AccountStore.setLastUserName(userName);
    }
}

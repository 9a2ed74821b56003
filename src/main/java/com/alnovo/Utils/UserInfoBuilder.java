/*
 * Assembles ForumProto.UserInfo and DeviceInfo messages from AccountStore, the device id and
 * Build, replacing missing values with 0 or empty strings so the proto setters never receive null.
 */
package com.alnoVo.Utils;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.proto.model.ForumProto;
import com.garrofen.utils.NetworkUtils;

import java.util.Locale;

/** The user and device that every request names: the signed-in uin and this device's facts. */
public class UserInfoBuilder {

    public static ForumProto.UserInfo getUserInfo(Context context) {
        // Every caller of this method gets the PI_Xmodgames product id.
        return buildUserInfo(context, ForumProto.ProductId.PI_Xmodgames);
    }

    public static ForumProto.UserInfo buildUserInfo(Context context, ForumProto.ProductId productId) {
        // Signed out, the uin is 0.
        Long uin = AccountStore.getUin();
        return ForumProto.UserInfo.newBuilder()
                .setUin(uin == null ? 0 : uin)
                .setDeviceId(getDeviceId())
                .setProductId(productId)
                .setVersionName(getVersionName(context))
                .setLanguage(Locale.getDefault().toString())
                .setModel(Build.MODEL)
                .setOsVersion(Build.VERSION.RELEASE)
                .build();
    }

    public static ForumProto.DeviceInfo build(Context context) {
        return ForumProto.DeviceInfo.newBuilder().setDeviceId(getDeviceId()).build();
    }

    /** getUserInfo's bytes in Base64, for a URL query. */
    public static String getEncodedUserInfo(Context context) {
        // URL_SAFE uses - and _ instead of + and /, and NO_WRAP leaves out line breaks.
        return Base64.encodeToString(getUserInfo(context).toByteArray(), Base64.NO_WRAP | Base64.URL_SAFE);
    }

    private static String getDeviceId() {
        String id = NetworkUtils.getDeviceId();
        return id == null ? "" : id;
    }

    private static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            // Any lookup failure, such as an unknown package, gives an empty version.
            return "";
        }
    }
}

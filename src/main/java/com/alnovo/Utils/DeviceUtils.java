package com.alnoVo.Utils;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;

import com.proto.model.ForumProto;
import com.xmodlite.R;
import com.alnoVo.View.xxApplication;
import com.garrofen.utils.prefs.SharedPrefs;

import java.util.Arrays;
import java.util.Locale;

/** The app language (pref app_language, a code of R.array.d; empty = the system's) and URL device parameters. */
public class DeviceUtils {

    /** Applies the chosen app language to res. */
    public static void initResources(Resources res) {
        setLocale(SharedPrefs.getString("app_language", ""), res);
    }

    public static void refresh(Resources res) {
        initResources(res);
    }

    /** Codes like "en", "zh_CN" or "zh-TW"; an empty code follows the system. */
    public static void setLocale(String language, Resources res) {
        Configuration config = res.getConfiguration();
        config.setLocale(language == null || language.isEmpty() ? Resources.getSystem().getConfiguration().locale
                : Locale.forLanguageTag(language.replace('_', '-')));
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /** The position of language in R.array.d, -1 if it is not there. */
    public static int getLanguageIndex(String language) {
        return Arrays.asList(xxApplication.appContext.getResources().getStringArray(R.array.d)).indexOf(language);
    }

    public static int toLanguageCode(String language) {
        return getLanguageIndex(language);
    }

    /** Query pairs naming user and device, to follow an '&' in a page URL. */
    public static String getCommonParams() {
        ForumProto.UserInfo user = UserInfoBuilder.getUserInfo(xxApplication.appContext);
        return "uin=" + user.getUin() + "&deviceid=" + Uri.encode(user.getDeviceId())
                + "&version=" + Uri.encode(user.getVersionName()) + "&lang=" + Uri.encode(user.getLanguage())
                + "&model=" + Uri.encode(user.getModel()) + "&os=" + Uri.encode(user.getOsVersion());
    }

    public static String getUrlParams() {
        return getCommonParams();
    }
}

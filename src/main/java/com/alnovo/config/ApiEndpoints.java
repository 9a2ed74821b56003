package com.alnoVo.config;

import com.garrofen.utils.prefs.SharedPrefs;

/**
 * The server addresses. The user API's base URL is the one the server last handed out (kept in
 * the preference "BASE_USER_URL_BY_SERVER"), or the default; the upload and danmu URLs follow it.
 */
public class ApiEndpoints {
    public static final String PUSH_TAG_URL = "http://api.appservice.example/pushtag.php";
    private static final String UPLOAD_PATH = "/user/api/qiniu/XXQiNiuStorageManager.php";
    private static final String DANMU_PATH = "/user/api/danmu/XXDanmuManager.php";

    public static String uploadUrl = getBaseUrl() + UPLOAD_PATH;
    public static String danmuUrl = getBaseUrl() + DANMU_PATH;
    /** The running game's network; reset when the game exits. */
    public static String ipAddress = "0.0.0.0";
    public static String networkType = "0";

    public static String getDefault() {
        return SharedPrefs.DEFAULT_BASE_USER_URL;
    }

    public static String getBaseUrl() {
        return SharedPrefs.get("BASE_USER_URL_BY_SERVER", getDefault());
    }

    public static void setBaseUrl(String baseUrl) {
        SharedPrefs.putValue("BASE_USER_URL_BY_SERVER", baseUrl);
        uploadUrl = baseUrl + UPLOAD_PATH;
        danmuUrl = baseUrl + DANMU_PATH;
    }
}

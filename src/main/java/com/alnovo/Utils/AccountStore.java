/*
 * Caches the signed-in account in two static fields, a LoginData holding the login key, uin and
 * salt map, and a UserInfo profile. Each is stored in its own file as a Java-serialized object
 * compressed with CompressUtils. Reads are lazy: the login getters call initLoginData, and
 * getUserInfo reads the profile file only while its cached field is empty. setLoginKey, setUin and
 * putSaveSalt change the cached LoginData and rewrite the whole file through saveLoginData, while
 * setLoginData and setUserInfo replace only the cache. Logout drops the profile, blanks the key
 * and uin, resets the base URL and dispatches action 1010.
 */
package com.alnoVo.Utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alnoVo.DanMuKu.Main.ActionDispatcher;
import com.alnoVo.Model.LoginData;
import com.alnoVo.Model.UserInfo;
import com.alnoVo.config.ApiEndpoints;
import com.garrofen.utils.BitmapSaver;
import com.garrofen.utils.log.Logger;
import com.garrofen.utils.prefs.SharedPrefs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 存放账号信息
 */
public class AccountStore
{

    /**
     * Null until first loaded, created or set; the login accessors replace null with the file's
     * contents or a fresh LoginData.
     */
    private static LoginData loginData;
    private static UserInfo  userInfo;

    public static void setLoginData(LoginData loginData) {
        AccountStore.loginData = loginData;
    }

    public static void setUserInfo(UserInfo userInfo) {
        AccountStore.userInfo = userInfo;
    }

    private static void initLoginData()
    {
        try
        {
            Logger.debug("LoginDataUtility", "init");
            Logger.debug("LoginDataUtility", "Process ID :" + android.os.Process.myPid());
            // Skips the file only when a cached LoginData already has a non-empty key; a cached
            // object with an empty key is replaced if the file holds a LoginData.
            if (loginData != null && !TextUtils.isEmpty(loginData.getLoginKey()))
            {
                Logger.debug("LoginDataUtility", "has loginData.getLoginKey()");
                return;
            }
            Logger.info("LoginDataUtility", "init start");

            // A missing file, failed decompression or an object of another type leaves the cache
            // unchanged, possibly still null; any Throwable is only logged.
            byte[] fileBytes = BitmapSaver.readFile("/data/data/com.xmodlite/accounts.plist");
            if (fileBytes != null)
            {
                byte[] decompressLoginData = CompressUtils.decompress(fileBytes);
                if (decompressLoginData != null)
                {
                    Object obj = null;
                    obj = deserialize(decompressLoginData);
                    if (obj instanceof LoginData)
                    {
                        loginData = (LoginData) obj;
                        Logger.debug("LoginDataUtility", "from file loginData.getLoginKey()");
                    }
                }
            }
        }
        catch (Throwable e)
        {
            Logger.error("LoginDataUtility", e);
        }

    }

    public static boolean saveLoginData(LoginData loginData)
    {
        boolean retValue = false;
        ByteArrayInputStream bais = null;
        // The steps are serialize, compress, then write; if compression yields null, nothing is
        // written and false is returned.
        byte[] serializedObj = serialize(loginData);
        byte[] compressData = CompressUtils.compress(serializedObj);
        if (compressData != null)
        {
            bais = new ByteArrayInputStream(compressData);
            boolean result = false;
            try
            {
                result = BitmapSaver.writeFile("/data/data/com.xmodlite/accounts.plist", bais);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            Log.e("saveFile", "" + result);

            // The setters pass the cached object itself and have already changed it, so after a
            // failed write memory holds values the file lacks.
            if (result)
            {
                AccountStore.loginData = loginData;
            }
            retValue = result;
        }
        return retValue;
    }

    private static byte[] serialize(Object obj)
    {
        ObjectOutputStream objOutput = null;
        byte[] returnedBytes = null;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try
        {
            // Returns null if any stream call throws IOException, e.g. NotSerializableException
            // when obj is not Serializable.
            objOutput = new ObjectOutputStream(bo);
            objOutput.writeObject(obj);
            objOutput.flush();
            returnedBytes = bo.toByteArray();
            objOutput.close();
            bo.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return returnedBytes;
    }


    private static Object deserialize(byte[] b)
    {
        ByteArrayInputStream bi = null;
        ObjectInputStream objInput = null;
        Object returnedObject = null;
        try
        {
            bi = new ByteArrayInputStream(b);
            objInput = new ObjectInputStream(bi);
            // Returns null on a corrupt stream or an unknown class; the callers' instanceof checks
            // reject that null.
            returnedObject = objInput.readObject();
            objInput.close();
            bi.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        return returnedObject;
    }

    private static boolean deleteUserInfoFile()
    {
        return BitmapSaver.deleteFile("/data/data/com.xmodlite/userinfo.plist");
    }

    private static void clearLoginKey()
    {
        // If no LoginData was ever loaded or created, this does nothing and the file keeps its
        // key; otherwise the key becomes null and the uin -1, and the salt map is saved unchanged
        // with them.
        if (loginData != null)
        {
            loginData.setLoginKey(null);
            loginData.setUin(-1L);
            saveLoginData(loginData);
        }
    }

    public static UserInfo getUserInfo()
    {
        try
        {
            // Returns the cached profile, else loads and caches it from the file; null when the
            // file is missing, can't be decompressed or holds another type.
            if (userInfo != null)
                return userInfo;

            byte[] fileBytes = BitmapSaver.readFile("/data/data/com.xmodlite/userinfo.plist");
            if (fileBytes == null) return null;

            byte[] decompressUserInfo = CompressUtils.decompress(fileBytes);
            if (decompressUserInfo == null) return null;

            Object obj = deserialize(decompressUserInfo);
            if (!(obj instanceof UserInfo)) return null;

            userInfo = (UserInfo) obj;
        }
        catch (Throwable e)
        {
            // The cache is still null on this path, so null is returned.
            e.printStackTrace();
        }
        return userInfo;
    }

    public static boolean isLoggedIn(Context context)
    {
        Logger.debug("LoginState", "uin:" + getUin() + ",hasLoginKey:" + !TextUtils.isEmpty(getLoginKey()));
        // Both parts are needed: after clearLoginKey the uin is -1 and the key null, so this is
        // false, and a non-zero uin with an empty key is false too. Each getter call may trigger
        // loading the login file.
        return getUin() != null && getUin() != 0 && getLoginKey() != null && !getLoginKey().equals("");
    }

    public static boolean saveUserInfo(Context context, UserInfo userInfo)
    {
        boolean retValue = false;
        ByteArrayInputStream bais = null;
        byte[] serializedObj = serialize(userInfo);
        byte[] compressData = CompressUtils.compress(serializedObj);
        if (compressData == null)
        {
            return false;
        }
        else
        {
            bais = new ByteArrayInputStream(compressData);

            boolean result = false;
            try
            {
                result = BitmapSaver.writeFile("/data/data/com.xmodlite/userinfo.plist", bais);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            //更新userinfo
            if (result)
            {
                AccountStore.userInfo = userInfo;
            }

            // These run whether or not the write succeeded: the last user name is taken from the
            // email and actions 1010 and 1018 are dispatched.
            setLastUserName(userInfo.getEmail());
            ActionDispatcher.getInstance().dispatch(1010);
            ActionDispatcher.getInstance().dispatch(1018);

            retValue = result;
        }
        return retValue;
    }

    public static void logout(Context context)
    {
        AccountStore.userInfo = null;
        // The cache is cleared and the file deleted, so a later getUserInfo finds neither and
        // returns null.
        AccountStore.deleteUserInfoFile();
        AccountStore.clearLoginKey();
        // Both the saved server base URL and the live ApiEndpoints base URL go back to their
        // defaults.
        SharedPrefs.putValue("BASE_USER_URL_BY_SERVER", SharedPrefs.DEFAULT_BASE_USER_URL);
        ApiEndpoints.setBaseUrl(ApiEndpoints.getDefault());
        ActionDispatcher.getInstance().dispatch(1010);
    }

    public static void putSaveSalt(String key, String salt)
    {
        // Loads the file first so that adding a salt keeps the key and uin already stored; a fresh
        // LoginData is used only when nothing could be read.
        if (loginData == null)
        {
            AccountStore.initLoginData();
            if (loginData == null)
            {
                loginData = new LoginData();
            }
        }

        // Every put rewrites the whole login file.
        loginData.getSaveSalt().put(key, salt);
        saveLoginData(loginData);
    }

    public static String getSaveSalt(String key)
    {
        if (loginData == null)
        {
            AccountStore.initLoginData();
            if (loginData == null)
            {
                loginData = new LoginData();
            }
        }
        return loginData.getSaveSalt().get(key);
    }

    public static void setLoginKey(String loginKey)
    {
        if (loginData == null)
        {
            AccountStore.initLoginData();
            if (loginData == null)
            {
                loginData = new LoginData();
            }
        }
        loginData.setLoginKey(loginKey);
        saveLoginData(loginData);
    }

    public static String getLoginKey()
    {
        // Unlike the other accessors, this also retries the file when the cached key is empty, so
        // an empty key is replaced by the file's key when the file has one.
        if (loginData == null || TextUtils.isEmpty(loginData.getLoginKey()))
        {
            AccountStore.initLoginData();
            if (loginData == null)
            {
                loginData = new LoginData();
            }
        }

        return loginData.getLoginKey();
    }

    public static void setUin(Long uin)
    {
        if (loginData == null)
        {
            AccountStore.initLoginData();
            if (loginData == null)
            {
                loginData = new LoginData();
            }
        }

        loginData.setUin(uin);
        saveLoginData(loginData);
    }

    public static Long getUin()
    {
        if (loginData == null)
        {
            AccountStore.initLoginData();
            if (loginData == null)
            {
                loginData = new LoginData();
            }
        }

        return loginData.getUin();
    }

    public static String getUsername2()
    {
        // Empty string, not null, when no profile is cached or stored.
        return getUserInfo() != null ? getUserInfo().getUsername() : "";
    }

    public static String getLastUserName()
    {
        return SharedPrefs.getString("last_user_name", "");
    }

    public static void setLastUserName(String username)
    {
        // Null is stored as an empty string, matching getLastUserName's default.
        SharedPrefs.putString("last_user_name", username == null ? "" : username);
    }
}

package com.alnoVo.Model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in account's key and uin, and the password salts saved per account; stored by
 * AccountStore.
 */
public class LoginData implements Serializable {
    private static final long serialVersionUID = 1L;

    // A guest has uin 0 and an empty key: callers unbox the uin and send both in every request,
    // so a key cleared at logout (null) reads as empty too.
    private String loginKey = "";
    private Long uin = 0L;
    private final HashMap<String, String> saveSalt = new HashMap<>();

    public String getLoginKey() {
        return loginKey == null ? "" : loginKey;
    }

    public void setLoginKey(String loginKey) {
        this.loginKey = loginKey;
    }

    public Long getUin() {
        return uin;
    }

    public void setUin(Long uin) {
        this.uin = uin;
    }

    public Map<String, String> getSaveSalt() {
        return saveSalt;
    }
}

package com.alnoVo.Model;

import java.io.Serializable;

/**
 * A splash screen as SplashAdManager saves it to a file.
 */
public class StoredSplashInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public int showCount;
    public long expireTime;
    public String picPath;
    public byte[] splashData;
}

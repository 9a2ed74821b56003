package com.alnoVo.Widget.banner;

import java.util.ArrayList;
import java.util.List;

/**
 * The banners of the last banner list load: how many there are, their games, and each one's
 * picture URL at the same index.
 */
public class BannerStore {

    /** Room for the picture URLs of one list; the server sends a handful of banners. */
    private static final int MAX_BANNERS = 32;

    public static int bannerCount = 0;
    public static List bannerList = new ArrayList();
    public static String[] iconUrls = new String[MAX_BANNERS];
}

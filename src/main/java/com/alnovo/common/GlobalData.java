package com.alnoVo.common;

/**
 * Values handed from one screen to another.
 */
public class GlobalData {
    /** The link of the detail page's web tab, set before the tab is shown. */
    public static String webUrl;
}

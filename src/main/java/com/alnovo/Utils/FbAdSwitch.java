package com.alnoVo.Utils;

/**
 * Whether Facebook ads may be loaded at all (each placement is also switched in ExternAdManager's
 * config): Audience Network fills ads only on devices with the Facebook app.
 */
public class FbAdSwitch {

    public static boolean isOn() {
        return FacebookUtils.isInstalled();
    }
}

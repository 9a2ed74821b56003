/*
 * Checks whether the Facebook app's package is installed on this device, via AppInstallChecker.
 */
package com.alnoVo.Utils;

import com.alnoVo.View.xxApplication;
import com.garrofen.utils.AppInstallChecker;

public class FacebookUtils {

    public static boolean isInstalled() {
        return AppInstallChecker.isInstalled(xxApplication.appContext, "com.facebook.katana");
    }
}

package com.alnoVo.DanMuKu.Tool;

import com.garrofen.utils.log.Logger;

/** Which of the overlay's optional features show. */
public class FeatureChecker {

    /** The developer's items: on in a debug run (Logger.isDebug). */
    public static boolean isEnabled() {
        return Logger.isDebug;
    }
}

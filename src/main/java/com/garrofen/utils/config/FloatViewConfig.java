package com.garrofen.utils.config;

public class FloatViewConfig {
    /** Uid of the plugin the overlay was started for; -1 for none. */
    public static int pluginUid = -1;
}

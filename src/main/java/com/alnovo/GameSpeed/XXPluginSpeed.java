package com.alnoVo.GameSpeed;

import android.content.Context;

import com.alnoVo.DanMuKu.plugin.apk.IXXPlugin;

/** The game-speed plug-in of the overlay service. */
public class XXPluginSpeed implements IXXPlugin {

    private final Context context;

    public XXPluginSpeed(Context context) {
        this.context = context;
    }
}

package com.alnoVo.GameSpeed;

import android.content.Context;

import com.alnoVo.DanMuKu.plugin.apk.XXPluginBase;

/** The game-speed plug-in of the overlay service: its controller sets the game's speed. */
public class XXPluginSpeed extends XXPluginBase {

    private final XXIpcGameSpeedController controller;

    public XXPluginSpeed(Context context) {
        controller = new XXIpcGameSpeedController(context);
    }

    @Override
    public Object getIpcController() {
        return controller;
    }
}

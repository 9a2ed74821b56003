package com.alnoVo.GameSpeed;

import android.content.Context;
import android.content.Intent;

import com.garrofen.service.BaseGameService;
import com.garrofen.utils.log.Logger;

/**
 * The app's side of the game-speed channel: sends a speed to the followed game's process as a
 * broadcast to its package. The speed is in thousandths: 1000 is normal, 2000 twice as fast.
 */
public class XXIpcGameSpeedController {

    public static final String ACTION_SET_SPEED = "com.xmodlite.action.SET_GAME_SPEED";
    public static final String EXTRA_SPEED = "speed";

    private final Context context;

    public XXIpcGameSpeedController(Context context) {
        this.context = context;
    }

    public void setSpeed(int speed) {
        Logger.debug("XXIpcGameSpeedController", BaseGameService.gamePkgName + " speed " + speed);
        context.sendBroadcast(new Intent(ACTION_SET_SPEED).setPackage(BaseGameService.gamePkgName)
                .putExtra(EXTRA_SPEED, speed));
    }
}

package com.alnoVo.DanMuKu.plugin.apk;

/** A plug-in that the overlay service runs for the game, such as the game speed. */
public interface IXXPlugin {
}

package com.alnoVo.DanMuKu.plugin.apk;

/** A plug-in that drives the game's process through an IPC controller of its own kind. */
public abstract class XXPluginBase implements IXXPlugin {

    public abstract Object getIpcController();
}

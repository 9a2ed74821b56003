package com.alnoVo.Model;

import com.google.protobuf.InvalidProtocolBufferException;
import com.proto.model.PluginProto;

/**
 * A row of the UserPlugin table: an installed plugin, its uid and its on/off switch.
 */
public class ProtoHolder {
    private PluginProto.PluginInfo plugin;
    private int uid;
    private int switchState;

    /** Null when the bytes do not parse. */
    public PluginProto.PluginInfo parsePlugin(byte[] message) {
        try {
            return PluginProto.PluginInfo.parseFrom(message);
        } catch (InvalidProtocolBufferException e) {
            return null;
        }
    }

    public void setPlugin(PluginProto.PluginInfo plugin) {
        this.plugin = plugin;
    }

    public PluginProto.PluginInfo getProto() {
        return plugin;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    /** The plugin's uid, which keys PackageStateManager.upgradeMap. */
    public int getIndex() {
        return uid;
    }

    public void setSwitch(int switchState) {
        this.switchState = switchState;
    }

    /** 1 when the plugin is switched on. */
    public int getSwitch() {
        return switchState;
    }
}

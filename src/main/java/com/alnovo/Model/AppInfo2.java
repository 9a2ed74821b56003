package com.alnoVo.Model;

import com.google.protobuf.InvalidProtocolBufferException;
import com.proto.model.GameProto;

/**
 * A row of the UserGame table: a game in "my games", added by the user or by the server.
 */
public class AppInfo2 {
    private String packageName;
    private String appName;
    private String appVersion;
    private int pluginUid = -1;
    private int pluginType = -1;
    private boolean userAdd;
    private byte[] message;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getName() {
        return appName;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setPluginUid(int pluginUid) {
        this.pluginUid = pluginUid;
    }

    /** The uid of the game's plugin record, -1 when it has none. */
    public int getPluginUid() {
        return pluginUid;
    }

    public void setPluginType(int pluginType) {
        this.pluginType = pluginType;
    }

    public void setUserAdd(boolean userAdd) {
        this.userAdd = userAdd;
    }

    /** Added by the user: kept at the top of the list. */
    public boolean isPinned() {
        return userAdd;
    }

    /** Added from the server's package list. */
    public boolean isAuto() {
        return !userAdd;
    }

    public void setMessage(byte[] message) {
        this.message = message;
    }

    /** The stored message as SoftData; null when there is none or it does not parse. */
    public GameProto.SoftData getSoftData() {
        if (message == null) {
            return null;
        }
        try {
            return GameProto.SoftData.parseFrom(message);
        } catch (InvalidProtocolBufferException e) {
            return null;
        }
    }
}

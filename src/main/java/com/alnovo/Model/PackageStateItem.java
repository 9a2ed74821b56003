package com.alnoVo.Model;

import com.proto.model.GameProto;

/**
 * A package the server reports for this device, and whether a newer plugin is available for it.
 */
public class PackageStateItem {
    private GameProto.SoftData softData;
    private boolean upgradable;

    public void setPackageInfo(GameProto.SoftData softData) {
        this.softData = softData;
    }

    public GameProto.SoftData getSoftData() {
        return softData;
    }

    public void setUpgradable(boolean upgradable) {
        this.upgradable = upgradable;
    }
}

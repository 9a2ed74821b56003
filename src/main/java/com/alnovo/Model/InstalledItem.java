/*
 * Wraps one SoftData record, set in the constructor and only read back; a null passed in is stored
 * and returned unchanged.
 */
package com.alnoVo.Model;

import com.proto.model.GameProto;

/**
 * An installed tool recorded by InstalledToolStore.
 */
public class InstalledItem {
    private final GameProto.SoftData softData;

    public InstalledItem(GameProto.SoftData softData) {
        this.softData = softData;
    }

    public GameProto.SoftData getSoftData() {
        return softData;
    }
}

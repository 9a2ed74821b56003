package com.alnoVo.Model;

import com.proto.model.GameProto;

/**
 * A download record of FileManager.
 */
public class GameEntry {
    private final String savePath;
    private final GameProto.SoftData softData;

    public GameEntry(String savePath, GameProto.SoftData softData) {
        this.savePath = savePath;
        this.softData = softData;
    }

    /** The record's key: the hash of the download URL, which also names the downloaded file. */
    public String getSavePath() {
        return savePath;
    }

    public GameProto.SoftData getSoftData() {
        return softData;
    }
}

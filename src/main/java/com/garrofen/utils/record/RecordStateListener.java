package com.garrofen.utils.record;

/** Told by a recorder's stop once the recording has ended and its file is complete. */
public interface RecordStateListener {
    void onRecordStopped();
}

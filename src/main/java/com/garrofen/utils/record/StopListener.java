package com.garrofen.utils.record;

/**
 * The stop callback under the name ScreenRecordView uses: the same callback as RecordStateListener,
 * so either can be passed to a recorder's stop.
 */
public interface StopListener extends RecordStateListener {
}

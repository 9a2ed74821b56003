package com.garrofen.utils.listener;

/**
 * Told once something waited for is ready: a recorder's file once the recording has ended and the
 * file is complete, or (in the overlay service) the upload service once it is bound.
 */
public interface RecordStateListener {
    void onReady();
}

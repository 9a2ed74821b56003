package com.alnoVo.download.http;

public interface RequestCallback {
    /** The reply bytes, or null when the request failed. */
    void onResponse(byte[] data);
}

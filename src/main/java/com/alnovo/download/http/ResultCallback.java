package com.alnoVo.download.http;

/** The outcome of a loader's request: parsed data, a failure code, or no answer at all. */
public interface ResultCallback {
    void onSuccess(int code, Object data);

    void onFailure(int code, Object data);

    void onCancel();
}

package com.alnoVo.download.http;

/**
 * The outcome of a loader's request: parsed data, a failure code, or no answer at all (onCancel).
 * onStart, when the request is sent, and onCancel are for the callers that want them; a caller
 * may take the missing answer as onEmpty instead, which onCancel calls unless overridden.
 */
public interface ResultCallback {
    default void onStart() {
    }

    void onSuccess(int code, Object data);

    void onFailure(int code, Object data);

    default void onCancel() {
        onEmpty();
    }

    default void onEmpty() {
    }
}

package com.alnoVo.DanMuKu.callback;

/**
 * The outcome of a background task: its data on success, else its failure code. A task may tell
 * the two apart (onSuccess, onFailure); both reach onResult unless the callback takes them itself.
 */
public interface DanmuCallback {
    void onResult(Object result);

    default void onSuccess(Object data) {
        onResult(data);
    }

    default void onFailure(Object error) {
        onResult(error);
    }
}

package com.alnoVo.DanMuKu.callback;

/** The outcome of a background task: its data on success, else its failure code. */
public interface DanmuCallback {
    void onResult(Object result);
}

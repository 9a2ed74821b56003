package com.alnoVo.net.http;

/** The course of a request: its start, then either a result (code 0 and the parsed reply) or an error. */
public interface ResultCallback {
    void onStart();

    void onResult(int code, Object result);

    void onError(int code, Object error);
}

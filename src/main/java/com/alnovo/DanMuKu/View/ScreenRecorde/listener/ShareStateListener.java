package com.alnoVo.DanMuKu.View.ScreenRecorde.listener;

/** Told by DanMuKuService of each change of a recorded video's upload. */
public interface ShareStateListener {
    void onShareStateChanged(String videoPath, int shareState, String videoUrl);

    void onLoginInvalid(String videoPath);

    void onProgress(String videoPath, double progress);
}

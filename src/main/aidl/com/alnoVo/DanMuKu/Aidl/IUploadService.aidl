package com.alnoVo.DanMuKu.Aidl;

import com.alnoVo.DanMuKu.Aidl.IFileShareCallback;
import com.alnoVo.DanMuKu.Aidl.UserVideo;

/**
 * The upload process (:upload), bound by DanMuKuService: it uploads recorded videos one at a
 * time and posts each to the forum.
 */
interface IUploadService {
    /** Where the upload's events go. */
    void registerCallback(IFileShareCallback callback);

    /**
     * True when the overlay has stopped (the game exited): results are then written to
     * UserVideoDao instead of the callback, and the process ends when idle.
     */
    void setStopped(boolean stopped);

    /** Queues the video for upload; a video already waiting (same path) is not added again. */
    void addTask(in UserVideo video);

    /** Stops the upload of the video at videoPath; shareState is its share state before. */
    void pauseTask(String videoPath, int shareState);

    /** Cancels the upload of the video at videoPath; shareState is its share state before. */
    void cancel(String videoPath, int shareState);
}

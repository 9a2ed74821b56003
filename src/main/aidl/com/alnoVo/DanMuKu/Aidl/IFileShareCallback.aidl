package com.alnoVo.DanMuKu.Aidl;

/**
 * Events that the upload process (:upload) sends back to DanMuKuService about a video's upload
 * and forum post. The return values are not used.
 */
interface IFileShareCallback {
    /**
     * A new share state of the video at filePath (the states UserVideoDao stores: 0 uploading,
     * 1 paused, 2 posted, 3 waiting, 4 failed, 5 posting, 6 cancelled). With state 0, progress
     * is the fraction uploaded (0..1); with state 2, videoUrl is the uploaded file's URL.
     */
    String onShareEvent(String filePath, int shareState, double progress, String videoUrl);

    /** The server answered 1002: the login has expired while the video at filePath was shared. */
    String onLoginStateInvalid(String filePath);

    /** The upload process has nothing left to do: the client unbinds it and ends the process. */
    String onUploadProcessDead();
}

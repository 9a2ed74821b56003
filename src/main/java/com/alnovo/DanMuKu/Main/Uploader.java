/*
 * Runs video share jobs one at a time: each video either already has a URL and is posted to the
 * forum at once, or gets an upload token first. With that token it is either posted directly, when
 * the server reports the file exists, or uploaded and then posted. Waiting jobs sit in a bounded
 * queue and the active one sits in a one-slot queue. The uploading flag and each video's upload
 * state are shared between the public entry points and the network callbacks. Every end point
 * calls onTaskFinished, which starts the next waiting job or, when idle, shuts down or notifies
 * the listener. Results go to the bound callback, or to UserVideoDao once the component is marked
 * closed.
 */
package com.alnoVo.DanMuKu.Main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;

import com.g.a.b.k;
import com.protocol.forum.ForumMessage;
import com.proto.model.ForumProto;
import com.proto.model.UploadProto;
import com.xmodlite.R;
import com.alnoVo.DanMuKu.Aidl.IFileShareCallback;
import com.alnoVo.DanMuKu.Aidl.UserVideo;
import com.alnoVo.DanMuKu.request.ForumRequester;
import com.alnoVo.Utils.GameLauncher;
import com.alnoVo.database.UserVideoDao;
import com.alnoVo.download.FileUploader;
import com.alnoVo.download.http.ResultCallback;
import com.garrofen.utils.BitmapUtils;
import com.garrofen.utils.common.FileHashUtils;
import com.garrofen.utils.log.Logger;
import com.garrofen.utils.prefs.SharedPrefs;
import com.garrofen.utils.record.RecordPathProvider;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class Uploader {

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static Uploader instance;
    private Context context;
    /**
     * Jobs waiting to start, capacity 30, kept free of duplicate video paths by addToUploadQueue.
     */
    private BlockingQueue uploadQueue;
    /**
     * Holds at most the one job being worked on; cancelByPath searches it and onTaskFinished
     * empties it.
     */
    private BlockingQueue runningQueue;
    /**
     * True from startNextTask until onTaskFinished, so a new video is queued rather than started
     * while a job runs.
     */
    private AtomicBoolean uploading = new AtomicBoolean(false);
    /**
     * Remote listener for progress and results; when null and not closed, events are dropped.
     */
    private IFileShareCallback shareCallback;
    /**
     * When true, share results are written to UserVideoDao instead of the callback, and an idle
     * finish calls closeSelf.
     */
    private boolean closed = false;


    private Uploader(Context context) {
        this.context = context;

        uploadQueue = new ArrayBlockingQueue<>(30);
        runningQueue = new ArrayBlockingQueue<>(1);
        uploadQueue.clear();
        runningQueue.clear();
        uploading.set(false);
    }

    /**
     * Double-checked creation; only the context from the first call is kept, and later contexts
     * are ignored.
     */
    public static Uploader getInstance(Context context) {
        if (instance == null) {
            synchronized (Uploader.class) {
                if (instance == null) {
                    instance = new Uploader(context);
                }
            }
        }
        return instance;
    }

    public void setIFileShareCallback(IFileShareCallback cb) {
        Logger.log("Uploader", "setIFileShareCallback");
        Logger.log("Uploader", "shareStateCallback:" + cb + " " + this);
        shareCallback = null;
        shareCallback = cb;
    }

    /**
     * Closing also drops the listener so results fall through to the database; reopening does not
     * restore it, so setIFileShareCallback must be called again.
     */
    public void setDanmuKuClosed(boolean closed) {
        Logger.log("Uploader", "setDanmuKuClosed");
        this.closed = closed;
        if (closed) {
            shareCallback = null;
        }
    }

    /**
     * Example: adding A then B while idle starts A at once and queues B; when A finishes,
     * onTaskFinished takes B from the queue.
     */
    public void addToUploadQueue(UserVideo userVideo) {
        Logger.log("Uploader", "addToUploadQueue");
        Logger.log("Uploader", "userVideo:" + userVideo);
        Logger.log("Uploader", "mUploadQueue:" + uploadQueue);

        // The duplicate check covers waiting entries only, so a path that is currently running is
        // still accepted.
        if (uploadQueue != null && !isInUploadQueue(userVideo)) {

            Logger.log("Uploader", "can addToUploadQueue userVideo path:" + userVideo.getVideoPath());

            // State 1 marks the video as waiting; startNextTask switches it to 0 when it actually
            // starts.
            userVideo.setUploadState(1);

            if (uploading.get() == false && uploadQueue.isEmpty()) {
                Logger.log("Uploader", "直接开始:" + userVideo.getVideoPath());
                startNextTask(userVideo);
            } else {
                Logger.log("Uploader", "添加到队列:" + userVideo.getVideoPath());
                // ArrayBlockingQueue.add throws IllegalStateException when 30 entries are already
                // waiting.
                uploadQueue.add(userVideo);
            }

        } else {
            Logger.log("Uploader", "添加失败:重复的video");
        }
    }

    /**
     * Matches by video path with equals, so the argument's path must be non-null.
     */
    private boolean isInUploadQueue(UserVideo userVideo) {
        Iterator it = uploadQueue.iterator();
        while (it.hasNext()) {
            UserVideo obj = (UserVideo) it.next();
            if (userVideo.getVideoPath().equals(obj.getVideoPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pause and cancel behave the same: both only mark or remove the job through cancelByPath.
     */
    public void pauseUpload(String videoPath, int state) {
        Logger.log("Uploader", "pauseUpload");
        Logger.log("Uploader", "videoPath:" + videoPath);
        cancelByPath(videoPath);
    }

    public void cancelUpload(String videoPath, int state) {
        Logger.log("Uploader", "cancelUpload");
        Logger.log("Uploader", "videoPath:" + videoPath);
        cancelByPath(videoPath);
    }

    private boolean isCanStartNextTask() {
        Logger.log("Uploader", "isCanStartNextTask");
        Logger.log("Uploader", "mUploadQueue:" + uploadQueue);
        // A next job starts only when the flag is clear, something is waiting and the running slot
        // is empty.
        return (!uploading.get() && !uploadQueue.isEmpty() && runningQueue.isEmpty());
    }

    private void startNextTask(UserVideo userVideo) {
        Logger.log("Uploader", "startNextTask");
        Logger.log("Uploader", "userVideo:" + userVideo);


        // The flag is set before anything else so a concurrent addToUploadQueue queues instead of
        // starting a second job.
        uploading.set(true);
        // 开始Task时才设为0
        userVideo.setUploadState(0);
        // The one-slot queue's add throws if a job is already there, which is why onTaskFinished
        // clears it before calling back in here.
        runningQueue.add(userVideo);

        // A video that already has a URL skips the token request and the file upload and goes
        // straight to posting.
        if (!TextUtils.isEmpty(userVideo.getVideoUrl())) {
            preparePost(userVideo, userVideo.getVideoUrl());
        } else {
            requestUploadToken(userVideo);
        }
    }

    /**
     * A waiting match is removed, so it never starts. A running match is only marked with state 1,
     * which the file-upload stage reads through its pause check and its failure reporting; the
     * token and posting stages do not read it.
     */
    private void cancelByPath(String videoPath) {
        Logger.log("Uploader", "switchCancel");
        Logger.log("Uploader", "videoPath:" + videoPath);
        if (uploadQueue == null || runningQueue == null) {
            return;
        }

        Iterator it = uploadQueue.iterator();
        while (it.hasNext()) {
            UserVideo uv = (UserVideo) it.next();
            if (videoPath.equals(uv.getVideoPath())) {
                uv.setUploadState(1);
                uploadQueue.remove(uv);
                Logger.log("Uploader", "移出队列：videoPath" + videoPath);
                // The loop stops right after removing, so the iterator is not advanced past a
                // changed queue and only the first match is touched.
                break;
            }
        }

        Iterator it_ = runningQueue.iterator();
        while (it_.hasNext()) {
            UserVideo uv = (UserVideo) it_.next();
            if (videoPath.equals(uv.getVideoPath())) {
                Logger.log("Uploader", "取消当前正在进行的任务：videoPath" + videoPath);
                uv.setUploadState(1);
                break;
            }
        }
    }

    /**
     * Sends the file's MD5 and size to get a token. An isExist of 1 posts the returned share URL
     * without uploading, and any other value uploads with the token. Every failure path reports
     * state 4, or calls the login callback for cmd 1002, then finishes the task.
     */
    private void requestUploadToken(final UserVideo userVideo) {
        File file = new File(userVideo.getVideoPath());
        final String md5 = FileHashUtils.getFileMd5(file);
        Logger.log("Uploader", "获取Token");
        Logger.log("Uploader", "获取md5 :" + md5);
        Logger.log("Uploader", "video :" + userVideo);

        // The length is cast to int, so a file of more than Integer.MAX_VALUE bytes (about 2 GiB)
        // wraps to a negative size.
        FileUploader.upload(md5, (int) file.length(), ForumProto.FileType.FT_MP4,
                String.valueOf(userVideo.getVideoForumId()), userVideo.getVideoName(), userVideo.getVideoLength(), new ResultCallback() {
                    @Override
                    public void onSuccess(int cmd, Object obj) {
                        UploadProto.TokenResponse ustoken = (UploadProto.TokenResponse) obj;
                        Logger.log("Uploader", "qiniu 上传完成后的分享地址" + ustoken.getShareUrl());
                        if (ustoken.getIsExist() == 1) {
                            Logger.log("Uploader", "视频已经存在 开始发帖 ：" + ustoken.getShareUrl());
                            preparePost(userVideo, ustoken.getShareUrl());
                        } else {
                            Logger.log("Uploader", userVideo == null ?
                                    "video is null " : "视频不存在，视频的本地路劲是 " + userVideo.getVideoPath());
                            Logger.log("Uploader", userVideo == null ?
                                    "video is null " : "视频不存在，视频md5 " + md5
                            );
                            startUpload(userVideo, ustoken.getToken(), ustoken.getShareUrl());
                        }
                    }

                    @Override
                    public void onCancel() {
                        Logger.log("Uploader", "getToken onNetException");
                        callBackShareState(userVideo.getVideoPath(), 4, "");
                        onTaskFinished();
                    }

                    @Override
                    public void onFailure(int cmd, Object obj) {
                        Logger.log("Uploader", "getToken onFailure" + cmd);
                        // cmd 1002 is routed to the login-invalid callback instead of a state-4
                        // report.
                        if (cmd == 1002) {
                            callBackLoginStateInvalid(userVideo.getVideoPath());
                            onTaskFinished();
                        } else {

                            callBackShareState(userVideo.getVideoPath(), 4, "");

                            onTaskFinished();
                        }

                    }
                });
    }

    private void startUpload(final UserVideo userVideo, String token, final String shareUrl) {
        Logger.log("Uploader", "开始上传任务");
        Logger.log("Uploader", "video:" + userVideo);
        Logger.log("Uploader", "videoUrl:" + shareUrl);

        // The file MD5 is computed again here and passed along with the path and token.
        String eTag = FileHashUtils.getFileMd5(new File(userVideo.getVideoPath()));
        com.g.a.c.a.a_2 recorder = null;
        try {
            // The recorder is built on a fixed directory; if that throws IOException, the job
            // reports state 4 with the share URL and the queue moves on.
            recorder = new com.g.a.c.a.a_2("/sdcard/com.xmodlite/data/upload");
        } catch (IOException e4) {
            e4.printStackTrace();
            callBackShareState(userVideo.getVideoPath(), 4, shareUrl);
            onTaskFinished();
            return;
        }

        com.g.a.c.h uploadManager = new com.g.a.c.h(recorder);
        uploadManager.a(userVideo.getVideoPath(), eTag, token,
                new com.g.a.c.f() {

                    @Override
                    public void a(String key, k info, JSONObject res) {
                        Logger.log("Uploader", "key:" + key + " " + "ResponseInfo:" + info + " " + "JSONObject:" + res + " " + "fid:" + userVideo.getVideoForumId());

                        try {
                            // JSONObject.getBoolean throws when "success" is missing or not a
                            // boolean, which lands in the catch below and is handled like a
                            // failure.
                            if (res != null && res.getBoolean("success")) {
                                Logger.log("Uploader", "上传成功");
                                preparePost(userVideo, shareUrl);
                            } else if (info != null && info.e != null && info.e.startsWith("cancelled")) {
                                Logger.log("Uploader", "用户取消");
                                onTaskFinished();
                            } else {
                                Logger.log("Uploader", "上传失败");
                                // 非暂停状态下回调
                                if (userVideo.getUploadState() == 0) {
                                    callBackShareState(userVideo.getVideoPath(), 4, shareUrl);
                                }
                                onTaskFinished();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.log("Uploader", "七牛上传异常:" + e.toString());
                            if (userVideo.getUploadState() == 0) {
                                callBackShareState(userVideo.getVideoPath(), 4, shareUrl);
                            }
                            onTaskFinished();
                        }
                    }

                }, new com.g.a.c.i(null, null, false,
                new com.g.a.c.g() {

                    @Override
                    public void a(String key, double percent) {
                        Logger.log("Uploader", "key :" + key + " " + "percent:" + percent);
                        Logger.log("Uploader", "getVideoPath :" + userVideo.getVideoPath());

                        // 非暂停状态下回调
                        if (userVideo.getUploadState() == 0) {
                            callBackUploadProcess(userVideo.getVideoPath(), percent, shareUrl);
                        }
                    }
                }, new com.g.a.c.e() {

            @Override
            public boolean a() {
                Logger.log("Uploader", "七牛上传是否暂停:" + userVideo.getUploadState());
                return (userVideo.getUploadState() == 1);
            }

        }));
    }

    @SuppressLint("NewApi")
    private void preparePost(final UserVideo userVideo, String videoUrl) {

        Logger.log("Uploader", "准备发帖");
        Logger.log("Uploader", "videoUrl：" + videoUrl);
        Logger.log("Uploader", "video:" + userVideo);

        callBackShareState(userVideo.getVideoPath(), 5, videoUrl);
        Bitmap bitmap = RecordPathProvider.getVideoThumbnail(userVideo.getVideoPath());
        if (bitmap == null) {
            bitmap = BitmapUtils.getBitmapDrawable(context, R.drawable.cl).getBitmap();
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int byteSize;
        // Before API 12 getByteCount is unavailable, so size is height times row bytes; e.g. a
        // 1280x720 ARGB_8888 bitmap has 5120 row bytes, giving 720 * 5120 = 3,686,400, the same as
        // getByteCount.
        if (Build.VERSION.SDK_INT < 12) {
            //HONEYCOMB_MR1：3.1
            //MR：Maintenance Release 维护版
            byteSize = bitmap.getHeight() * bitmap.getRowBytes();
        } else {
            byteSize = bitmap.getByteCount();
        }

        ForumProto.AvatarPayload postImagePayload = ForumProto.AvatarPayload.newBuilder()
                .setType(1)
                .setUrl(videoUrl)
                .setFileType(ForumProto.FileType.FT_MP4)
                .setSize(byteSize)// 图片的size
                .setThumbnail(com.google.protobuf.ByteString.copyFrom(BitmapUtils.toByteArray(bitmap)))
                .setWidth(width)//分辨率
                .setHeight(height)
                .build();

        ForumProto.PostPayload postPayload = ForumProto.PostPayload.newBuilder()
                .setAvatarPayload(postImagePayload)
                .setExtraInfo(userVideo.getExtraInfo())
                .build();

        // The description is looked up under a key built from getMd5 of the path string, and is
        // empty when nothing was stored.
        String key = "VIDEO_DESCRIPTION_PRE" + FileHashUtils.getMd5(userVideo.getVideoPath());
        String value = SharedPrefs.getString(key, "", SharedPrefs.DEFAULT_FILE);
        Logger.log("Uploader", "videoDescription " + value);

        ForumRequester.requestPostEdit(
                ForumMessage.EditType.XXBBSEditType_New,
                userVideo.getVideoForumId(),
                0,
                userVideo.getVideoName(),
                value,
                null,
                postPayload,
                null,
                new ResultCallback() {
                    @Override
                    public void onSuccess(int cmd, Object obj) {
                        Logger.log("Uploader", "发帖 onSuccess：" + cmd);
                        // Only this branch reports state 2, and callBackShareState also stores the
                        // URL in the database for that state when closed.
                        callBackShareState(userVideo.getVideoPath(), 2, videoUrl);
                        onTaskFinished();
                    }

                    @Override
                    public void onCancel() {
                        Logger.log("Uploader", "发帖 onNetException");
                        callBackShareState(userVideo.getVideoPath(), 4, videoUrl);
                        // 发帖错误或者失败时需要上传文件的url
                        onTaskFinished();
                    }

                    @Override
                    public void onFailure(int cmd, Object obj) {
                        Logger.log("Uploader", "发帖 onFailure cmd :" + cmd + " " + "obj:" + obj);
                        if (cmd == 1002) {
                            callBackLoginStateInvalid(userVideo.getVideoPath());
                        } else {
                            callBackShareState(userVideo.getVideoPath(), 4, videoUrl);
                        }
                        onTaskFinished();
                    }
                }
                , null
        );
    }

    /**
     * The flag is reset and the slot cleared before the check, because isCanStartNextTask requires
     * both to be idle; otherwise no next job could ever start.
     */
    private void onTaskFinished() {
        Logger.log("Uploader", "handleShareStop");
        uploading.set(false);
        runningQueue.clear();

        if (isCanStartNextTask()) {
            try {
                // isCanStartNextTask has just seen a non-empty queue, so take normally returns at
                // once. An interrupt is only printed, and neither a next job nor the close check
                // follows.
                startNextTask((UserVideo) uploadQueue.take());
            } catch (InterruptedException e3) {
                e3.printStackTrace();
            }
        } else {
            // Reached only when nothing else can start, including while a job is still marked as
            // running.
            checkCloseSelfOrNot();
        }
    }

    /**
     * When closed, the state goes to the database and the URL is saved only for state 2; otherwise
     * it goes to the listener with a progress of 0. Remote failures are printed and ignored.
     */
    private void callBackShareState(final String videoPath, final int shareState, final String shareUrl) {
        Logger.log("Uploader", "callBackShareState shareState:" + shareState);
        if (closed) {
            UserVideoDao.getInstance(context).updateShareState(context, videoPath, shareState);
            if (shareState == 2) {
                UserVideoDao.getInstance(context).updateUrl(context, videoPath, shareUrl);
            }
            return;
        }

        if (shareCallback == null) {
            return;
        }

        try {
            shareCallback.onShareEvent(videoPath, shareState, 0, shareUrl);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Progress has no database fallback, so it is lost whenever no listener is set, including
     * after closing.
     */
    private void callBackUploadProcess(final String videoPath, double percent, String shareUrl) {
        Logger.log("Uploader", "callBackUploadProcess process:" + percent);
        Logger.log("Uploader", "mShareStateCallback:" + shareCallback + " " + this);

        if (shareCallback == null) return;

        try {
            shareCallback.onShareEvent(videoPath, 0, percent, shareUrl);
        } catch (RemoteException e2) {
            e2.printStackTrace();
        }
    }

    private void callBackLoginStateInvalid(String videoPath) {
        Logger.log("Uploader", "callBackLoginStateInvaild :" + videoPath);
        Logger.log("Uploader", "mShareStateCallback:" + shareCallback + " " + this);

        // When closed, an invalid login is stored as share state 4 for this path.
        if (closed) {
            UserVideoDao.getInstance(context).updateShareState(context, videoPath, 4);
            return;
        }

        if (shareCallback == null) {
            return;
        }

        try {
            shareCallback.onLoginStateInvalid(videoPath);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when nothing is waiting, running or flagged. A closed component shuts its process
     * down; an open one tells the listener through onUploadProcessDead.
     */
    private void checkCloseSelfOrNot() {
        Logger.log("Uploader", "checkCloseSelfOrNot");
        Logger.log("Uploader", "mUploadQueue" + uploadQueue);
        Logger.log("Uploader", "mIsUploading:" + uploading.get());

        if (uploadQueue == null || runningQueue == null) {
            return;
        }

        if (uploadQueue.isEmpty() && !uploading.get() && runningQueue.isEmpty()) {
            if (closed) {
                closeSelf();
            } else {
                Logger.log("Uploader", "unBindUploadService closeSelf");
                if (shareCallback != null) {
                    try {
                        shareCallback.onUploadProcessDead();
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Repeats the call with an empty loop body until it returns false.
     */
    public void closeSelf() {
        Logger.log("Uploader", "closeSelf");
        while (GameLauncher.killProcessSuffix(context, ":upload")) ;
    }

}

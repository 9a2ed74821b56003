package com.alnoVo.DanMuKu.View.Forum;

import android.graphics.BitmapFactory;
import android.os.Handler;

import com.proto.model.ForumProto;
import com.protocol.forum.ForumMessage;
import com.alnovo.upload.UploadRequestFactory;
import com.alnoVo.DanMuKu.model.ChatEvent;
import com.alnoVo.DanMuKu.request.ForumRequester;
import com.alnoVo.download.http.ResultCallback;

import java.io.File;

/**
 * A post's detail page's writes through ForumRequester: a comment with its picture, and the post
 * in the user's favourites. The answer comes on the handler: 1000 favourite added, 1001 adding
 * failed, 1002 favourite removed, 1003 removing failed, 1004 comment saved (obj: its
 * NotificationInfo), 1005 comment failed. A failure's obj is a ChatEvent with the server's code,
 * -1 without an answer. After release nothing more is answered.
 */
public class ForumPostEditor {

    private Handler handler;

    public ForumPostEditor(Handler handler) {
        this.handler = handler;
    }

    /** The pictures are read (their bytes go with the request) off the caller's thread. */
    public void sendEdit(final ForumMessage.EditType type, final int forumId, final int postId, final int commentId,
                         final int targetFloor, final String text, final String[] picturePaths,
                         final ForumMessage.NotificationInfo replyTarget) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ForumMessage.NotificationInfo.Builder draft = ForumMessage.NotificationInfo.newBuilder();
                if (replyTarget != null) draft.setReplyTo(replyTarget);
                for (int i = 0; picturePaths != null && i < picturePaths.length; i++) {
                    BitmapFactory.Options size = new BitmapFactory.Options();
                    size.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(picturePaths[i], size);
                    ForumProto.AvatarPayload picture = UploadRequestFactory.buildFileRequest(i + 1,
                            new File(picturePaths[i]), size.outWidth, size.outHeight);
                    if (picture != null) draft.addImage(picture);
                }
                ForumRequester.requestCommentEdit(type, forumId, postId, commentId, targetFloor, text,
                        new Reply(1004, 1005), draft.build());
            }
        }).start();
    }

    public void addFavorite(int forumId, int postId) {
        ForumRequester.requestFavorite(forumId, postId, true, new Reply(1000, 1001));
    }

    public void removeFavorite(int forumId, int postId) {
        ForumRequester.requestFavorite(forumId, postId, false, new Reply(1002, 1003));
    }

    public synchronized void release() {
        handler = null;
    }

    private synchronized void answer(int what, Object obj) {
        if (handler != null) handler.obtainMessage(what, obj).sendToTarget();
    }

    private class Reply implements ResultCallback {
        private final int done, failed;

        Reply(int done, int failed) {
            this.done = done;
            this.failed = failed;
        }

        @Override
        public void onSuccess(int code, Object data) {
            answer(done, data);
        }

        @Override
        public void onFailure(int code, Object data) {
            answer(failed, new ChatEvent(code));
        }

        @Override
        public void onCancel() {
            answer(failed, new ChatEvent(-1));
        }
    }
}

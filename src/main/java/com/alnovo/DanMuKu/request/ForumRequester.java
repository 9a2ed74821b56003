package com.alnoVo.DanMuKu.request;

import com.google.protobuf.MessageLite;
import com.proto.model.ForumProto;
import com.protocol.forum.ForumMessage;
import com.alnoVo.DanMuKu.Main.ChatPermissions;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.config.ApiEndpoints;
import com.alnoVo.download.http.EnvelopeSender;
import com.alnoVo.download.http.ResultCallback;

import java.util.ArrayList;

/**
 * The forum's requests to the user API (see EnvelopeSender for the envelope and the callback).
 * Each request but 1201 sends a ForumMessage.ForumRequest. A forum's group info (1201, 1202)
 * tells ChatPermissions who manages the forum. Writes need a login (a guest or an expired login
 * fails with 1002); 1003 is a post or comment that is gone, 1010 a right the user lacks.
 */
public class ForumRequester {

    /** A game's forum group by the game's package and name: ForumMessage.SpeedInfo. */
    public static final int REQUEST_SPEED_INFO = 1201;
    /** A forum group by its id, as the caller sees it (joined, shared): ForumMessage.SpeedInfo. */
    public static final int REQUEST_GROUP_INFO = 1202;
    /** A page of a forum's posts, pinned ones first: List of ForumMessage.MessageInfo. */
    public static final int REQUEST_POSTS = 1203;
    /** A page of a post's comments, newest first: ArrayList of ForumMessage.NotificationInfo. */
    public static final int REQUEST_COMMENTS = 1204;
    /** Joins the current game's forum: its ForumMessage.SpeedInfo. */
    public static final int REQUEST_JOIN = 1205;
    /** Marks that the user shared to the current game's forum: its ForumMessage.SpeedInfo. */
    public static final int REQUEST_SHARE = 1206;
    /** Publishes, edits, deletes or reports a post: the post, ForumMessage.MessageInfo. */
    public static final int REQUEST_POST_EDIT = 1207;
    /** Writes or deletes a comment: the comment, ForumMessage.NotificationInfo. */
    public static final int REQUEST_COMMENT_EDIT = 1208;
    /** Likes or unlikes a post: the post. */
    public static final int REQUEST_LIKE = 1209;
    /** Pins or unpins a post (managers): the post. */
    public static final int REQUEST_TOP = 1210;
    /** Marks or unmarks a post as essence (managers): the post. */
    public static final int REQUEST_ESSENCE = 1211;
    /** Adds or removes a post from the user's favourites: the post. */
    public static final int REQUEST_FAVORITE = 1212;
    /** A page of the user's video posts, newest first: ArrayList of ForumMessage.MessageInfo. */
    public static final int REQUEST_VIDEOS = 1213;
    /** Marks a forum as having videos (its video_flag): its ForumMessage.SpeedInfo. */
    public static final int REQUEST_VIDEO_FLAG = 1214;
    /** A page of the user's posts, newest first: ArrayList of ForumMessage.MessageInfo. */
    public static final int REQUEST_MY_POSTS = 1215;
    /** A page of the posts the user keeps as favourites, newest first: ArrayList of ForumMessage.MessageInfo. */
    public static final int REQUEST_FAVORITES = 1216;

    private static final String PATH = "/bbs/api/XXBBSManager.php";

    private static final EnvelopeSender.BodyParser GROUP = body -> {
        ForumMessage.SpeedInfo info = ForumMessage.SpeedInfo.parseFrom(body);
        ChatPermissions.getInstance().update(info);
        return info;
    };
    private static final EnvelopeSender.BodyParser POST = ForumMessage.MessageInfo::parseFrom;
    private static final EnvelopeSender.BodyParser COMMENT = ForumMessage.NotificationInfo::parseFrom;

    public static void fetchSpeedInfo(String packageName, String gameName, final ResultCallback callback) {
        ForumMessage.SpeedInfo query = ForumMessage.SpeedInfo.newBuilder()
                .setPackageName(packageName == null ? "" : packageName)
                .setGameName(gameName == null ? "" : gameName).build();
        EnvelopeSender.send(ApiEndpoints.getBaseUrl() + PATH, REQUEST_SPEED_INFO, query.toByteString(), GROUP, callback);
    }

    public static void requestGroupInfo(int groupId, ResultCallback callback) {
        send(REQUEST_GROUP_INFO, ForumMessage.ForumRequest.newBuilder().setForumId(groupId), GROUP, callback);
    }

    /**
     * A page of count posts of the group (type: XXBBSDataType_GroupPosts, the one list there is;
     * topicId is not sent): with flag 0 the pinned posts and the newest others, with flag 1 the
     * next ones below lastFloor.
     */
    public static void requestPosts(ForumMessage.XXBBSDataType type, int topicId, int groupId, int lastFloor,
                                    int count, int flag, ResultCallback callback) {
        send(REQUEST_POSTS, ForumMessage.ForumRequest.newBuilder().setForumId(groupId).setFloor(lastFloor)
                .setCount(count).setFlag(flag),
                body -> new ArrayList<ForumMessage.MessageInfo>(ForumMessage.PostList.parseFrom(body).getPostsList()), callback);
    }

    /**
     * A page of count comments of the post, newest first, after the comment endFloor (0: the
     * newest); onlyAuthor keeps the post author's own. order is not sent.
     */
    public static void requestPosts(int forumId, int postId, int endFloor, int count, int order, boolean onlyAuthor,
                                    ResultCallback callback) {
        send(REQUEST_COMMENTS, ForumMessage.ForumRequest.newBuilder().setForumId(forumId).setPostId(postId)
                .setFloor(endFloor).setCount(count).setOn(onlyAuthor),
                body -> new ArrayList<ForumMessage.NotificationInfo>(ForumMessage.CommentList.parseFrom(body).getCommentsList()), callback);
    }

    /** Joins the forum of the running game (DanMuKuService's speedInfo). */
    public static void requestJoinStatus(ResultCallback callback, int[] unused) {
        send(REQUEST_JOIN, currentForum(), GROUP, callback);
    }

    /** Marks the running game's forum as shared to (its share_flag). */
    public static void reportShare(ResultCallback callback, int[] unused) {
        send(REQUEST_SHARE, currentForum(), GROUP, callback);
    }

    /**
     * One request for a post: New (title, content with its <imageN> tags, the pictures with
     * their bytes and index, a cover or null), Modify (the same for postId; original, the post
     * as it was, gives its pictures when images is null; a null cover removes it), Remove and
     * BadReport (with the reason). cover is a ForumMessage.Cover, or for a video post a
     * ForumProto.PostPayload (the uploaded video's url, its thumbnail bytes and size).
     */
    public static void requestPostEdit(ForumMessage.EditType type, int forumId, int postId, String title, String content,
                                       ForumProto.AvatarPayload[] images, MessageLite cover, String reason,
                                       ResultCallback callback, ForumMessage.MessageInfo original) {
        ForumMessage.ForumRequest.Builder q = ForumMessage.ForumRequest.newBuilder().setEditType(type)
                .setForumId(forumId).setPostId(postId).setTitle(title == null ? "" : title)
                .setContent(content == null ? "" : content).setReason(reason == null ? "" : reason);
        if (images == null && original != null) q.addAllImages(original.getImagesList());
        if (images != null) {
            for (ForumProto.AvatarPayload image : images) if (image != null) q.addImages(image);
        }
        if (cover instanceof ForumMessage.Cover) q.setCover((ForumMessage.Cover) cover);
        if (cover instanceof ForumProto.PostPayload) q.setVideo((ForumProto.PostPayload) cover);
        send(REQUEST_POST_EDIT, q, POST, callback);
    }

    /**
     * A page of count video posts the user made in the forum forumId (0: in every forum), newest
     * first: with flag 0 the newest, with flag 1 the next ones below lastSequence. Needs a login.
     */
    public static void requestVideos(int forumId, int lastSequence, int count, int flag, ResultCallback callback) {
        send(REQUEST_VIDEOS, ForumMessage.ForumRequest.newBuilder().setForumId(forumId).setFloor(lastSequence)
                .setCount(count).setFlag(flag),
                body -> new ArrayList<ForumMessage.MessageInfo>(ForumMessage.PostList.parseFrom(body).getPostsList()), callback);
    }

    /**
     * A page of count posts the user wrote in the forum forumId (0: in every forum), newest first:
     * with flag 0 the newest, with flag 1 the next ones below lastSequence. Needs a login.
     */
    public static void requestMyPosts(int forumId, int lastSequence, int count, int flag, ResultCallback callback) {
        send(REQUEST_MY_POSTS, ForumMessage.ForumRequest.newBuilder().setForumId(forumId).setFloor(lastSequence)
                .setCount(count).setFlag(flag),
                body -> new ArrayList<ForumMessage.MessageInfo>(ForumMessage.PostList.parseFrom(body).getPostsList()), callback);
    }

    /**
     * A page of count posts the user keeps as favourites in the forum forumId (0: in every
     * forum), the newest posts first, from the offset-th on. Needs a login.
     */
    public static void requestFavorites(int forumId, int offset, int count, ResultCallback callback) {
        send(REQUEST_FAVORITES, ForumMessage.ForumRequest.newBuilder().setForumId(forumId).setFloor(offset).setCount(count),
                body -> new ArrayList<ForumMessage.MessageInfo>(ForumMessage.PostList.parseFrom(body).getPostsList()), callback);
    }

    /** Marks the forum of the game gameIds[0] (its group) as having videos. */
    public static void requestSetVideoFlag(ResultCallback callback, int[] gameIds) {
        send(REQUEST_VIDEO_FLAG, ForumMessage.ForumRequest.newBuilder().setForumId(gameIds[0]), GROUP, callback);
    }

    /**
     * One request for a comment: New (text, replying to the comment targetFloor when above 0;
     * item, when given, carries the pictures) or Remove (the comment commentId).
     */
    public static void requestCommentEdit(ForumMessage.EditType type, int forumId, int postId, int commentId,
                                          int targetFloor, String text, ResultCallback callback,
                                          ForumMessage.NotificationInfo item) {
        ForumMessage.ForumRequest.Builder q = ForumMessage.ForumRequest.newBuilder().setEditType(type)
                .setForumId(forumId).setPostId(postId).setCommentId(commentId).setFloor(targetFloor)
                .setContent(text == null ? "" : text);
        if (item != null && type == ForumMessage.EditType.XXBBSEditType_New) q.addAllImages(item.getImageList());
        send(REQUEST_COMMENT_EDIT, q, COMMENT, callback);
    }

    public static void requestPostLike(int forumId, int postId, boolean like, ResultCallback callback) {
        send(REQUEST_LIKE, toggle(forumId, postId, like), POST, callback);
    }

    public static void requestTop(int forumId, int postId, boolean top, ResultCallback callback) {
        send(REQUEST_TOP, toggle(forumId, postId, top), POST, callback);
    }

    public static void requestEssence(int forumId, int postId, boolean essence, ResultCallback callback) {
        send(REQUEST_ESSENCE, toggle(forumId, postId, essence), POST, callback);
    }

    public static void requestFavorite(int forumId, int postId, boolean favorite, ResultCallback callback) {
        send(REQUEST_FAVORITE, toggle(forumId, postId, favorite), POST, callback);
    }

    private static ForumMessage.ForumRequest.Builder toggle(int forumId, int postId, boolean on) {
        return ForumMessage.ForumRequest.newBuilder().setForumId(forumId).setPostId(postId).setOn(on);
    }

    private static ForumMessage.ForumRequest.Builder currentForum() {
        ForumMessage.SpeedInfo info = DanMuKuService.instance == null ? null : DanMuKuService.instance.speedInfo;
        return ForumMessage.ForumRequest.newBuilder().setForumId(info == null ? 0 : info.getGroupId());
    }

    private static void send(int requestId, ForumMessage.ForumRequest.Builder query, EnvelopeSender.BodyParser parser,
                             ResultCallback callback) {
        EnvelopeSender.send(ApiEndpoints.getBaseUrl() + PATH, requestId, query.build().toByteString(), parser, callback);
    }
}

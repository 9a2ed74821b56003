// Stand-in backend server: the forums, one per game (its id is the game's id; the seed's
// forum.<gameId>.name and .managers, else the game's name and no manager; its managers have joined
// it). It keeps the posts (forumpost.<id> in the seed; floors in their forum, title, content with
// <imageN> tags, pictures and cover stored as files it serves), their comments (forumcomment.<id>;
// floors in their post, a picture, the comment replied to), likes, favourites, joins, shares, pins,
// essence, reports and deletes; a post may carry an uploaded video (its URL, its thumbnail stored as
// a file it serves), and each forum's video flag. Envelope requests 1201-1216 (see
// ForumRequester): anyone reads (1201-1204); the rest (1213 the user's video posts, 1214 the video
// flag, 1215 the user's posts and 1216 the user's favourites among them) need the user's session
// (Accounts.key) and answer 1002 without it. 1003 is
// a post or comment that is gone, 1010 a right the user lacks (authors edit their posts; authors,
// the post's author for its comments, and the forum's managers delete; managers pin and mark
// essence), 1 an unknown game or forum or an empty post or comment. Notices hears of each comment
// (the seed's too), like, pin and essence; 1303 and 1304 answer a notice's post (its forum as thread
// and topic; empty once it is gone) and comment (see NotificationRequester).
package com.xmodlite.server;

import com.google.protobuf.MessageLite;
import com.proto.model.ForumProto;
import com.proto.model.RequestProto;
import com.protocol.forum.ForumMessage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Forums {

    static final int BAD = 1, EXPIRED = 1002, GONE = 1003, NOT_ALLOWED = 1010;

    static final class Forum {
        final int id;
        final String name;
        final Set<Long> managers = new LinkedHashSet<>(), members = new LinkedHashSet<>(), shared = new LinkedHashSet<>();
        int floors;
        boolean videos;

        Forum(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Post {
        int id, forum, floor, time, floors;
        long author;
        String title, content;
        List<ForumProto.AvatarPayload> images = new ArrayList<>();
        ForumProto.AvatarPayload cover, video;
        boolean top, essence;
        final Set<Long> likes = new LinkedHashSet<>(), favourites = new LinkedHashSet<>();
        final List<Comment> comments = new ArrayList<>();
    }

    static final class Comment {
        int id, floor, time, replyTo;
        long author;
        String text;
        ForumProto.AvatarPayload image;
    }

    private final Catalog c;
    private final Accounts accounts;
    final Notices notices;
    private final Map<Integer, Forum> forums = new LinkedHashMap<>();
    private final Map<Integer, Post> posts = new LinkedHashMap<>();
    private final List<String> reports = new ArrayList<>();
    private int lastPost, lastComment, lastFile, lastTime;

    Forums(Catalog c, Accounts accounts) {
        this.c = c;
        this.accounts = accounts;
        this.notices = new Notices(accounts);
        for (Catalog.Rec game : c.all("game")) {
            Catalog.Rec r = c.find("forum", game.id);
            Forum f = new Forum(game.id, r == null || r.s("name").isEmpty() ? game.s("name") : r.s("name"));
            if (r != null) for (String m : r.s("managers").split(",")) if (!m.isEmpty()) f.managers.add(Long.parseLong(m));
            f.members.addAll(f.managers);
            forums.put(f.id, f);
        }
        for (Catalog.Rec r : c.all("forumpost")) {
            Post p = new Post();
            p.id = lastPost = r.id;
            p.forum = r.i("forum");
            p.floor = ++forums.get(p.forum).floors;
            p.time = (int) c.time(r, "time", c.started);
            p.author = r.i("author");
            p.title = r.s("title");
            p.content = r.s("content");
            p.top = r.i("top") == 1;
            p.essence = r.i("essence") == 1;
            posts.put(p.id, p);
        }
        for (Catalog.Rec r : c.all("forumcomment")) {
            Post p = posts.get(r.i("post"));
            Comment cm = new Comment();
            cm.id = lastComment = r.id;
            cm.floor = ++p.floors;
            cm.time = (int) c.time(r, "time", c.started);
            cm.author = r.i("author");
            cm.text = r.s("text");
            cm.replyTo = r.i("reply");
            p.comments.add(cm);
            notices.comment(p, comment(p, cm));
        }
    }

    /** The answer to a forum request, from the caller's view: the header's user if the login is current. */
    synchronized ForumProto.Response answer(RequestProto.Request req) throws IOException {
        RequestProto.RequestHeader h = req.getHeader();
        String key = accounts.key(h.getUin());
        long me = h.getUin() != 0 && key != null && key.equals(h.getLoginKey()) ? h.getUin() : 0;
        int id = h.getRequestId();
        if (id == 1201) {
            Catalog.Rec game = c.gameByPackage(ForumMessage.SpeedInfo.parseFrom(req.getData()).getPackageName());
            return game == null ? result(BAD) : ok(group(forums.get(game.id), me));
        }
        ForumMessage.ForumRequest q = ForumMessage.ForumRequest.parseFrom(req.getData());
        if (me == 0 && id > 1204) return result(EXPIRED);
        if (id == 1213) return ok(videoPage(q, me));
        if (id == 1215 || id == 1216) return ok(userPage(q, me, id == 1216));
        Forum f = forums.get(q.getForumId());
        if (f == null) return result(BAD);
        Post p = posts.get(q.getPostId());
        if (p != null && p.forum != f.id) p = null;
        switch (id) {
            case 1202:
                return ok(group(f, me));
            case 1203:
                return ok(postPage(f, q, me));
            case 1204:
                return p == null ? result(GONE) : ok(commentPage(p, q));
            case 1205:
                f.members.add(me);
                return ok(group(f, me));
            case 1206:
                f.shared.add(me);
                return ok(group(f, me));
            case 1207:
                return editPost(f, p, q, me);
            case 1208:
                return p == null ? result(GONE) : editComment(f, p, q, me);
            case 1209:
            case 1212:
                if (p == null) return result(GONE);
                Set<Long> users = id == 1209 ? p.likes : p.favourites;
                if (q.getOn()) users.add(me);
                else users.remove(me);
                if (id == 1209 && q.getOn()) notices.like(p, me);
                return ok(post(p, me));
            case 1210:
            case 1211:
                if (p == null) return result(GONE);
                if (!f.managers.contains(me)) return result(NOT_ALLOWED);
                if (id == 1210) p.top = q.getOn();
                else p.essence = q.getOn();
                if (q.getOn()) notices.manage(p, me, id == 1211);
                return ok(post(p, me));
            case 1303:
                return ok(p == null ? ForumMessage.MessageInfo.getDefaultInstance() : post(p, me).toBuilder()
                        .setThread(group(f, me)).setThreadCount(1).setTopic(group(f, me)).setTopicId(p.id).build());
            case 1304:
                Comment cm = p == null ? null : find(p, q.getCommentId());
                return cm == null ? result(GONE) : ok(comment(p, cm));
            case 1214:
                f.videos = true;
                return ok(group(f, me));
            default:
                throw new IllegalArgumentException("no forum request " + id);
        }
    }

    /** New (a title needed), Modify (its author), Remove (its author or a manager), BadReport (anyone). */
    private ForumProto.Response editPost(Forum f, Post p, ForumMessage.ForumRequest q, long me) throws IOException {
        ForumMessage.EditType type = q.getEditType();
        boolean write = type == ForumMessage.EditType.XXBBSEditType_New || type == ForumMessage.EditType.XXBBSEditType_Modify;
        if (write && q.getTitle().trim().isEmpty()) return result(BAD);
        if (type == ForumMessage.EditType.XXBBSEditType_New) {
            p = new Post();
            p.id = ++lastPost;
            p.forum = f.id;
            p.floor = ++f.floors;
            p.time = tick();
            p.author = me;
            posts.put(p.id, p);
        } else if (p == null) {
            return result(GONE);
        }
        if (write) {
            if (p.author != me) return result(NOT_ALLOWED);
            p.title = q.getTitle();
            p.content = q.getContent();
            p.images = pictures(q.getImagesList(), p.content);
            p.cover = q.hasCover() ? stored(q.getCover().getImage()) : null;
            if (q.hasVideo()) p.video = video(q.getVideo().getAvatarPayload());
        } else if (type == ForumMessage.EditType.XXBBSEditType_Remove) {
            if (p.author != me && !f.managers.contains(me)) return result(NOT_ALLOWED);
            posts.remove(p.id);
            System.out.println("[forum] " + me + " deleted post " + p.id + ": " + q.getReason());
        } else if (type == ForumMessage.EditType.XXBBSEditType_BadReport) {
            reports.add(me + " reports post " + p.id + ": " + q.getReason());
            System.out.println("[forum] " + reports.get(reports.size() - 1));
        } else {
            return result(BAD);
        }
        return ok(post(p, me));
    }

    /** New (text or a picture; floor: the comment replied to) or Remove (its author, the post's author or a manager). */
    private ForumProto.Response editComment(Forum f, Post p, ForumMessage.ForumRequest q, long me) throws IOException {
        if (q.getEditType() == ForumMessage.EditType.XXBBSEditType_New) {
            ForumProto.AvatarPayload image = q.getImagesCount() > 0 ? stored(q.getImages(0)) : null;
            if (q.getContent().trim().isEmpty() && image == null) return result(BAD);
            Comment cm = new Comment();
            cm.id = ++lastComment;
            cm.floor = ++p.floors;
            cm.time = tick();
            cm.author = me;
            cm.text = q.getContent();
            cm.image = image;
            cm.replyTo = Math.max(0, q.getFloor());
            p.comments.add(cm);
            notices.comment(p, comment(p, cm));
            return ok(comment(p, cm));
        }
        if (q.getEditType() != ForumMessage.EditType.XXBBSEditType_Remove) return result(BAD);
        Comment cm = find(p, q.getCommentId());
        if (cm == null) return result(GONE);
        if (cm.author != me && p.author != me && !f.managers.contains(me)) return result(NOT_ALLOWED);
        p.comments.remove(cm);
        return ok(comment(p, cm));
    }

    /** The first page (flag 0): the pinned posts, then the count newest; flag 1: the count next below floor. */
    private ForumMessage.PostList postPage(Forum f, ForumMessage.ForumRequest q, long me) {
        List<Post> newest = new ArrayList<>();
        for (Post p : posts.values()) if (p.forum == f.id) newest.add(p);
        newest.sort((a, b) -> b.floor - a.floor);
        boolean more = q.getFlag() == 1 && q.getFloor() > 0;
        ForumMessage.PostList.Builder r = ForumMessage.PostList.newBuilder();
        if (!more) for (Post p : newest) if (p.top) r.addPosts(post(p, me));
        int n = 0;
        for (Post p : newest) {
            if (!p.top && (!more || p.floor < q.getFloor()) && n++ < q.getCount()) r.addPosts(post(p, me));
        }
        return r.build();
    }

    /**
     * The user's video posts in forum_id (0: every forum), newest first: count of them, with flag 1
     * those below floor. Their sequence is the post id, which grows across forums.
     */
    private ForumMessage.PostList videoPage(ForumMessage.ForumRequest q, long me) {
        List<Post> newest = new ArrayList<>();
        for (Post p : posts.values()) {
            if (p.video != null && p.author == me && (q.getForumId() == 0 || p.forum == q.getForumId())) newest.add(p);
        }
        newest.sort((a, b) -> b.id - a.id);
        boolean more = q.getFlag() == 1 && q.getFloor() > 0;
        ForumMessage.PostList.Builder r = ForumMessage.PostList.newBuilder();
        for (Post p : newest) {
            if ((!more || p.id < q.getFloor()) && r.getPostsCount() < q.getCount()) r.addPosts(post(p, me).toBuilder().setSequence(p.id));
        }
        return r.build();
    }

    /**
     * The posts the user wrote (favourites: keeps as favourites) in forum_id (0: every forum), the
     * newest first, with their sequence the post id: count of them below floor when flag is 1;
     * favourites from the floor-th on.
     */
    private ForumMessage.PostList userPage(ForumMessage.ForumRequest q, long me, boolean favourites) {
        List<Post> newest = new ArrayList<>();
        for (Post p : posts.values()) {
            if ((favourites ? p.favourites.contains(me) : p.author == me) && (q.getForumId() == 0 || p.forum == q.getForumId())) newest.add(p);
        }
        newest.sort((a, b) -> b.id - a.id);
        boolean more = !favourites && q.getFlag() == 1 && q.getFloor() > 0;
        int from = favourites ? Math.max(0, q.getFloor()) : 0;
        ForumMessage.PostList.Builder r = ForumMessage.PostList.newBuilder();
        for (Post p : newest.subList(Math.min(from, newest.size()), newest.size())) {
            if ((!more || p.id < q.getFloor()) && r.getPostsCount() < q.getCount()) r.addPosts(post(p, me).toBuilder().setSequence(p.id));
        }
        return r.build();
    }

    /** count comments, newest first, older than the comment floor (0: from the newest); on: the post author's only. */
    private ForumMessage.CommentList commentPage(Post p, ForumMessage.ForumRequest q) {
        ForumMessage.CommentList.Builder r = ForumMessage.CommentList.newBuilder();
        for (int i = p.comments.size() - 1; i >= 0 && r.getCommentsCount() < q.getCount(); i--) {
            Comment cm = p.comments.get(i);
            if (q.getFloor() > 0 && cm.id >= q.getFloor() || q.getOn() && cm.author != p.author) continue;
            r.addComments(comment(p, cm));
        }
        return r.build();
    }

    private ForumMessage.SpeedInfo group(Forum f, long me) {
        Catalog.Rec game = c.find("game", f.id);
        int count = 0;
        for (Post p : posts.values()) if (p.forum == f.id) count++;
        return ForumMessage.SpeedInfo.newBuilder().setGameId(f.id).setGameName(game.s("name")).setPackageName(game.s("package"))
                .setGroupId(f.id).setForumId(f.id).setPostId(f.id).setRoomId(f.id).setGroupName(f.name)
                .setJoinStatus(f.members.contains(me) ? 1 : 0).setMemberCount(f.members.size()).setPostCount(count)
                .setManagerCount(f.managers.size()).addAllManagers(f.managers).setShareFlag(f.shared.contains(me) ? 1 : 0)
                .setVideoFlag(f.videos ? 1 : 0).build();
    }

    /** A post as the user sees it, every alias the views read filled alike. */
    private ForumMessage.MessageInfo post(Post p, long me) {
        String name = accounts.nickname(p.author);
        ForumMessage.MessageInfo.Builder b = ForumMessage.MessageInfo.newBuilder().setPostId(p.id).setMessageId(p.id)
                .setSequence(p.floor).setFloor(p.floor).setTitle(p.title).setContent(p.content).setTime(p.time).setUpdateTime(p.time)
                .setAuthor(ForumProto.PostInfo.newBuilder().setUin(p.author).setName(name).setNickname(name))
                .setForum(ForumMessage.ForumRef.newBuilder().setId(p.forum).setForumId(p.forum))
                .addAllImage(p.images).addAllImages(p.images)
                .setIsTop(p.top ? 1 : 0).setPinned(p.top ? 1 : 0).setIsEssence(p.essence ? 1 : 0).setIsRecommended(p.essence)
                .setIsZan(p.likes.contains(me) ? 1 : 0).setLiked(p.likes.contains(me) ? 1 : 0)
                .setZanCount(p.likes.size()).setLikeCount(p.likes.size())
                .setIsFavorite(p.favourites.contains(me) ? 1 : 0).setFavoriteState(p.favourites.contains(me) ? 1 : 0)
                .setReplyCount(p.comments.size()).setCommentCount(p.comments.size());
        if (p.cover != null) b.setCover(ForumMessage.Cover.newBuilder().setImage(p.cover));
        if (p.video != null) {
            ForumMessage.Attachment a = ForumMessage.Attachment.newBuilder().setVideo(ForumMessage.Video.newBuilder()
                    .setUrl(p.video.getUrl()).setVideoUrl(p.video.getUrl())
                    .setThumbUrl(p.video.getThumbUrl()).setCoverUrl(p.video.getThumbUrl())).build();
            b.setAttachment(a).setVideo(a).setVideoInfo(a)
                    .setMeta(ForumProto.Meta.newBuilder().setAvatar(p.video).setBadge(p.essence ? 1 : 0));
        }
        return b.build();
    }

    /** A comment with the one it replies to (that one's text empty once it is deleted). */
    private ForumMessage.NotificationInfo comment(Post p, Comment cm) {
        ForumMessage.NotificationInfo.Builder b = quote(p, cm).toBuilder();
        if (cm.replyTo == 0) return b.build();
        Comment target = find(p, cm.replyTo);
        return b.setReplyTo(target != null ? quote(p, target) : ForumMessage.NotificationInfo.newBuilder()
                .setId(cm.replyTo).setCommentId(cm.replyTo).build()).build();
    }

    private ForumMessage.NotificationInfo quote(Post p, Comment cm) {
        String name = accounts.nickname(cm.author);
        ForumMessage.NotificationInfo.Builder b = ForumMessage.NotificationInfo.newBuilder().setId(cm.id).setCommentId(cm.id)
                .setFloor(cm.floor).setForumId(p.forum).setText(cm.text).setContent(cm.text).setTime(cm.time).setCreateTime(cm.time)
                .setAuthor(ForumProto.UserProfile.newBuilder().setUid(cm.author).setNickname(name))
                .setUser(ForumProto.UserInfo.newBuilder().setUin(cm.author).setUid(cm.author).setNickName(name).setNickname(name));
        if (cm.image != null) b.addImage(cm.image).addImages(cm.image);
        return b.build();
    }

    private static Comment find(Post p, int commentId) {
        for (Comment cm : p.comments) if (cm.id == commentId) return cm;
        return null;
    }

    /** The pictures in the order of the <imageN> tags (the k-th tag shows the k-th); one no tag names is dropped. */
    private List<ForumProto.AvatarPayload> pictures(List<ForumProto.AvatarPayload> sent, String content) throws IOException {
        Map<Integer, ForumProto.AvatarPayload> byIndex = new HashMap<>();
        for (ForumProto.AvatarPayload a : sent) byIndex.put(a.getId() != 0 ? a.getId() : a.getUin(), a);
        List<ForumProto.AvatarPayload> kept = new ArrayList<>();
        for (Matcher m = Pattern.compile("<image(\\d+)>").matcher(content); m.find(); ) {
            ForumProto.AvatarPayload a = stored(byIndex.remove(Integer.parseInt(m.group(1))));
            if (a != null) kept.add(a);
        }
        return kept;
    }

    /**
     * A picture as kept: one sent with its bytes is stored as a file and named by its URL (id: its
     * index, which the app sends as uin); one sent by URL stays as it is; null for neither.
     */
    private ForumProto.AvatarPayload stored(ForumProto.AvatarPayload a) throws IOException {
        if (a == null || a.getContent().isEmpty()) return a == null || a.getUrl().isEmpty() ? null : a;
        String name = "forum_" + ++lastFile + (a.getFileType() == ForumProto.FileType.FT_PNG ? ".png" : ".jpg");
        Files.write(new File(c.dir, name).toPath(), a.getContent().toByteArray());
        String url = c.url(name);
        return a.toBuilder().clearContent().clearData().setId(a.getId() != 0 ? a.getId() : a.getUin()).clearUin()
                .setSize(a.getContent().size()).setFileSize(a.getContent().size())
                .setUrl(url).setImageUrl(url).setThumbUrl(url).setThumbnailUrl(url).setDownloadUrl(url).build();
    }

    /** The uploaded video as kept: its URL as sent; its thumbnail bytes (a JPEG) stored as a file that image_url and thumb_url name. */
    private ForumProto.AvatarPayload video(ForumProto.AvatarPayload a) throws IOException {
        String thumb = "";
        if (!a.getThumbnail().isEmpty()) {
            String name = "forum_" + ++lastFile + ".jpg";
            Files.write(new File(c.dir, name).toPath(), a.getThumbnail().toByteArray());
            thumb = c.url(name);
        }
        return a.toBuilder().clearThumbnail().setImageUrl(thumb).setThumbUrl(thumb).setThumbnailUrl(thumb).build();
    }

    /** Times only go forward, one second at least between two writes, so the views' order by time is exact. */
    private int tick() {
        return lastTime = Math.max((int) Endpoint.now(), lastTime + 1);
    }

    private static ForumProto.Response ok(MessageLite m) {
        return ForumProto.Response.newBuilder().setResult(0).setData(m.toByteString()).setBody(m.toByteString()).build();
    }

    private static ForumProto.Response result(int code) {
        return ForumProto.Response.newBuilder().setResult(code).build();
    }
}

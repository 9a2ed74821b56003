// Stand-in backend server: danmu (bullet comments), envelope request 1051 (DanmuSendTask:
// DanmuPacket{type 3, send_request{header, message NotificationInfo}}). A room is a game (its id).
// The server keeps each room's danmu (text, colour, type, font size, the danmu replied to, pictures
// stored as files it serves) with its sender and time, and answers DanmuPacket{result, response{message
// as kept, with its id and time}}. Sending needs the user's session (Accounts.key): without it the
// envelope's result is 1002. The packet's result: 0 sent; 1002 the sender's last danmu in that room
// sent again (same text and pictures within 10 seconds), answered with the one kept and not stored
// twice; 1 an unknown room or a danmu with neither text nor picture; 1003 a reply to a danmu the room
// does not have.
package com.xmodlite.server;

import com.proto.model.ForumProto;
import com.proto.model.RequestProto;
import com.protocol.forum.ForumMessage;
import com.protocol.message.DanmuProto;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Danmus {

    static final int BAD = 1, EXPIRED = 1002, RESENT = 1002, GONE = 1003;
    private static final int RESEND_SECONDS = 10;

    private final Catalog c;
    private final Accounts accounts;
    private final Map<Integer, List<ForumMessage.NotificationInfo>> rooms = new HashMap<>();
    private int lastId, lastFile;

    Danmus(Catalog c, Accounts accounts) {
        this.c = c;
        this.accounts = accounts;
    }

    synchronized ForumProto.Response answer(RequestProto.Request req) throws IOException {
        RequestProto.RequestHeader h = req.getHeader();
        String key = accounts.key(h.getUin());
        if (h.getUin() == 0 || key == null || !key.equals(h.getLoginKey())) {
            return ForumProto.Response.newBuilder().setResult(EXPIRED).build();
        }
        DanmuProto.DanmuPacket q = DanmuProto.DanmuPacket.parseFrom(req.getData());
        ForumMessage.NotificationInfo m = q.getSendRequest().getMessage();
        DanmuProto.DanmuPacket.Builder r = DanmuProto.DanmuPacket.newBuilder().setVersion(q.getVersion()).setType(q.getType());
        if (c.find("game", m.getRoomId()) == null || m.getText().trim().isEmpty() && m.getImagesCount() == 0) {
            return ok(r.setResult(BAD));
        }
        List<ForumMessage.NotificationInfo> room = rooms.computeIfAbsent(m.getRoomId(), x -> new ArrayList<>());
        if (m.getExtra().getReplyId() != 0 && find(room, m.getExtra().getReplyId()) == null) {
            return ok(r.setResult(GONE));
        }
        long now = Endpoint.now();
        for (int i = room.size() - 1; i >= 0; i--) {
            ForumMessage.NotificationInfo last = room.get(i);
            if (last.getUser().getUin() != h.getUin()) continue;
            if (now - last.getTime() <= RESEND_SECONDS && last.getText().equals(m.getText()) && md5s(last).equals(md5s(m))) {
                return ok(r.setResult(RESENT).setResponse(DanmuProto.SendResponse.newBuilder().setMessage(last)));
            }
            break;
        }
        ForumMessage.NotificationInfo.Builder kept = m.toBuilder().setId(++lastId).setTime((int) now).clearImages()
                .setUser(ForumProto.UserInfo.newBuilder().setUin(h.getUin()).setUid(h.getUin()).setNickname(accounts.nickname(h.getUin())));
        for (ForumProto.AvatarPayload a : m.getImagesList()) kept.addImages(stored(a));
        room.add(kept.build());
        return ok(r.setResult(0).setResponse(DanmuProto.SendResponse.newBuilder().setMessage(kept)));
    }

    private static ForumMessage.NotificationInfo find(List<ForumMessage.NotificationInfo> room, int id) {
        for (ForumMessage.NotificationInfo d : room) if (d.getId() == id) return d;
        return null;
    }

    private static List<String> md5s(ForumMessage.NotificationInfo d) {
        List<String> l = new ArrayList<>();
        for (ForumProto.AvatarPayload a : d.getImagesList()) l.add(a.getMd5());
        return l;
    }

    /** A picture sent with its bytes is stored as a file and named by its URL; the bytes are not kept in the danmu. */
    private ForumProto.AvatarPayload stored(ForumProto.AvatarPayload a) throws IOException {
        if (a.getData().isEmpty()) return a;
        String name = "danmu_" + ++lastFile + (a.getFileType() == ForumProto.FileType.FT_PNG ? ".png" : ".jpg");
        Files.write(new File(c.dir, name).toPath(), a.getData().toByteArray());
        String url = c.url(name);
        return a.toBuilder().clearData().clearFilePath().clearLocalPath().setSize(a.getData().size())
                .setUrl(url).setImageUrl(url).setThumbUrl(url).build();
    }

    private static ForumProto.Response ok(DanmuProto.DanmuPacket.Builder p) {
        return ForumProto.Response.newBuilder().setResult(0).setData(p.build().toByteString()).setBody(p.build().toByteString()).build();
    }
}

// Stand-in backend server: requests in the RequestProto.Request envelope, routed by request_id
// whatever the path: 1201 a game's forum group (SpeedInfo), 1602 activity center, 1618 push tags,
// 2001 upload token (see Uploads), 3001 login (see Accounts). The reply is ForumProto.Response{result 0, data = body = inner
// reply}, result 1 for a game the server does not know; anything else is 404.
package com.xmodlite.server;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.proto.data.ActivityProto;
import com.proto.model.AccountProto;
import com.proto.model.ForumProto;
import com.proto.model.PluginProto;
import com.proto.model.RequestProto;
import com.proto.model.UploadProto;
import com.proto.msg.push.PushMessage;
import com.proto.msg.push.Tag;
import com.proto.msg.push.TagRequest;
import com.proto.msg.push.TagResponse;
import com.protocol.forum.ForumMessage;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

final class EnvelopeHandler extends Endpoint {

    private final Uploads uploads;
    private final Accounts accounts;

    EnvelopeHandler(Catalog c, Uploads uploads, Accounts accounts) {
        super(c);
        this.uploads = uploads;
        this.accounts = accounts;
    }

    @Override
    void serve(HttpExchange x, byte[] body) throws IOException {
        RequestProto.Request req;
        try {
            req = RequestProto.Request.parseFrom(body);
        } catch (InvalidProtocolBufferException e) {
            req = RequestProto.Request.getDefaultInstance();
        }
        ByteString inner;
        switch (req.getHeader().getRequestId()) {
            case 1201:
                Catalog.Rec game = c.gameByPackage(ForumMessage.SpeedInfo.parseFrom(req.getData()).getPackageName());
                if (game == null) {
                    proto(x, ForumProto.Response.newBuilder().setResult(1).build());
                    return;
                }
                inner = ForumMessage.SpeedInfo.newBuilder().setGameId(game.id).setGameName(game.s("name"))
                        .setPackageName(game.s("package")).build().toByteString();
                break;
            case 3001:
                AccountProto.LoginResponse user = accounts.login(AccountProto.LoginRequest.parseFrom(req.getData()));
                if (user == null) {
                    proto(x, ForumProto.Response.newBuilder().setResult(1).build());
                    return;
                }
                inner = user.toByteString();
                break;
            case 1602:
                inner = activities(ActivityProto.ActivityGetData.parseFrom(req.getData())).toByteString();
                break;
            case 1618:
                inner = pushTags(PushMessage.parseFrom(req.getData())).toByteString();
                break;
            case 2001:
                inner = uploads.token(UploadProto.UploadMessage.parseFrom(req.getData())).toByteString();
                break;
            default:
                text(x, 404, "no such endpoint: " + x.getRequestURI().getPath());
                return;
        }
        proto(x, ForumProto.Response.newBuilder().setResult(0).setData(inner).setBody(inner).build());
    }

    /**
     * The activities changed since the request's last_time: current ones in full, deleted or ended
     * ones as type 0 (delete). last_time comes back as now.
     */
    private ActivityProto.ActivityGetData activities(ActivityProto.ActivityGetData q) {
        long last = q.getRequest().getLastTime(), now = now();
        ActivityProto.ActivityData.Builder d = ActivityProto.ActivityData.newBuilder().setLastTime((int) now);
        for (Catalog.Rec a : c.all("activity")) {
            long end = c.time(a, "end", Long.MAX_VALUE);
            boolean gone = a.i("deleted") == 1 || end <= now;
            long changed = Math.max(c.started, gone && end <= now ? end : 0);
            if (changed > last) d.addActivity(c.activity(a, gone));
        }
        return ActivityProto.ActivityGetData.newBuilder().setCode(0).setType(q.getType()).setResult(0).setActivityData(d).build();
    }

    /** Tags from the reported packages: game_<pkg> per known game, mod_<pkg> where a mod fits, channel and user kind. */
    private PushMessage pushTags(PushMessage q) {
        TagRequest t = q.getTagRequest();
        Set<String> tags = new TreeSet<>();
        for (PluginProto.PluginPackageItem p : t.getPackagesList()) {
            Catalog.Rec game = c.gameByPackage(p.getNativePackage().getPackageName());
            if (game == null) continue;
            tags.add("game_" + game.s("package"));
            if (c.modFor(game, p.getNativePackage().getVersion()) != null) tags.add("mod_" + game.s("package"));
        }
        if (!t.getChannelId().isEmpty()) tags.add("channel_" + t.getChannelId());
        tags.add(t.getUserId() != 0 ? "user" : "guest");
        TagResponse.Builder r = TagResponse.newBuilder().setInterval(Integer.parseInt(c.settings.getOrDefault("push.interval", "86400")));
        for (String name : tags) r.addTag(Tag.newBuilder().setName(name));
        return PushMessage.newBuilder().setCommand(q.getCommand()).setSequence(q.getSequence()).setResult(0).setTagResponse(r).build();
    }
}

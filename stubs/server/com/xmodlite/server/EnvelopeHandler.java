// Stand-in backend server: requests in the RequestProto.Request envelope, routed by request_id
// whatever the path: 1051 danmu (see Danmus), 1201-1216 the forums (see Forums), 1301-1304 the notices (see Notices),
// 1602 activity center, 1618 push tags,
// 2001 upload token and 1608 pictures (see Uploads), 3001 login and 3002-3005 the account (see Accounts). The reply is ForumProto.Response{result 0, data = body = inner
// reply}, result 1 for a game the server does not know (the forums' codes: see Forums); anything else is 404.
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
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

final class EnvelopeHandler extends Endpoint {

    private final Uploads uploads;
    private final Accounts accounts;
    private final Forums forums;
    private final Danmus danmus;

    EnvelopeHandler(Catalog c, Uploads uploads, Accounts accounts) {
        super(c);
        this.uploads = uploads;
        this.accounts = accounts;
        this.forums = new Forums(c, accounts);
        this.danmus = new Danmus(c, accounts);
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
            case 1201: case 1202: case 1203: case 1204: case 1205: case 1206:
            case 1207: case 1208: case 1209: case 1210: case 1211: case 1212: case 1213: case 1214:
            case 1215: case 1216: case 1303: case 1304:
                proto(x, forums.answer(req));
                return;
            case 1301:
            case 1302:
                proto(x, forums.notices.answer(req));
                return;
            case 1051:
                proto(x, danmus.answer(req));
                return;
            case 1608:
                inner = uploads.images(UploadProto.UploadMessage.parseFrom(req.getData())).toByteString();
                break;
            case 3001:
                AccountProto.LoginResponse user = accounts.login(AccountProto.LoginRequest.parseFrom(req.getData()));
                if (user == null) {
                    proto(x, ForumProto.Response.newBuilder().setResult(1).build());
                    return;
                }
                inner = user.toByteString();
                break;
            case 3002:
            case 3003:
            case 3004:
            case 3005:
                try {
                    inner = accounts.serve(req);
                } catch (Accounts.Refused e) {
                    proto(x, ForumProto.Response.newBuilder().setResult(e.code).build());
                    return;
                }
                break;
            case 1602:
                inner = activities(ActivityProto.ActivityGetData.parseFrom(req.getData())).toByteString();
                break;
            case 1618:
                inner = pushTags(PushMessage.parseFrom(req.getData())).toByteString();
                break;
            case 2001:
                // Only a logged-in user gets a token; any other answers 1002 (login expired).
                if (req.getHeader().getUin() == 0 || !req.getHeader().getLoginKey().equals(accounts.key(req.getHeader().getUin()))) {
                    proto(x, ForumProto.Response.newBuilder().setResult(1002).build());
                    return;
                }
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

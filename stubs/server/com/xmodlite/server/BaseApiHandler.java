// Stand-in backend server: BaseAPI.php, BaseProto.Request frames with command 1001 both ways.
// Envelope type 5 is feedback (text in channel, contact in imsi): stored, answered with result 0,
// or 1 when the text is empty. Any other type is the client-update check: the reply body is the
// update's AvatarPayload (name = version, url, size, md5, type = update control) when the reported
// version_name is older than the seed's, else an empty AvatarPayload.
package com.xmodlite.server;

import com.google.protobuf.ByteString;
import com.proto.messages.BaseProto;
import com.proto.messages.ClientProto;
import com.proto.model.ForumProto;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class BaseApiHandler extends Endpoint {

    final List<ClientProto.ClientInfo> feedback = Collections.synchronizedList(new ArrayList<>());

    BaseApiHandler(Catalog c) {
        super(c);
    }

    @Override
    void serve(HttpExchange x, byte[] body) throws IOException {
        BaseProto.Request req = BaseProto.Request.parseFrom(body);
        if (req.getHeader().getCommand() != 1001) throw new IllegalArgumentException("unknown command " + req.getHeader().getCommand());
        ClientProto.Envelope env = ClientProto.Envelope.parseFrom(req.getBody());
        ClientProto.ClientInfo info = env.getClientInfo();
        ByteString reply;
        if (env.getType() == 5) {
            boolean ok = !info.getChannel().trim().isEmpty();
            if (ok) feedback.add(info);
            reply = ClientProto.Envelope.newBuilder().setCode(0).setType(5).setResult(ok ? 0 : 1).build().toByteString();
        } else {
            Catalog.Rec app = c.all("client").get(0);
            boolean ours = info.getPackageName().isEmpty() || info.getPackageName().equals(app.s("package"));
            boolean older = Catalog.compareVersions(info.getVersionName(), app.s("version")) < 0;
            reply = (ours && older ? c.file(app).toBuilder().setName(app.s("version"))
                    .setType(Integer.parseInt(c.settings.getOrDefault("client.control", "0"))).build()
                    : ForumProto.AvatarPayload.getDefaultInstance()).toByteString();
        }
        proto(x, BaseProto.Request.newBuilder().setVersion(req.getVersion())
                .setHeader(BaseProto.Header.newBuilder().setCommand(1001).setRequestType(ForumProto.RequestType.RT_User))
                .setBody(reply).build());
    }
}

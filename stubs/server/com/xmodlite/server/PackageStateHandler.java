// Stand-in backend server: packagestatev2.php. For each installed app the app reports, a game the
// server knows comes back as SoftData with the newest mod that fits the reported game version, a
// tool as its SoftData.
package com.xmodlite.server;

import com.proto.model.GameProto;
import com.proto.model.PluginProto;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

final class PackageStateHandler extends Endpoint {

    PackageStateHandler(Catalog c) {
        super(c);
    }

    @Override
    void serve(HttpExchange x, byte[] body) throws IOException {
        PluginProto.PackageStateRequest req = PluginProto.PackageStateRequest.parseFrom(body);
        GameProto.PackageStateResponse.Builder r = GameProto.PackageStateResponse.newBuilder();
        for (PluginProto.PluginPackageItem item : req.getItemsList()) {
            Catalog.Rec game = c.gameByPackage(item.getNativePackage().getPackageName());
            if (game == null) game = tool(item.getNativePackage().getPackageName());
            if (game != null) r.addPackage(c.soft(game, c.modFor(game, item.getNativePackage().getVersion())));
        }
        proto(x, r.build());
    }

    private Catalog.Rec tool(String pkg) {
        for (Catalog.Rec t : c.all("tool")) if (t.s("package").equals(pkg)) return t;
        return null;
    }
}

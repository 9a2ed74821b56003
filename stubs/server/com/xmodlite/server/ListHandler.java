// Stand-in backend server: the list endpoints. datalist.php pages the mods (newest version of each,
// newest first); xxdatalist.php gives banners (type 1) or tools (type 2); searchassist.php gives the
// version history of one mod (assist_type = the mod's uid).
package com.xmodlite.server;

import com.google.protobuf.CodedInputStream;
import com.proto.model.GameProto;
import com.proto.model.PluginProto;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class ListHandler extends Endpoint {

    ListHandler(Catalog c) {
        super(c);
    }

    @Override
    void serve(HttpExchange x, byte[] body) throws IOException {
        String path = x.getRequestURI().getPath();
        if (path.endsWith("/searchassist.php")) {
            int uid = PluginProto.PluginRequest.parseFrom(body).getAssistType();
            List<Catalog.Rec> versions = new ArrayList<>();
            for (Catalog.Rec m : c.all("mod")) if (m.i("uid") == uid) versions.add(m);
            versions.sort((a, b) -> Catalog.compareVersions(b.s("version"), a.s("version")));
            PluginProto.PluginResponse.Builder r = PluginProto.PluginResponse.newBuilder();
            for (Catalog.Rec m : versions) r.addResult(c.plugin(m));
            proto(x, r.build());
        } else if (path.endsWith("/xxdatalist.php")) {
            // GameRequest.banner_type and DataListRequest.data_type are both field 3; the replies
            // (GameListResponse, DataListResponse) are both "repeated SoftData data = 1".
            int type = GameProto.DataListRequest.parseFrom(body).getDataTypeValue();
            GameProto.DataListResponse.Builder r = GameProto.DataListResponse.newBuilder();
            if (type == GameProto.BannerType.XXDT_Banner_VALUE) {
                for (Catalog.Rec b : c.all("banner")) if (c.active(b, now())) r.addData(banner(b));
            } else if (type == GameProto.DataType.XXDT_ToolBox_VALUE) {
                for (Catalog.Rec t : c.all("tool")) r.addData(c.soft(t, null));
            } else {
                throw new IllegalArgumentException("unknown data type " + type);
            }
            proto(x, r.build());
        } else {
            int[] range = range(body);
            List<Catalog.Rec> mods = c.latestMods();
            GameProto.SoftListResponse.Builder r = GameProto.SoftListResponse.newBuilder();
            for (int i = Math.max(range[0], 1); i <= Math.min(range[1], mods.size()); i++) {
                Catalog.Rec m = mods.get(i - 1);
                r.addSoftData(c.soft(c.find("game", m.i("game")), m));
            }
            proto(x, r.build());
        }
    }

    /** A banner: its picture first, the game's icon second, its title as content. */
    private GameProto.SoftData banner(Catalog.Rec b) {
        Catalog.Rec game = c.find("game", b.i("game"));
        return c.soft(game, c.find("mod", b.i("mod"))).toBuilder().setContent(b.s("title"))
                .setPrimaryInfo(GameProto.DisplayInfo.newBuilder().addIcon(c.icon(b)))
                .setSecondaryInfo(GameProto.DisplayInfo.newBuilder().addIcon(c.icon(game))).build();
    }

    /**
     * The 1-based inclusive item range of a datalist.php request (fields 3 and 4 beside header 1 and
     * user info 2); a start of 0 counts as 1, so (0,20) and (21,40) are the first two pages.
     */
    private static int[] range(byte[] body) throws IOException {
        int[] r = {0, 20};
        CodedInputStream in = CodedInputStream.newInstance(body);
        for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
            int field = tag >>> 3;
            if ((field == 3 || field == 4) && (tag & 7) == 0) r[field - 3] = in.readInt32();
            else in.skipField(tag);
        }
        return r;
    }
}

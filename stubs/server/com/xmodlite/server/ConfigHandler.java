// Stand-in backend server: the app's remote settings. a_control_d.php?pt=..&cid=..&lt=.. answers
// the ad-control JSON ({key:{control,placementID,AppKey,frequency}}, a placement limited to other
// channels is off, plus XM_AD_Controll{channelID,updateInterval}); splashlist.php answers
// SplashResponse with the splashes running now, each valid for the rest of its time; xxconfig.php
// answers the promotions running now as JSON {"items":[{id,title,icon,link,types}]}, a promotion of a
// game linking to the game's page.
package com.xmodlite.server;

import com.proto.msg.SplashProto;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Arrays;

final class ConfigHandler extends Endpoint {

    ConfigHandler(Catalog c) {
        super(c);
    }

    @Override
    void serve(HttpExchange x, byte[] body) throws IOException {
        if (x.getRequestURI().getPath().endsWith("/a_control_d.php")) {
            String cid = form(x.getRequestURI().getRawQuery()).getOrDefault("cid", "");
            StringBuilder json = new StringBuilder("{");
            for (Catalog.Rec a : c.all("ad")) {
                boolean channel = a.s("channels").isEmpty() || Arrays.asList(a.s("channels").split(",")).contains(cid);
                json.append('"').append(a.name).append("\":{\"control\":\"").append(channel ? a.i("control") : 0).append('"');
                for (String k : new String[] {"placementID", "AppKey", "frequency"}) {
                    if (!a.s(k).isEmpty()) json.append(",\"").append(k).append("\":\"").append(a.s(k)).append('"');
                }
                json.append("},");
            }
            json.append("\"XM_AD_Controll\":{\"channelID\":\"").append(cid).append("\",\"updateInterval\":\"")
                    .append(c.settings.getOrDefault("ads.updateInterval", "0")).append("\"}}");
            text(x, 200, json.toString());
            return;
        }
        long now = now();
        if (x.getRequestURI().getPath().endsWith("/xxconfig.php")) {
            StringBuilder json = new StringBuilder("{\"items\":[");
            for (Catalog.Rec p : c.all("promo")) {
                if (!c.active(p, now)) continue;
                Catalog.Rec game = c.find("game", p.i("game"));
                String link = game != null ? c.url("page_game_" + game.name + ".html") : p.s("url");
                json.append(json.length() > 10 ? "," : "").append("{\"id\":\"").append(p.name).append("\",\"title\":\"").append(p.s("title"))
                        .append("\",\"icon\":\"").append(c.icon(p).getUrl()).append("\",\"link\":\"").append(link)
                        .append("\",\"types\":\"").append(p.s("types")).append("\"}");
            }
            text(x, 200, json.append("]}").toString());
            return;
        }
        SplashProto.SplashResponse.Builder r = SplashProto.SplashResponse.newBuilder()
                .setInterval(Long.parseLong(c.settings.getOrDefault("splash.interval", "3600")));
        for (Catalog.Rec s : c.all("splash")) {
            if (!c.active(s, now)) continue;
            Catalog.Rec game = c.find("game", s.i("game"));
            SplashProto.SplashScreen.Builder b = SplashProto.SplashScreen.newBuilder().setId(s.name).setAdId("splash_" + s.name)
                    .setName(s.s("name")).setPicture(c.icon(s)).setShowSeconds(s.i("showSeconds")).setSkipFlag(s.i("skip"))
                    .setMaxShowCount(s.i("maxShow")).setValidSeconds(c.time(s, "end", now + 86400) - now);
            if (game != null) b.setJumpType(1).setPkgName(game.s("package")).setAppName(game.s("name"));
            else b.setUrl(s.s("url"));
            r.addSplash(b);
        }
        proto(x, r.build());
    }
}

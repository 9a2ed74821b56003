// Stand-in backend server: appevent.php, the app's own event reports (AppEventSender). Takes
// code (required), label and any other fields from the query or a form body, keeps them, and
// answers {"result":0,"count":<reports of that code so far>}.
package com.xmodlite.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class EventHandler extends Endpoint {

    final List<Map<String, String>> events = new ArrayList<>();

    EventHandler(Catalog c) {
        super(c);
    }

    @Override
    void serve(HttpExchange x, byte[] body) throws IOException {
        Map<String, String> e = form(x.getRequestURI().getRawQuery());
        e.putAll(form(new String(body, StandardCharsets.UTF_8)));
        String code = String.valueOf(Integer.parseInt(e.getOrDefault("code", "")));
        int count = 0;
        synchronized (events) {
            events.add(e);
            for (Map<String, String> each : events) if (code.equals(each.get("code"))) count++;
        }
        text(x, 200, "{\"result\":0,\"count\":" + count + "}");
    }
}

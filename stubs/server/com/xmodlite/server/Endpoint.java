// Stand-in backend server: the common part of every handler (reading the body, replying,
// query and form parsing). A malformed request gets 400, an unknown one 404.
package com.xmodlite.server;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

abstract class Endpoint implements HttpHandler {

    final Catalog c;

    Endpoint(Catalog c) {
        this.c = c;
    }

    abstract void serve(HttpExchange x, byte[] body) throws IOException;

    @Override
    public final void handle(HttpExchange x) throws IOException {
        try {
            serve(x, x.getRequestBody().readAllBytes());
        } catch (InvalidProtocolBufferException | IllegalArgumentException e) {
            text(x, 400, "bad request: " + e.getMessage());
        } finally {
            x.close();
        }
    }

    static void send(HttpExchange x, int code, String type, byte[] data) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) x.getResponseBody().write(data);
    }

    static void proto(HttpExchange x, MessageLite m) throws IOException {
        send(x, 200, "application/x-protobuf", m.toByteArray());
    }

    static void text(HttpExchange x, int code, String s) throws IOException {
        send(x, code, s.startsWith("{") ? "application/json" : "text/plain", s.getBytes(StandardCharsets.UTF_8));
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Decodes a query string or form body: a=1&b=x%20y. */
    static Map<String, String> form(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q == null) return m;
        for (String kv : q.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}

// Stand-in backend server: uploads. Request 2001 (UploadMessage{params{file, key, ...}}) issues a
// one-time token for the key; POST /upload?token=..&key=.. with the file as body (what the cloud
// storage stand-in sends) checks the token, key and size, stores the file and serves it under
// /files/up_<key>. A key already uploaded comes back with is_exist 1.
package com.xmodlite.server;

import com.proto.model.UploadProto;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class Uploads extends Endpoint {

    private final Map<String, UploadProto.UploadParams> tokens = new ConcurrentHashMap<>();

    Uploads(Catalog c) {
        super(c);
    }

    /** Code 0 with a token, or code 1 when the request names no key. */
    UploadProto.UploadMessage token(UploadProto.UploadMessage q) {
        UploadProto.UploadParams p = q.getParams();
        if (p.getKey().isEmpty()) return UploadProto.UploadMessage.newBuilder().setType(q.getType()).setCode(1).build();
        String token = UUID.randomUUID().toString();
        tokens.put(token, p);
        File f = file(p.getKey());
        return UploadProto.UploadMessage.newBuilder().setType(q.getType()).setCode(0)
                .setToken(UploadProto.TokenResponse.newBuilder().setToken(token).setShareUrl(c.url(f.getName()))
                        .setIsExist(f.isFile() ? 1 : 0)).build();
    }

    @Override
    void serve(HttpExchange x, byte[] body) throws IOException {
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        UploadProto.UploadParams p = tokens.get(q.getOrDefault("token", ""));
        if (p == null || !p.getKey().equals(q.getOrDefault("key", p.getKey()))) {
            text(x, 401, "{\"error\":\"bad token\"}");
            return;
        }
        int size = p.getFile().getSize();
        if (size > 0 && size != body.length) {
            text(x, 400, "{\"error\":\"size " + body.length + ", expected " + size + "\"}");
            return;
        }
        tokens.remove(q.get("token"));
        File f = file(p.getKey());
        Files.write(f.toPath(), body);
        text(x, 200, "{\"key\":\"" + p.getKey() + "\",\"hash\":\"" + Catalog.md5(f) + "\",\"url\":\"" + c.url(f.getName()) + "\"}");
    }

    private File file(String key) {
        return new File(c.dir, "up_" + key.replaceAll("[^A-Za-z0-9._-]", "_"));
    }
}

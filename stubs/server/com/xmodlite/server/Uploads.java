// Stand-in backend server: uploads. Request 2001 (UploadMessage{params{file, key, ...}}) issues a
// one-time token for the file's storage key: the file's name (the recorder sends its md5, the key the
// cloud storage SDK uploads under), else params.key. POST /upload?token=..&key=.. with the file as body
// (what the cloud storage stand-in sends) checks the token, key and size, stores the file and serves
// it under /files/up_<key>; its JSON reply says success. A key already uploaded comes back with
// is_exist 1. Request 1608 stores pictures sent with their bytes under the same names (see images).
package com.xmodlite.server;

import com.proto.model.ForumProto;
import com.proto.model.UploadProto;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
        if (key(p).isEmpty()) return UploadProto.UploadMessage.newBuilder().setType(q.getType()).setCode(1).build();
        String token = UUID.randomUUID().toString();
        tokens.put(token, p);
        File f = file(key(p));
        return UploadProto.UploadMessage.newBuilder().setType(q.getType()).setCode(0)
                .setToken(UploadProto.TokenResponse.newBuilder().setToken(token).setShareUrl(c.url(f.getName()))
                        .setIsExist(f.isFile() ? 1 : 0)).build();
    }

    /**
     * Request 1608 (ImageUploadTask: UploadMessage{body{files}}): each picture sent with its bytes is
     * stored under its key (file_key, else md5) and served as /files/up_<key>; the answer's results
     * name the keys stored. A picture whose bytes do not match its md5, or without bytes and not
     * stored before, is left out. Result 1 when the request holds no picture.
     */
    UploadProto.UploadMessage images(UploadProto.UploadMessage q) throws IOException {
        if (q.getBody().getFilesCount() == 0) return UploadProto.UploadMessage.newBuilder().setType(q.getType()).setResult(1).build();
        UploadProto.UploadBody.Builder b = UploadProto.UploadBody.newBuilder();
        for (ForumProto.AvatarPayload a : q.getBody().getFilesList()) {
            String key = a.getFileKey().isEmpty() ? a.getMd5() : a.getFileKey();
            if (key.isEmpty()) continue;
            File f = file(key);
            byte[] data = a.getData().toByteArray();
            if (data.length > 0) {
                if (!a.getMd5().isEmpty() && !a.getMd5().equalsIgnoreCase(md5(data))) continue;
                Files.write(f.toPath(), data);
            } else if (!f.isFile()) {
                continue;
            }
            b.addResults(UploadProto.UploadResult.newBuilder().setFileKey(key));
        }
        return UploadProto.UploadMessage.newBuilder().setType(q.getType()).setResult(0).setBody(b).build();
    }

    private static String md5(byte[] data) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    @Override
    void serve(HttpExchange x, byte[] body) throws IOException {
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        UploadProto.UploadParams p = tokens.get(q.getOrDefault("token", ""));
        if (p == null || !key(p).equals(q.getOrDefault("key", key(p)))) {
            text(x, 401, "{\"error\":\"bad token\"}");
            return;
        }
        int size = p.getFile().getSize();
        if (size > 0 && size != body.length) {
            text(x, 400, "{\"error\":\"size " + body.length + ", expected " + size + "\"}");
            return;
        }
        tokens.remove(q.get("token"));
        File f = file(key(p));
        Files.write(f.toPath(), body);
        text(x, 200, "{\"success\":true,\"key\":\"" + key(p) + "\",\"hash\":\"" + Catalog.md5(f) + "\",\"url\":\"" + c.url(f.getName()) + "\"}");
    }

    private static String key(UploadProto.UploadParams p) {
        return p.getFile().getName().isEmpty() ? p.getKey() : p.getFile().getName();
    }

    private File file(String key) {
        return new File(c.dir, "up_" + key.replaceAll("[^A-Za-z0-9._-]", "_"));
    }
}

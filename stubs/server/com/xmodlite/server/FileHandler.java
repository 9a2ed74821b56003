// Stand-in backend server: GET /files/<name>, the files the server built or received (apks, mod
// zips, icons, pages, uploads), with HTTP Range (one range; the end is clamped to the file).
// A download from byte 0 counts toward the item's download count.
package com.xmodlite.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

final class FileHandler extends Endpoint {

    FileHandler(Catalog c) {
        super(c);
    }

    @Override
    void serve(HttpExchange x, byte[] body) throws IOException {
        String name = x.getRequestURI().getPath().substring("/files/".length());
        File f = new File(c.dir, name);
        if (name.contains("/") || name.startsWith(".") || !f.isFile()) {
            text(x, 404, "no such file: " + name);
            return;
        }
        long len = f.length(), start = 0, end = len - 1;
        int code = 200;
        String range = x.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split(",")[0].trim().split("-", 2);
            if (se[0].isEmpty()) {
                start = Math.max(0, len - Long.parseLong(se[1]));
            } else {
                start = Long.parseLong(se[0]);
                if (!se[1].isEmpty()) end = Math.min(end, Long.parseLong(se[1]));
            }
            if (start >= len || start > end) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + len);
                text(x, 416, "range not satisfiable");
                return;
            }
            code = 206;
            x.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
        }
        if (start == 0) c.countDownload(name);
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        x.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : name.endsWith(".zip") ? "application/zip"
                : "application/octet-stream");
        long n = end - start + 1;
        x.sendResponseHeaders(code, n == 0 ? -1 : n);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = x.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[8192];
            for (int k; n > 0 && (k = in.read(buf, 0, (int) Math.min(buf.length, n))) > 0; n -= k) out.write(buf, 0, k);
        }
    }
}

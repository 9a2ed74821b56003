// Stand-in for the cloud storage SDK: the obfuscated UploadManager. put (a) sends the file on a thread
// of its own to the stand-in server, POST <server>/upload?token=..&key=.. with the file as the body,
// where <server> is the system property xmod.server (else the service's upload host). Between chunks
// it asks the cancellation signal and reports progress; progress and the completion reach their
// handlers on the main thread, as the SDK delivers them.
package com.g.a.c;

import android.os.Handler;
import android.os.Looper;

import com.g.a.b.k;
import com.g.a.c.a.a_2;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class h {
    private static final String UPLOAD_HOST = "http://upload.qiniu.com";

    /**
     * The recorder is ignored here, whereas the SDK keeps resumable-upload state in it; this class
     * sends every file in one request.
     */
    public h(a_2 recorder) {
    }

    public void a(final String filePath, final String key, final String token, final f complete, final i options) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                upload(filePath, key, token, complete, options);
            }
        }, "UploadManager");
        thread.setDaemon(true);
        thread.start();
    }

    private void upload(String filePath, final String key, String token, f complete, i options) {
        File file = new File(filePath);
        HttpURLConnection connection = null;
        try {
            String server = System.getProperty("xmod.server");
            if (server == null || server.isEmpty()) server = UPLOAD_HOST;
            // The SDK posts a multipart form to the upload host; this class posts the raw file to
            // /upload, with the token and key in the query.
            URL url = new URL(server.replaceAll("/+$", "") + "/upload?token=" + URLEncoder.encode(token, "UTF-8")
                    + "&key=" + URLEncoder.encode(key, "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            long total = file.length();
            connection.setFixedLengthStreamingMode(total);
            long sent = 0;
            try (InputStream in = new FileInputStream(file)) {
                OutputStream out = connection.getOutputStream();
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    if (options != null && options.cancellationSignal != null && options.cancellationSignal.a()) {
                        // The request is dropped unfinished; the server stores nothing.
                        connection.disconnect();
                        finish(complete, key, new k(-2, "cancelled by user"), null);
                        return;
                    }
                    out.write(buf, 0, n);
                    sent += n;
                    if (options != null && options.progressHandler != null) {
                        final double percent = (double) sent / total;
                        final g progress = options.progressHandler;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                progress.a(key, percent);
                            }
                        });
                    }
                }
                out.close();
            }
            int status = connection.getResponseCode();
            String body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (status == 200) {
                finish(complete, key, new k(status, null), new JSONObject(body));
            } else {
                finish(complete, key, new k(status, body), null);
            }
        } catch (IOException | JSONException e) {
            finish(complete, key, new k(-1, e.toString()), null);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = stream.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    private static void finish(final f complete, final String key, final k info, final JSONObject response) {
        if (complete == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                complete.a(key, info, response);
            }
        });
    }
}

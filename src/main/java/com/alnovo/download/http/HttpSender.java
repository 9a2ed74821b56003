package com.alnoVo.download.http;

import com.alnoVo.DanMuKu.model.ApiResponse;
import com.garrofen.utils.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts binary protobuf requests on the calling thread, to the URL that HttpClient2.rewrite gives.
 */
public class HttpSender {

    /** The reply bytes, or null when the server cannot be reached or does not answer 200. */
    public static byte[] post(String url, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(HttpClient2.rewrite(url)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-protobuf");
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.error("HttpSender", url + " answered " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            return reply.toByteArray();
        } catch (IOException e) {
            Logger.error("HttpSender", url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The reply wrapped: on failure the body is null, the result and the event code are -1. */
    public static ApiResponse postForResponse(String url, byte[] body) {
        return new ApiResponse(post(url, body));
    }

    public static ApiResponse postSync(String url, byte[] body) {
        return postForResponse(url, body);
    }
}

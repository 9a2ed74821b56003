package com.alnoVo.download.http;

/**
 * Posts binary protobuf requests on a background thread. The callback runs on that thread and
 * gets the reply bytes, or null when the request failed.
 */
public class HttpClient2 {

    /**
     * The URL a request really goes to. Unless the system property xmod.server is set (for
     * example http://127.0.0.1:8765) it is url itself; then that server replaces url's scheme and
     * host, and the path and query are kept: http://api.example/a.php?x=1 goes to
     * http://127.0.0.1:8765/a.php?x=1.
     */
    public static String rewrite(String url) {
        String server = System.getProperty("xmod.server");
        if (url == null || server == null || server.isEmpty()) {
            return url;
        }
        int start = url.indexOf("://");
        int end = start < 0 ? 0 : start + 3;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        return server.replaceAll("/+$", "") + url.substring(end);
    }

    public static void post(final String url, final byte[] body, final RequestCallback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] reply = HttpSender.post(url, body);
                if (callback != null) {
                    callback.onResponse(reply);
                }
            }
        }, "HttpClient2");
        thread.setDaemon(true);
        thread.start();
    }

    public static void request(String url, byte[] body, RequestCallback callback) {
        post(url, body, callback);
    }

    public static void postAsync(String url, byte[] body, RequestCallback callback) {
        post(url, body, callback);
    }
}

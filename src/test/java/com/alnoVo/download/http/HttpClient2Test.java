package com.alnoVo.download.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpClient2Test {
    private final byte[][] reply = new byte[1][];
    private final CountDownLatch answered = new CountDownLatch(1);
    private final RequestCallback callback = new RequestCallback() {
        @Override
        public void onResponse(byte[] data) {
            reply[0] = data;
            answered.countDown();
        }
    };

    @After
    public void clearServer() {
        System.clearProperty("xmod.server");
    }

    private HttpServer startServer(final String[] seen) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) body.write(b);
            seen[0] = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body;
            byte[] answer = "reply".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.setProperty("xmod.server", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    @Test
    public void postReachesTheServerAndTheReplyComesBack() throws Exception {
        String[] seen = new String[1];
        HttpServer server = startServer(seen);
        try {
            HttpClient2.post("http://api.appcenter.example/xxdatalist.php?p=1", "request".getBytes(), callback);
            assertTrue(answered.await(10, TimeUnit.SECONDS));
            assertEquals("POST /xxdatalist.php?p=1 request", seen[0]);
            assertArrayEquals("reply".getBytes(), reply[0]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aServerThatIsDownGivesNull() throws Exception {
        startServer(new String[1]).stop(0);
        HttpClient2.request("http://api.appcenter.example/xxdatalist.php", "request".getBytes(), callback);
        assertTrue(answered.await(20, TimeUnit.SECONDS));
        assertNull(reply[0]);
        assertEquals(-1, HttpSender.postForResponse("http://api.appcenter.example/x.php", new byte[1]).getEvent().getCode());
    }
}

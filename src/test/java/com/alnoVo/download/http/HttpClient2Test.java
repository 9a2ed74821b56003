/*
 * Sends requests through HttpClient2, whose callback receives the reply bytes or null, and through
 * HttpSender. The xmod.server property decides where requests actually go, whatever host their URL
 * names. The callback stores the reply in a one-element array and then counts down a latch, so
 * each test waits up to a timeout for the asynchronous answer. Each test changes the property, and
 * restoreServer() puts back the value it held before.
 */
package com.alnoVo.download.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.proto.model.GameProto;
import com.xmodlite.server.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The HTTP layer against the stand-in server, and against a port where nothing listens. */
@RunWith(RobolectricTestRunner.class)
public class HttpClient2Test {
    private final byte[][] reply = new byte[1][];
    private final CountDownLatch answered = new CountDownLatch(1);
    /**
     * reply is set before the latch counts down, so once await returns true it holds the answer,
     * null included.
     */
    private final RequestCallback callback = new RequestCallback() {
        @Override
        public void onResponse(byte[] data) {
            reply[0] = data;
            answered.countDown();
        }
    };

    /** The setting as the other tests left it: restored afterwards. */
    private final String setting = System.getProperty("xmod.server");

    @After
    public void restoreServer() {
        // A null earlier value has to be cleared, because System.setProperty rejects a null value.
        if (setting == null) System.clearProperty("xmod.server");
        else System.setProperty("xmod.server", setting);
    }

    @Test
    public void aRequestReachesTheServerAndTheReplyComesBackParsed() throws Exception {
        System.setProperty("xmod.server", StandInServer.start());
        byte[] request = GameProto.DataListRequest.newBuilder().setDataType(GameProto.DataType.XXDT_ToolBox).build().toByteArray();
        HttpClient2.post("http://api.appcenter.example/xxdatalist.php", request, callback);
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        GameProto.DataListResponse tools = GameProto.DataListResponse.parseFrom(reply[0]);
        // The server's tool box list has two entries, led by the speed tool.
        assertEquals(2, tools.getDataCount());
        assertEquals("com.example.speedtool", tools.getData(0).getPackageName());
    }

    @Test
    public void anErrorStatusGivesNull() throws Exception {
        System.setProperty("xmod.server", StandInServer.start());
        // An unknown path gets an error status, which the client passes on as a null reply.
        HttpClient2.post("http://api.appcenter.example/unknown.php", new byte[1], callback);
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        assertNull(reply[0]);
    }

    @Test
    public void aServerThatIsDownGivesNull() throws Exception {
        int port;
        // Binding port 0 and then closing the socket gives a port that was free a moment ago.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("xmod.server", "http://127.0.0.1:" + port);
        HttpClient2.request("http://api.appcenter.example/xxdatalist.php", "request".getBytes(), callback);
        assertTrue(answered.await(20, TimeUnit.SECONDS));
        assertNull(reply[0]);
        // The synchronous sender reports the same failure as event code -1.
        assertEquals(-1, HttpSender.postForResponse("http://api.appcenter.example/x.php", new byte[1]).getEvent().getCode());
    }
}

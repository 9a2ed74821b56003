/*
 * Checks how DownloadTask names its file and how it resumes from a partial file. One case resumes
 * after a network change; the other has a server answer a resume with the whole file. A task built
 * over an existing partial file counts that file's length in downloadedBytes, and a finished task
 * reaches state 2. ConnectionManager keeps stopped tasks by key, so a connectivity broadcast can
 * offer to resume them.
 */
package com.alnoVo.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.alnoVo.DialogView.ConnectyChangeWindowActivity;
import com.alnoVo.Jobs;
import com.alnoVo.View.xxApplication;
import com.alnoVo.ad.ConnectionManager;
import com.proto.model.GameProto;
import com.proto.model.PluginProto;
import com.sun.net.httpserver.HttpServer;
import com.xmodlite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        Jobs.server();
    }

    @Test
    public void theKeyIsTheUrlsMd5AndTheFileTypeGivesTheExtension() throws Exception {
        GameProto.SoftData row = Jobs.modRow("com.example.castleclash", 1001);
        // The name is the md5 of the file's URL plus an extension chosen by the entry: .zip for
        // the mod (assist) and .apk for the game.
        assertEquals(Jobs.md5(row.getAssist().getSoftInfo().getFile().getUrl()) + ".zip", new DownloadTask(app, row.getAssist()).getFileName());
        assertEquals(Jobs.md5(row.getGame().getSoftInfo().getFile().getUrl()) + ".apk", new DownloadTask(app, row.getGame()).getFileName());
    }

    @Test
    public void aNetworkChangeOffersToResumeAStoppedDownloadFromItsPartialFile() throws Exception {
        PluginProto.PluginInfo game = Jobs.modRow("com.example.castleclash", 1001).getGame();
        String url = game.getSoftInfo().getFile().getUrl();
        byte[] whole;
        // Fetches the whole file, both to compare against later and to cut a partial copy from.
        try (InputStream in = new URL(url).openStream()) {
            whole = in.readAllBytes();
        }
        String key = Jobs.md5(url);
        File file = new File(xxApplication.downloadDir + key + ".apk");
        // Writes the first half, for example 500 of 1000 bytes, at the path a task for this URL
        // uses.
        Files.write(file.toPath(), Arrays.copyOf(whole, whole.length / 2));
        final DownloadTask task = new DownloadTask(app, game);
        // A partial file makes the task start as stopped (3), with the half already counted.
        assertEquals("stopped", 3, task.state);
        assertEquals(whole.length / 2, task.downloadedBytes);
        // Registering the stopped task is what lets the connectivity broadcast find it.
        ConnectionManager.addTask(key, task);
        assertTrue(ConnectionManager.getStates().containsKey(key));

        // The connectivity broadcast makes the app start a dialog that asks whether to resume.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(ConnectyChangeWindowActivity.class.getName(), ask.getComponent().getClassName());
        ConnectyChangeWindowActivity dialog = Robolectric.buildActivity(ConnectyChangeWindowActivity.class, ask).setup().get();
        // Clicking cc closes the dialog and lets the download go on.
        dialog.findViewById(R.id.cc).performClick();
        assertTrue(dialog.isFinishing());

        // State 2 means finished. The file then holds the whole content, so the rest was appended
        // after the half, and the task has left ConnectionManager's states.
        Jobs.idleUntil(() -> task.state == 2);
        assertArrayEquals("the rest, from where the file ended", whole, Files.readAllBytes(file.toPath()));
        assertFalse(ConnectionManager.getStates().containsKey(key));
    }

    @Test
    public void aServerThatIgnoresTheRangeSendsTheWholeFileWhichReplacesThePartialOne() throws Exception {
        byte[] whole = "the whole file, sent again from its start".getBytes();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request gets status 200 and the whole body, whatever Range header it carries. Port
        // 0 binds a free port.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, whole.length);
            exchange.getResponseBody().write(whole);
            exchange.close();
        });
        server.start();
        try {
            PluginProto.PluginInfo game = Jobs.modRow("com.example.castleclash", 1001).getGame();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
            // The same game, but its file URL points at this server and its size matches the body.
            PluginProto.PluginInfo local = game.toBuilder().setSoftInfo(game.getSoftInfo().toBuilder()
                    .setFile(game.getSoftInfo().getFile().toBuilder().setUrl(url).setSize(whole.length))).build();
            File file = new File(xxApplication.downloadDir + Jobs.md5(url) + ".apk");
            // Nine bytes already on disk, which the task counts as downloaded.
            Files.write(file.toPath(), Arrays.copyOf(whole, 9));
            final DownloadTask task = new DownloadTask(app, local);
            assertEquals(9, task.downloadedBytes);

            assertTrue(task.startDownload());
            Jobs.idleUntil(() -> task.state == 2);
            // A 200 reply starts at byte 0, so the body replaces the partial file. Appended after
            // it, the file would have 9 extra bytes.
            assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
        } finally {
            server.stop(0);
        }
    }
}

/*
 * Tests the download manager screen against a server started per test, whose base URL is put into
 * the xmod.server property. The first test does what the detail page does on download: it stores a
 * FileManager record and starts a ConnectionManager task under a key hashed from the apk URL. It
 * then checks the listed row, the detail the row opens, and the removal after clicking uw and m8.
 * The second test leaves only a record and a 50-byte partial file, and checks the row's text and
 * the task rebuilt from them. ConnectionManager's static tasks and the FileManager records are
 * shared between the screen and these checks.
 */
package com.alnoVo.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoVo.View.Base.NewBaseDetailActivity;
import com.alnoVo.ad.ConnectionManager;
import com.alnoVo.ad.LinkLauncher;
import com.alnoVo.database.FileManager;
import com.alnoVo.download.DownloadTask;
import com.garrofen.utils.common.FileHashUtils;
import com.proto.model.ForumProto;
import com.proto.model.GameProto;
import com.proto.model.PluginProto;
import com.xmodlite.R;
import com.xmodlite.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.URL;
import java.time.Duration;

/** The download manager: a game download started from its detail page is listed, opens the detail, and is deleted in edit mode. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private String url;

    @Before
    public void startServer() throws Exception {
        String base = StandInServer.start();
        System.setProperty("xmod.server", base);
        // Marked mounted before each test so the screens see usable external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both tests use this apk and key their record, task and file by its hash.
        url = base + "/files/com.example.castleclash_1.4.2.apk";
    }

    @After
    public void stopServer() {
        StandInServer.stop();
        System.clearProperty("xmod.server");
    }

    @Test
    public void downloadIsListedOpensItsDetailAndIsDeletedInEditMode() throws Exception {
        ForumProto.AvatarPayload file = ForumProto.AvatarPayload.newBuilder().setUrl(url).setFileType(ForumProto.FileType.FT_APK)
                .setSize(new URL(url).openConnection().getContentLength()).build();
        PluginProto.PluginInfo game = PluginProto.PluginInfo.newBuilder()
                .setBaseInfo(PluginProto.BaseInfo.newBuilder().setName("Castle Clash Demo").setFile(file))
                .setSoftInfo(PluginProto.SoftInfo.newBuilder().setPackageName("com.example.castleclash").setFile(file)).build();
        GameProto.SoftData soft = GameProto.SoftData.newBuilder().setPackageName("com.example.castleclash").setAppInfo(game).build();
        String key = FileHashUtils.computeHash(url);
        // What the detail page does when the user taps download.
        new FileManager(xxApplication.appContext).add(key, soft);
        ConnectionManager.addTask(key, new DownloadTask(xxApplication.appContext, game));
        ConnectionManager.startTask(key);

        DownloadManagerActivity screen = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
        // Waits until the task's state is neither 0 nor 7.
        Screens.await(() -> ConnectionManager.getTask(key).state != 0 && ConnectionManager.getTask(key).state != 7);
        ListView list = screen.findViewById(R.id.ux);
        View row = row(list);
        assertEquals("Castle Clash Demo", ((TextView) row.findViewById(R.id.m5)).getText().toString());
        assertEquals(screen.getString(R.string.dj), ((TextView) row.findViewById(R.id.m6)).getText().toString());
        // The file on disk must match the server's length exactly.
        assertEquals(file.getSize(), ConnectionManager.getTask(key).targetFile.length());

        // The position skips the header views, so it is the first real row.
        shadowOf(list).performItemClick(list.getHeaderViewsCount());
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(NewBaseDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail reads its item from LinkLauncher's shared state, which must hold the same
        // SoftData that was recorded.
        assertEquals(soft, LinkLauncher.LaunchState.getInstance().getActionInfo());

        screen.findViewById(R.id.uw).performClick();
        row(list).findViewById(R.id.m8).performClick();
        // Three seconds of main-looper time let the removal finish. After that, the records must
        // be empty, the task gone and uy visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(new FileManager(xxApplication.appContext).getAll().isEmpty());
        assertEquals(null, ConnectionManager.getTask(key));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.uy).getVisibility());
    }

    @Test
    public void aDownloadOfAnEarlierRunIsListedStopped() throws Exception {
        ForumProto.AvatarPayload file = ForumProto.AvatarPayload.newBuilder().setUrl(url).setFileType(ForumProto.FileType.FT_APK).setSize(100).build();
        PluginProto.PluginInfo game = PluginProto.PluginInfo.newBuilder()
                .setBaseInfo(PluginProto.BaseInfo.newBuilder().setName("Castle Clash Demo").setFile(file))
                .setSoftInfo(PluginProto.SoftInfo.newBuilder().setPackageName("com.example.castleclash").setFile(file)).build();
        String key = FileHashUtils.computeHash(url);
        // The record and half the file are all that is left of a download that a restart stopped.
        new FileManager(xxApplication.appContext).add(key, GameProto.SoftData.newBuilder().setAppInfo(game).setSoftInfo(game).build());
        java.io.File part = new java.io.File(xxApplication.downloadDir + key + ".apk");
        part.getParentFile().mkdirs();
        java.nio.file.Files.write(part.toPath(), new byte[50]);
        // With the task removed, the screen has to rebuild it. Its downloadedBytes must then equal
        // the 50 bytes on disk.
        ConnectionManager.remove(key);

        DownloadManagerActivity screen = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
        View row = row(screen.findViewById(R.id.ux));
        assertEquals(screen.getString(R.string.dl), ((TextView) row.findViewById(R.id.m6)).getText().toString());
        assertEquals(50, ConnectionManager.getTask(key).downloadedBytes);
    }

    /**
     * Lays the list out so its rows become children, and returns the first one after the header
     * views. It returns null if nothing is listed.
     */
    private static View row(ListView list) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(list.getHeaderViewsCount());
    }
}

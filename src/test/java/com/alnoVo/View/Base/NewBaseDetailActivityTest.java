/*
 * Walks a mod row's detail page from download to launch. open puts the row into LinkLauncher's
 * shared LaunchState, then starts the activity with the same extras a Mods-tab row uses. The test
 * downloads the game through the page's download control. It then checks the file, the stored
 * record, the toast and the install intent. Finally it installs the package and reopens the page
 * to launch the game.
 */
package com.alnoVo.View.Base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.alnoVo.Jobs;
import com.alnoVo.View.xxApplication;
import com.alnoVo.Widget.ExDetailDownloadController;
import com.alnoVo.Widget.ExDetailDownloadController.DownloadState;
import com.alnoVo.ad.LinkLauncher;
import com.alnoVo.database.FileManager;
import com.garrofen.ResourceIds;
import com.proto.model.GameProto;
import com.xmodlite.R;
import com.xmodlite.host.StandInGameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NewBaseDetailActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        Jobs.server();
    }

    /** Opens the detail page the way a Mods-tab row does. */
    private NewBaseDetailActivity open(GameProto.SoftData row) {
        // The page gets the row from this shared state, since the intent carries only flags, so
        // the state must be set before the activity is built.
        LinkLauncher.LaunchState.getInstance().setActionInfo(row);
        Intent intent = new Intent(app, NewBaseDetailActivity.class).putExtra("isFromWeb", true).putExtra("isFromMod", true);
        return Robolectric.buildActivity(NewBaseDetailActivity.class, intent).setup().get();
    }

    @Test
    public void downloadsTheGameUnderItsUrlHashThenLaunchesItOnceInstalled() throws Exception {
        // Fetches the row the server lists for this package and mod uid 1003, so the download URL
        // and size come from the server.
        GameProto.SoftData row = Jobs.modRow("com.example.farmstory", 1003);
        NewBaseDetailActivity page = open(row);
        assertEquals("Farm Story Demo", ((TextView) page.findViewById(R.id.a8)).getText().toString());
        assertEquals("3 tabs: app info, mod, website", 3, ((ViewPager) page.findViewById(R.id.d)).getAdapter().getCount());
        final ExDetailDownloadController control = page.findViewById(R.id.ab);
        assertEquals(DownloadState.UNDOWNLOAD, control.state);
        // The page's download receivers take this app's broadcasts only.
        int receivers = 0;
        // Every receiver for the download-change action must carry RECEIVER_NOT_EXPORTED, and at
        // least one must exist so the check cannot pass on an empty list.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction("com.alnoVo.download_change")) {
                assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
                receivers++;
            }
        }
        assertTrue(receivers > 0);

        control.performClick();
        // The click starts the download in the background; idleUntil runs the looper until the
        // control reaches DOWNLOADFINISH or about 10 s pass.
        Jobs.idleUntil(() -> control.state == DownloadState.DOWNLOADFINISH);

        String url = row.getGame().getBaseInfo().getFile().getUrl();
        // The apk sits in downloadDir under the MD5 hex of its URL plus ".apk", and FileManager
        // records it under the same key.
        String key = Jobs.md5(url);
        File apk = new File(xxApplication.downloadDir + key + ".apk");
        assertEquals(row.getGame().getBaseInfo().getFile().getSize(), apk.length());
        assertTrue(new FileManager(app).find(key) != null);
        assertTrue(ShadowToast.showedCustomToast("Download complete", ResourceIds.ViewIds.tv_toast));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // It reads the apk through the app's FileProvider (a file:// address may not leave the app).
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Opening the installer's content URI and comparing its size with the apk shows that the
        // URI resolves to that file.
        assertEquals(apk.length(), app.getContentResolver().openFileDescriptor(installer.getData(), "r").getStatSize());

        StandInGameActivity.install(app, "com.example.farmstory", "Farm Story Demo", "3.0");
        // A fresh page for the same row sees the installed package and shows the INSTALLED state.
        ExDetailDownloadController launch = open(row).findViewById(R.id.ab);
        assertEquals(DownloadState.INSTALLED, launch.state);
        launch.performClick();
        // With a condition that is already true, idleUntil just idles the looper once, which
        // flushes the launch.
        Jobs.idleUntil(() -> true);
        assertEquals("com.example.farmstory", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }
}

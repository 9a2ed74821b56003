/*
 * Drives the client update flow under Robolectric. The About screen's update check leads to an
 * offer activity for version 2.1.0. Accepting the offer closes that activity, and the About screen
 * then starts the package installer for the downloaded apk. After the apk is deleted, a click on
 * p4 must produce the same install again. The server is stopped after each test, and the
 * xmod.server system property is cleared because system properties outlive a single test in the
 * JVM.
 */
package com.alnoVo.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.alnoVo.DialogView.ClientUpdateDialogActivity;
import com.alnoVo.Jobs;
import com.alnoVo.download.ClientUpdateDownloader;
import com.xmodlite.R;
import com.xmodlite.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** About → check for updates against the stand-in server → the offer → download → installer; retry. */
@RunWith(RobolectricTestRunner.class)
public class ClientUpdateTest {

    @Before
    public void startServer() throws Exception {
        Jobs.server();
    }

    @After
    public void stopServer() {
        StandInServer.stop();
        System.clearProperty("xmod.server");
    }

    @Test
    public void newerClientIsOfferedDownloadedAndInstalledThenRetried() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        Screens.tap(about, about.getString(R.string.screens_check_update));
        // Polls until some activity start is recorded. peekNextStartedActivity leaves the intent
        // queued, so the following getNextStartedActivity consumes it.
        Screens.await(() -> shadowOf(about).peekNextStartedActivity() != null);
        Intent offer = shadowOf(about).getNextStartedActivity();
        assertEquals(ClientUpdateDialogActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("2.1.0", offer.getStringExtra("version"));

        ClientUpdateDialogActivity dialog = Robolectric.buildActivity(ClientUpdateDialogActivity.class, offer).setup().get();
        Screens.tap(dialog, dialog.getString(R.string.screens_update_now));
        // The dialog finishes as soon as the button is tapped. The install intent arrives later on
        // the About screen, and assertInstalled polls for it.
        assertTrue(dialog.isFinishing());
        File apk = assertInstalled(about);
        assertEquals(about.getString(R.string.ke), ((TextView) about.findViewById(R.id.p4)).getText().toString());

        // Deleting the apk makes the retry meaningful, because assertInstalled again requires a
        // non-empty file at the same path.
        apk.delete();
        about.findViewById(R.id.p4).performClick();
        assertEquals(apk, assertInstalled(about));
    }

    /** Waits for the download to end and the installer to be asked for the client's apk. */
    private static File assertInstalled(AboutActivity about) throws Exception {
        Screens.await(() -> shadowOf(about).peekNextStartedActivity() != null);
        Intent install = shadowOf(about).getNextStartedActivity();
        // Download state 1 is required by the time the installer intent appears.
        assertEquals(1, ClientUpdateDownloader.getInstance(about).getState());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer reads the apk through the app's FileProvider.
        File apk = new File(xxApplication.downloadDir + "com.xmodlite_2.1.0.apk");
        assertEquals(apk.getName(), install.getData().getLastPathSegment());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(apk.length(), about.getContentResolver().openFileDescriptor(install.getData(), "r").getStatSize());
        // The size must also be positive, since two empty files would pass the size comparison
        // above.
        assertTrue(apk.length() > 0);
        return apk;
    }
}

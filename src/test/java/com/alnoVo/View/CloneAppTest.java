/*
 * Checks app cloning. An app installed from the server's apk is picked from the clone screen's
 * list and given a new name in a dialog. It is then handed to the package installer, and the
 * result is verified with apksig and decoded with apktool to check its package and name string.
 * The end of the clone is detected by polling the AppDownloadManager singleton from the test
 * thread while the main looper is not run. A second test calls XmlEditor.setStringValue directly
 * on a temporary strings.xml.
 */
package com.alnoVo.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoVo.Jobs;
import com.alnoVo.ad.AppDownloadManager;
import com.android.apksig.ApkVerifier;
import com.dalrevio.util.XmlEditor;
import com.xmodlite.R;
import com.xmodlite.host.StandInGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Clone an installed app from the More tab's clone screen (apktool with the machine's aapt). */
@RunWith(RobolectricTestRunner.class)
public class CloneAppTest {
    /**
     * Package of the installed app. The clone's package is this name followed by 13 digits.
     */
    private static final String GAME = "com.example.castleclash";

    @Test
    public void cloneRenamesPackageAndAppThenInstalls() throws Exception {
        // As on a phone, /sdcard is the shared storage.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
        // The game as the phone has it installed: the server's apk of it, labelled by @string/name.
        StandInGameActivity.installFromServer(RuntimeEnvironment.getApplication(), Jobs.server(), GAME, "Castle Clash Demo", "1.4.2");
        MultiLaunchActivity screen = Robolectric.buildActivity(MultiLaunchActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.ve);
        View row = rowOf(list, "Castle Clash Demo");
        row.findViewById(R.id.mm).performClick();
        // Robolectric's main looper is paused, so it must be run before the dialog opened by the
        // click can be found.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.di)).setText("My Castle");
        dialog.findViewById(R.id.cc).performClick();
        // Waits for up to 600 × 100 ms, about a minute. The main looper is not run during the
        // wait, so the clone has to complete on another thread.
        for (int i = 0; i < 600 && !finished(); i++) Thread.sleep(100);
        assertTrue(finished());
        shadowOf(Looper.getMainLooper()).idle();

        // Escapes the dots of GAME and requires 13 trailing digits, so
        // com.example.castleclash1234567890123 matches. Exactly one such file must exist.
        File[] clones = new File("/sdcard/com.xmodlite/apk/").listFiles((d, n) -> n.matches(GAME.replace(".", "\\.") + "\\d{13}"));
        assertEquals(1, clones.length);
        String newPackage = clones[0].getName();
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer reads the clone through the app's FileProvider, whose "storage" is /sdcard.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Maps the content URI back to a file, because the provider exposes /sdcard under
        // /storage. For example, /storage/com.xmodlite/apk/x becomes /sdcard/com.xmodlite/apk/x.
        File signed = new File("/sdcard" + install.getData().getPath().substring("/storage".length()));
        assertEquals(signed.length(), screen.getContentResolver().openFileDescriptor(install.getData(), "r").getStatSize());
        assertTrue(new ApkVerifier.Builder(signed).build().verify().isVerified());
        File out = Files.createTempDirectory("clone").toFile();
        // Decodes without sources (-s) into a forced-over output directory (-f). The framework
        // files are kept in a fixed temp directory (-p) that is shared across runs.
        brut.apktool.Main.main(new String[]{"d", signed.getPath(), "-o", out.getPath(), "-s", "-f", "-p",
                new File(System.getProperty("java.io.tmpdir"), "xmod-apktool-framework").getPath()});
        assertManifest(out, newPackage);
    }

    /**
     * Apostrophes and @ must be escaped with a backslash and other strings left as they were.
     * Editing a file that does not exist must not create it.
     */
    @Test
    public void xmlEditorEscapesTheNameAndSkipsMissingFiles() throws Exception {
        File dir = Files.createTempDirectory("xml").toFile();
        File strings = new File(dir, "strings.xml");
        Files.writeString(strings.toPath(), "<resources><string name=\"app_name\">A</string><string name=\"other\">B</string></resources>");
        XmlEditor.setStringValue(strings.getPath(), "app_name", "Bob's @Farm");
        XmlEditor.setStringValue(new File(dir, "none.xml").getPath(), "app_name", "x");
        String text = Files.readString(strings.toPath());
        assertTrue(text, text.contains(">Bob\\'s \\@Farm</string>"));
        assertTrue(text.contains(">B</string>"));
        assertFalse(new File(dir, "none.xml").exists());
    }

    /**
     * True once the manager has a task that is no longer downloading. Before any task exists it
     * reads false, so the wait does not end early.
     */
    private static boolean finished() {
        AppDownloadManager m = AppDownloadManager.getInstance();
        return m.hasTask() && !m.isDownloading();
    }

    private static void assertManifest(File dir, String newPackage) throws Exception {
        String manifest = Files.readString(new File(dir, "AndroidManifest.xml").toPath());
        assertTrue(manifest, manifest.contains("package=\"" + newPackage + "\""));
        String strings = Files.readString(new File(dir, "res/values/strings.xml").toPath());
        assertTrue(strings, strings.contains("<string name=\"name\">My Castle</string>"));
    }

    /**
     * Lays the list out at 480×1600 so its rows exist as children, then matches each row's mk
     * text. A row beyond that height is not found, and the method fails with an AssertionError.
     */
    private static View rowOf(ListView list, String name) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.mk);
            if (label != null && name.equals(label.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }
}

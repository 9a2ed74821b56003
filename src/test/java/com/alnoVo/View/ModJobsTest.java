/*
 * Robolectric tests that follow one mod of an installed game through its whole life. The mod is
 * installed from the detail page or from the version history, it is shown in the installed list,
 * and it is removed through its detail page. Every test gets a running Jobs.server(), pinned build
 * tags and the game package installed by StandInGameActivity.install. After each action the tests
 * check the folder that Jobs.pluginDir gives and the UserPluginDao row. Work on other threads is
 * awaited with Jobs.idleUntil before the asserts run.
 */
package com.alnoVo.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoVo.DialogView.DeletePluginWindowActivity;
import com.alnoVo.DialogView.PluginInstallingDialogActivity;
import com.alnoVo.Jobs;
import com.alnoVo.View.Base.NewBaseDetailActivity;
import com.alnoVo.ad.ConfigManager;
import com.alnoVo.ad.LinkLauncher;
import com.alnoVo.database.UserPluginDao;
import com.proto.model.AppListProto.AppItem;
import com.xmodlite.R;
import com.xmodlite.host.StandInGameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Installing a game's mod, an older version of it, its detail and its removal. */
@RunWith(RobolectricTestRunner.class)
public class ModJobsTest {
    /**
     * The Robolectric application, used as the context for intents, strings and UserPluginDao.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void phoneWithTheGame() throws Exception {
        Jobs.server();
        // Build.TAGS is pinned to release-keys, so every test sees the same device build tags.
        ShadowBuild.setTags("release-keys");
        StandInGameActivity.install(app, "com.example.castleclash", "Castle Clash Demo", "1.4.2");
    }

    private static String text(View v, int id) {
        // Reads the text of a TextView by id under a root view, such as a dialog's decor view or a
        // list row.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void detailPageInstallsTheModIntoItsFolderAfterTheDailyRootlessPrompt() throws Exception {
        // The detail page reads the mod row for uid 1001 from the LaunchState singleton, so that
        // row has to be set before the activity is built.
        LinkLauncher.LaunchState.getInstance().setActionInfo(Jobs.modRow("com.example.castleclash", 1001));
        NewBaseDetailActivity page = Robolectric.buildActivity(NewBaseDetailActivity.class,
                new Intent(app, NewBaseDetailActivity.class).putExtra("isFromMod", true)).setup().get();
        final TextView action = page.findViewById(R.id.al);
        assertEquals("Install", action.getText().toString());

        action.performClick();
        Jobs.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The first Install click shows the prompt with string q9, and its R.id.cc button opens
        // ToolActivity instead of installing.
        assertEquals(app.getString(R.string.q9), text(prompt.getWindow().getDecorView(), R.id.c_));
        prompt.findViewById(R.id.cc).performClick();
        assertEquals(ToolActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // A second click on the same day shows no new prompt, since the latest dialog is still the
        // first one, and starts the installing dialog instead.
        action.performClick();
        Jobs.idleUntil(() -> true);
        assertTrue("once a day", prompt == ShadowDialog.getLatestDialog());
        Intent install = shadowOf(page).getNextStartedActivity();
        PluginInstallingDialogActivity dialog = Robolectric.buildActivity(PluginInstallingDialogActivity.class, install).setup().get();
        // The button turns to "Installed" only after the download and unpacking finish off the
        // main thread, so the test waits for it before reading the dialog text.
        Jobs.idleUntil(() -> action.getText().toString().equals("Installed"));
        assertEquals("Mod installed", text(dialog.getWindow().getDecorView(), R.id.d_));

        File folder = Jobs.pluginDir(1001);
        // Installing writes the served 1.1 into the folder's plugin.properties next to main.js,
        // and the same version goes into the DAO row.
        assertTrue(new String(Files.readAllBytes(new File(folder, "plugin.properties").toPath())).contains("version=1.1"));
        assertTrue(new File(folder, "main.js").isFile());
        assertEquals("1.1", new UserPluginDao(app).getPlugin(1001).getProto().getBaseInfo().getVersion());
    }

    @Test
    public void clickedGridTileIsRefilledFromListOne() {
        ConfigManager.getInstance(app).load(); // list 1 starts again at 601, 602, 603
        ConfigManager.getInstance(app).getList(1); // so the dialog's first read is 602
        PluginInstallingDialogActivity dialog = Robolectric.buildActivity(PluginInstallingDialogActivity.class).setup().get();
        GridView grid = dialog.findViewById(R.id.dc);
        // The grid's first tile is 601 even though the dialog's own read returned 602.
        assertEquals("601", ((AppItem) grid.getAdapter().getItem(0)).getKey());

        grid.performItemClick(null, 0, 0);
        // One second of main-looper time lets the delayed refill after the click run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 602 is already a tile, so the loop reads on to 603.
        assertEquals("603", ((AppItem) grid.getAdapter().getItem(0)).getKey());
    }

    @Test
    public void historyInstallsAnOlderVersionAndUninstallRemovesFolderAndRow() throws Exception {
        HistoryPluginActivity history = Robolectric.buildActivity(HistoryPluginActivity.class,
                new Intent(app, HistoryPluginActivity.class).putExtra("uid", 1001)).setup().get();
        final ListView versions = history.findViewById(R.id.u4);
        Jobs.idleUntil(() -> versions.getAdapter() != null);
        assertEquals(2, versions.getAdapter().getCount());
        // Row 1 is the older version, 1.0.
        View older = versions.getAdapter().getView(1, null, versions);
        assertEquals("1.0", text(older, R.id.k7));

        older.findViewById(R.id.k5).performClick();
        // The DAO row appears only once the off-thread install of 1.0 is done.
        Jobs.idleUntil(() -> new UserPluginDao(app).getPlugin(1001) != null);
        // After the install the rows are rebuilt from state: the installed 1.0 reads "Installed"
        // and the other version reads "Install".
        assertEquals("Installed", text(versions.getAdapter().getView(1, null, versions), R.id.k5));
        assertEquals("Install", text(versions.getAdapter().getView(0, null, versions), R.id.k5));
        File folder = Jobs.pluginDir(1001);
        assertTrue(new String(Files.readAllBytes(new File(folder, "plugin.properties").toPath())).contains("version=1.0"));

        InstalledActivity installed = Robolectric.buildActivity(InstalledActivity.class).setup().get();
        ListView mods = installed.findViewById(R.id.uh);
        assertEquals("Auto Collect", text(mods.getAdapter().getView(0, null, mods), R.id.kq));
        // Clicking the installed mod starts AssistDetailActivity, and the test builds it from the
        // next started intent.
        mods.performItemClick(null, 0, 0);
        AssistDetailActivity detail = Robolectric.buildActivity(AssistDetailActivity.class,
                shadowOf(installed).getNextStartedActivity()).setup().get();
        assertEquals("Auto Collect", text(detail.getWindow().getDecorView(), R.id.pi));
        // The delete button R.id.pt opens a confirm window whose R.id.cc removes the mod. Removing
        // it empties the installed list that is already shown.
        detail.findViewById(R.id.pt).performClick();
        DeletePluginWindowActivity confirm = Robolectric.buildActivity(DeletePluginWindowActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        confirm.findViewById(R.id.cc).performClick();
        assertEquals(0, mods.getCount());

        // Removal deletes the mod folder and the DAO row, and closes the detail page.
        assertFalse(folder.exists());
        assertNull(new UserPluginDao(app).getPlugin(1001));
        assertTrue(detail.isFinishing());
    }
}

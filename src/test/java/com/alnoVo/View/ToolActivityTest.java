/*
 * Robolectric tests of ToolActivity against the Jobs.server() replies. The tests read the rows of
 * the screen's list through the tools helper, which unwraps the header/footer adapter. They wait
 * on Jobs.idleUntil for loads that run off the main thread. The tests check that the listed tools
 * and their order match the server reply, that a row's button downloads an apk whose size matches
 * the task's byte count, and how promotion rows are placed and replaced.
 */
package com.alnoVo.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alnoVo.Jobs;
import com.alnoVo.Widget.ExListView.SectionHelper;
import com.alnoVo.ad.ConfigManager;
import com.alnoVo.ad.ConnectionManager;
import com.alnoVo.adapter.ToolListAdapter;
import com.alnoVo.database.FileManager;
import com.proto.model.PluginProto;
import com.xmodlite.R;
import com.xmodlite.host.StandInGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The tool box lists the server's tools; a row's button downloads the tool's apk. */
@RunWith(RobolectricTestRunner.class)
public class ToolActivityTest {

    /** The list's rows under its pull-to-refresh header and footer. */
    private static ListAdapter tools(ToolActivity screen) {
        // The list carries header and footer views, so its adapter is a HeaderViewListAdapter and
        // the tool rows are in the adapter it wraps.
        return ((HeaderViewListAdapter) screen.listView.getAdapter()).getWrappedAdapter();
    }

    @Test
    public void listsTheToolsAndDownloadsOne() throws Exception {
        Jobs.server();
        final ToolActivity screen = Robolectric.buildActivity(ToolActivity.class).setup().get();
        // One second of looper time lets the screen's delayed start of the load run before the
        // wait below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Jobs.idleUntil(() -> tools(screen).getCount() >= 2);

        ListAdapter rows = tools(screen);
        StringBuilder names = new StringBuilder();
        View speedTool = null;
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, screen.listView);
            TextView name = row.findViewById(R.id.nb);
            // Rows without a R.id.nb name view, such as promotion rows, are skipped, so only tool
            // names are collected.
            if (name == null) continue;
            names.append(name.getText()).append(';');
            if (name.getText().toString().equals("Speed Tool")) speedTool = row;
        }
        // promotions that an earlier start cached may stand before the tools
        assertTrue(names.toString(), names.toString().endsWith("Speed Tool;Screen Recorder Tool;"));

        // R.id.jn is the row's download button, and the row's tag holds the key that
        // ConnectionManager files the task under.
        speedTool.findViewById(R.id.jn).performClick();
        final String key = (String) speedTool.getTag();
        // Waits until the task exists and has reached state 2.
        Jobs.idleUntil(() -> ConnectionManager.getTask(key) != null && ConnectionManager.getTask(key).state == 2);
        assertNotNull(new FileManager(screen).find(key));
        // The downloaded file is named downloadDir + key + ".apk", and its length must equal the
        // task's totalBytes.
        assertEquals(new File(xxApplication.downloadDir + key + ".apk").length(), ConnectionManager.getTask(key).totalBytes);
    }

    @Test
    public void promotionsStandBetweenTheInstalledAndTheOtherTools() throws Exception {
        Jobs.server();
        ConfigManager.getInstance(RuntimeEnvironment.getApplication()).load();
        // With Speed Tool installed, the list has three rows: the installed tool, one promotion
        // and the other tool.
        StandInGameActivity.install(RuntimeEnvironment.getApplication(), "com.example.speedtool", "Speed Tool", "1.0");
        final ToolActivity screen = Robolectric.buildActivity(ToolActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Jobs.idleUntil(() -> tools(screen).getCount() == 3);

        // Position 1 is the promotion, so it stands between the installed tool and the rest.
        View promotion = tools(screen).getView(1, null, screen.listView);
        assertEquals("Castle Clash Demo", ((TextView) promotion.findViewById(R.id.ia)).getText().toString());
    }

    @Test
    public void aClickedPromotionGivesItsSlotToOneNotListedYet() throws Exception {
        Jobs.server();
        ToolActivity screen = Robolectric.buildActivity(ToolActivity.class).setup().get();
        ConfigManager config = ConfigManager.getInstance(screen);
        config.load();
        // The pool turns on each read: after this one, the reads give pool[1] (listed), pool[2], pool[0].
        List<PluginProto.PluginEntry> pool = config.getPlugins(1);
        // The adapter is given pool[0] and pool[1] as its listed entries.
        List<PluginProto.PluginEntry> listed = new ArrayList<>(pool.subList(0, 2));
        // The section counts {0, 2, 0} put both entries in the middle section, so position 0 is
        // pool[0].
        ToolListAdapter adapter = new ToolListAdapter(new SectionHelper(new String[]{"", "", ""}, new int[]{0, 2, 0}),
                screen, null, listed, new HashMap());
        View row = adapter.getView(0, null, screen.listView);
        row.performClick();
        // Advances the looper by the delay in integer resource a, so the replacement after the
        // click runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(screen.getResources().getInteger(R.integer.a)));
        // pool[1] is already listed and gets skipped, so the freed slot takes pool[2].
        assertEquals(pool.get(2).getTitle(), ((TextView) row.findViewById(R.id.ia)).getText().toString());
    }
}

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
import com.alnoVo.ad.ConnectionManager;
import com.alnoVo.database.FileManager;
import com.xmodlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/** The tool box lists the server's tools; a row's button downloads the tool's apk. */
@RunWith(RobolectricTestRunner.class)
public class ToolActivityTest {

    /** The list's rows under its pull-to-refresh header and footer. */
    private static ListAdapter tools(ToolActivity screen) {
        return ((HeaderViewListAdapter) screen.listView.getAdapter()).getWrappedAdapter();
    }

    @Test
    public void listsTheToolsAndDownloadsOne() throws Exception {
        Jobs.server();
        final ToolActivity screen = Robolectric.buildActivity(ToolActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Jobs.idleUntil(() -> tools(screen).getCount() >= 2);

        ListAdapter rows = tools(screen);
        StringBuilder names = new StringBuilder();
        View speedTool = null;
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, screen.listView);
            TextView name = row.findViewById(R.id.nb);
            if (name == null) continue;
            names.append(name.getText()).append(';');
            if (name.getText().toString().equals("Speed Tool")) speedTool = row;
        }
        // promotions that an earlier start cached may stand before the tools
        assertTrue(names.toString(), names.toString().endsWith("Speed Tool;Screen Recorder Tool;"));

        speedTool.findViewById(R.id.jn).performClick();
        final String key = (String) speedTool.getTag();
        Jobs.idleUntil(() -> ConnectionManager.getTask(key) != null && ConnectionManager.getTask(key).state == 2);
        assertNotNull(new FileManager(screen).find(key));
        assertEquals(new File(xxApplication.downloadDir + key + ".apk").length(), ConnectionManager.getTask(key).totalBytes);
    }
}

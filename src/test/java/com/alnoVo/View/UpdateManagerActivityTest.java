/*
 * Robolectric test of the update path. It installs two games and records a mod at its older
 * version. The PackageStateManager request is then run against Jobs.server(). The reply fills the
 * static serverPackageMap, keyed by package, and upgradeMap, keyed by mod uid. InstalledActivity
 * and UpdateManagerActivity read those maps to show the update badge and the update list, and the
 * update-all button downloads each listed apk.
 */
package com.alnoVo.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoVo.Jobs;
import com.alnoVo.ad.ConnectionManager;
import com.alnoVo.database.UserGameDao;
import com.alnoVo.database.UserPluginDao;
import com.alnoVo.download.http.HttpSender;
import com.alnoVo.pkgstate.PackageStateManager;
import com.proto.model.PluginProto;
import com.xmodlite.R;
import com.xmodlite.host.StandInGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The package-state reply decides the updates by version; the update list downloads them all. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void olderInstalledVersionsAreUpdatesAndUpdateAllDownloadsThem() throws Exception {
        Jobs.server();
        StandInGameActivity.install(app, "com.example.castleclash", "Castle Clash Demo", "1.4.2");
        StandInGameActivity.install(app, "com.example.farmstory", "Farm Story Demo", "2.9");
        // Lets the package installs settle before the installed-app store reloads its list.
        Jobs.idleUntil(() -> true);
        xxApplication.appContext.getInstalledAppStore().load();
        // Asks the server for the version history of mod 1001. Result 1 is the older entry, which
        // is recorded as installed.
        byte[] history = HttpSender.post("http://api.appcenter.example/searchassist.php",
                PluginProto.PluginRequest.newBuilder().setAssistType(1001).build().toByteArray());
        PluginProto.PluginInfo autoCollect10 = PluginProto.PluginResponse.parseFrom(history).getResult(1);
        new UserPluginDao(app).add(1001, autoCollect10);
        new UserGameDao(app).add("", "", "com.example.castleclash", 104, 1001, new byte[0]);

        // A one-element array, so the callback can set a flag that the lambda below reads.
        final boolean[] replied = {false};
        // Building the manager sends the package-state request, and its callback sets the flag
        // when the reply arrives.
        new PackageStateManager(app, new PackageStateManager.PackageStateCallback() {
            public void onSuccess(Object result) {
                replied[0] = true;
            }

            public void onFailure(Object result) {
            }
        });
        Jobs.idleUntil(() -> replied[0]);
        // Only Farm Story, at 2.9 against a served 3.0, counts as an update; Castle Clash at 1.4.2
        // does not.
        assertEquals("farm story 2.9 < 3.0; castle clash 1.4.2 is current",
                Collections.singleton("com.example.farmstory"), PackageStateManager.serverPackageMap.keySet());
        assertEquals("mod 1001: 1.0 installed, 1.1 served", Collections.singleton(1001), PackageStateManager.upgradeMap.keySet());

        InstalledActivity installed = Robolectric.buildActivity(InstalledActivity.class).setup().get();
        ListView mods = installed.findViewById(R.id.uh);
        // The installed mod's row shows R.id.ku because the mod's uid is in upgradeMap.
        assertEquals(View.VISIBLE, mods.getAdapter().getView(0, null, mods).findViewById(R.id.ku).getVisibility());

        UpdateManagerActivity screen = Robolectric.buildActivity(UpdateManagerActivity.class).setup().get();
        ListView games = screen.findViewById(R.id.ux);
        assertEquals(1, games.getAdapter().getCount());
        View row = games.getAdapter().getView(0, null, games);
        assertEquals("Farm Story Demo", ((TextView) row.findViewById(R.id.m5)).getText().toString());
        // The row shows the installed and served versions as "2.9->3.0".
        assertEquals("2.9->3.0", ((TextView) row.findViewById(R.id.m7)).getText().toString());

        ViewGroup bar = screen.findViewById(R.id.uz);
        // The bar's first child starts the download of every listed update.
        bar.getChildAt(0).performClick();
        // The task key is the MD5 of the served download URL, the same key the apk file is named
        // after.
        String key = Jobs.md5(((com.alnoVo.Model.PackageStateItem) PackageStateManager.serverPackageMap.get("com.example.farmstory"))
                .getSoftData().getSoftInfo().getBaseInfo().getDownloadInfo().getUrl());
        Jobs.idleUntil(() -> ConnectionManager.getTask(key) != null && ConnectionManager.getTask(key).state == 2);
        // The bar is hidden after a download, and the apk is in downloadDir under the key.
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(new java.io.File(xxApplication.downloadDir + key + ".apk").isFile());
    }
}

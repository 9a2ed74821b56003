/*
 * Drives the app from its launcher through PhoneStart to each main tab and checks the Mods, My
 * Games and More screens against server data. seed() restarts the server on a filtered copy of the
 * seed properties. defaultSeed() then restores the default seed and reloads ConfigManager, so
 * later tests see its promotions. Before each test the static refresh flags are reset and the
 * first-start key is set. NO_SERVER sends requests to a port where they fail.
 */
package com.alnoVo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alnoVo.DialogView.BannerActivityDialogActivity;
import com.alnoVo.Jobs;
import com.alnoVo.Model.AppInfo2;
import com.alnoVo.Utils.FbAdSwitch;
import com.alnoVo.View.MainActivity;
import com.alnoVo.View.SplashActivity;
import com.alnoVo.ad.ConfigManager;
import com.alnoVo.ad.ExternAdManager;
import com.garrofen.ResourceIds;
import com.garrofen.utils.prefs.SharedPrefs;
import com.proto.model.GameProto;
import com.xmodlite.R;
import com.xmodlite.host.StandInGameActivity;
import com.xmodlite.server.StandInServer;
import com.xmodlite.start.PhoneStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    /**
     * Port 1 on the local host, used for the error paths.
     */
    private static final String NO_SERVER = "http://127.0.0.1:1";
    private final Application app = RuntimeEnvironment.getApplication();
    private final PhoneStart phone = new PhoneStart();

    @Before
    public void server() throws Exception {
        Jobs.server();
        // Statics outlive the screens of earlier tests in this sandbox.
        MainActivity.isActive = false;
        MyGameFragment.isRefreshing = false;
        ModListFragment.refreshing = false;
        SharedPrefs.putString(SplashActivity.firstStartKey, "1.0");
    }

    /** Back to the seed's server, and to its promotions for the tests that follow. */
    @After
    public void defaultSeed() throws Exception {
        // Only tests that called seed() set xmod.seed; the others leave the server as it was.
        if (System.getProperty("xmod.seed") == null) return;
        StandInServer.stop();
        System.clearProperty("xmod.seed");
        Jobs.server();
        ConfigManager.getInstance(app).load();
    }

    /** Starts from the launcher (promotion pop-up closed) and shows the tab with this label. */
    private <T> T tab(String label, int index) throws Exception {
        phone.open(phone.launcher(), -1);
        phone.follow();
        if (phone.top() instanceof BannerActivityDialogActivity) {
            phone.tap("OK");
            phone.follow();
        }
        phone.tap(label);
        phone.follow();
        // Fragments are tagged tab plus their index, and the tests use 0 for My Games, 1 for Mods
        // and 2 for More. The cast to T is unchecked.
        return (T) ((MainActivity) phone.top()).getSupportFragmentManager().findFragmentByTag("tab" + index);
    }

    /** The mod rows the list shows (it learns of new rows only when told). */
    private static int rows(ModListFragment mods) {
        ListView list = mods.rootView.findViewById(R.id.w3);
        // The total minus header and footer views, minus one more when the adapter holds a list
        // ad. For example, 24 entries with 2 headers, 1 footer and an ad give 20.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() - (mods.adapter.hasAd() ? 1 : 0);
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(ResourceIds.ViewIds.tv_toast)).getText().toString();
    }

    /**
     * Collects every TextView's text under view, depth first, in tree order.
     */
    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView) into.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    /** Restarts the server on the seed's lines that pass keep, plus extra lines. */
    private static void seed(Predicate<String> keep, String extra) throws Exception {
        File seed = File.createTempFile("seed", ".properties");
        seed.deleteOnExit();
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/server/seed.properties"))) {
            if (keep.test(line)) lines.add(line);
        }
        // extra is appended even when it is empty; an empty line changes nothing in a properties
        // file.
        lines.add(extra);
        Files.write(seed.toPath(), lines);
        // The server is stopped first, so that Jobs.server() starts one that reads the file named
        // by xmod.seed.
        StandInServer.stop();
        System.setProperty("xmod.seed", seed.getPath());
        Jobs.server();
    }

    @Test
    public void modsListTheServersModsInPagesOf20AndRefresh() throws Exception {
        // 45 mods: the seed's 3 and 42 more.
        StringBuilder more = new StringBuilder();
        // Each extra mod i gets uid 10·i, game 3 and time -i; for example, i = 700 gives uid 7000
        // and time -700.
        for (int i = 700; i < 742; i++) {
            more.append("mod.").append(i).append(".uid=").append(i * 10).append("\nmod.").append(i).append(".game=3\nmod.")
                    .append(i).append(".name=Extra\nmod.").append(i).append(".version=1.0\nmod.").append(i).append(".time=-").append(i).append('\n');
        }
        seed(line -> true, more.toString());

        ModListFragment mods = tab("Mods", 1);
        assertEquals(20, rows(mods));
        // Each load adds up to 20 rows: 20, then 40, then the last 5 for 45.
        for (int shown : new int[] {40, 45}) {
            mods.onLoadMore();
            phone.follow();
            assertEquals(shown, rows(mods));
        }
        // A load past the end finds nothing more and shows the im string as a toast.
        mods.onLoadMore();
        phone.follow();
        assertEquals(app.getString(R.string.im), toast());

        // A refresh goes back to the first page of 20.
        mods.onRefresh();
        phone.follow();
        assertEquals(20, rows(mods));
    }

    @Test
    public void aShortModListShowsTheListAdAsItsLastRow() throws Exception {
        // The Facebook app on the phone lets the app's Facebook ads show; the ad manager reads that
        // once a process, and its singleton outlives earlier tests' phones.
        StandInGameActivity.install(app, "com.facebook.katana", "Facebook", "1.0");
        // adEnabled is private state of the singleton. It is set from FbAdSwitch for this test and
        // put back in finally, so later tests see the old value.
        Field adEnabled = ExternAdManager.class.getDeclaredField("adEnabled");
        adEnabled.setAccessible(true);
        boolean before = adEnabled.getBoolean(ExternAdManager.getInstance());
        adEnabled.setBoolean(ExternAdManager.getInstance(), FbAdSwitch.isOn());
        try {
            // The seed's 3 mods, fewer than the list ad's index (4).
            ModListFragment mods = tab("Mods", 1);
            assertTrue(mods.adapter.hasAd());
            assertEquals(3, rows(mods));
            ListView list = mods.rootView.findViewById(R.id.w3);
            for (int i = 0; i < 3; i++) {
                String name = ((GameProto.SoftData) mods.adapter.getItem(i)).getDetail().getBaseInfo().getName() + " MOD";
                assertEquals(name, ((TextView) mods.adapter.getView(i, null, list).findViewById(R.id.n_)).getText().toString());
            }
            // Row 3 is the ad: with only three mods, it comes right after them.
            assertEquals("Sponsored", ((TextView) mods.adapter.getView(3, null, list).findViewById(R.id.j8)).getText().toString());
        } finally {
            adEnabled.setBoolean(ExternAdManager.getInstance(), before);
        }
    }

    @Test
    public void modsShowTheErrorThenRetryFromTheEmptyView() throws Exception {
        // Requests fail from the start, so the first load of the Mods tab fails.
        System.setProperty("xmod.server", NO_SERVER);
        ModListFragment mods = tab("Mods", 1);
        View empty = mods.rootView.findViewById(R.id.u8);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // The failed first load leaves no adapter.
        assertNull(mods.adapter);
        assertEquals(app.getString(R.string.io), toast());

        Jobs.server();
        // The empty view acts as a retry; with the server back, it loads the seed's 3 mods.
        empty.performClick();
        phone.follow();
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(3, rows(mods));
    }

    @Test
    public void myGamesShowEmptyErrorAndRetryThenTheGamesAndTheBanners() throws Exception {
        // No promotions (so no promotion row), then no server.
        seed(line -> !line.startsWith("promo."), "");
        // Reloads promotions from a seed without promo lines while the server is still up.
        ConfigManager.getInstance(app).load();
        System.setProperty("xmod.server", NO_SERVER);
        MyGameFragment games = tab("My Games", 0);
        // gameList is static, so the tab's failed load is read straight from it.
        assertEquals(0, MyGameFragment.gameList.size());
        assertEquals(View.VISIBLE, games.emptyView.getVisibility());
        assertEquals(View.VISIBLE, games.retryView.getVisibility());
        assertEquals(app.getString(R.string.io), toast());

        Jobs.server();
        // The game is installed before the retry, so the retry can list it.
        StandInGameActivity.install(app, "com.example.castleclash", "Castle Clash Demo", "1.4.2");
        games.retryView.performClick();
        phone.follow();
        assertEquals(View.GONE, games.retryView.getVisibility());
        assertEquals(View.GONE, games.emptyView.getVisibility());
        assertEquals("com.example.castleclash", ((AppInfo2) MyGameFragment.gameList.get(0)).getPackageName());
        // The carousel: the ad's page and the server's two running banners.
        assertEquals(3, ((ViewPager) games.rootView.findViewById(R.id.a2)).getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void moreShowsItsMenuPromotionsSpeedSwitchAndItsTipsOnce() throws Exception {
        MoreFragment more = tab("More", 2);
        List<String> texts = texts(more.headerView, new ArrayList<>());
        for (String s : new String[] {"Welcome", "Tip", "Auto Collect 1.1", "Installed", "Download manager", "Language", "FAQ", "About"}) {
            assertTrue(s, texts.contains(s));
        }
        assertEquals(View.VISIBLE, more.speedSwitch.getVisibility());

        PopupWindow tip = shadowOf(app).getLatestPopupWindow();
        assertTrue(tip.isShowing());
        // Showing the guide tip records it in the preferences.
        assertTrue(SharedPrefs.getBoolean("is_showed_more_user_guide_by_v220", false));
        tip.dismiss();
        phone.closeAll();
        tab("More", 2);
        // After More is opened again, the latest popup is still the dismissed tip, so no new tip
        // appeared.
        assertEquals(tip, shadowOf(app).getLatestPopupWindow());
    }
}

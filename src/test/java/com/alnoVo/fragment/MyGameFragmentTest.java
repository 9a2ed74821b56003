/*
 * Tests the My Games tab: the games it lists, adding an installed app, starting a game with its
 * mod, the detail page, long-press removal, and where the promotion row and the native ad sit.
 * Before each test two apps are installed and the server is started. myGames() walks from the
 * launcher past the guide and promotion screens and waits for the refresh to end. Rows are read
 * from the static gameList, in which a null entry is the promotion row.
 */
package com.alnoVo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoVo.Jobs;
import com.alnoVo.Model.AppInfo2;
import com.alnoVo.Utils.GameLauncher;
import com.alnoVo.View.AddMyGameListActivity;
import com.alnoVo.View.MainActivity;
import com.alnoVo.View.Base.NewBaseDetailActivity;
import com.alnoVo.ad.LinkLauncher;
import com.alnoVo.adapter.PluginListAdapter;
import com.alnoVo.database.UserGameDao;
import com.alnoVo.database.UserPluginDao;
import com.facebook.ads.NativeAd;
import com.proto.model.GameProto;
import com.proto.model.PluginProto;
import com.xmodlite.R;
import com.xmodlite.host.StandInGameActivity;
import com.xmodlite.start.PhoneStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MyGameFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PhoneStart phone = new PhoneStart();

    @Before
    public void phoneWithApps() throws Exception {
        Jobs.server();
        StandInGameActivity.install(app, "com.example.castleclash", "Castle Clash Demo", "1.4.2");
        StandInGameActivity.install(app, "com.example.notes", "Notes", "1.0");
        // Idles the looper so anything the installs queued runs before the app starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app from its launcher up to the My Games tab, once the server's games are in. */
    private MyGameFragment myGames() throws Exception {
        phone.open(phone.launcher(), -1);
        phone.follow();
        // Past the guide ("Start") and the welcome promotion ("OK").
        for (int i = 0; i < 4 && !(phone.top() instanceof MainActivity); i++) {
            if (!phone.tap("Start")) phone.tap("OK");
            phone.follow();
        }
        MyGameFragment games = (MyGameFragment) ((FragmentActivity) phone.top()).getSupportFragmentManager().findFragmentByTag("tab0");
        // The list is ready once gameAdapter exists and the static isRefreshing flag has dropped.
        Jobs.idleUntil(() -> games.gameAdapter != null && !MyGameFragment.isRefreshing);
        return games;
    }

    /** The rows as the list shows them: a game's package, "promo" for the promo row. */
    private static String rows() {
        StringBuilder s = new StringBuilder();
        for (Object row : MyGameFragment.gameList) {
            s.append(row == null ? "promo" : ((AppInfo2) row).getPackageName()).append(';');
        }
        return s.toString();
    }

    private static int row(String pkg) {
        for (int i = 0; i < MyGameFragment.gameList.size(); i++) {
            Object row = MyGameFragment.gameList.get(i);
            if (row != null && ((AppInfo2) row).getPackageName().equals(pkg)) return i;
        }
        throw new AssertionError(pkg + " not in My Games");
    }

    @Test
    public void addsAnInstalledAppThenStartsTheGameWithItsMod() throws Exception {
        MyGameFragment games = myGames();
        // The server knows Castle Clash (with mod 1001); Notes is only installed.
        assertEquals("com.example.castleclash;", rows().replace("promo;", ""));

        games.footerView.performClick();
        phone.follow();
        assertTrue(phone.top() instanceof AddMyGameListActivity);
        ListView offered = phone.top().findViewById(R.id.pb);
        // Only Notes is offered, since the other installed game is already listed.
        assertEquals(1, offered.getAdapter().getCount());
        offered.performItemClick(null, 0, 0);
        // Clicking n adds the chosen app and returns to MainActivity.
        phone.top().findViewById(R.id.n).performClick();
        phone.follow();
        assertTrue(phone.top() instanceof MainActivity);
        // The game the user added comes before the one the server knows.
        assertEquals("com.example.notes;com.example.castleclash;", rows().replace("promo;", ""));

        // The mod is installed and switched on (what the mod's install leaves behind).
        new UserPluginDao(app).add(new UserGameDao(app).getPluginUid("com.example.castleclash"),
                PluginProto.PluginInfo.newBuilder().setId(1001).build());
        // Clears earlier starts, so the next one read is the game's.
        shadowOf(app).clearNextStartedActivities();
        ListView list = games.gameListView;
        games.gameAdapter.getView(row("com.example.castleclash"), null, list).findViewById(R.id.mv).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent game = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.castleclash", game.getComponent().getPackageName());
        assertEquals(StandInGameActivity.class.getName(), game.getComponent().getClassName());
        // The game starts together with the overlay service. Its extras carry the package, the app
        // name, mod uid 1001, float view control 1 and the serialized soft data.
        Intent overlay = shadowOf(app).getNextStartedService();
        assertEquals(GameLauncher.SERVICE, overlay.getComponent().getClassName());
        assertEquals("com.example.castleclash", overlay.getStringExtra("GamePkgName"));
        assertEquals("Castle Clash Demo", overlay.getStringExtra("GameAppName"));
        assertEquals(1001, overlay.getIntExtra("GamePluginUid", -1));
        assertEquals(1, overlay.getIntExtra("GameFloatViewControl", 0));
        assertTrue(overlay.getByteArrayExtra("GameSoftDataV2").length > 0);
    }

    @Test
    public void rowOpensTheGamesDetailAndLongPressRemovesAnAutoAddedGame() throws Exception {
        MyGameFragment games = myGames();
        ListView list = games.gameListView;
        int castle = row("com.example.castleclash");
        int rows = 3; // the list's pull header, the banner and the notice row
        // List positions include the three views above the rows, so the game's row sits at rows +
        // castle.
        list.performItemClick(games.gameAdapter.getView(castle, null, list), rows + castle, 0);
        assertEquals(NewBaseDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("com.example.castleclash", LinkLauncher.LaunchState.getInstance().getActionInfo().getPackageName());

        // The promo row and the footer take no long press.
        AdapterView.OnItemLongClickListener longPress = list.getOnItemLongClickListener();
        // indexOf(null) finds the promo row's place.
        assertFalse(longPress.onItemLongClick(list, null, rows + MyGameFragment.gameList.indexOf(null), 0));
        // Position rows + size is just past the last game, where the footer is.
        assertFalse(longPress.onItemLongClick(list, games.footerView, rows + MyGameFragment.gameList.size(), 0));

        assertTrue(longPress.onItemLongClick(list, null, rows + castle, 0));
        // Clicking d3 in the dialog removes the game from the list and from the database.
        ShadowDialog.getLatestDialog().findViewById(R.id.d3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the promo row remains, since Notes was never added.
        assertEquals("promo;", rows());
        assertNull(new UserGameDao(app).getGameByPackage("com.example.castleclash"));
    }

    @Test
    public void promoRowFollowsTheServersGamesAndLeadsTheUsersOwn() throws Exception {
        StandInGameActivity.install(app, "com.example.farmstory", "Farm Story Demo", "3.0");
        StandInGameActivity.install(app, "com.example.spaceracer", "Space Racer Demo", "0.9");
        shadowOf(Looper.getMainLooper()).idle();
        MyGameFragment games = myGames();
        // With no user-added games, the server-known games come first and the promo row follows
        // them.
        assertEquals("com.example.castleclash;com.example.farmstory;com.example.spaceracer;promo;", rows());

        new UserGameDao(app).delete("com.example.spaceracer");
        // Request 2001 with RESULT_OK makes the fragment reload the list from the database.
        games.onActivityResult(2001, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.example.castleclash;com.example.farmstory;promo;", rows());

        new UserGameDao(app).addIfAbsent("Notes", "com.example.notes", "1.0",
                GameProto.SoftData.newBuilder().setPackageName("com.example.notes").build().toByteArray());
        games.onActivityResult(2001, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the user has a game of their own, the promo row leads, ahead of the user's games
        // and then the server's.
        assertEquals("promo;com.example.notes;com.example.castleclash;com.example.farmstory;", rows());
    }

    @Test
    public void nativeAdTakesTheFourthRowOrTheLastOfAShortList() {
        ArrayList<AppInfo2> items = new ArrayList<>();
        for (int i = 0; i < 5; i++) items.add(new AppInfo2());
        PluginListAdapter adapter = new PluginListAdapter(app, items);
        NativeAd ad = new NativeAd(app, "FB_PLACEMENT_ID_4");
        ad.loadAd();
        shadowOf(Looper.getMainLooper()).idle();
        // Places the ad at index 3: with 5 items the count becomes 6, and row 3 is the ad.
        adapter.setNativeAd(ad, 3);
        ListView parent = new ListView(app);
        assertEquals(6, adapter.getCount());
        assertEquals("Sponsored", ((TextView) adapter.getView(3, null, parent).findViewById(R.id.j8)).getText().toString());

        // With 2 items left, index 3 is past the end, so the ad takes the last row, index 2.
        items.subList(2, 5).clear();
        adapter.notifyDataSetChanged();
        assertEquals("Sponsored", ((TextView) adapter.getView(2, null, parent).findViewById(R.id.j8)).getText().toString());
    }

    @Test
    public void startWaitsUntilTheLaunchAdIsClosedAndOneSecondMore() throws Exception {
        MyGameFragment games = myGames();
        ListView list = games.gameListView;
        // Every seventh start shows the launch ad first.
        Intent game = null;
        // The loop stops at the first start that opens no game, after at most eight tries.
        for (int i = 0; i < 8 && (i == 0 || game != null); i++) {
            games.gameAdapter.getView(row("com.example.castleclash"), null, list).findViewById(R.id.mv).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            game = shadowOf(app).getNextStartedActivity();
        }
        assertNull("a start waited for the ad", game);

        // Resuming the top activity after a pause, as when the ad closes, begins the wait.
        phone.stack.get(phone.stack.size() - 1).pause().resume();
        // At 900 ms nothing has started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(app).getNextStartedActivity());
        // By 1100 ms, past the one second, the game has started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("com.example.castleclash", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }
}

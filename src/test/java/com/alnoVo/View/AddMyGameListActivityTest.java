/*
 * Drives AddMyGameListActivity, the screen that offers installed apps for My Games. Three packages
 * are installed before each test. The list is read through its adapter, so every row is checked by
 * its name view, including rows that are off screen. One test picks a row and confirms it; the
 * other changes the installed packages while the screen is open.
 */
package com.alnoVo.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoVo.database.UserGameDao;
import com.xmodlite.R;
import com.xmodlite.host.StandInGameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddMyGameListActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installApps() {
        StandInGameActivity.install(app, "com.example.castleclash", "Castle Clash Demo", "1.4.2");
        StandInGameActivity.install(app, "com.example.farmstory", "Farm Story Demo", "3.0");
        StandInGameActivity.install(app, "com.example.spaceracer", "Space Racer Demo", "0.9");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds "name;" for each adapter row in adapter order, so one string comparison checks both
     * which rows appear and their order.
     */
    private static String names(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.kw);
            s.append(name.getText()).append(';');
        }
        return s.toString();
    }

    @Test
    public void offersInstalledAppsNotYetStoredAndStoresThePickedOnes() {
        // Farm Story is already stored, so it must be missing from the offered list.
        new UserGameDao(app).add("", "", "com.example.farmstory", 104, -1, new byte[0]);
        Activity screen = Robolectric.buildActivity(AddMyGameListActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.pb);
        // Not the app itself, nor a game already in My Games.
        assertEquals("Castle Clash Demo;Space Racer Demo;", names(list));

        // Position 1 of the filtered list is Space Racer, because Farm Story was left out.
        list.performItemClick(null, 1, 1);
        // Clicking this control stores the picked game as pinned and finishes with RESULT_OK; the
        // unpicked Castle Clash stays unstored.
        screen.findViewById(R.id.n).performClick();

        assertNotNull(new UserGameDao(app).getGameByPackage("com.example.spaceracer"));
        assertTrue(new UserGameDao(app).getGameByPackage("com.example.spaceracer").isPinned());
        assertNull(new UserGameDao(app).getGameByPackage("com.example.castleclash"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void listFollowsAppsInstalledAndRemovedWhileOpen() {
        Activity screen = Robolectric.buildActivity(AddMyGameListActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.pb);

        // Idling the main looper delivers the removal and the install. The open list drops the
        // removed app and appends the new one at the end without being reopened.
        StandInGameActivity.uninstall(app, "com.example.farmstory");
        StandInGameActivity.install(app, "com.example.newgame", "New Game", "1.0");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Castle Clash Demo;Space Racer Demo;New Game;", names(list));
    }
}

/*
 * Checks what GameLauncher starts for an installed game whose My Games record carries no mod, and
 * that nothing starts once the game is removed. The Before step installs the package, idles the
 * looper so the install is seen, then adds the record with a serialized SoftData.
 */
package com.alnoVo.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alnoVo.database.UserGameDao;
import com.proto.model.GameProto;
import com.xmodlite.host.StandInGameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameLauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final GameProto.SoftData soft = GameProto.SoftData.newBuilder().setPackageName("com.example.castleclash")
            .setContent("Auto Collect").build();

    @Before
    public void installGame() {
        StandInGameActivity.install(app, "com.example.castleclash", "Castle Clash Demo", "1.4.2");
        shadowOf(Looper.getMainLooper()).idle();
        new UserGameDao(app).add("", "", "com.example.castleclash", 104, 1001, soft.toByteArray());
    }

    @Test
    public void gameWithoutItsModStartsWithTheOverlayOnly() {
        // No mod record: handleStartGame and startGameService both leave the mod out.
        assertTrue(GameLauncher.handleStartGame("com.example.castleclash", app, "Castle Clash Demo"));
        // handleStartGame itself starts the overlay service; a plugin uid of -1 marks the missing
        // mod and differs from the default of 0 used in the lookup.
        assertEquals(-1, shadowOf(app).getNextStartedService().getIntExtra("GamePluginUid", 0));

        assertTrue(GameLauncher.startGameService("com.example.castleclash", app));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("Castle Clash Demo", service.getStringExtra("GameAppName"));
        assertEquals(-1, service.getIntExtra("GamePluginUid", 0));
        // With no mod, the service receives float view control 0 (the lookup default is 1) and an
        // empty speed wording.
        assertEquals(0, service.getIntExtra("GameFloatViewControl", 1));
        assertEquals("", service.getStringExtra("GameSpeedWording"));
    }

    @Test
    public void gameThatIsNotInstalledStartsNothing() {
        StandInGameActivity.uninstall(app, "com.example.castleclash");
        // Idling delivers the removal, so GameLauncher sees the package as gone.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(GameLauncher.handleStartGame("com.example.castleclash", app, "Castle Clash Demo"));
        assertFalse(GameLauncher.launch("com.example.castleclash", app, "Castle Clash Demo"));
        // Both calls return false without starting any activity or service.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }
}

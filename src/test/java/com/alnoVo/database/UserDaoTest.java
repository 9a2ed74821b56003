package com.alnoVo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alnoVo.Model.AppInfo2;
import com.alnoVo.Model.ProtoHolder;
import com.alnoVo.View.xxApplication;
import com.proto.model.GameProto;
import com.proto.model.PluginProto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = xxApplication.class)
public class UserDaoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void userGameIsStoredReadUpdatedAndDeleted() {
        UserGameDao dao = new UserGameDao(context);
        byte[] soft = GameProto.SoftData.newBuilder().setPackageName("com.game").setContent("x").build().toByteArray();
        dao.add("Game", "1.0", "com.game", 104, 7, soft);

        AppInfo2 game = dao.getGameByPackage("com.game");
        assertEquals("Game", game.getName());
        assertEquals(7, game.getPluginUid());
        assertEquals("com.game", game.getSoftData().getPackageName());
        assertTrue(game.isAuto());

        dao.updateGame("Game 2", "2.0", "com.game", 104, 8, soft);
        assertEquals("Game 2", dao.getGameByPackage("com.game").getName());
        assertEquals(8, dao.getPluginUid("com.game"));

        assertTrue(dao.delete("com.game"));
        assertNull(dao.getGameByPackage("com.game"));
        assertFalse(dao.delete("com.game"));
    }

    @Test
    public void userAddedGameIsStoredOnceAndPinned() {
        UserGameDao dao = new UserGameDao(context);
        dao.addIfAbsent("Mine", "com.mine", "1.0", new byte[0]);
        dao.addIfAbsent("Mine again", "com.mine", "1.1", new byte[0]);
        dao.addIfAbsent("Self", context.getPackageName(), "1.0", new byte[0]);

        assertEquals(1, dao.getAllGames().size());
        AppInfo2 game = dao.getGameByPackage("com.mine");
        assertEquals("Mine", game.getName());
        assertTrue(game.isPinned());
    }

    @Test
    public void userPluginIsStoredReadUpdatedAndDeleted() {
        UserPluginDao dao = new UserPluginDao(context);
        dao.add(5, PluginProto.PluginInfo.newBuilder().setId(5).setDescription("v1").build());

        ProtoHolder plugin = dao.getPlugin(5);
        assertEquals("v1", plugin.getProto().getDescription());
        assertEquals(5, plugin.getIndex());
        assertEquals(1, dao.getSwitch(5));

        dao.delete(5);
        dao.add(5, PluginProto.PluginInfo.newBuilder().setId(5).setDescription("v2").build());
        assertEquals("v2", dao.getPlugin(5).getProto().getDescription());
        assertEquals(1, dao.getAllPlugins().size());

        dao.delete(5);
        assertNull(dao.getPlugin(5));
        assertEquals(-1, dao.getSwitch(5));
    }

    @Test
    public void versionOneDatabaseGainsIsUserAdd() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("XmodUser.db"), null);
        old.execSQL("CREATE TABLE UserGame (appName TEXT, appVersion TEXT, packageName TEXT, pluginType INTEGER,"
                + " pluginUID INTEGER, message BLOB)");
        old.execSQL("CREATE TABLE UserPlugin (uid INTEGER, message BLOB, switch INTEGER)");
        old.execSQL("INSERT INTO UserGame VALUES ('Old', '1', 'com.old', -1, -1, NULL)");
        old.setVersion(1);
        old.close();

        Cursor c = DatabaseHelper.getInstance(context).getReadableDatabase().query("UserGame", null, null, null, null, null, null);
        assertTrue(c.getColumnIndex("isUserAdd") != -1);
        c.close();
        assertTrue(new UserGameDao(context).getGameByPackage("com.old").isAuto());
    }
}

/*
 * Builds a version-1 XmodUser.db by hand, whose UserGame table has no isUserAdd column, then opens
 * it through DatabaseHelper. The test checks that the upgrade adds that column and that existing
 * rows still read. It runs under xxApplication so the app's own setup applies.
 */
package com.alnoVo.database;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alnoVo.View.xxApplication;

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
    public void versionOneDatabaseGainsIsUserAdd() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("XmodUser.db"), null);
        old.execSQL("CREATE TABLE UserGame (appName TEXT, appVersion TEXT, packageName TEXT, pluginType INTEGER,"
                + " pluginUID INTEGER, message BLOB)");
        old.execSQL("CREATE TABLE UserPlugin (uid INTEGER, message BLOB, switch INTEGER)");
        old.execSQL("INSERT INTO UserGame VALUES ('Old', '1', 'com.old', -1, -1, NULL)");
        // The stored user_version of 1 is what the helper compares against when it decides to
        // upgrade.
        old.setVersion(1);
        old.close();

        Cursor c = DatabaseHelper.getInstance(context).getReadableDatabase().query("UserGame", null, null, null, null, null, null);
        assertTrue(c.getColumnIndex("isUserAdd") != -1);
        c.close();
        // The old row has no isUserAdd value of its own; after the upgrade it reads as auto-added.
        assertTrue(new UserGameDao(context).getGameByPackage("com.old").isAuto());
    }
}

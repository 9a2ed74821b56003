package com.alnoVo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the games and plugins of "my games", download records and installed tools.
 * Version 2 added UserGame.isUserAdd.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;
    private final Context appContext;

    /** One helper per application (a new one when the host starts the app afresh). */
    public static synchronized DatabaseHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            instance = new DatabaseHelper(app);
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, "XmodUser.db", null, 2);
        this.appContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE UserGame (appName TEXT, appVersion TEXT, packageName TEXT, pluginType INTEGER,"
                + " pluginUID INTEGER, message BLOB)");
        db.execSQL("CREATE TABLE UserPlugin (uid INTEGER, message BLOB, switch INTEGER)");
        db.execSQL("CREATE TABLE DownloadFile (fileKey TEXT PRIMARY KEY, message BLOB)");
        db.execSQL("CREATE TABLE InstalledTool (packageName TEXT PRIMARY KEY, softId INTEGER, message BLOB)");
        onUpgrade(db, 1, 2);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE UserGame ADD COLUMN isUserAdd INTEGER DEFAULT 0");
        }
    }
}

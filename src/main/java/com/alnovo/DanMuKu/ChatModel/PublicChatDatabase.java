/*
 * Opens one shared database at a fixed external-storage path, not tied to any account, holding
 * channel_message and a user_info table keyed by uin. It is at version 1 and onUpgrade is empty,
 * so any later schema change needs a step there as well as in onCreate.
 */
package com.alnoVo.DanMuKu.ChatModel;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class PublicChatDatabase extends SQLiteOpenHelper {

	public PublicChatDatabase(Context context) {
		super(context, buildPublicDatabasePath(), null, 1);
	}

	private static String buildPublicDatabasePath() {
		File dbDirPath = new File("/sdcard/com.xmodlite/database/");

		// Parent folders are made first because SQLite creates only the file.
		if (!dbDirPath.exists()) {
			dbDirPath.mkdirs();
		}

		File dbPath = new File(dbDirPath, "xmod_public_chat.db");
		return dbPath.getAbsolutePath();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE channel_message (_id INTEGER PRIMARY KEY,"
				+ "message_type INTEGER NOT NULL," + "channel_id INTEGER,"
				+ "msg_id INTEGER," + "target_id INTEGER NOT NULL,"
				+ "is_send INTEGER NOT NULL," + "timestamp INTEGER NOT NULL,"
				+ "message TEXT," + "expression INTEGER,"
				+ "message_extra BLOB," + "message_state INTEGER,"
				+ "image_width INTEGER," + "image_height INTEGER)");

		db.execSQL("CREATE TABLE user_info (uin INTEGER PRIMARY KEY NOT NULL,"
				+ "nick_name TEXT," + "user_name TEXT," + "head_url TEXT,"
				+ "update_time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}

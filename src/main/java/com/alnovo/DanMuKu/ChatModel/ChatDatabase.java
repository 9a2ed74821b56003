/*
 * Opens a per-account SQLite chat database on external storage, in a directory named by the
 * account number, at schema version 3. A fresh file gets chat_message, chat_list and admin_message
 * from onCreate. An older file is brought forward in onUpgrade, which adds tables in the version-2
 * step and drops channel_message and user_info in the version-3 step. Before user_info is dropped,
 * the upgrade reads the chat list against it into a field, which callers read through hasChats and
 * getChats once the database has been opened.
 */
package com.alnoVo.DanMuKu.ChatModel;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatDatabase extends SQLiteOpenHelper {
	/**
	 * Set only by an upgrade from below version 3. It stays null on a fresh or current file, when
	 * chat_list has no rows, or when reading it throws.
	 */
	private List chats;

	public ChatDatabase(Context context, long uin) {
		// Passing 3 makes SQLiteOpenHelper call onUpgrade the first time it opens a file at
		// version 1 or 2.
		super(context, buildDatabasePath(uin), null, 3);
	}

	private static String buildDatabasePath(long uin) {
		File dbDirPath = new File("/sdcard/com.xmodlite/database/" + uin
				+ "/");

		// SQLite creates the file but not its parent folders, so the folders are made first.
		if (!dbDirPath.exists()) {
			dbDirPath.mkdirs();
		}

		File dbPath = new File(dbDirPath, "xmod_chat.db");
		return dbPath.getAbsolutePath();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE chat_message (_id INTEGER PRIMARY KEY,"
				+ "message_type INTEGER NOT NULL," + "group_id INTEGER,"
				+ "target_id INTEGER NOT NULL," + "is_send INTEGER NOT NULL,"
				+ "timestamp INTEGER NOT NULL," + "message TEXT,"
				+ "expression INTEGER," + "message_extra BLOB,"
				+ "message_state INTEGER," + "image_width INTEGER,"
				+ "image_height INTEGER)");

		db.execSQL("CREATE TABLE chat_list (_id INTEGER PRIMARY KEY,"
				+ "target_id INTEGER NOT NULL," + "timestamp INTEGER NOT NULL,"
				+ "group_id INTEGER," + "group_icon TEXT," + "group_name TEXT)");

		db.execSQL("CREATE TABLE admin_message (_id INTEGER PRIMARY KEY,"
				+ "message_type INTEGER NOT NULL," + "channel_id INTEGER,"
				+ "admin_id INTEGER NOT NULL," + "timestamp INTEGER NOT NULL,"
				+ "message TEXT," + "expression INTEGER,"
				+ "message_extra BLOB," + "message_state INTEGER,"
				+ "image_width INTEGER," + "image_height INTEGER,"
				+ "message_id INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Adds the version-2 tables; when starting from version 1, the channel_message made here
		// is dropped again by the step below.
		if (oldVersion < 2) {
			db.execSQL("CREATE TABLE channel_message (_id INTEGER PRIMARY KEY,"
					+ "message_type INTEGER NOT NULL," + "channel_id INTEGER,"
					+ "msg_id INTEGER," + "target_id INTEGER NOT NULL,"
					+ "is_send INTEGER NOT NULL,"
					+ "timestamp INTEGER NOT NULL," + "message TEXT,"
					+ "expression INTEGER," + "message_extra BLOB,"
					+ "message_state INTEGER," + "image_width INTEGER,"
					+ "image_height INTEGER)");

			db.execSQL("CREATE TABLE admin_message (_id INTEGER PRIMARY KEY,"
					+ "message_type INTEGER NOT NULL," + "channel_id INTEGER,"
					+ "admin_id INTEGER NOT NULL,"
					+ "timestamp INTEGER NOT NULL," + "message TEXT,"
					+ "expression INTEGER," + "message_extra BLOB,"
					+ "message_state INTEGER," + "image_width INTEGER,"
					+ "image_height INTEGER," + "message_id INTEGER)");
		}

		if (oldVersion < 3) {
			db.execSQL("DROP TABLE IF EXISTS channel_message");

			// Must run before user_info is dropped, since loadChats reads that table.
			try {
				chats = loadChats(db);

			} catch (Exception ex) {
				// the upgrade goes on even if the old chat list can't be read
			}

			db.execSQL("DROP TABLE IF EXISTS user_info");
		}

	}

	public boolean hasChats() {
		return chats != null;
	}

	public List getChats() {
		return chats;
	}

	/**
	 * Returns null when chat_list has no rows; otherwise returns one ChatUser per target_id that
	 * has a matching user_info row. Targets with no row are skipped, so 3 chat_list rows with 2
	 * matching users give a list of 2. No matches at all give an empty, non-null list, which
	 * hasChats still reports as present.
	 */
	private List loadChats(SQLiteDatabase db) {
		Cursor cursor = db
				.rawQuery("SELECT target_id FROM chat_list", null);
		List chats = null;

		if (cursor.getCount() > 0) {
			chats = new ArrayList(cursor.getCount());
			while (cursor.moveToNext()) {
				long chatUin = cursor.getLong(0);
				Cursor chatCursor = db.rawQuery("SELECT * FROM user_info "
						+ "where uin=" + chatUin, null);

				if (chatCursor.moveToNext()) {
					ChatUser chatUser = new ChatUser();
					chatUser.setUin(chatUin);
					chatUser.setNickname(chatCursor.getString(chatCursor
							.getColumnIndex("nick_name")));
					chatUser.setUserName(chatCursor.getString(chatCursor
							.getColumnIndex("user_name")));
					chatUser.setHeadUrl(chatCursor.getString(chatCursor
							.getColumnIndex("head_url")));
					chats.add(chatUser);
				}

				chatCursor.close();
			}
		}

		cursor.close();
		return chats;
	}

}

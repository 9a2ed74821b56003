/*
 * Stores download records in the DownloadFile table of the shared DatabaseHelper, one row per key
 * holding the serialized SoftData. Writes replace any row with the same key, so adding a key twice
 * keeps the later data. Every read goes through query, which parses each blob back into a
 * GameEntry paired with its key.
 */
package com.alnoVo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alnoVo.Model.GameEntry;
import com.google.protobuf.InvalidProtocolBufferException;
import com.proto.model.AppProto;
import com.proto.model.GameProto;

import java.util.ArrayList;
import java.util.List;

/**
 * Download records, each keyed by the hash of its download URL.
 */
public class FileManager {
    private final DatabaseHelper dbHelper;

    public FileManager(Context context) {
        this.dbHelper = DatabaseHelper.getInstance(context);
    }

    public void add(String key, GameProto.SoftData softData) {
        ContentValues values = new ContentValues();
        values.put("fileKey", key);
        values.put("message", softData.toByteArray());
        // fileKey is the primary key, so CONFLICT_REPLACE overwrites an existing record instead of
        // failing.
        dbHelper.getWritableDatabase().insertWithOnConflict("DownloadFile", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** An app of a banner or promotion: recorded with its software as the SoftData's app info. */
    public void add(String key, AppProto.AppDetail app) {
        // Only the app info is set; every other SoftData field keeps its default.
        add(key, GameProto.SoftData.newBuilder().setAppInfo(app.getSoftware()).build());
    }

    public GameEntry find(String key) {
        List<GameEntry> found = query("fileKey=?", new String[]{key});
        // The key is the primary key, so at most one row matches; no match gives null.
        return found.isEmpty() ? null : found.get(0);
    }

    public boolean delete(String key) {
        // True only when a row was removed; an unknown key gives false.
        return dbHelper.getWritableDatabase().delete("DownloadFile", "fileKey=?", new String[]{key}) > 0;
    }

    public List<GameEntry> getAll() {
        return query(null, null);
    }

    private List<GameEntry> query(String where, String[] args) {
        List<GameEntry> result = new ArrayList<>();
        Cursor c = dbHelper.getReadableDatabase().query("DownloadFile", new String[]{"fileKey", "message"}, where, args,
                null, null, null);
        while (c.moveToNext()) {
            try {
                // A blob that cannot be parsed is logged and skipped, so the result can have fewer
                // entries than the table has rows.
                result.add(new GameEntry(c.getString(0), GameProto.SoftData.parseFrom(c.getBlob(1))));
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
        c.close();
        return result;
    }
}

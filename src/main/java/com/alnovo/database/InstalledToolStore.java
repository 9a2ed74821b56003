/*
 * Keeps the installed tools in the InstalledTool table, one row per package name with the soft id
 * and the serialized SoftData. add inserts a row or replaces the row for that package, while
 * update rewrites only a row that is already stored. Reads parse the message blob back into an
 * InstalledItem.
 */
package com.alnoVo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alnoVo.Model.InstalledItem;
import com.google.protobuf.InvalidProtocolBufferException;
import com.proto.model.GameProto;

import java.util.ArrayList;
import java.util.List;

/**
 * The tools installed from the tool list, keyed by package name.
 */
public class InstalledToolStore {
    private final DatabaseHelper dbHelper;

    public InstalledToolStore(Context context) {
        this.dbHelper = DatabaseHelper.getInstance(context);
    }

    public void add(int softId, GameProto.SoftData softData, String packageName) {
        // packageName is the primary key, so a second add for the same package replaces the first
        // row.
        dbHelper.getWritableDatabase().insertWithOnConflict("InstalledTool", null,
                values(softId, softData, packageName), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void update(int softId, GameProto.SoftData softData, String packageName) {
        // The count of changed rows is ignored; for a package that is not stored nothing is
        // written, unlike add.
        dbHelper.getWritableDatabase().update("InstalledTool", values(softId, softData, packageName),
                "packageName=?", new String[]{packageName});
    }

    public InstalledItem find(String packageName) {
        List<InstalledItem> found = query("packageName=?", new String[]{packageName});
        // At most one row matches, since packageName is the primary key; none gives null.
        return found.isEmpty() ? null : found.get(0);
    }

    public List<InstalledItem> getAll() {
        return query(null, null);
    }

    private ContentValues values(int softId, GameProto.SoftData softData, String packageName) {
        ContentValues values = new ContentValues();
        values.put("packageName", packageName);
        values.put("softId", softId);
        values.put("message", softData.toByteArray());
        return values;
    }

    private List<InstalledItem> query(String where, String[] args) {
        List<InstalledItem> result = new ArrayList<>();
        // Only the message column is read back, so the stored softId does not reach the
        // InstalledItem.
        Cursor c = dbHelper.getReadableDatabase().query("InstalledTool", new String[]{"message"}, where, args,
                null, null, null);
        while (c.moveToNext()) {
            try {
                // An unreadable blob is logged and dropped, so the list may be shorter than the
                // table.
                result.add(new InstalledItem(GameProto.SoftData.parseFrom(c.getBlob(0))));
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
        c.close();
        return result;
    }
}

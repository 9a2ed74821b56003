/*
 * Keeps plugin records in the UserPlugin table through the shared DatabaseHelper, one serialized
 * PluginInfo per uid plus a switch value. add writes a row and delete removes it. Each reader
 * turns a row back into a ProtoHolder through its parsePlugin, the same way UserGameDao does when
 * it groups packages.
 */
package com.alnoVo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.proto.model.PluginProto;
import com.alnoVo.Model.ProtoHolder;

import java.util.ArrayList;

public class UserPluginDao {
    DatabaseHelper dbHelper;

    public UserPluginDao(Context context) {
        this.dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Serializes the plugin with toByteArray and inserts it with switch 1, so a newly added plugin
     * counts as switched on. There is no check for an existing row with the same uid.
     */
    public void add(int UID, PluginProto.PluginInfo plugin) {
        byte[] message = plugin.toByteArray();
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("uid", Integer.valueOf(UID));
            values.put("message", message);
            values.put("switch", Integer.valueOf(1));
            db.insert("UserPlugin", null, values);
        }
    }

    public void delete(int UID) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            db.delete("UserPlugin", "uid=?", new String[]{String.valueOf(UID)});
        }
    }

    /**
     * Returns null when the database is closed or no row has this uid. If several rows match, the
     * last one read is returned.
     */
    public ProtoHolder getPlugin(int UID) {
        ProtoHolder result = null;
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        if (db.isOpen()) {
            Cursor cursor = db.query("UserPlugin", null, "uid=?", new String[]{String.valueOf(UID)}, null, null, null);
            while (cursor.moveToNext()) {
                result = new ProtoHolder();
                result.setPlugin(result.parsePlugin(cursor.getBlob(cursor.getColumnIndex("message"))));
                result.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
                result.setSwitch(cursor.getInt(cursor.getColumnIndex("switch")));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * -1 means no row was found or the database was closed. Any other result is the stored switch
     * value, where 1 is the value UserGameDao treats as on.
     */
    public int getSwitch(int UID) {
        int result = -1;
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        if (db.isOpen()) {
            Cursor cursor = db.query("UserPlugin", null, "uid=?", new String[]{String.valueOf(UID)}, null, null, null);
            while (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex("switch"));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Returns null when the database is not open, and otherwise one ProtoHolder per row, which may
     * be an empty list.
     */
    public ArrayList getAllPlugins() {
        ArrayList<ProtoHolder> pluginList = null;
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        if (db.isOpen()) {
            Cursor cursor = db.query("UserPlugin", null, null, null, null, null, null);
            pluginList = new ArrayList();
            while (cursor.moveToNext()) {
                ProtoHolder plugin = new ProtoHolder();
                plugin.setPlugin(plugin.parsePlugin(cursor.getBlob(cursor.getColumnIndex("message"))));
                plugin.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
                plugin.setSwitch(cursor.getInt(cursor.getColumnIndex("switch")));
                pluginList.add(plugin);
            }
            cursor.close();
        }
        return pluginList;
    }
}

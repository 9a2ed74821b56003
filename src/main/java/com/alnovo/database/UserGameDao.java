/*
 * Stores one UserGame row per package in the database from the shared DatabaseHelper, and links
 * each row to a UserPlugin row through its pluginUID. addIfAbsent inserts rows with isUserAdd 1,
 * while add does not set isUserAdd at all. updateGame rewrites a row and sets isUserAdd to 0,
 * which makes the row a target for clearAutoAdded and getAutoAddedPackages. Those two list
 * builders sort packages into six groups and then join the groups in a fixed order. Both of them
 * first empty the six public lists on the instance, so the lists show the result of the latest of
 * these calls only.
 */
package com.alnoVo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.proto.model.GameProto;
import com.google.protobuf.InvalidProtocolBufferException;
import com.alnoVo.Model.AppInfo2;
import com.alnoVo.Model.ProtoHolder;
import com.alnoVo.View.xxApplication;

import java.util.ArrayList;
import java.util.List;

public class UserGameDao {
    /**
     * The six group lists are filled by getAllPackages and getAutoAddedPackages and emptied at the
     * start of each of those calls. A caller reading them afterwards sees the groups from the most
     * recent call only.
     */
    public ArrayList noPluginPackages;
    public ArrayList pluginPackages;
    public ArrayList emptyPluginPackages;
    public ArrayList errorPackages;
    public ArrayList switchOnPackages;
    public ArrayList switchOffPackages;
    /**
     * Taken from DatabaseHelper.getInstance in the constructor, and every method gets its readable
     * or writable database from it.
     */
    DatabaseHelper dbHelper;

    public UserGameDao(Context context) {
        this.noPluginPackages = new ArrayList();
        this.pluginPackages = new ArrayList();
        this.emptyPluginPackages = new ArrayList();
        this.errorPackages = new ArrayList();
        this.switchOnPackages = new ArrayList();
        this.switchOffPackages = new ArrayList();
        this.dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Inserts a row only when the package is not the running app's own package and no UserGame row
     * with that package name exists yet, so a second call with the same package changes nothing.
     * The parameter order differs from add and updateGame: packageName comes before appVersion
     * here.
     */
    public void addIfAbsent(String appName, String packageName, String appVersion, byte[] message) {
        if (!packageName.equals(xxApplication.appContext.getPackageName())) {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            // Any existing row for this package, even just one, skips the insert.
            Cursor c = db.query("UserGame", null, "packageName=?", new String[]{packageName}, null, null, null, null);
            int count = c.getCount();
            c.close();
            if (db.isOpen() && count <= 0) {
                ContentValues values = new ContentValues();
                values.put("appName", appName);
                values.put("appVersion", appVersion);
                values.put("packageName", packageName);
                values.put("pluginType", Integer.valueOf(-1));
                // A pluginUID of -1 is the value the list builders test for when they file a
                // package under noPluginPackages.
                values.put("pluginUID", Integer.valueOf(-1));
                values.put("message", message);
                // isUserAdd 1 keeps this row out of clearAutoAdded and getAutoAddedPackages,
                // because both of them match only rows where isUserAdd is 0.
                values.put("isUserAdd", Integer.valueOf(1));
                db.insert("UserGame", null, values);
            }
        }
    }

    /**
     * Deletes every row whose isUserAdd is 0, which is the value updateGame writes. Rows inserted
     * by addIfAbsent carry 1 and stay.
     */
    public void clearAutoAdded() {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            db.delete("UserGame", "isUserAdd=?", new String[]{"0"});
        }
    }

    /**
     * Inserts without first looking for an existing row for the package, unlike addIfAbsent.
     * isUserAdd is not set here, so the row gets whatever the table gives that column.
     */
    public void add(String appName, String appVersion, String packageName, int pluginType, int pluginUID, byte[] message) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("appName", appName);
            values.put("appVersion", appVersion);
            values.put("packageName", packageName);
            values.put("pluginType", Integer.valueOf(pluginType));
            values.put("pluginUID", Integer.valueOf(pluginUID));
            values.put("message", message);
            db.insert("UserGame", null, values);
        }
    }

    /**
     * Returns true only when the database is open and at least one row with this package name was
     * removed. Zero deleted rows gives false.
     */
    public boolean delete(String packageName) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        if (!db.isOpen() || db.delete("UserGame", "packageName=?", new String[]{packageName}) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Overwrites every stored column of the rows that match packageName and sets isUserAdd to 0.
     * When no row matches, the update changes nothing and no row is inserted.
     */
    public void updateGame(String appName, String appVersion, String packageName, int pluginType, int pluginUID, byte[] message) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("appName", appName);
            values.put("appVersion", appVersion);
            values.put("packageName", packageName);
            values.put("pluginType", Integer.valueOf(pluginType));
            values.put("pluginUID", Integer.valueOf(pluginUID));
            values.put("message", message);
            values.put("isUserAdd", Integer.valueOf(0));
            db.update("UserGame", values, "packageName=?", new String[]{packageName});
        }
    }

    /**
     * Returns null when the database is closed or no row matches. With several matching rows, each
     * pass of the loop builds a new AppInfo2, so the last row read wins.
     */
    public AppInfo2 getGameByPackage(String packageName) {
        AppInfo2 result = null;
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        if (db.isOpen()) {
            Cursor c = db.query("UserGame", null, "packageName=?", new String[]{packageName}, null, null, null);
            while (c.moveToNext()) {
                result = new AppInfo2();
                result.setPackageName(packageName);
                result.setPluginUid(c.getInt(c.getColumnIndex("pluginUID")));
                result.setPluginType(c.getInt(c.getColumnIndex("pluginType")));
                result.setAppName(c.getString(c.getColumnIndex("appName")));
                result.setAppVersion(c.getString(c.getColumnIndex("appVersion")));
                // getColumnIndex gives -1 when the table has no isUserAdd column, and the game
                // then counts as not user-added. Otherwise any nonzero value means user-added.
                if (c.getColumnIndex("isUserAdd") != -1) {
                    result.setUserAdd(c.getInt(c.getColumnIndex("isUserAdd")) != 0);
                } else {
                    result.setUserAdd(false);
                }
                result.setMessage(c.getBlob(c.getColumnIndex("message")));
            }
            c.close();
        }
        return result;
    }

    /**
     * The only synchronized method in this class. Returns null when the database is not open, and
     * otherwise one AppInfo2 per row in query order, which may be an empty list.
     */
    public synchronized List getAllGames() {
        List<AppInfo2> result = null;
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        if (db.isOpen()) {
            Cursor cursor = db.query("UserGame", null, null, null, null, null, null);
            result = new ArrayList();
            while (cursor.moveToNext()) {
                AppInfo2 item = new AppInfo2();
                // Unlike getGameByPackage, the package name here is read from the row itself
                // rather than taken from an argument.
                item.setPackageName(cursor.getString(cursor.getColumnIndex("packageName")));
                item.setPluginUid(cursor.getInt(cursor.getColumnIndex("pluginUID")));
                item.setPluginType(cursor.getInt(cursor.getColumnIndex("pluginType")));
                item.setAppName(cursor.getString(cursor.getColumnIndex("appName")));
                item.setAppVersion(cursor.getString(cursor.getColumnIndex("appVersion")));
                item.setMessage(cursor.getBlob(cursor.getColumnIndex("message")));
                if (cursor.getColumnIndex("isUserAdd") != -1) {
                    item.setUserAdd(cursor.getInt(cursor.getColumnIndex("isUserAdd")) != 0);
                } else {
                    item.setUserAdd(false);
                }
                result.add(item);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Returns every package name in the table, grouped as the list-building loop files them. The
     * six groups are also left in the public fields for callers that need them separately.
     */
    public List getAllPackages() {
        List<String> result = new ArrayList();
        // Emptying the lists first keeps entries from an earlier call out of this result. The same
        // list objects are reused rather than replaced.
        this.switchOnPackages.clear();
        this.errorPackages.clear();
        this.switchOffPackages.clear();
        this.pluginPackages.clear();
        this.emptyPluginPackages.clear();
        this.noPluginPackages.clear();
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        if (db.isOpen()) {
            Cursor c = db.query("UserGame", null, null, null, null, null, null);
            ProtoHolder plugin;
            Cursor cursor;
            // Sort each package into a group by its plugin record and switch state
            while (c.moveToNext()) {
                int uid = c.getInt(c.getColumnIndex("pluginUID"));
                // -1 is the marker that addIfAbsent writes when a package has no plugin.
                if (uid == -1) {
                    this.noPluginPackages.add(c.getString(c.getColumnIndex("packageName")));
                } else {
                    // One query is run per linked row. If several UserPlugin rows share the uid,
                    // the last one read decides the switch value.
                    cursor = db.query("UserPlugin", null, "uid=?", new String[]{String.valueOf(uid)}, null, null, null);
                    plugin = null;
                    while (cursor.moveToNext()) {
                        plugin = new ProtoHolder();
                        plugin.setPlugin(plugin.parsePlugin(cursor.getBlob(cursor.getColumnIndex("message"))));
                        plugin.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
                        plugin.setSwitch(cursor.getInt(cursor.getColumnIndex("switch")));
                    }
                    cursor.close();
                    // plugin stays null when no UserPlugin row has this uid, for example after
                    // UserPluginDao.delete has removed it.
                    if (plugin != null) {
                        if (plugin.getSwitch() == 1) {
                            try {
                                // With switch 1, a message whose SoftData content is non-empty
                                // goes to switchOnPackages. Empty content or a parse failure goes
                                // to errorPackages. Any switch value other than 1 goes to
                                // switchOffPackages.
                                if (GameProto.SoftData.parseFrom(c.getBlob(c.getColumnIndex("message"))).getContent().length() != 0) {
                                    this.switchOnPackages.add(c.getString(c.getColumnIndex("packageName")));
                                } else {
                                    this.errorPackages.add(c.getString(c.getColumnIndex("packageName")));
                                }
                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                                this.errorPackages.add(c.getString(c.getColumnIndex("packageName")));
                            }
                        } else {
                            this.switchOffPackages.add(c.getString(c.getColumnIndex("packageName")));
                        }
                    } else {
                        // When no plugin row exists, the package is still split by its own
                        // SoftData content. Non-empty content goes to pluginPackages, while empty
                        // content or a parse failure goes to emptyPluginPackages.
                        try {
                            if (GameProto.SoftData.parseFrom(c.getBlob(c.getColumnIndex("message"))).getContent().length() != 0) {
                                this.pluginPackages.add(c.getString(c.getColumnIndex("packageName")));
                            } else {
                                this.emptyPluginPackages.add(c.getString(c.getColumnIndex("packageName")));
                            }
                        } catch (InvalidProtocolBufferException e2) {
                            e2.printStackTrace();
                            this.emptyPluginPackages.add(c.getString(c.getColumnIndex("packageName")));
                        }
                    }
                }
            }
            // Groups are joined in this order: switched on, error, switched off, plugin without
            // record, empty, no plugin. Example: row A with uid -1 and row B with switch 1 and
            // non-empty content give [B, A].
            result.addAll(this.switchOnPackages);
            result.addAll(this.errorPackages);
            result.addAll(this.switchOffPackages);
            result.addAll(this.pluginPackages);
            result.addAll(this.emptyPluginPackages);
            result.addAll(this.noPluginPackages);
            c.close();
        }
        // When the database is not open, the result is an empty list and all six group lists are
        // left empty.
        return result;
    }

    /**
     * Uses the same grouping and order as getAllPackages, but only over rows whose isUserAdd is 0.
     * It fills the same six public lists, so it replaces whatever getAllPackages left in them.
     */
    public List getAutoAddedPackages() {
        List<String> result = new ArrayList();
        this.switchOnPackages.clear();
        this.errorPackages.clear();
        this.switchOffPackages.clear();
        this.pluginPackages.clear();
        this.emptyPluginPackages.clear();
        this.noPluginPackages.clear();
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        if (db.isOpen()) {
            // Comparing with "0" leaves out rows from addIfAbsent, which store 1, and rows whose
            // isUserAdd is NULL, since NULL never equals a value in SQL.
            Cursor c = db.query("UserGame", null, "isUserAdd=?", new String[]{"0"}, null, null, null);
            ProtoHolder plugin;
            Cursor cursor;
            while (c.moveToNext()) {
                int uid = c.getInt(c.getColumnIndex("pluginUID"));
                if (uid == -1) {
                    this.noPluginPackages.add(c.getString(c.getColumnIndex("packageName")));
                } else {
                    cursor = db.query("UserPlugin", null, "uid=?", new String[]{String.valueOf(uid)}, null, null, null);
                    plugin = null;
                    while (cursor.moveToNext()) {
                        plugin = new ProtoHolder();
                        plugin.setPlugin(plugin.parsePlugin(cursor.getBlob(cursor.getColumnIndex("message"))));
                        plugin.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
                        plugin.setSwitch(cursor.getInt(cursor.getColumnIndex("switch")));
                    }
                    cursor.close();
                    if (plugin != null) {
                        if (plugin.getSwitch() == 1) {
                            try {
                                if (GameProto.SoftData.parseFrom(c.getBlob(c.getColumnIndex("message"))).getContent().length() != 0) {
                                    this.switchOnPackages.add(c.getString(c.getColumnIndex("packageName")));
                                } else {
                                    this.errorPackages.add(c.getString(c.getColumnIndex("packageName")));
                                }
                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                                this.errorPackages.add(c.getString(c.getColumnIndex("packageName")));
                            }
                        } else {
                            this.switchOffPackages.add(c.getString(c.getColumnIndex("packageName")));
                        }
                    } else {
                        try {
                            if (GameProto.SoftData.parseFrom(c.getBlob(c.getColumnIndex("message"))).getContent().length() != 0) {
                                this.pluginPackages.add(c.getString(c.getColumnIndex("packageName")));
                            } else {
                                this.emptyPluginPackages.add(c.getString(c.getColumnIndex("packageName")));
                            }
                        } catch (InvalidProtocolBufferException e2) {
                            e2.printStackTrace();
                            this.emptyPluginPackages.add(c.getString(c.getColumnIndex("packageName")));
                        }
                    }
                }
            }
            result.addAll(this.switchOnPackages);
            result.addAll(this.errorPackages);
            result.addAll(this.switchOffPackages);
            result.addAll(this.pluginPackages);
            result.addAll(this.emptyPluginPackages);
            result.addAll(this.noPluginPackages);
            c.close();
        }
        return result;
    }

    /**
     * Returns -1 both when the package has no row or the database is closed and when the row
     * itself stores -1, so the result alone cannot tell these cases apart. With duplicate rows,
     * the last one read wins.
     */
    public int getPluginUid(String packageName) {
        int result = -1;
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        if (db.isOpen()) {
            Cursor c = db.query("UserGame", null, "packageName=?", new String[]{packageName}, null, null, null);
            while (c.moveToNext()) {
                result = c.getInt(c.getColumnIndex("pluginUID"));
            }
            c.close();
        }
        return result;
    }
}

/*
 * Records videos in a UserVideo table held in its own SQLite file at a fixed path on external
 * storage, opened once by a lazily created singleton. add refuses a path that is already stored,
 * and the delete and update methods all match rows by video_path. The share-state transitions read
 * rows in one state through getByShareState and rewrite each one by path with updateShareState.
 * close drops the singleton and closes the database, so the next getInstance opens the file again.
 */
package com.alnoVo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alnoVo.DanMuKu.Aidl.UserVideo;
import com.garrofen.utils.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserVideoDao {
    private static UserVideoDao instance = null;
    private String dbPath;
    private SQLiteDatabase mDatabase;

    /**
     * Creates the directory when it is missing, then opens or creates the file and creates the
     * table if it is absent. Every later query can therefore assume the table exists.
     */
    private UserVideoDao(Context context) {
        this.dbPath = "/sdcard/com.xmodlite/database/XmodUserVideo.db";
        this.mDatabase = null;
        File dir = new File("/sdcard/com.xmodlite/database/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        this.mDatabase = context.openOrCreateDatabase(this.dbPath, Context.MODE_PRIVATE, null);
        this.mDatabase.execSQL("CREATE TABLE IF NOT EXISTS UserVideo (id integer primary key autoincrement, video_name varchar(50), video_forum_id integer, video_path varchar(50), video_size integer, video_length integer, video_create_time integer, video_state integer, game_name varchar(50), game_pkg_name varchar(50), video_share_state integer, video_is_hd integer, video_url varchar(100))");
    }

    /**
     * Checks for null outside the lock so that locking is skipped once the instance exists, and
     * checks again inside so that two threads that both saw null do not open the database twice.
     * The context passed on later calls is ignored.
     */
    public static UserVideoDao getInstance(Context context) {
        if (instance == null) {
            synchronized (UserVideoDao.class) {
                if (instance == null) {
                    instance = new UserVideoDao(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns true only after an insert has been issued. An already stored path, a closed database
     * or any Throwable, which is logged, gives false. The argument order differs from the column
     * order: isHd comes before videoUrl, and videoShareState is last.
     */
    public boolean add(Context context, String videoName, int videoForumId, String videoPath, int videoSize, int videoLength, int videoCreateTime, int videoState, String gameName, String gamePkgName, int isHd, String videoUrl, int videoShareState) {
        try {
            if (this.mDatabase.isOpen()) {
                // getByPath is the duplicate check, so a second video with the same path cannot be
                // added through this method.
                if (getByPath(context, videoPath) == null) {
                    ContentValues values = new ContentValues();
                    values.put("video_name", videoName);
                    values.put("video_forum_id", Integer.valueOf(videoForumId));
                    values.put("video_path", videoPath);
                    values.put("video_size", Integer.valueOf(videoSize));
                    values.put("video_length", Integer.valueOf(videoLength));
                    values.put("video_create_time", Integer.valueOf(videoCreateTime));
                    values.put("video_state", Integer.valueOf(videoState));
                    values.put("game_name", gameName);
                    values.put("game_pkg_name", gamePkgName);
                    values.put("video_is_hd", Integer.valueOf(isHd));
                    values.put("video_url", videoUrl);
                    values.put("video_share_state", Integer.valueOf(videoShareState));
                    this.mDatabase.insert("UserVideo", null, values);
                    return true;
                }
            }
        } catch (Throwable e) {
            Logger.debug("UserVideoDao", e.toString());
        }
        return false;
    }

    /**
     * Removes every row with this path. Failures are logged and swallowed, so the caller gets no
     * signal either way.
     */
    public void delete(Context context, String videoPath) {
        try {
            if (this.mDatabase.isOpen()) {
                this.mDatabase.delete("UserVideo", "video_path=?", new String[]{videoPath});
            }
        } catch (Throwable e) {
            Logger.debug("UserVideoDao", e.toString());
        }
    }

    /**
     * Returns the first row with this path, or null. Unlike the update methods it catches nothing,
     * so a query failure reaches the caller; when called from add, that failure ends up in add's
     * catch.
     */
    public UserVideo getByPath(Context context, String videoPath) {
        UserVideo videoItem = null;
        if (this.mDatabase.isOpen()) {
            Cursor c = this.mDatabase.query("UserVideo", null, "video_path=?", new String[]{videoPath}, null, null, null);
            if (c.moveToNext()) {
                videoItem = cursorToVideo(c);
            }
            c.close();
        }
        return videoItem;
    }

    /**
     * Works like getByPath but matches on video_url, the column that updateUrl sets, and returns
     * the first match or null.
     */
    public UserVideo getByUrl(Context context, String videoUrl) {
        UserVideo videoItem = null;
        if (this.mDatabase.isOpen()) {
            Cursor cursor = this.mDatabase.query("UserVideo", null, "video_url=?", new String[]{videoUrl}, null, null, null);
            if (cursor.moveToNext()) {
                videoItem = cursorToVideo(cursor);
            }
            cursor.close();
        }
        return videoItem;
    }

    /**
     * Never returns null: the list is empty when the database is closed or no row has this state.
     * The state is bound as text, for example 5 becomes "5".
     */
    public List getByShareState(Context context, int shareState) {
        Logger.debug("UserVideoDao", "findTaskList shareState :" + shareState);
        Logger.debug("UserVideoDao", "context :" + context);
        List videos = new ArrayList();
        Logger.debug("UserVideoDao", "mDatabase isOpen:" + this.mDatabase.isOpen());
        if (this.mDatabase.isOpen()) {
            Cursor cursor = this.mDatabase.query("UserVideo", null, "video_share_state=?", new String[]{"" + shareState}, null, null, null);
            while (cursor.moveToNext()) {
                videos.add(cursorToVideo(cursor));
            }
            cursor.close();
        }
        Logger.debug("UserVideoDao", "videos:" + videos);
        return videos;
    }

    /**
     * Sorted newest first by video_create_time. Returns null rather than an empty list when the
     * database is closed.
     */
    public ArrayList getAllVideos(Context context) {
        ArrayList<UserVideo> videoList = null;
        if (this.mDatabase.isOpen()) {
            Cursor cursor = this.mDatabase.query("UserVideo", null, null, null, null, null, "video_create_time DESC");
            videoList = new ArrayList();
            while (cursor.moveToNext()) {
                videoList.add(cursorToVideo(cursor));
            }
            cursor.close();
        }
        return videoList;
    }

    /**
     * Copies every stored column except id into a UserVideo. The description is set to an empty
     * string because the table has no column for it.
     */
    private UserVideo cursorToVideo(Cursor cursor) {
        UserVideo videoItem = new UserVideo();
        videoItem.setVideoName(cursor.getString(cursor.getColumnIndex("video_name")));
        videoItem.setVideoForumId(cursor.getInt(cursor.getColumnIndex("video_forum_id")));
        videoItem.setVideoPath(cursor.getString(cursor.getColumnIndex("video_path")));
        videoItem.setVideoSize(cursor.getInt(cursor.getColumnIndex("video_size")));
        videoItem.setVideoLength(cursor.getInt(cursor.getColumnIndex("video_length")));
        videoItem.setVideoCreateTime(cursor.getInt(cursor.getColumnIndex("video_create_time")));
        videoItem.setVideoState(cursor.getInt(cursor.getColumnIndex("video_state")));
        videoItem.setGameName(cursor.getString(cursor.getColumnIndex("game_name")));
        videoItem.setGamePkgName(cursor.getString(cursor.getColumnIndex("game_pkg_name")));
        videoItem.setVideoIsHd(cursor.getInt(cursor.getColumnIndex("video_is_hd")));
        videoItem.setVideoUrl(cursor.getString(cursor.getColumnIndex("video_url")));
        videoItem.setVideoShareState(cursor.getInt(cursor.getColumnIndex("video_share_state")));
        videoItem.setDescription("");
        return videoItem;
    }

    /**
     * Sets every row in share state 0 to state 4, one updateShareState call per row. Rows are
     * found by state but changed by path. Only Exception is caught here, while the two methods
     * below catch Throwable.
     */
    public void markUploadingAsFailed(Context context) {
        Logger.debug("UserVideoDao", "mdfUploadingToFailed");
        try {
            List uploadingVideos = getByShareState(context, 0);
            Logger.debug("UserVideoDao", "mdfUploadingToFailed videos: " + uploadingVideos);
            Iterator it = uploadingVideos.iterator();
            while (it.hasNext()) {
                UserVideo item = (UserVideo) it.next();
                if (item != null) {
                    updateShareState(context, item.getVideoPath(), 4);
                }
            }
        } catch (Exception e) {
            Logger.error("UserVideoDao", e.getMessage());
        }
    }

    /**
     * Follows the same pattern as above: rows in share state 3 are set to state 1.
     */
    public void resetInterruptedToPending(Context context) {
        try {
            List interruptedVideos = getByShareState(context, 3);
            Iterator it = interruptedVideos.iterator();
            while (it.hasNext()) {
                UserVideo item = (UserVideo) it.next();
                if (item != null) {
                    updateShareState(context, item.getVideoPath(), 1);
                }
            }
        } catch (Throwable e) {
            Logger.error("UserVideoDao", e.getMessage());
        }
    }

    /**
     * Follows the same pattern: rows in share state 5 are set to state 4, the same state
     * markUploadingAsFailed writes.
     */
    public void markSharingAsFailed(Context context) {
        try {
            List sharingVideos = getByShareState(context, 5);
            Iterator it = sharingVideos.iterator();
            while (it.hasNext()) {
                UserVideo item = (UserVideo) it.next();
                if (item != null) {
                    updateShareState(context, item.getVideoPath(), 4);
                }
            }
        } catch (Throwable e) {
            Logger.error("UserVideoDao", e.getMessage());
        }
    }

    /**
     * Sets video_url on all rows with this path, which is the value getByUrl later matches. A path
     * with no row changes nothing and raises no error.
     */
    public void updateUrl(Context c, String videoPath, String videoUrl) {
        try {
            if (this.mDatabase.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("video_url", videoUrl);
                this.mDatabase.update("UserVideo", values, "video_path=?", new String[]{videoPath});
            }
        } catch (Throwable e) {
            Logger.debug("UserVideoDao", e.toString());
        }
    }

    public void updateName(Context c, String videoPath, String videoName) {
        try {
            if (this.mDatabase.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("video_name", videoName);
                this.mDatabase.update("UserVideo", values, "video_path=?", new String[]{videoPath});
            }
        } catch (Throwable e) {
            Logger.debug("UserVideoDao", e.toString());
        }
    }

    /**
     * Used by each of the three state transitions above. Like the other updates, it logs any
     * failure and does not rethrow it.
     */
    public void updateShareState(Context c, String videoPath, int videoShareState) {
        try {
            if (this.mDatabase.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("video_share_state", Integer.valueOf(videoShareState));
                this.mDatabase.update("UserVideo", values, "video_path=?", new String[]{videoPath});
            }
        } catch (Throwable e) {
            Logger.debug("UserVideoDao", e.toString());
        }
    }

    /**
     * Clears the singleton before closing, so any later getInstance builds a new instance with a
     * freshly opened database. A caller still holding this instance finds the database closed, and
     * the isOpen checks then skip the work.
     */
    public void close() {
        instance = null;
        try {
            if (this.mDatabase != null) {
                this.mDatabase.close();
            }
        } catch (Throwable e) {
            Logger.debug("UserVideoDao", e.toString());
        }
    }
}

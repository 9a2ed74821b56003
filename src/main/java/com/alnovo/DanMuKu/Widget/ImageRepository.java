package com.alnoVo.DanMuKu.Widget;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.xmodlite.R;
import com.garrofen.utils.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's pictures grouped by folder, read from the media store each time they are asked for.
 * Pictures whose file is gone are left out.
 */
public class ImageRepository {
    private static ImageRepository instance;

    private Context context;

    private ImageRepository(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public static synchronized ImageRepository getInstance(Context context) {
        if (instance == null) {
            instance = new ImageRepository(context);
        }
        return instance;
    }

    /** Forgets the instance and the context it holds; the next getInstance makes a new one. */
    public static synchronized void release() {
        instance = null;
    }

    /**
     * The folders, the one with the newest picture first, each with its pictures newest first.
     * With withAll, a folder holding every picture comes first, so the list is never empty.
     */
    public synchronized List<FolderInfo> getFolders(boolean withAll) {
        List<FolderInfo> folders = new ArrayList<FolderInfo>();
        FolderInfo all = new FolderInfo(context.getString(R.string.all_pictures));
        if (withAll) {
            folders.add(all);
        }

        ContentResolver resolver = context.getContentResolver();
        Map<Long, String> thumbnails = queryThumbnails(resolver);
        // Keyed by the folder's path, in the order of each folder's newest picture.
        Map<String, FolderInfo> byDir = new LinkedHashMap<String, FolderInfo>();
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = null;
        try {
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(1);
                if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
                    continue;
                }
                ImageItem image = new ImageItem();
                image.setPath(path);
                image.setThumbnailPath(thumbnails.get(cursor.getLong(0)));

                File dir = new File(path).getParentFile();
                String dirPath = dir != null ? dir.getPath() : "/";
                FolderInfo folder = byDir.get(dirPath);
                if (folder == null) {
                    String name = cursor.getString(2);
                    if (TextUtils.isEmpty(name)) {
                        name = dir != null ? dir.getName() : dirPath;
                    }
                    folder = new FolderInfo(name);
                    byDir.put(dirPath, folder);
                }
                folder.getImages().add(image);
                all.getImages().add(image);
            }
        } catch (RuntimeException e) {
            // A media store that refuses the query (no permission) gives no pictures.
            Logger.warn("ImageRepository", "query failed: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        folders.addAll(byDir.values());
        return folders;
    }

    /** Image id to the path of its thumbnail, for the thumbnails whose file exists. */
    private Map<Long, String> queryThumbnails(ContentResolver resolver) {
        Map<Long, String> thumbnails = new HashMap<Long, String>();
        String[] columns = {MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA};
        Cursor cursor = null;
        try {
            cursor = resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, columns, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(1);
                if (!TextUtils.isEmpty(path) && new File(path).isFile()) {
                    thumbnails.put(cursor.getLong(0), path);
                }
            }
        } catch (RuntimeException e) {
            Logger.warn("ImageRepository", "thumbnail query failed: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return thumbnails;
    }
}

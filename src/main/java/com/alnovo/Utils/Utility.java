/*
 * Keeps two JSON files under xx-filter up to date and offers small file helpers. assistant.json is
 * read, rewritten and written back on each change, while speedm.json is simply overwritten with
 * the given list.
 */
package com.alnoVo.Utils;

import com.garrofen.utils.BitmapSaver;
import com.garrofen.utils.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * Files, and the two lists in xx-filter that the game side reads: assistant.json, the installed
 * plugins {"plugins":[{"uid","path"}]}, and speedm.json, the games to speed {"packages":[...]}.
 */
public class Utility {
    private static final String FILTER_DIR = "/data/data/com.xmodlite/xx-filter/";
    private static final String PLUGIN_DIR = "/data/data/com.xmodlite/app_plugin/";

    public static boolean doMkdir(String path) {
        File dir = new File(path);
        // mkdirs returns false when the folder already exists, so the isDirectory check makes an
        // existing folder count as success.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean doRemoveFile(String path) {
        return new File(path).delete();
    }

    /** Deletes a file or a whole folder; throws if something stays. */
    public static void RemoveFile(String path) throws IOException {
        File file = new File(path);
        // Children are removed first, as a folder with content cannot be deleted; a plain file or
        // a missing path lists no children.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                RemoveFile(child.getPath());
            }
        }
        // A path that does not exist is not an error.
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot delete " + path);
        }
    }

    /** action 1 (installed) and 3 (updated) list each uid once; 2 (removed) drops it. */
    public static synchronized void doUpdateAssistantJSON(int action, int[] uids) {
        try {
            byte[] old = BitmapSaver.readFile(FILTER_DIR + "assistant.json");
            // A missing file starts an empty list; a file without a plugins array throws and is
            // only logged.
            JSONArray plugins = old == null ? new JSONArray() : new JSONObject(new String(old, "UTF-8")).getJSONArray("plugins");
            JSONArray updated = new JSONArray();
            // Drops every entry whose uid is in uids, then re-adds them unless removing: with
            // [5,7] on file, action 3 for {7} gives [5,7] with a fresh path, and action 2 gives
            // [5].
            for (int i = 0; i < plugins.length(); i++) {
                if (!contains(uids, plugins.getJSONObject(i).getInt("uid"))) {
                    updated.put(plugins.getJSONObject(i));
                }
            }
            for (int i = 0; action != 2 && i < uids.length; i++) {
                updated.put(new JSONObject().put("uid", uids[i]).put("path", PLUGIN_DIR + uids[i] + "/"));
            }
            write("assistant.json", new JSONObject().put("plugins", updated));
        } catch (Exception e) {
            Logger.error("Utility", e);
        }
    }

    public static void doUpdateSpeedMJSON(String[] packages) {
        try {
            write("speedm.json", new JSONObject().put("packages", new JSONArray(packages)));
        } catch (Exception e) {
            Logger.error("Utility", e);
        }
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    private static void write(String name, JSONObject json) throws IOException {
        BitmapSaver.write(json.toString().getBytes("UTF-8"), FILTER_DIR + name);
    }
}

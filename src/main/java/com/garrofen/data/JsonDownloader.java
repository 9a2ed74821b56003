package com.garrofen.data;

import com.garrofen.utils.BitmapSaver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * The per-game JSON configs the app keeps in its filter folder, one file "<package>.json" each.
 * A game has an entry when its file is there; the entry is valid when the file holds a JSON object.
 */
public class JsonDownloader {
    private static final String dir = "/data/data/com.xmodlite/xx-filter/";

    public static class Entry {
        public final String pkg;

        Entry(String pkg) {
            this.pkg = pkg;
        }
    }

    public static Entry getEntry(String pkg) {
        return new File(dir, pkg + ".json").isFile() ? new Entry(pkg) : null;
    }

    public static boolean isValid(String pkg) {
        byte[] data = BitmapSaver.readFile(new File(dir, pkg + ".json").getPath());
        if (data == null) return false;
        try {
            new JSONObject(new String(data, StandardCharsets.UTF_8));
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}

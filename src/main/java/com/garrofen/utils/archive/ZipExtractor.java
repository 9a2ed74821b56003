package com.garrofen.utils.archive;

import android.content.Context;

import com.garrofen.utils.BitmapSaver;
import com.garrofen.utils.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {

    /**
     * Unpacks the plugin zip into folder, keeping its paths and creating folders as needed. An
     * entry that would land outside folder fails the whole extraction.
     */
    public static void extract(int uid, File zip, Context context, String folder) throws IOException {
        File root = new File(folder).getCanonicalFile();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                File out = new File(root, e.getName()).getCanonicalFile();
                if (!out.getPath().startsWith(root.getPath() + File.separator)) {
                    throw new IOException("entry outside target: " + e.getName());
                }
                if (e.isDirectory()) {
                    out.mkdirs();
                } else {
                    BitmapSaver.writeFile(out.getPath(), in);
                }
            }
        }
        Logger.debug("ZipExtractor", "plugin " + uid + " extracted to " + root);
    }
}

package com.garrofen.utils;

import java.io.File;

public class DirectoryCreator {

    /** Creates the folder and its parents; true when it exists afterwards. */
    public static boolean create(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }
}

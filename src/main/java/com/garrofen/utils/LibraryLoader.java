package com.garrofen.utils;

import android.content.Context;
import android.os.Build;

import com.garrofen.utils.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LibraryLoader {

    /**
     * Loads lib<name>.so. When the system cannot find it (the installer did not unpack it), the
     * library for a supported ABI is copied out of the app's apk into its private "lib" folder and
     * loaded from there. False when neither works.
     */
    public static boolean load(String name, Context context) {
        try {
            System.loadLibrary(name);
            return true;
        } catch (UnsatisfiedLinkError e) {
            if (context == null) return false;
            String file = System.mapLibraryName(name);
            try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
                for (String abi : Build.SUPPORTED_ABIS) {
                    ZipEntry entry = apk.getEntry("lib/" + abi + "/" + file);
                    if (entry == null) continue;
                    File out = new File(context.getDir("lib", Context.MODE_PRIVATE), file);
                    try (InputStream in = apk.getInputStream(entry)) {
                        BitmapSaver.writeFile(out.getPath(), in);
                    }
                    System.load(out.getPath());
                    return true;
                }
            } catch (IOException | UnsatisfiedLinkError e2) {
                Logger.error("LibraryLoader", e2);
            }
            return false;
        }
    }
}

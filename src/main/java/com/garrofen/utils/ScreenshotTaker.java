package com.garrofen.utils;

import android.content.Context;

import com.garrofen.utils.common.listener.ScreenshotListener;
import com.garrofen.utils.log.Logger;
import com.garrofen.utils.system.RootChecker;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Screenshots made by the system's screencap tool in a shell, through su when the device is rooted
 * (an app may not read another app's screen itself). takeScreenshot waits for the file, so it is
 * called on a worker thread.
 */
public class ScreenshotTaker {
    private static final ScreenshotTaker instance = new ScreenshotTaker();

    public static ScreenshotTaker getInstance() {
        return instance;
    }

    /** Writes a PNG of the screen to path, making its folder; listener hears onStart first. True when the file was written. */
    public boolean takeScreenshot(Context context, String path, ScreenshotListener listener) {
        File file = new File(path);
        if (file.getParentFile() != null) DirectoryCreator.create(file.getParent());
        if (listener != null) listener.onStart();
        try {
            Process shell = Runtime.getRuntime().exec(RootChecker.isRooted() ? "su" : "sh");
            try (OutputStream in = shell.getOutputStream()) {
                in.write(("/system/bin/screencap -p '" + path + "'\nexit\n").getBytes());
            }
            return shell.waitFor() == 0 && file.length() > 0;
        } catch (IOException e) {
            Logger.error("ScreenshotTaker", e);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}

/*
 * Looks up a process by exact name in the ActivityManager's list of running app processes, and
 * reports whether it is listed at all or is listed with foreground importance.
 */
package com.garrofen.utils.process;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ProcessChecker {

    public static boolean isProcessRunning(Context context, String processName) {
        return find(context, processName) != null;
    }

    /** Whether the process is the one the user is looking at. */
    public static boolean isRunningForeground(Context context, String processName) {
        ActivityManager.RunningAppProcessInfo p = find(context, processName);
        return p != null && p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * Returns null when the activity service or its process list is missing, or when no entry
     * matches; the first entry whose name equals processName wins.
     */
    private static ActivityManager.RunningAppProcessInfo find(Context context, String processName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
        if (list == null) return null;
        for (ActivityManager.RunningAppProcessInfo p : list) {
            if (p.processName.equals(processName)) return p;
        }
        return null;
    }
}

package com.alnoVo.DanMuKu.Tool;

import com.garrofen.utils.log.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Which of the overlay's optional features show, and which kinds of notices have new ones. */
public class FeatureChecker {

    /** The kinds of notices (4 comments, 1 likes, 26 system) with unread ones. */
    private static final Set<Integer> newFlags = new HashSet<Integer>();

    /** The developer's items: on in a debug run (Logger.isDebug). */
    public static boolean isEnabled() {
        return Logger.isDebug;
    }

    /** Whether the kind had unread notices when the server last listed notices. */
    public static synchronized boolean hasNewFlag(int kind) {
        return newFlags.contains(kind);
    }

    /** The kind's notices were shown. */
    public static synchronized void clearNewFlag(int kind) {
        newFlags.remove(kind);
    }

    /** The kinds with unread notices, as a list of notices reports them. */
    public static synchronized void setNewFlags(List<Integer> kinds) {
        newFlags.clear();
        newFlags.addAll(kinds);
    }
}

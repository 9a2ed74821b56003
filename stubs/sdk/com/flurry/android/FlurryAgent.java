// Stand-in for Flurry Analytics: records each event and session in memory and in the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final List<String> events = new ArrayList<String>();

    public static void onStartSession(Context context) {
        record("session_start " + context.getClass().getName());
    }

    public static void onEndSession(Context context) {
        record("session_end " + context.getClass().getName());
    }

    public static void onEvent(String eventId) {
        record(eventId);
    }

    public static void onEvent(String eventId, Map<String, String> params) {
        record(eventId + " " + params);
    }

    /** Every record so far, oldest first: the event id, then its parameters if any. */
    public static synchronized List<String> getEvents() {
        return new ArrayList<String>(events);
    }

    private static synchronized void record(String event) {
        events.add(event);
        Log.i("FlurryAgent", event);
    }
}

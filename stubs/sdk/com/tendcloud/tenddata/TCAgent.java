// Stand-in for TalkingData: records each event and page visit in memory and in the log.
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class TCAgent {
    private static final List<String> events = new ArrayList<String>();

    public static void onResume(Activity activity) {
        record("page_start " + activity.getClass().getName());
    }

    public static void onPause(Activity activity) {
        record("page_end " + activity.getClass().getName());
    }

    public static void onEvent(Context context, String eventId) {
        record(eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        record(eventId + " " + label);
    }

    public static void onEvent(Context context, String eventId, String label, Map<String, String> params) {
        record(eventId + " " + label + " " + params);
    }

    /** Every record so far, oldest first: the event id, then its label and parameters if any. */
    public static synchronized List<String> getEvents() {
        return new ArrayList<String>(events);
    }

    private static synchronized void record(String event) {
        events.add(event);
        Log.i("TCAgent", event);
    }
}

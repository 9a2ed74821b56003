package com.alnoVo.ad;

import android.content.Context;

import java.util.Calendar;

/**
 * Whether LoopMe ads may be asked for today: a LoopMe load failure switches them off for the rest
 * of that day (prefs extern_ad, key_loopme_fail_day = the year * 1000 + the day of the year).
 */
public class DayFlagStore {

    public static boolean isAvailable(Context context) {
        return context.getSharedPreferences("extern_ad", Context.MODE_PRIVATE).getInt("key_loopme_fail_day", 0) != today();
    }

    public static void markFailed(Context context) {
        context.getSharedPreferences("extern_ad", Context.MODE_PRIVATE).edit().putInt("key_loopme_fail_day", today()).apply();
    }

    private static int today() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
    }
}

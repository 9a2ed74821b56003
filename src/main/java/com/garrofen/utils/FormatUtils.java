package com.garrofen.utils;

import java.util.Locale;

public class FormatUtils {

    /** A count as shown in lists: 999, 1.2K, 3.4M (one decimal, cut, not rounded). */
    public static String formatNumber(long n) {
        if (n < 1000) return String.valueOf(n);
        if (n < 1000000) return String.format(Locale.US, "%.1fK", Math.floor(n / 100.0) / 10);
        return String.format(Locale.US, "%.1fM", Math.floor(n / 100000.0) / 10);
    }
}

package com.garrofen.utils;

import java.util.Locale;

public class SizeFormatter {

    /** Bytes as binary megabytes with one decimal, rounded: 1572864 gives "1.5". */
    public static String formatMb(long bytes) {
        return String.format(Locale.US, "%.1f", bytes / 1048576.0);
    }
}

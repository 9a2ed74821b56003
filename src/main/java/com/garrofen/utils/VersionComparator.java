package com.garrofen.utils;

/** Compares version names part by part as numbers: "1.10" is newer than "1.9", "2.0" equals "2". */
public class VersionComparator {

    /** Negative when a is older than b, 0 when equal, positive when newer. Non-digits separate parts. */
    public static int compare(String a, String b) {
        String[] pa = parts(a), pb = parts(b);
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? Long.parseLong(pa[i]) : 0;
            long y = i < pb.length ? Long.parseLong(pb[i]) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    private static String[] parts(String v) {
        String s = v == null ? "" : v.replaceAll("\\D+", ".").replaceAll("^\\.|\\.$", "");
        return s.isEmpty() ? new String[0] : s.split("\\.");
    }
}

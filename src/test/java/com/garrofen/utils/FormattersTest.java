/*
 * Tests for number, size, duration and date formatting. The date results depend on the default
 * time zone, so each test runs under UTC and the previous zone is put back afterwards.
 */
package com.garrofen.utils;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.TimeZone;

public class FormattersTest {
    /**
     * This holds the default zone in force before the test, for restore().
     */
    private TimeZone zone;

    @Before
    public void utc() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void countsAreCutToOneDecimalInThousandsAndMillions() {
        assertEquals("999", FormatUtils.formatNumber(999));
        assertEquals("1.0K", FormatUtils.formatNumber(1000));
        // 12399 is 12.399K, which is cut to 12.3 rather than rounded to 12.4. Likewise 1999999
        // gives 1.9M.
        assertEquals("12.3K", FormatUtils.formatNumber(12399));
        assertEquals("1.9M", FormatUtils.formatNumber(1999999));
    }

    @Test
    public void sizesAreBinaryMegabytes() {
        // 1572864 is 1.5 × 1048576, so a megabyte here is 1024 × 1024 bytes.
        assertEquals("1.5", SizeFormatter.formatMb(1572864));
        assertEquals("0.0", SizeFormatter.formatMb(0));
        assertEquals("100.0", SizeFormatter.formatMb(100L * 1024 * 1024));
    }

    @Test
    public void durationsShowHoursOnlyFromOneHour() {
        assertEquals("00:00", TextFormatter.formatDuration(0));
        assertEquals("01:15", TextFormatter.formatDuration(75));
        assertEquals("59:59", TextFormatter.formatDuration(3599));
        // 3725 s is 1 h 2 min 5 s, and the hour field is not zero-padded.
        assertEquals("1:02:05", TextFormatter.formatDuration(3725));
    }

    @Test
    public void timesAreUnixSeconds() {
        // The input is in seconds, not milliseconds.
        long t = 1700000000L; // 2023-11-14 22:13:20 UTC
        assertEquals("22:13", TextFormatter.formatTime(t, TextFormatter.timeFormat));
        assertEquals("11-14 22:13", TextFormatter.formatDate(t, TextFormatter.DATE_FORMAT_FEED));
        assertEquals("2023-11-14 22:13", TextFormatter.formatDate(t, TextFormatter.DATE_FORMAT_STATUS));
    }
}

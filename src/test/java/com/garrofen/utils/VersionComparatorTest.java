/*
 * Checks that VersionComparator compares dotted parts as numbers, treats trailing zero parts and a
 * leading "v" as equal, and orders a null or empty version below any other.
 */
package com.garrofen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionComparatorTest {

    @Test
    public void partsCompareAsNumbers() {
        // As strings, "1.9" would sort after "1.10", but numerically 9 < 10.
        assertTrue(VersionComparator.compare("1.9", "1.10") < 0);
        assertTrue(VersionComparator.compare("2.0.1", "2.0") > 0);
        assertTrue(VersionComparator.compare("1.2-beta3", "1.2.4") < 0);
        assertEquals(0, VersionComparator.compare("2.0", "2"));
        assertEquals(0, VersionComparator.compare("v1.5", "1.5.0"));
    }

    @Test
    public void missingVersionIsOlderThanAnyOther() {
        assertTrue(VersionComparator.compare(null, "0.1") < 0);
        assertTrue(VersionComparator.compare("1.0", "") > 0);
    }
}

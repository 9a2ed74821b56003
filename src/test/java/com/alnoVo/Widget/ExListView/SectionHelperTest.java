/*
 * Unit tests of SectionHelper's mapping between list positions and sections. The sections are
 * given as names and row counts. Section starts are the running sums of the counts before them,
 * empty sections get no positions, and out-of-range input gives -1 or a clamped section.
 */
package com.alnoVo.Widget.ExListView;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SectionHelperTest {

    @Test
    public void positionsMapToTheirSectionSkippingEmptyOnes() {
        int[] counts = {3, 0, 2};
        SectionHelper helper = new SectionHelper(new String[]{"a", "b", "c"}, counts);
        counts[0] = 9; // the helper keeps the counts it was built with
        // With counts 3, 0, 2, positions 0–2 fall in section 0 and 3–4 in section 2; the empty
        // section 1 gets none.
        int[] expected = {0, 0, 0, 2, 2};
        for (int p = 0; p < expected.length; p++) {
            assertEquals("position " + p, expected[p], helper.getSectionForPosition(p));
        }
        // Out-of-range positions are clamped: -1 maps to the first section and 5, one past the
        // last row, to section 2.
        assertEquals(0, helper.getSectionForPosition(-1));
        assertEquals(2, helper.getSectionForPosition(5));
        assertEquals(3, helper.getSectionCounts()[0]);
    }

    @Test
    public void sectionsStartAfterTheRowsBeforeThem() {
        SectionHelper helper = new SectionHelper(new String[]{"a", "", "c"}, new int[]{3, 2, 4});
        // The starts are running sums: 0, 0+3=3, 3+2=5. A section with an empty name still gets
        // its position.
        assertEquals(0, helper.getPositionForSection(0));
        assertEquals(3, helper.getPositionForSection(1));
        assertEquals(5, helper.getPositionForSection(2));
        // Both section 3, past the end, and -1 give -1.
        assertEquals(-1, helper.getPositionForSection(3));
        assertEquals(-1, helper.getPositionForSection(-1));
        assertEquals(2, helper.getSectionForPosition(5));
        assertEquals("c", helper.getSections()[2]);
    }
}

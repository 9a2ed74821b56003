package com.alnoVo.Widget.ExListView;

import android.widget.SectionIndexer;

/**
 * Sections laid end to end: section i holds counts[i] rows starting at the sum of the counts
 * before it. Empty sections own no position.
 */
public class SectionHelper implements SectionIndexer {

    private final String[] sections;
    private final int[] counts;
    private final int[] starts;

    public SectionHelper(String[] sections, int[] counts) {
        this.sections = sections;
        this.counts = counts.clone();
        starts = new int[counts.length];
        for (int i = 1; i < counts.length; i++) {
            starts[i] = starts[i - 1] + counts[i - 1];
        }
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    /** First row of the section; -1 for an index outside the sections. */
    @Override
    public int getPositionForSection(int section) {
        return section < 0 || section >= starts.length ? -1 : starts[section];
    }

    /**
     * The section whose rows hold the position. A position before the first row gives 0 and one
     * past the last row gives the last section, so callers can index titles with it directly.
     */
    @Override
    public int getSectionForPosition(int position) {
        for (int i = 0; i < counts.length; i++) {
            if (position < starts[i] + counts[i]) {
                return i;
            }
        }
        return counts.length - 1;
    }

    public int[] getSectionCounts() {
        return counts;
    }

    public int[] getSectionStartPositions() {
        return starts;
    }
}

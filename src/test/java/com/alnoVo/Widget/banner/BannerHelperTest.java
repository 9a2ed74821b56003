/*
 * Robolectric test of BannerHelper's page-indicator dots. The test sets the page count, adds a dot
 * for an extra page, and then selects a page. The selected helper reads every dot back as 'x' or
 * '.', so one string shows which dot is selected.
 */
package com.alnoVo.Widget.banner;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerHelperTest {

    /**
     * Calls createIndicator for each index to read that dot's selected state.
     */
    private static String selected(BannerHelper helper, int dots) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < dots; i++) {
            s.append(helper.createIndicator(i).isSelected() ? 'x' : '.');
        }
        return s.toString();
    }

    @Test
    public void exactlyTheShownPageHasItsDotSelected() {
        BannerHelper helper = new BannerHelper(Robolectric.setupActivity(Activity.class));
        helper.setCount(3);
        helper.createIndicator(3); // an ad page gets a dot after the counted ones
        // Selecting page 1 marks only dot 1, and selecting page 3 moves the mark to the extra dot.
        helper.setSelected(1);
        assertEquals(".x..", selected(helper, 4));
        helper.setSelected(3);
        assertEquals("...x", selected(helper, 4));
    }
}

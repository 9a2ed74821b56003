/*
 * Robolectric test of how MyRatingBar.setScore fills its five star views. The stars helper builds
 * a new bar for a score and reads which drawable resource each star's background was created from,
 * in view order. The test then compares that order with full, half and empty drawables for three
 * scores.
 */
package com.alnoVo.Widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.xmodlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyRatingBarTest {

    private int[] stars(float score) {
        MyRatingBar bar = new MyRatingBar(Robolectric.setupActivity(android.app.Activity.class), null);
        bar.setScore(score);
        // Holds, for each star in order, the drawable resource its background came from.
        int[] ids = new int[5];
        int[] views = {R.id.o_, R.id.oa, R.id.ob, R.id.oc, R.id.od};
        for (int i = 0; i < 5; i++) {
            ImageView star = bar.findViewById(views[i]);
            ids[i] = shadowOf(star.getBackground()).getCreatedFromResId();
        }
        return ids;
    }

    @Test
    public void scoreFillsFullHalfAndEmptyStars() {
        int full = R.drawable.e0, half = R.drawable.e1, empty = R.drawable.dz;
        // 3.4 gives three full stars, a half star and an empty one.
        assertEquals(java.util.Arrays.toString(new int[]{full, full, full, half, empty}),
                java.util.Arrays.toString(stars(3.4f)));
        // At 3.05 the fraction is too small for a half star, so the fourth star stays empty.
        assertEquals(java.util.Arrays.toString(new int[]{full, full, full, empty, empty}),
                java.util.Arrays.toString(stars(3.05f)));
        // A score of 6, above the five stars, leaves every star empty.
        assertEquals(java.util.Arrays.toString(new int[]{empty, empty, empty, empty, empty}),
                java.util.Arrays.toString(stars(6f)));
    }
}

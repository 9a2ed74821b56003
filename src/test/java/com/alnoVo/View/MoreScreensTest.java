/*
 * Robolectric tests of the More tab screens. They cover how a picked language is stored, applied
 * and re-confirmed, and how the launch and day counters of RatingDialog decide when it asks for a
 * rating. They also cover the contact screen's mail, rate and web-page rows. Each test builds its
 * activity directly, then reads results through Robolectric shadows and SharedPrefs. The pick
 * helper turns a language index into a list position by skipping the list's header views.
 */
package com.alnoVo.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoVo.DialogView.RatingDialog;
import com.garrofen.utils.prefs.SharedPrefs;
import com.xmodlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The More tab's language, contact and web pages, and the rating prompt's counters. */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {

    @Test
    public void chosenLanguageIsStoredAppliedAndShownChecked() {
        LanguageSettingActivity screen = Robolectric.buildActivity(LanguageSettingActivity.class).setup().get();
        TextView confirm = screen.findViewById(R.id.av);
        // Confirm stays disabled until a row is picked.
        assertFalse(confirm.isEnabled());
        // Index 4 among the language rows is German, as the "de" checks below show.
        pick(screen, 4);
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("de", SharedPrefs.getString("app_language", ""));
        // The choice goes both into SharedPrefs under app_language and into the activity's
        // configuration locale.
        assertEquals("de", screen.getResources().getConfiguration().getLocales().get(0).getLanguage());

        LanguageSettingActivity again = Robolectric.buildActivity(LanguageSettingActivity.class).setup().get();
        // On a new screen, moving away and back to the stored language leaves nothing changed, so
        // confirm is disabled again and clicking it returns RESULT_CANCELED.
        pick(again, 0);
        pick(again, 4);
        assertFalse(((TextView) again.findViewById(R.id.av)).isEnabled());
        again.findViewById(R.id.av).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    @Test
    public void ratingPromptAfterNineLaunchesAndSevenDaysUntilRated() {
        // Each shouldShowRating call counts one launch: calls one to eight return false and the
        // ninth returns true.
        for (int launch = 1; launch < 9; launch++) assertFalse(RatingDialog.shouldShowRating());
        assertTrue(RatingDialog.shouldShowRating());

        Activity host = Robolectric.buildActivity(ContactActivity.class).setup().get();
        // Showing the dialog starts the count again and records the day, so nine more launches are
        // not enough on the same day.
        new RatingDialog(host).show();
        for (int launch = 1; launch < 9; launch++) assertFalse(RatingDialog.shouldShowRating());
        assertFalse(RatingDialog.shouldShowRating());
        // Whole days since the epoch: milliseconds divided by 1000, 24 and 3600. Setting the last
        // shown day seven days back makes the next check true.
        long today = System.currentTimeMillis() / 1000 / 24 / 3600;
        SharedPrefs.put("RATING_SHOWN_LAST_TIME_DAY", today - 7);
        assertTrue(RatingDialog.shouldShowRating());

        // Opening the store page counts as rated, after which the prompt no longer shows.
        RatingDialog.openMarketPage(host);
        assertFalse(RatingDialog.shouldShowRating());
    }

    @Test
    public void contactOpensMailRateAndPagesInTheWebView() {
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
        Screens.tap(contact, contact.getString(R.string.screens_email));
        // The email row sends ACTION_SENDTO with a mailto: address taken from string qr.
        Intent mail = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + contact.getString(R.string.qr), mail.getData().toString());

        Screens.tap(contact, contact.getString(R.string.screens_rate));
        assertEquals("https://play.google.com/store/apps/details?id=com.xmodlite", shadowOf(contact).getNextStartedActivity().getDataString());
        // The rate row opens the app's store page and stores IsRate_Googleplay as true.
        assertTrue(SharedPrefs.getBoolean("IsRate_Googleplay", false));

        // The social row opens WebviewActivity, which titles the page "Like Us" and loads that
        // page's URL into its WebView.
        Screens.tap(contact, "Facebook");
        Intent page = shadowOf(contact).getNextStartedActivity();
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, page).setup().get();
        assertEquals("Like Us", ((TextView) web.findViewById(R.id.s3)).getText().toString());
        assertEquals("https://www.facebook.com/vendorpage", shadowOf((android.webkit.WebView) web.findViewById(R.id.xa)).getLastLoadedUrl());
    }

    private static void pick(LanguageSettingActivity screen, int index) {
        ListView list = screen.findViewById(R.id.ax);
        // Adds the header count, which includes the pull header, so that index 0 is the first
        // language row.
        shadowOf(list).performItemClick(list.getHeaderViewsCount() + index);
    }
}

/*
 * Helpers that act on a Robolectric screen the way a user would. tap finds a view by its exact
 * text with the recursive find and clicks it, then drains the main looper so that posted work runs
 * before the caller asserts. toast drains the looper and reads the latest toast from its custom
 * view or from its plain text. await alternates looper idling and short sleeps so that results
 * from other threads can arrive.
 */
package com.alnoVo.View;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garrofen.ResourceIds;

import org.robolectric.shadows.ShadowToast;

/** What the screen tests do as the user: tap a view by its text, read the last toast. */
final class Screens {

    static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // Failing with the searched text makes a missing or renamed label show up directly in the
        // test output.
        if (view == null) throw new AssertionError("no view showing " + text);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View view, String text) {
        // Depth-first search in child order that returns the first TextView, or subclass such as
        // Button, whose whole text equals the given string.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        Toast toast = ShadowToast.getLatestToast();
        // Toasts without a custom view fall back to ShadowToast's recorded text; custom toasts are
        // read from their tv_toast view.
        if (toast == null || toast.getView() == null) return ShadowToast.getTextOfLatestToast();
        return ((TextView) toast.getView().findViewById(ResourceIds.ViewIds.tv_toast)).getText().toString();
    }

    /** Runs the main looper until the condition holds (work on other threads), at most 20 s. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Checks the condition before each pass, so it returns at once when the condition already
        // holds. Up to 200 passes of 100 ms, and it does not throw when time runs out.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // A last idle runs callbacks posted by work that finished during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

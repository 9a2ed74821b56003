package com.garrofen.utils.keyboard;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** The soft keyboard for a view. The hide calls return whether a keyboard was showing and got hidden. */
public class KeyboardUtils {

    public static boolean hideSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm != null && imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean hideKeyboard(Context context, View view) {
        return hideSoftInput(context, view);
    }

    public static boolean closeKeyboard(Context context, View view) {
        return hideSoftInput(context, view);
    }

    public static boolean dismissKeyboard(Context context, View view) {
        return hideSoftInput(context, view);
    }

    /** Focuses the view and asks for the keyboard. */
    public static void showSoftInput(Context context, View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showKeyboard(Context context, View view) {
        showSoftInput(context, view);
    }

    public static void openKeyboard(Context context, View view) {
        showSoftInput(context, view);
    }
}

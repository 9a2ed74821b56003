package com.alnoVo.DanMuKu.Tool;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrofen.utils.ToastHelper;

/**
 * Opens the user's mail app on a new message. Callers may be a service (the overlay), so the
 * message opens in a new task.
 */
public class MailUtils {

    /** With no mail app on the device, the address is shown instead. */
    public static void sendMail(Context context, String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address))
                .putExtra(Intent.EXTRA_EMAIL, new String[]{address})
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastHelper.show(context, address);
        }
    }
}

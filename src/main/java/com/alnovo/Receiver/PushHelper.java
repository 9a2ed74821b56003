/*
 * Reacts to the push service's two broadcasts. A bind syncs the push tags for the signed-in
 * account through UploadRecordManager, but only once the time stored in preferences has been
 * reached. A message becomes a notification whose tap opens SplashActivity with the raw payload
 * and the message id. parseMessage turns such a payload into a PhotoPickParam for code that reads
 * it later.
 */
package com.alnoVo.Receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.proto.message.PhotoPickModule;
import com.alnoVo.DanMuKu.callback.DanmuCallback;
import com.alnoVo.DanMuKu.upload.UploadRecordManager;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.View.SplashActivity;
import com.alnoVo.push.PushTagSyncTask;
import com.garrofen.utils.log.Logger;
import com.garrofen.utils.prefs.SharedPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the push service delivers to the app. ACTION_BIND (extras user_id, channel_id): the push
 * tags are synced when their next time has come. ACTION_MESSAGE (extras id, title, description,
 * message = the payload): a notification that opens the splash with the payload, which routes it.
 * The payload is JSON: type (PhotoPickParam.Type number), app_name, pkg_name, activity_id, uid, url.
 */
public class PushHelper extends BroadcastReceiver {

    public static final String ACTION_BIND = "com.xmodlite.push.BIND";
    public static final String ACTION_MESSAGE = "com.xmodlite.push.MESSAGE";

    /** The push message of a payload, or null when it is not JSON. */
    public static PhotoPickModule.PhotoPickParam parseMessage(String message) {
        try {
            JSONObject o = new JSONObject(message);
            // optInt and optString fill missing keys with 0 and an empty string, so a payload of
            // {} still builds a message with every field empty; only text that is not a JSON
            // object fails.
            return PhotoPickModule.PhotoPickParam.newBuilder().setTypeValue(o.optInt("type"))
                    .setAppName(o.optString("app_name")).setPkgName(o.optString("pkg_name"))
                    .setActivityId(o.optInt("activity_id")).setUid(o.optInt("uid")).setUrl(o.optString("url")).build();
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_BIND.equals(intent.getAction())) {
            // The preference holds Unix seconds, so the clock is divided by 1000 before comparing;
            // with no stored value the default 0 lets the first bind sync at once.
            if (System.currentTimeMillis() / 1000 >= SharedPrefs.get("BAIDU_PUSH_TAG_NEXT_GET_TIME", 0)) {
                // A signed-out account has no uin and is sent as 0.
                Long uin = AccountStore.getUin();
                UploadRecordManager.getInstance().execute(new PushTagSyncTask(uin == null ? 0 : uin,
                        intent.getStringExtra("user_id"), intent.getStringExtra("channel_id"), new DanmuCallback() {
                    @Override
                    public void onResult(Object result) {
                        Logger.info("PushHelper", "push tags: " + result);
                    }
                }));
            }
        } else if (ACTION_MESSAGE.equals(intent.getAction())) {
            // A missing id becomes 0, so messages without one share a notification and a pending
            // intent.
            long id = intent.getLongExtra("id", 0);
            Intent open = new Intent(context, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("NOTIFICATION_EXTRA", intent.getStringExtra("message")).putExtra("NOTIFICATION_ID", id);
            // The id, cut to int, is the request code: distinct ids get distinct pending intents,
            // and FLAG_UPDATE_CURRENT puts the newest payload into an existing one with the same
            // id.
            PendingIntent pending = PendingIntent.getActivity(context, (int) id, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from API 26; creating one again with the same id does not add a
            // second.
            if (Build.VERSION.SDK_INT >= 26) {
                manager.createNotificationChannel(new NotificationChannel("push", "Push", NotificationManager.IMPORTANCE_DEFAULT));
            }
            // Posting under the same int id replaces an earlier notification; auto-cancel removes
            // it when tapped.
            manager.notify((int) id, new NotificationCompat.Builder(context, "push").setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle(intent.getStringExtra("title")).setContentText(intent.getStringExtra("description"))
                    .setContentIntent(pending).setAutoCancel(true).build());
        }
    }
}

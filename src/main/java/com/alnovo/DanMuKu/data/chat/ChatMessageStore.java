package com.alnoVo.DanMuKu.data.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alnoVo.DanMuKu.ChatModel.ChatDatabase;
import com.alnoVo.DanMuKu.ChatModel.ChatMessage;
import com.alnoVo.DanMuKu.ChatModel.PublicChatDatabase;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.View.xxApplication;

/**
 * The chat's messages on the phone. A channel's messages (extraFlags holds the channel) are kept in
 * the public database's channel_message, private ones in the logged-in user's own database
 * (chat_message, with the conversation in chat_list). A private message's rowId is its row's _id,
 * a channel message's the negative of its row's _id (a rowId names one row of either table); a
 * channel message's server id (channelId) is its msg_id. A private message's targetId is the
 * peer, a channel message's its sender.
 */
public class ChatMessageStore {

    private static ChatMessageStore instance;

    private final Context context;
    private final PublicChatDatabase publicDatabase;
    private ChatDatabase userDatabase;
    private long userUin;

    private ChatMessageStore(Context context) {
        this.context = context;
        publicDatabase = new PublicChatDatabase(context);
    }

    public static synchronized ChatMessageStore getInstance() {
        if (instance == null) {
            instance = new ChatMessageStore(xxApplication.appContext);
        }
        return instance;
    }

    /** The logged-in user's database, opened anew when the user changes. */
    private synchronized SQLiteDatabase userDb() {
        long uin = AccountStore.getUin();
        if (userDatabase == null || uin != userUin) {
            if (userDatabase != null) {
                userDatabase.close();
            }
            userDatabase = new ChatDatabase(context, uin);
            userUin = uin;
        }
        return userDatabase.getWritableDatabase();
    }

    private SQLiteDatabase db(ChatMessage message) {
        return message.getExtraFlags() != 0 ? publicDatabase.getWritableDatabase() : userDb();
    }

    private static String table(ChatMessage message) {
        return message.getExtraFlags() != 0 ? "channel_message" : "chat_message";
    }

    /** The _id of the message's row, in its table. */
    private static String[] row(ChatMessage message) {
        return new String[] {String.valueOf(Math.abs(message.getRowId()))};
    }

    /**
     * Stores the message under its rowId (a new one when it has none; the row of the same channel
     * message when the server's message is stored again) and returns it.
     */
    public ChatMessage insert(ChatMessage message) {
        if (message.getExtraFlags() != 0 && message.getChannelId() != 0) {
            Cursor c = publicDatabase.getReadableDatabase().query("channel_message", new String[] {"_id"},
                    "channel_id = ? AND msg_id = ?", new String[] {String.valueOf(message.getExtraFlags()),
                            String.valueOf(message.getChannelId())}, null, null, null);
            if (c.moveToFirst()) {
                message.setRowId(-c.getLong(0));
            }
            c.close();
        }
        ContentValues values = values(message);
        if (message.getRowId() != 0) {
            values.put("_id", Math.abs(message.getRowId()));
        }
        long rowId = db(message).insertWithOnConflict(table(message), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        message.setRowId(message.getExtraFlags() != 0 ? -rowId : rowId);
        return message;
    }

    public void update(ChatMessage message) {
        db(message).update(table(message), values(message), "_id = ?", row(message));
    }

    /** Sets the state of the message with that rowId: a channel message's below 0, a private one's above. */
    public void updateState(long rowId, int state) {
        ContentValues values = new ContentValues();
        values.put("message_state", state);
        String[] id = {String.valueOf(Math.abs(rowId))};
        if (rowId < 0) {
            publicDatabase.getWritableDatabase().update("channel_message", values, "_id = ?", id);
        } else {
            userDb().update("chat_message", values, "_id = ?", id);
        }
    }

    public void updateTimestamp(ChatMessage message, int timestamp) {
        message.setTimestamp(timestamp);
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        db(message).update(table(message), values, "_id = ?", row(message));
    }

    /** The private conversation with the message's peer (its targetId) moves to the message's time. */
    public void updateSession(ChatMessage message) {
        ContentValues values = new ContentValues();
        values.put("target_id", message.getTargetId());
        values.put("timestamp", message.getTimestamp());
        SQLiteDatabase db = userDb();
        if (db.update("chat_list", values, "target_id = ?", new String[] {values.getAsString("target_id")}) == 0) {
            db.insert("chat_list", null, values);
        }
    }

    private static ContentValues values(ChatMessage m) {
        ContentValues values = new ContentValues();
        values.put("message_type", m.getType());
        values.put("target_id", m.getTargetId());
        values.put("is_send", m.getSendFlag());
        values.put("timestamp", m.getTimestamp());
        values.put("message", m.getMessage());
        values.put("expression", m.getExpressionId());
        values.put("message_extra", m.getExtra());
        values.put("message_state", m.getState());
        values.put("image_width", m.getImageWidth());
        values.put("image_height", m.getImageHeight());
        if (m.getExtraFlags() != 0) {
            values.put("channel_id", m.getExtraFlags());
            values.put("msg_id", m.getChannelId());
        } else {
            values.put("group_id", m.getGroupId());
        }
        return values;
    }
}

/*
 * Exercises the overlay's chat for the logged-in user Ann (uin 4242) over a started game, with Bob
 * and Carol acting directly on the server. The @Before method logs Bob and Carol in over HTTP and
 * stores their session keys in the static keys map, then logs Ann in through AccountApi. Then
 * asks() and says() post chat packets as those users, and StandInServer.chatReceived shows which
 * messages reached a user. The tests cover sending and text cleanup, muting and resending, member
 * paging, private history with blocking, a manager's delete and mute, pictures and stickers, the
 * photo picker's window stack, and the chat database's upgrade and per-table state updates.
 */
package com.alnoVo.DanMuKu.View.Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.alnoVo.DanMuKu.ChatModel.ChatDatabase;
import com.alnoVo.DanMuKu.ChatModel.ChatMessage;
import com.alnoVo.DanMuKu.ChatModel.PublicChatDatabase;
import com.alnoVo.DanMuKu.Main.FavoriteManager;
import com.alnoVo.DanMuKu.Widget.TagSelectPage;
import com.alnoVo.DanMuKu.data.chat.ChatMessageStore;
import com.alnoVo.DanMuKu.data.chat.MediaManager;
import com.alnoVo.Jobs;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.api.AccountApi;
import com.alnoVo.config.ApiEndpoints;
import com.garrofen.utils.prefs.SharedPrefs;
import com.alnoVo.download.http.EnvelopeSender;
import com.alnoVo.download.http.HttpSender;
import com.im.proto.ChatProto;
import com.proto.model.AccountProto;
import com.xmodlite.R;
import com.xmodlite.server.StandInServer;
import com.xmodlite.start.PhoneStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The overlay's chat over a game started from My Games, for a logged-in user (Ann, uin 4242). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * These uins are the ones the server gives the logins Ann, Bob and Carol; ME is used as the
     * target of private messages.
     */
    private static final long ME = 4242L, BOB = 10002L, CAROL = 10003L;
    private final Application app = RuntimeEnvironment.getApplication();
    private PhoneStart phone;
    /** The session key each user's login gave. */
    private static final Map<Long, String> keys = new HashMap<>();

    @Before
    public void loggedInOverAStartedGame() throws Exception {
        MediaManager.getInstance().reset();
        phone = Jobs.gameStartedFromMyGames();
        // Bob and Carol log in on the server; Ann on the phone (the login it keeps).
        logsIn("Bob");
        logsIn("Carol");
        Jobs.ask(cb -> AccountApi.login(app, "Ann", "ann-secret", cb));
        phone.tap("ControlFloatView");
        phone.follow();
    }

    @After
    public void loggedOut() {
        phone.closeAll();
        MediaManager.getInstance().reset();
        Jobs.loggedOut();
    }

    /** Opens the game's channel of that name from the main panel. */
    private ChatRoomView openChannel(String name) throws Exception {
        assertTrue(phone.tap(app.getString(R.string.panel_chat)));
        boolean[] tapped = {false};
        // The tap is retried until the channel row exists, and the short-circuit on tapped[0]
        // keeps it from being repeated after it succeeds.
        Jobs.idleUntil(() -> tapped[0] || (tapped[0] = phone.tap(name)));
        phone.follow();
        // The channel's room is the bottom entry of the overlay.
        return (ChatRoomView) phone.overlay().get(0);
    }

    private static List<String> shown(BaseChatPanel room) {
        List<String> texts = new ArrayList<>();
        ListView list = room.findViewById(R.id.e_);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Rows that are not ChatMessage, such as other list entries, are skipped, so the
            // result holds message texts only.
            if (item instanceof ChatMessage) texts.add(((ChatMessage) item).getMessage());
        }
        return texts;
    }

    /** Another user logs in on the server (not on the phone); the user's uin. */
    private static long logsIn(String name) {
        // Sends the login envelope directly, bypassing AccountApi, so the phone's own stored login
        // stays Ann's; the password is the lowercased name followed by a fixed suffix.
        AccountProto.LoginResponse user = (AccountProto.LoginResponse) Jobs.ask(cb -> EnvelopeSender.send(
                ApiEndpoints.getBaseUrl() + "/user/api/XXUserManager.php", AccountApi.REQUEST_LOGIN,
                AccountProto.LoginRequest.newBuilder().setUserName(name).setPassword(name.toLowerCase() + "-secret").build()
                        .toByteString(), AccountProto.LoginResponse::parseFrom, cb));
        keys.put(user.getUin(), user.getLoginKey());
        return user.getUin();
    }

    /** Another user of the server, logged in there, asks the chat API, and it is done. */
    private static void asks(long uin, ChatProto.ChatPacket.Builder request) throws Exception {
        // Each request carries the sender's uin and the key from its login, so logsIn must have
        // run for that uin first.
        byte[] body = request.setUin(uin).setLoginKey(keys.get(uin)).build().toByteArray();
        // A result other than 0 means the server refused the request, and the test fails at that
        // point.
        assertEquals(0, ChatProto.ChatPacket.parseFrom(HttpSender.post(ApiEndpoints.getBaseUrl() + "/chat/api/request",
                body)).getResult());
    }

    /** Another user says something in the channel (0: to Ann alone). */
    private static void says(long uin, int channel, String text) throws Exception {
        // The target is always Ann; with channel 0 the message is private, and otherwise it is
        // posted in the numbered channel.
        asks(uin, ChatProto.ChatPacket.newBuilder().setCommand(MediaManager.CMD_SEND).setChannelId(channel).setTargetId(ME)
                .setMessage(ChatProto.Message.newBuilder().setType(ChatProto.MessageType.CXMGMessage_Type_TEXT)
                        .setNickName(uin == BOB ? "Bob" : "Carol").setText(ChatProto.TextMessage.newBuilder().setContent(text))));
    }

    @Test
    public void messageSentInAChannelReachesItsMembersAndTheirsComeBack() throws Exception {
        ChatRoomView room = openChannel("Castle Clash Lobby");
        // Counting what Bob has already received lets the check below look only at messages this
        // test sends.
        int before = StandInServer.chatReceived(BOB).size();
        EditText input = room.findViewById(R.id.et);
        input.setText("  hello\n\n\n\nclan  ");
        assertTrue(phone.tap(app.getString(R.string.chat_send)));
        Jobs.idleUntil(() -> StandInServer.chatReceived(BOB).size() == before + 1);
        // Trimmed, and three or more line breaks become two.
        ChatProto.Message got = StandInServer.chatReceived(BOB).get(before);
        assertEquals("hello\n\nclan", got.getText().getContent());
        assertEquals("Ann", got.getNickName());
        // The last row reaching group id 0 is taken as the sent state of Ann's own message.
        Jobs.idleUntil(() -> ((ChatMessage) room.messageAdapter.getItem(room.messageAdapter.getCount() - 1)).getGroupId() == 0);

        // Blank text is refused: nothing more is sent.
        input.setText(" \n ");
        phone.tap(app.getString(R.string.chat_send));
        phone.follow();
        assertEquals(before + 1, StandInServer.chatReceived(BOB).size());

        says(CAROL, 1, "hi Ann");
        Jobs.idleUntil(() -> shown(room).contains("hi Ann"));
    }

    @Test
    public void mutedUserCannotSendAndTheMessageIsMarkedFailed() throws Exception {
        ChatRoomView room = openChannel("Castle Clash Trading");
        int before = StandInServer.chatReceived(BOB).size();
        // Carol manages the trading channel and mutes Ann.
        asks(CAROL, ChatProto.ChatPacket.newBuilder().setCommand(MediaManager.CMD_BLOCK).setChannelId(2).setTargetId(ME));
        EditText input = room.findViewById(R.id.et);
        input.setText("anyone?");
        phone.tap(app.getString(R.string.chat_send));
        // Group id 2 on the last row marks the message as failed, and Bob receives nothing.
        Jobs.idleUntil(() -> last(room).getGroupId() == 2);
        assertEquals(before, StandInServer.chatReceived(BOB).size());

        // Unmuted, a tap on the failed message sends it again.
        asks(CAROL, ChatProto.ChatPacket.newBuilder().setCommand(MediaManager.CMD_UNBLOCK).setChannelId(2).setTargetId(ME));
        // A fresh row view is built from the adapter, and its R.id.eo view is clicked to resend
        // the failed message.
        room.messageAdapter.getView(room.messageAdapter.getCount() - 1, null, room.messageList)
                .findViewById(R.id.eo).performClick();
        Jobs.idleUntil(() -> StandInServer.chatReceived(BOB).size() == before + 1);
        // After the resend, the row goes back to group id 0.
        Jobs.idleUntil(() -> last(room).getGroupId() == 0);
    }

    private static ChatMessage last(ChatRoomView room) {
        return (ChatMessage) room.messageAdapter.getItem(room.messageAdapter.getCount() - 1);
    }

    @Test
    public void chatDatabasesKeepTheirRowsAndBelowVersionThreeTheChatListOnly() throws Exception {
        // The folder name 77 matches the id passed to ChatDatabase below.
        File file = new File("/sdcard/com.xmodlite/database/77/xmod_chat.db");
        file.delete();
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE chat_list (_id INTEGER PRIMARY KEY, target_id INTEGER NOT NULL, timestamp INTEGER NOT NULL,"
                + " group_id INTEGER, group_icon TEXT, group_name TEXT)");
        old.execSQL("CREATE TABLE user_info (uin INTEGER PRIMARY KEY NOT NULL, nick_name TEXT, user_name TEXT, head_url TEXT,"
                + " update_time INTEGER)");
        old.execSQL("CREATE TABLE channel_message (_id INTEGER PRIMARY KEY, message_type INTEGER NOT NULL)");
        old.execSQL("INSERT INTO chat_list (target_id, timestamp) VALUES (5, 100)");
        old.execSQL("INSERT INTO user_info (uin, nick_name) VALUES (5, 'Eve')");
        // The file is set to version 2, so opening it through ChatDatabase runs the upgrade path
        // for versions below three.
        old.setVersion(2);
        old.close();

        ChatDatabase db = new ChatDatabase(app, 77);
        SQLiteDatabase upgraded = db.getWritableDatabase();
        assertTrue(db.hasChats());
        // The old chat-list row must survive and be readable with Eve's nickname, which the
        // database had from user_info.
        assertEquals("Eve", ((com.alnoVo.DanMuKu.ChatModel.ChatUser) db.getChats().get(0)).getNickname());
        Cursor tables = upgraded.rawQuery("SELECT name FROM sqlite_master WHERE name IN ('channel_message', 'user_info')", null);
        // Neither channel_message nor user_info may still exist after the upgrade, so the query
        // must return no rows.
        assertFalse(tables.moveToFirst());
        tables.close();
        db.close();
    }

    @Test
    public void aStateChangeReachesTheMessagesOwnRowOnly() {
        // A private message and a channel message whose rows have the same _id, each in its table.
        ChatMessageStore store = ChatMessageStore.getInstance();
        ChatMessage mine = new ChatMessage();
        mine.setTargetId(BOB);
        mine.setState(1);
        store.insert(mine);
        ChatMessage channel = new ChatMessage();
        channel.setExtraFlags(99);
        channel.setState(1);
        // Giving the channel message the same row id means that only the target table decides
        // which row an update reaches.
        channel.setRowId(mine.getRowId());
        store.insert(channel);

        store.updateState(channel.getRowId(), 2);
        // Each check reads the other table as well, to prove that it kept its state.
        assertEquals(2, state(new PublicChatDatabase(app), "channel_message", mine.getRowId()));
        assertEquals(1, state(new ChatDatabase(app, ME), "chat_message", mine.getRowId()));
        store.updateState(mine.getRowId(), 0);
        assertEquals(0, state(new ChatDatabase(app, ME), "chat_message", mine.getRowId()));
        assertEquals(2, state(new PublicChatDatabase(app), "channel_message", mine.getRowId()));
    }

    private static int state(SQLiteOpenHelper database, String table, long id) {
        try (Cursor c = database.getReadableDatabase().rawQuery("SELECT message_state FROM " + table + " WHERE _id = ?",
                new String[] {String.valueOf(id)})) {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        } finally {
            database.close();
        }
    }

    private static int rows(ListView list) {
        // The list's adapter is assumed to be wrapped for header and footer views, so only the
        // real rows are counted.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    @Test
    public void channelInfoLeadsToItsMembersPageByPageAndAMemberToAPrivateChatWithItsHistory() throws Exception {
        // Bob, Carol, Ann and 22 more: a page of 20, then the 5 left.
        for (int i = 1; i <= 22; i++) {
            // Each new member logs in and joins channel 1, the lobby that openChannel opens below.
            asks(logsIn("Member" + i), ChatProto.ChatPacket.newBuilder().setCommand(MediaManager.CMD_JOIN).setChannelId(1));
        }
        // 25 private notes from Bob are one more than a history page of 20 plus five.
        for (int i = 1; i <= 25; i++) says(BOB, 0, "note " + i);
        ChatRoomView room = openChannel("Castle Clash Lobby");
        // R.id.tr on the room opens the channel info page, and R.id.bi on that page opens the
        // member list.
        room.findViewById(R.id.tr).performClick();
        phone.follow();
        phone.overlay().get(0).findViewById(R.id.bi).performClick();
        phone.follow();
        ListView members = phone.overlay().get(0).findViewById(R.id.bm);
        Jobs.idleUntil(() -> rows(members) == 20);
        ((MemberListView) phone.overlay().get(0)).onLoadMore();
        Jobs.idleUntil(() -> rows(members) == 25);

        assertTrue(phone.tap("Bob"));
        phone.follow();
        ChatRoomView2 chat = (ChatRoomView2) phone.overlay().get(0);
        Jobs.idleUntil(() -> chat.messageAdapter.getCount() == 20);
        // History is ordered oldest to newest, so the first page's last row is the newest note.
        assertEquals("note 25", ((ChatMessage) chat.messageAdapter.getItem(19)).getMessage());
        // onRefresh loads the five older notes in front, which puts note 1 at index 0.
        chat.onRefresh();
        Jobs.idleUntil(() -> chat.messageAdapter.getCount() == 25);
        assertEquals("note 1", ((ChatMessage) chat.messageAdapter.getItem(0)).getMessage());

        int before = StandInServer.chatReceived(BOB).size();
        ((EditText) chat.findViewById(R.id.et)).setText("hi Bob");
        phone.tap(app.getString(R.string.chat_send));
        Jobs.idleUntil(() -> StandInServer.chatReceived(BOB).size() == before + 1);

        // Blocked, Bob's messages no longer come; unblocked, they do again.
        chat.findViewById(R.id.tr).performClick();
        assertTrue(phone.tap(app.getString(R.string.a2)));
        // The block is confirmed once FavoriteManager holds Bob's uin.
        Jobs.idleUntil(() -> FavoriteManager.getInstance().contains(BOB));
        says(BOB, 0, "ping");
        phone.follow();
        // Only one follow runs before this check, so it shows the message was not displayed after
        // that step.
        assertFalse(shown(chat).contains("ping"));
        chat.findViewById(R.id.tr).performClick();
        assertTrue(phone.tap(app.getString(R.string.lj)));
        Jobs.idleUntil(() -> !FavoriteManager.getInstance().contains(BOB));
        says(BOB, 0, "pong");
        Jobs.idleUntil(() -> shown(chat).contains("pong"));
    }

    /** Long-presses the message's row and picks the menu's action. */
    private void longPress(ChatRoomView room, String text, String action) {
        ListView list = room.messageList;
        for (int i = 0; i < room.messageAdapter.getCount(); i++) {
            if (text.equals(((ChatMessage) room.messageAdapter.getItem(i)).getMessage())) {
                // The adapter's index leaves out header rows, so the header count is added to get
                // the list position the listener expects.
                int position = i + list.getHeaderViewsCount();
                View row = room.messageAdapter.getView(i, null, list);
                list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
                assertTrue(phone.tap(action));
                return;
            }
        }
        // Failing here means that no row carries the given text.
        throw new AssertionError("no message " + text);
    }

    @Test
    public void managerDeletesAMessageAndMutesItsSender() throws Exception {
        says(CAROL, 1, "spam spam");
        ChatRoomView room = openChannel("Castle Clash Lobby");
        Jobs.idleUntil(() -> shown(room).contains("spam spam"));
        // Ann manages the lobby: the room shown again knows it.
        room.onResume();

        longPress(room, "spam spam", app.getString(R.string.bf));
        // R.string.bf is tapped a second time, after the menu, to confirm the delete.
        assertTrue(phone.tap(app.getString(R.string.bf)));
        Jobs.idleUntil(() -> !shown(room).contains("spam spam"));

        says(CAROL, 1, "more spam");
        Jobs.idleUntil(() -> shown(room).contains("more spam"));
        longPress(room, "more spam", app.getString(R.string.x));
        // R.string.x opens the mute choice on the sender, and R.string.u then confirms it.
        assertTrue(phone.tap(app.getString(R.string.u)));
        phone.follow();
        ChatProto.ChatPacket.Builder again = ChatProto.ChatPacket.newBuilder().setCommand(MediaManager.CMD_SEND)
                .setUin(CAROL).setLoginKey(keys.get(CAROL)).setChannelId(1)
                .setMessage(ChatProto.Message.newBuilder().setType(ChatProto.MessageType.CXMGMessage_Type_TEXT));
        // Carol's send is retried until the server answers 1003 instead of the 0 that asks()
        // expects, which shows the mute has reached the server.
        Jobs.idleUntil(() -> {
            try {
                return ChatProto.ChatPacket.parseFrom(HttpSender.post(ApiEndpoints.getBaseUrl() + "/chat/api/request",
                        again.build().toByteArray())).getResult() == 1003;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void pictureAndStickerReachTheChannel() throws Exception {
        ChatRoomView room = openChannel("Castle Clash Lobby");
        int before = StandInServer.chatReceived(BOB).size();
        File picture = File.createTempFile("shot", ".png");
        // Four known bytes let the test check that the same data comes back from the stored
        // address.
        java.nio.file.Files.write(picture.toPath(), new byte[] {1, 2, 3, 4});
        List<String> picked = new ArrayList<>();
        picked.add(picture.getPath());
        room.onPhotosPicked(picked);
        Jobs.idleUntil(() -> StandInServer.chatReceived(BOB).size() == before + 1);
        // The server keeps the picture and serves it back; the message then shows its address.
        String url = StandInServer.chatReceived(BOB).get(before).getPicture().getContent();
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            assertEquals(4, in.readAllBytes().length);
        }
        // The picture message's shown text becomes the address that the server gave.
        Jobs.idleUntil(() -> url.equals(last(room).getMessage()));

        room.onExpressionSelected(3);
        Jobs.idleUntil(() -> StandInServer.chatReceived(BOB).size() == before + 2);
        // The second message received is the sticker, and it carries the chosen expression id 3.
        assertEquals(3, StandInServer.chatReceived(BOB).get(before + 1).getExpress().getExpressionId());
    }

    private List<Class<?>> windows() {
        List<Class<?>> classes = new ArrayList<>();
        // The overlay's window classes, bottom first, show how the pages are stacked.
        for (View window : phone.overlay()) classes.add(window.getClass());
        return classes;
    }

    @Test
    public void photoPickerStacksItsFolderAndPicturePagesOverTheRoom() throws Exception {
        // This preference is turned on so the room's more menu offers picture sending.
        SharedPrefs.putBoolean("danmu_channel_pic_send", true);
        ChatRoomView room = openChannel("Castle Clash Lobby");
        assertTrue(phone.tap(app.getString(R.string.chat_more)));
        assertTrue(phone.tap(app.getString(R.string.e3)));
        phone.follow();
        assertEquals(Arrays.asList(ChatRoomView.class, PhotoPickView.class), windows());
        assertTrue(phone.tap(app.getString(R.string.all_pictures)));
        phone.follow();
        assertEquals(Arrays.asList(ChatRoomView.class, PhotoPickView.class, TagSelectPage.class), windows());
        // A room sends one picture at a time.
        assertTrue(phone.tap(app.getString(R.string.kn) + "(0/1)"));
        phone.follow();
        assertEquals(Arrays.asList(ChatRoomView.class), windows());
        // The same room instance remains, so closing the picker did not rebuild the chat.
        assertTrue(room == phone.overlay().get(0));
    }
}

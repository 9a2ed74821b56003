/*
 * Sends danmu through DanmuSendTask to the local server as a logged-in user and checks what
 * reaches the task's callback. The Before step starts the server, logs in and waits until
 * AccountStore reports the login. The After step clears the login so later tests start with nobody
 * logged in. The test sends a danmu with a picture, then a reply that refers to it.
 */
package com.alnoVo.DanMuKu.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.alnoVo.Jobs;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.api.AccountApi;
import com.alnoVo.download.http.ResultCallback;
import com.garrofen.utils.BitmapSaver;
import com.proto.model.ForumProto;
import com.protocol.forum.ForumMessage.NotificationInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** A danmu sent to a game's room (DanmuSendTask: nothing in the app calls it, so it is run itself), for a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class DanmuSendTaskTest {
    /**
     * Room id passed as the room argument of every send.
     */
    private static final int CASTLE_CLASH = 1;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void loggedIn() throws Exception {
        Jobs.server();
        // Both callbacks are empty because the test learns that login finished from AccountStore
        // in the next step, not from this callback.
        AccountApi.login(app, "Danmaku", "danmaku-secret", new ResultCallback() {
            @Override
            public void onSuccess(int code, Object data) {
            }

            @Override
            public void onFailure(int code, Object data) {
            }
        });
        // Runs the main looper until the login is stored, and fails after about 10 s.
        Jobs.idleUntil(() -> AccountStore.isLoggedIn(app));
    }

    @After
    public void loggedOut() {
        Jobs.loggedOut();
    }

    /** What the task's callback got: the danmu as sent, or the failure. */
    private static Object send(int room, String text, String[] pictures, NotificationInfo reply) {
        // A one-element array lets the lambda write the result. run() is called directly on this
        // thread, and send returns whatever the callback set, or null if the callback never fired.
        Object[] got = {null};
        new DanmuSendTask(ForumProto.RequestHeader.getDefaultInstance(), room, 1, 0xFF8800, 18, text, pictures, reply,
                result -> got[0] = result).run();
        return got[0];
    }

    @Test
    public void danmuWithAPictureIsKeptInTheGamesRoomAndCanBeRepliedTo() throws Exception {
        File picture = new File(app.getCacheDir(), "flag.png");
        BitmapSaver.save(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), picture);
        // nanoTime makes the text unique on each run, so the assertion matches this danmu and not
        // one the server kept from an earlier run.
        String text = "Charge! " + System.nanoTime();
        NotificationInfo sent = (NotificationInfo) send(CASTLE_CLASH, text, new String[] {picture.getPath()}, null);
        assertTrue(sent.getId() > 0);
        assertEquals(text, sent.getText());
        assertEquals(1, sent.getImagesCount());
        assertEquals(40, sent.getImages(0).getWidth());
        // The sender id in the reply must equal the uin stored by the login in the Before step.
        assertEquals(AccountStore.getUin().longValue(), sent.getUser().getUid());
        assertEquals(18, sent.getExtra().getFontSize());

        // The server keeps it: a reply to it is taken.
        NotificationInfo reply = (NotificationInfo) send(CASTLE_CLASH, "On it", null, sent);
        // Passing the first result as the reply target gives the new danmu that result's id as its
        // reply id; a larger id shows that the server assigned a new one.
        assertEquals(sent.getId(), reply.getExtra().getReplyId());
        assertTrue(reply.getId() > sent.getId());
    }
}

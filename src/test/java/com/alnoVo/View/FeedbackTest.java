/*
 * Tests the feedback screen. Three invalid submissions must each be answered with a toast while
 * the screen stays open. A valid one is then sent to a server started per test, and the screen
 * finishes with the e0 toast. A second test checks that content left in the field when the screen
 * is destroyed comes back in a new instance, and that later edits survive a stop and restart.
 */
package com.alnoVo.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.xmodlite.R;
import com.xmodlite.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Feedback from the More tab: the checks before sending, then the stand-in server stores it and answers. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private static final String TEXT = "The accelerator button disappears after I rotate the phone.";

    @Before
    public void startServer() throws Exception {
        System.setProperty("xmod.server", StandInServer.start());
    }

    @After
    public void stopServer() {
        StandInServer.stop();
        System.clearProperty("xmod.server");
    }

    @Test
    public void checkedFeedbackIsSentAndThanked() throws Exception {
        FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        String send = screen.getString(R.string.screens_send);
        // Each check reports through the latest toast. Whitespace-only text gives dx, and the
        // 18-character text gives dw. The contact "call me" gives ds.
        assertEquals(screen.getString(R.string.dx), send(screen, "  ", "me@mail.example"));
        assertEquals(screen.getString(R.string.dw), send(screen, "Too short to read.", "me@mail.example"));
        assertEquals(screen.getString(R.string.ds), send(screen, TEXT, "call me"));
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.rw)).setText("+4915112345678");
        Screens.tap(screen, send);
        // Sending is awaited because the screen finishes only after the server answers. If it
        // never finishes, the latest toast becomes the failure message.
        Screens.await(screen::isFinishing);
        assertTrue(Screens.toast(), screen.isFinishing());
        assertEquals(screen.getString(R.string.e0), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRestoredDraftKeepsTheEditsMadeAfterIt() {
        ActivityController<FeedbackActivity> left = Robolectric.buildActivity(FeedbackActivity.class).setup();
        ((EditText) left.get().findViewById(R.id.c_)).setText(TEXT);
        // The first instance is fully destroyed, so the text can reach the second instance only as
        // a stored draft, not as saved view state.
        left.pause().stop().destroy();
        ActivityController<FeedbackActivity> back = Robolectric.buildActivity(FeedbackActivity.class).setup();
        EditText content = back.get().findViewById(R.id.c_);
        assertEquals(TEXT, content.getText().toString());

        content.setText(TEXT + " Only in landscape.");
        // A restart without recreation must not overwrite the newer edit with the stored draft.
        back.pause().stop().restart().start().resume();
        assertEquals(TEXT + " Only in landscape.", content.getText().toString());
    }

    private static String send(FeedbackActivity screen, String text, String contact) {
        ((EditText) screen.findViewById(R.id.c_)).setText(text);
        ((EditText) screen.findViewById(R.id.rw)).setText(contact);
        Screens.tap(screen, screen.getString(R.string.screens_send));
        return Screens.toast();
    }
}

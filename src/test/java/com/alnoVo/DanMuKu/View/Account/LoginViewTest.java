/*
 * Drives the overlay as a guest and checks the login page that the chat brings up once the guest
 * tries to post. The @Before method starts the game, opens the lobby channel, sends a message and
 * follows the chat's login offer, so each test begins on a LoginView. One test then logs in and
 * expects the chat back with the account stored in AccountStore. The other checks that an
 * incomplete form and a wrong password keep the guest on the page, and that the stored last user
 * name is prefilled.
 */
package com.alnoVo.DanMuKu.View.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.View.Chat.ChatRoomView;
import com.alnoVo.DanMuKu.data.chat.MediaManager;
import com.alnoVo.Jobs;
import com.alnoVo.Utils.AccountStore;
import com.xmodlite.R;
import com.xmodlite.start.PhoneStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** A guest logs in on the overlay when the chat asks for it. */
@RunWith(RobolectricTestRunner.class)
public class LoginViewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PhoneStart phone;

    @Before
    public void guestInAChannel() throws Exception {
        // Deleting the saved accounts file and clearing the in-memory login data together make the
        // user a guest, so sending in the chat leads to a login offer.
        new File("/data/data/com.xmodlite/accounts.plist").delete();
        AccountStore.setLoginData(null);
        MediaManager.getInstance().reset();
        phone = Jobs.gameStartedFromMyGames();
        phone.tap("ControlFloatView");
        phone.follow();
        phone.tap(app.getString(R.string.panel_chat));
        boolean[] tapped = {false};
        // The channel list may not be loaded yet, so the tap is retried while idling; once it
        // succeeds, the short-circuit on tapped[0] stops any second tap.
        Jobs.idleUntil(() -> tapped[0] || (tapped[0] = phone.tap("Castle Clash Lobby")));
        phone.follow();
        // The chat_input_hint=hello form supplies the text of the chat input before it is sent.
        assertTrue(phone.tap(app.getString(R.string.chat_input_hint) + "=hello"));
        assertTrue(phone.tap(app.getString(R.string.chat_send)));
        phone.follow();
        // The chat asks the guest to log in.
        assertTrue(phone.tap(app.getString(R.string.hu)));
        phone.follow();
    }

    @After
    public void loggedOut() {
        Jobs.closedAndLoggedOut(phone);
    }

    private View page() {
        // The overlay list is kept bottom first, so its last entry is the page on top.
        return phone.overlay().get(phone.overlay().size() - 1);
    }

    @Test
    public void loginStoresTheUserAndReturnsToTheChat() throws Exception {
        assertTrue(page() instanceof LoginView);
        phone.tap(app.getString(R.string.login_user_name) + "=Ann");
        phone.tap(app.getString(R.string.login_password) + "=ann-secret");
        assertTrue(phone.tap(app.getString(R.string.hu)));
        Jobs.idleUntil(() -> page() instanceof ChatRoomView);
        // 4242 is the uin that the server gives this user name on login, and it is also the uin
        // that ChatTest uses for the same user.
        assertEquals(Long.valueOf(4242L), AccountStore.getUin());
        assertEquals("Ann", AccountStore.getUserInfo().getNickname());
        assertEquals("Ann", AccountStore.getLastUserName());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefusedAndTheLastNameIsFilledIn() throws Exception {
        // With only the user name filled in, the submit tap must leave the login page in place.
        phone.tap(app.getString(R.string.login_user_name) + "=Bob");
        assertTrue(phone.tap(app.getString(R.string.hu)));
        phone.follow();
        assertTrue(page() instanceof LoginView);
        phone.tap(app.getString(R.string.login_password) + "=not-bobs");
        phone.tap(app.getString(R.string.hu));
        phone.follow();
        // The wrong-password answer arrives asynchronously, so the test waits and settles the
        // overlay a second time before it checks that the page stayed.
        Thread.sleep(500);
        phone.follow();
        assertTrue(page() instanceof LoginView);
        assertFalse(AccountStore.isLoggedIn(app));

        // Storing a last user name and then showing the page again checks that the page fills its
        // first field from AccountStore.
        AccountStore.setLastUserName("Bob");
        DanmuViewManager.showView(1801, true);
        assertEquals("Bob", userName(page()).getText().toString());
    }

    /** The page's first field: the user name. */
    private static EditText userName(View page) {
        // Relies on the layout nesting: the container R.id.te holds a group whose first child is
        // the user-name EditText.
        return (EditText) ((ViewGroup) ((ViewGroup) page.findViewById(R.id.te)).getChildAt(0)).getChildAt(0);
    }
}

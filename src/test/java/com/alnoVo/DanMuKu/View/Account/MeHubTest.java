/*
 * Opens the overlay's Me hub as a guest and exercises every account feature reachable from it
 * against the server: login, the share-after-capture switch, help, logout across a simulated
 * restart, profile edits and their errors, avatar upload, password change, phone binding, feedback
 * and the about page. The @Before method deletes the account and user-info files and clears
 * AccountStore, so each test begins logged out on a ScreenshotShareView. Most tests first call
 * logIn, which taps the hub's login prompt and waits until the hub is back and AccountStore
 * reports a login. Several tests confirm the result through AccountApi calls made via Jobs.ask,
 * whose answer is either the response object or an integer failure code. The small helpers read
 * views of the top page by id, and shows() waits for the message line R.id.nh to hold a given
 * string.
 */
package com.alnoVo.DanMuKu.View.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.View.ConfirmDialogView;
import com.alnoVo.DanMuKu.View.FeedbackPage;
import com.alnoVo.DanMuKu.View.FloatWebPage;
import com.alnoVo.DanMuKu.View.SupportInfoView;
import com.alnoVo.DanMuKu.View.capture.PhotoPreviewView;
import com.alnoVo.DanMuKu.data.chat.MediaManager;
import com.alnoVo.Jobs;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.api.AccountApi;
import com.garrofen.utils.prefs.SharedPrefs;
import com.proto.model.AccountProto;
import com.xmodlite.R;
import com.xmodlite.start.PhoneStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The overlay's Me hub (panel → Me) and the account pages it opens. */
@RunWith(RobolectricTestRunner.class)
public class MeHubTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PhoneStart phone;

    @Before
    public void hubOpenedByAGuest() throws Exception {
        // Both files are deleted and both in-memory values are cleared, so that neither a saved
        // login nor a cached profile survives from an earlier test.
        new File("/data/data/com.xmodlite/accounts.plist").delete();
        new File("/data/data/com.xmodlite/userinfo.plist").delete();
        AccountStore.setLoginData(null);
        AccountStore.setUserInfo(null);
        MediaManager.getInstance().reset();
        phone = Jobs.gameStartedFromMyGames();
        phone.tap("ControlFloatView");
        phone.follow();
        assertTrue(phone.tap(app.getString(R.string.panel_me)));
        phone.follow();
        assertTrue(page() instanceof ScreenshotShareView);
    }

    @After
    public void loggedOut() {
        Jobs.closedAndLoggedOut(phone);
        // The share test turns this preference off and on, so the teardown restores it to true for
        // the tests that follow.
        SharedPrefs.putBoolean("IS_SHARE_AFTER_CAPTURING_OPEND", true, SharedPrefs.DEFAULT_FILE);
    }

    @Test
    public void aGuestLogsInOnTheHubWhichThenShowsTheServersNickname() throws Exception {
        // As a guest, the hub hides the nickname view R.id.dm and the view R.id.dq.
        assertFalse(shown(R.id.dm));
        assertFalse(shown(R.id.dq));
        logIn("Carol", "carol-secret");
        assertEquals("Carol", text(R.id.dm));
        // After login, the nickname comes from the server's profile, and the account-only views
        // are shown while R.id.dl, which the guest saw, is hidden.
        assertTrue(shown(R.id.dq) && shown(R.id.du) && shown(R.id.dv) && shown(R.id.dx) && shown(R.id.e0));
        assertFalse(shown(R.id.dl));
    }

    @Test
    public void theShareSwitchDecidesWhetherAScreenshotOpensItsPreview() throws Exception {
        // The picture is written into the camera folder, so that showView(1301, path) has a real
        // file to open.
        File shot = picture("shot_me_hub.png");
        assertTrue(phone.tap(app.getString(R.string.account_share_after_capture)));
        // The switch defaults to true, so a single tap stores false.
        assertFalse(SharedPrefs.getBoolean("IS_SHARE_AFTER_CAPTURING_OPEND", true, SharedPrefs.DEFAULT_FILE));
        // The screenshot's confirmation (what the panel's Screenshot shows) then goes back.
        DanmuViewManager.showView(1301, shot.getPath());
        phone.follow();
        assertTrue(page() instanceof ScreenshotShareView);

        assertTrue(phone.tap(app.getString(R.string.account_share_after_capture)));
        DanmuViewManager.showView(1301, shot.getPath());
        phone.follow();
        // The second tap turns the switch back on, and the same showView call now stacks a
        // PhotoPreviewView over the hub.
        assertTrue(page() instanceof PhotoPreviewView);
    }

    @Test
    public void helpOpensTheHelpPageWithTheDeviceParameters() throws Exception {
        assertTrue(phone.tap(app.getString(R.string.account_help)));
        phone.follow();
        assertTrue(page() instanceof FloatWebPage);
        String help = "http://api.mod-service.example/html/xbot.html?platform=android&";
        String url = shadowOf((WebView) page().findViewById(R.id.gs)).getLastLoadedUrl();
        // The loaded URL must extend the fixed help address with device parameters appended after
        // its trailing '&', so it must be longer than that address and not only start with it.
        assertTrue(url, url.startsWith(help) && url.length() > help.length());
        assertTrue(phone.tap(app.getString(R.string.overlay_back)));
        phone.follow();
        assertTrue(page() instanceof ScreenshotShareView);
    }

    @Test
    public void aLoginOutlivesTheProcessUntilTheUserLogsOut() throws Exception {
        logIn("Bob", "bob-secret");
        // newProcess clears the statics, so the login state checked next can only have come from
        // the saved files.
        newProcess();
        assertTrue(AccountStore.isLoggedIn(app));
        // 10002 is the uin the server gives this user name, the same value ChatTest uses for BOB.
        assertEquals(Long.valueOf(10002L), AccountStore.getUin());
        DanmuViewManager.showView(1800);
        phone.follow();
        assertEquals("Bob", text(R.id.dm));

        assertTrue(phone.tap(app.getString(R.string.account_log_out)));
        phone.follow();
        assertTrue(page() instanceof ConfirmDialogView);
        // The confirm dialog's button R.id.s6 must carry the string R.string.cp before it is
        // clicked to confirm the logout.
        assertEquals(app.getString(R.string.cp), text(R.id.s6));
        click(page().findViewById(R.id.s6));
        phone.follow();
        assertTrue(page() instanceof ScreenshotShareView);
        assertTrue(shown(R.id.dl));
        assertFalse(shown(R.id.e0));
        newProcess();
        // After the second newProcess, the files alone decide the state, so the logout must have
        // removed the saved login and the profile as well.
        assertFalse(AccountStore.isLoggedIn(app));
        assertNull(AccountStore.getUserInfo());
    }

    @Test
    public void anEditedNicknameAndSexAreKeptByTheServer() throws Exception {
        logIn("MeHubEditor", "editor-secret");
        // The hub shows the nickname as text, and tapping it opens the editor.
        assertTrue(phone.tap("MeHubEditor"));
        phone.follow();
        assertTrue(page() instanceof UserInfoEditView);
        phone.tap(app.getString(R.string.account_nickname) + "=Ed the Editor");
        click(page().findViewById(R.id.g0));
        // R.string.d1 is a choice made after R.id.g0 is clicked; the server's sex value of 2 below
        // is what it results in, and R.string.d9 saves the form.
        assertTrue(phone.tap(app.getString(R.string.d1)));
        assertTrue(phone.tap(app.getString(R.string.d9)));
        Jobs.idleUntil(() -> page() instanceof ScreenshotShareView);
        assertEquals("Ed the Editor", text(R.id.dm));

        // The profile is asked for again from the server, so the check covers what the server kept
        // and not only what the hub shows.
        AccountProto.Profile profile = (AccountProto.Profile) Jobs.ask(cb -> AccountApi.requestUserInfo(app, cb));
        assertEquals("Ed the Editor", profile.getNickname());
        assertEquals(2, profile.getSexValue());
    }

    @Test
    public void profileErrorsShowTheirMessages() throws Exception {
        logIn("MeHubErrors", "errors-secret");
        DanmuViewManager.showView(1804);
        // Each save is expected to fail with its own message: an empty name, a one-letter name,
        // and a name another account already uses.
        save("");
        shows(R.string.mo);
        save("A");
        shows(R.string.mm);
        save("Ann");  // Ann's nickname
        shows(R.string.mn);
        long uin = AccountStore.getUin();
        // An unknown uin gives the message R.string.m6, and the real uin is put back right after.
        AccountStore.setUin(987654321L);
        save("Errors Two");
        shows(R.string.m6);
        AccountStore.setUin(uin);
        // With a key the server does not accept, the save must lead to a dialog whose R.id.s4
        // reads R.string.hv, and to a logout.
        AccountStore.setLoginKey("an-expired-key");
        save("Errors Three");
        // An expired session logs out and offers a new login.
        Jobs.idleUntil(() -> page() instanceof ConfirmDialogView);
        assertEquals(app.getString(R.string.hv), text(R.id.s4));
        assertFalse(AccountStore.isLoggedIn(app));
    }

    @Test
    public void aCroppedGalleryPictureBecomesTheAvatar() throws Exception {
        // The gallery picture must exist before the chooser opens, so it is written first, even
        // before login.
        picture("gallery_me_hub.png");
        logIn("MeHubAvatar", "avatar-secret");
        DanmuViewManager.showView(1804);
        click(page().findViewById(R.id.fx));
        assertTrue(phone.tap(app.getString(R.string.account_album)));
        phone.follow();
        assertTrue(page() instanceof UserIconChooseView);
        boolean[] picked = {false};
        // The tap on the gallery cell is retried until the cell exists, and is not repeated once
        // it has succeeded.
        Jobs.idleUntil(() -> picked[0] || (picked[0] = phone.tap("Cell")));
        // The counter (1/1) in the button text shows one picture selected out of one allowed; the
        // button is tapped on the chooser and again on the page that follows it.
        assertTrue(phone.tap(app.getString(R.string.ix) + "(1/1)"));
        phone.follow();
        assertTrue(phone.tap(app.getString(R.string.ix) + "(1/1)"));
        phone.follow();
        assertTrue(page() instanceof UserInfoEditView);
        assertTrue(shown(R.id.fw));
        assertTrue(phone.tap(app.getString(R.string.d9)));
        Jobs.idleUntil(() -> page() instanceof ScreenshotShareView);

        AccountProto.Profile profile = (AccountProto.Profile) Jobs.ask(cb -> AccountApi.requestUserInfo(app, cb));
        // The server stores the upload under a new address whose file name is avatar_, two numbers
        // and a png or jpg extension.
        assertTrue(profile.getHeadUrl(), profile.getHeadUrl().matches("http.*/avatar_\\d+_\\d+\\.(png|jpg)"));
    }

    @Test
    public void aChangedPasswordReplacesTheOldOneAndAWrongOldOneIsRefused() throws Exception {
        logIn("MeHubPassword", "first-secret");
        assertTrue(phone.tap(app.getString(R.string.account_change_password)));
        phone.follow();
        assertTrue(page() instanceof ChangePasswordView);
        // A wrong old password gives R.string.mp, and a confirmation that does not match the new
        // password gives R.string.mk; only the third attempt closes the page.
        passwords("wrong-secret", "second-secret", "second-secret");
        shows(R.string.mp);
        assertTrue(page() instanceof ChangePasswordView);
        passwords("first-secret", "second-secret", "other-secret");
        shows(R.string.mk);
        passwords("first-secret", "second-secret", "second-secret");
        Jobs.idleUntil(() -> page() instanceof ScreenshotShareView);

        // Jobs.ask answers the failure code 1 for the old password and a LoginResponse for the new
        // one, so the change took effect on the server.
        assertEquals(1, Jobs.ask(cb -> AccountApi.login(app, "MeHubPassword", "first-secret", cb)));
        assertTrue(Jobs.ask(cb -> AccountApi.login(app, "MeHubPassword", "second-secret", cb)) instanceof AccountProto.LoginResponse);
    }

    @Test
    public void aPhoneNumberIsBoundToOneAccountOnly() throws Exception {
        logIn("MeHubPhone", "phone-secret");
        assertTrue(phone.tap(app.getString(R.string.account_bind_phone)));
        phone.follow();
        assertTrue(page() instanceof BindAccountView);
        // A value with letters is refused with R.string.m7 before any binding happens.
        phone.tap(app.getString(R.string.account_phone_hint) + "=12ab");
        assertTrue(phone.tap(app.getString(R.string.account_bind)));
        shows(R.string.m7);
        phone.tap(app.getString(R.string.account_phone_hint) + "=+4915550001234");
        assertTrue(phone.tap(app.getString(R.string.account_bind)));
        Jobs.idleUntil(() -> shown(R.id.gb));
        AccountProto.Profile profile = (AccountProto.Profile) Jobs.ask(cb -> AccountApi.requestUserInfo(app, cb));
        assertEquals("+4915550001234", profile.getPhone());

        // Logging in through AccountApi switches the app to a second account, and its bind page,
        // opened by showView(1808), must refuse the number that is already bound with R.string.m8.
        Jobs.ask(cb -> AccountApi.login(app, "MeHubPhone2", "phone-secret", cb));
        DanmuViewManager.showView(1808);
        phone.tap(app.getString(R.string.account_phone_hint) + "=+4915550001234");
        assertTrue(phone.tap(app.getString(R.string.account_bind)));
        shows(R.string.m8);
        assertFalse(shown(R.id.gb));
    }

    @Test
    public void feedbackNeedsThirtyCharactersAndAContactBeforeItIsSent() throws Exception {
        logIn("Carol", "carol-secret");
        assertTrue(phone.tap(app.getString(R.string.account_feedback)));
        phone.follow();
        assertTrue(page() instanceof FeedbackPage);
        // Each failing send gives its own message: empty text, text under thirty characters ("The
        // overlay is slow." has 20), and a contact of "later".
        feedback("", "me@mail.example");
        shows(R.string.dx);
        feedback("The overlay is slow.", "me@mail.example");
        shows(R.string.dw);
        String text = "The overlay's ball hides behind the game's own menu button.";
        feedback(text, "later");
        shows(R.string.ds);
        // A digit-only contact is accepted; the hub returns and the stored feedback draft is
        // emptied.
        feedback(text, "12345678");
        Jobs.idleUntil(() -> page() instanceof ScreenshotShareView);
        assertEquals("", SharedPrefs.getString("feedback_content", "", SharedPrefs.DEFAULT_FILE));
    }

    @Test
    public void aboutShowsTheSupportAddressThatATapWritesTo() throws Exception {
        logIn("Carol", "carol-secret");
        assertTrue(phone.tap(app.getString(R.string.account_about)));
        phone.follow();
        assertTrue(page() instanceof SupportInfoView);
        String address = text(R.id.fy);
        assertTrue(phone.tap(address));
        // The mail intent's data must be "mailto:" plus exactly the address that the page shows.
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + address, mail.getData().toString());
        phone.follow();
        // After starting the mail app, the about page is no longer on top.
        assertFalse(page() instanceof SupportInfoView);
    }

    private View page() {
        // The overlay list is kept bottom first, so its last entry is the page on top.
        return phone.overlay().get(phone.overlay().size() - 1);
    }

    private void logIn(String name, String password) throws Exception {
        phone.follow();
        assertTrue(phone.tap(app.getString(R.string.account_login_prompt)));
        phone.follow();
        phone.tap(app.getString(R.string.login_user_name) + "=" + name);
        phone.tap(app.getString(R.string.login_password) + "=" + password);
        assertTrue(phone.tap(app.getString(R.string.hu)));
        // The wait needs both conditions, since the hub can be on top before the asynchronous
        // login has been stored.
        Jobs.idleUntil(() -> page() instanceof ScreenshotShareView && AccountStore.isLoggedIn(app));
        phone.follow();
    }

    /** The statics are gone, as in a new process: only the files are left. */
    private static void newProcess() {
        AccountStore.setLoginData(null);
        AccountStore.setUserInfo(null);
    }

    private boolean shown(int id) {
        View view = page().findViewById(id);
        // A missing view counts as not shown, so an id that is absent from the current page gives
        // false instead of throwing.
        return view != null && view.isShown();
    }

    private String text(int id) {
        return ((TextView) page().findViewById(id)).getText().toString();
    }

    /** Waits for the page's message line to show the text. */
    private void shows(int text) throws InterruptedException {
        // Compares the page's R.id.nh text with the resource string on each idle step until they
        // are equal.
        Jobs.idleUntil(() -> app.getString(text).equals(text(R.id.nh)));
    }

    private void save(String nickname) throws Exception {
        phone.tap(app.getString(R.string.account_nickname) + "=" + nickname);
        phone.follow();
        // R.string.d9 is the save action of the profile editor.
        assertTrue(phone.tap(app.getString(R.string.d9)));
    }

    private void passwords(String old, String fresh, String again) throws Exception {
        phone.tap(app.getString(R.string.account_old_password) + "=" + old);
        phone.tap(app.getString(R.string.account_new_password) + "=" + fresh);
        phone.tap(app.getString(R.string.account_confirm_password) + "=" + again);
        phone.follow();
        // R.string.ki submits the password form once the three fields are filled.
        assertTrue(phone.tap(app.getString(R.string.ki)));
    }

    private void feedback(String text, String contact) throws Exception {
        phone.tap(app.getString(R.string.account_feedback_hint) + "=" + text);
        phone.tap(app.getString(R.string.account_contact_hint) + "=" + contact);
        phone.follow();
        // R.string.kn sends the feedback form.
        assertTrue(phone.tap(app.getString(R.string.kn)));
    }

    private static void click(View view) {
        // performClick returns false when the view has no click listener, so this also checks that
        // the view reacts to clicks.
        assertTrue(view.performClick());
    }

    /** A request's answer: its data, or its failure code. */
    private static File picture(String name) throws Exception {
        // Writes a 400 by 300 picture of one solid colour as a PNG into the camera folder,
        // creating the folders if needed, so the gallery and the screenshot flow find a real
        // image.
        File file = new File("/sdcard/DCIM/Camera/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}

/*
 * Robolectric tests that drive the overlay's notice pages over a game started as a guest. Each
 * test logs accounts in through AccountApi and creates posts, comments, likes and moderator
 * actions through ForumRequester. It then opens the notices page and checks its rows, the selected
 * tab, the read state and where a tapped row leads. Helpers take the page as the last overlay
 * window, find each tab's ExListView by the type of its adapter (header wrapper removed) and read
 * the NotificationMessage items behind the rows. Posts made through newPost are kept in posts so
 * the teardown can remove them while logged in as their owner.
 */
package com.alnoVo.DanMuKu.View.Notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alnoVo.DanMuKu.Tool.FeatureChecker;
import com.alnoVo.DanMuKu.View.Account.LoginView;
import com.alnoVo.DanMuKu.View.Account.TabbedNoticeView;
import com.alnoVo.DanMuKu.View.Forum.ForumPostDetailView;
import com.alnoVo.DanMuKu.notice.NotificationMessage;
import com.alnoVo.DanMuKu.request.ForumRequester;
import com.alnoVo.Jobs;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.api.AccountApi;
import com.alnoVo.Widget.ExListView.ExListView;
import com.alnoVo.download.http.ResultCallback;
import com.garrofen.ResourceIds;
import com.proto.model.AccountProto;
import com.protocol.forum.ForumMessage;
import com.xmodlite.R;
import com.xmodlite.start.PhoneStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** The overlay's notices (panel → Notices): comment, like and system notices of the user's posts. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
    /**
     * Forum id passed to every ForumRequester call, so all posts, likes and pins land in the same
     * forum.
     */
    private static final int FORUM = 1;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Names unique to each test instance, from the nanosecond clock in base 36, so accounts and
     * texts left on the server by earlier runs never match; her and him derive from me, and
     * logging in with an unused name makes a new account.
     */
    private final String me = "Notices" + Long.toString(System.nanoTime(), 36), her = "Her" + me, him = "Him" + me;
    /**
     * Ids of every post newPost made, in the order they were made; the teardown removes each one.
     */
    private final List<Integer> posts = new ArrayList<>();
    private PhoneStart phone;

    @Before
    public void gameStartedByAGuest() throws Exception {
        // Deletes the saved account file and clears the in-memory login and user info so the game
        // starts logged out, and clears the new-notice flags so flag checks start from nothing.
        new File("/data/data/com.xmodlite/accounts.plist").delete();
        AccountStore.setLoginData(null);
        AccountStore.setUserInfo(null);
        FeatureChecker.setNewFlags(Collections.<Integer>emptyList());
        phone = Jobs.gameStartedFromMyGames();
        phone.tap("ControlFloatView");
        phone.follow();
    }

    @After
    public void loggedOutAndPostsRemoved() throws Exception {
        // Only the owner can remove a post, and a test may end logged in as another account or as
        // a guest, so log in as me before removing.
        as(me, "secret");
        for (int post : posts) {
            // Jobs.ask waits for each removal's callback before going on to the next post.
            Jobs.ask(cb -> ForumRequester.requestPostEdit(ForumMessage.EditType.XXBBSEditType_Remove, FORUM, post, null, null, null,
                    null, "test over", cb, null));
        }
        Jobs.closedAndLoggedOut(phone);
    }

    @Test
    public void aGuestLogsInFromTheNoticesAndACommentOpensThePostAtTheReply() throws Exception {
        // Leaves the app logged out with one comment notice waiting for me.
        String comment = commented("Asked " + me);
        openNotices();
        Jobs.idleUntil(() -> link(page()));
        // The target is the two strings joined, which is how the login link shows them.
        assertTrue(phone.tap(app.getString(R.string.ek) + app.getString(R.string.ej)));
        phone.follow();
        assertTrue(page() instanceof LoginView);
        // The label=value form of tap types the value into the field with that label.
        phone.tap(app.getString(R.string.login_user_name) + "=" + me);
        phone.tap(app.getString(R.string.login_password) + "=secret");
        assertTrue(phone.tap(app.getString(R.string.hu)));
        // After the login the app returns to the notices page, and the comment list must hold
        // exactly the comment made before.
        Jobs.idleUntil(() -> page() instanceof TabbedNoticeView
                && comments().equals(Arrays.asList(comment)));
        tapRow(comment);
        Jobs.idleUntil(() -> page() instanceof ForumPostDetailView);
        phone.follow();
        assertTrue(shows("About Asked " + me) && shows(comment));
        // The reply goes to that comment.
        assertTrue(Jobs.find(page(), v -> v instanceof EditText && (app.getString(R.string.k_) + her).equals(
                String.valueOf(((EditText) v).getHint()))) != null);
    }

    @Test
    public void likeNoticesNameWhoLikedOnceAndOpenTheLikedPost() throws Exception {
        // him likes, unlikes and likes again; her likes once; me likes his own post. Only two rows
        // are expected: a repeated like by the same user gives one row, and one's own like gives
        // none.
        int post = newPost("Liked " + me);
        as(him, "secret");
        Jobs.ask(cb -> ForumRequester.requestPostLike(FORUM, post, true, cb));
        Jobs.ask(cb -> ForumRequester.requestPostLike(FORUM, post, false, cb));
        Jobs.ask(cb -> ForumRequester.requestPostLike(FORUM, post, true, cb));
        as(her, "secret");
        Jobs.ask(cb -> ForumRequester.requestPostLike(FORUM, post, true, cb));
        as(me, "secret");
        Jobs.ask(cb -> ForumRequester.requestPostLike(FORUM, post, true, cb));
        openNotices();
        assertTrue(phone.tap(app.getString(R.string.fo)));
        Jobs.idleUntil(() -> rows(CompactNotificationAdapter.class).size() == 2);
        // Newest first: her like came after him's last like.
        assertEquals(Arrays.asList(her, him), rows(CompactNotificationAdapter.class, n -> n.getUserInfo().getNickname()));
        tapRow(him);
        Jobs.idleUntil(() -> page() instanceof ForumPostDetailView);
        phone.follow();
        assertTrue(shows("About Liked " + me));
    }

    @Test
    public void systemNoticesTellOfPinAndEssenceAndOpenThePost() throws Exception {
        // A different account pins the post, marks it essence, then unpins it; the unpin gives no
        // notice, so two rows are expected.
        int post = newPost("Managed " + me);
        as("Bob", "bob-secret");
        Jobs.ask(cb -> ForumRequester.requestTop(FORUM, post, true, cb));
        Jobs.ask(cb -> ForumRequester.requestEssence(FORUM, post, true, cb));
        Jobs.ask(cb -> ForumRequester.requestTop(FORUM, post, false, cb));
        as(me, "secret");
        openNotices();
        assertTrue(phone.tap(app.getString(R.string.fp)));
        String pinned = "Your post \"Managed " + me + "\" was pinned.";
        Jobs.idleUntil(() -> rows(SimpleNotificationAdapter.class).size() == 2);
        // Newest first, so the essence notice comes before the pin notice.
        assertEquals(Arrays.asList("Your post \"Managed " + me + "\" was marked essence.", pinned),
                rows(SimpleNotificationAdapter.class, NotificationMessage::getCommentText));
        tapRow(pinned);
        Jobs.idleUntil(() -> page() instanceof ForumPostDetailView);
        phone.follow();
        assertTrue(shows("About Managed " + me));
    }

    @Test
    public void aTappedNoticeStaysReadAndTheFirstTabWithUnreadNoticesOpens() throws Exception {
        int post = newPost("Read " + me);
        as(her, "secret");
        comment(post, "first " + me);
        comment(post, "second " + me);
        Jobs.ask(cb -> ForumRequester.requestPostLike(FORUM, post, true, cb));
        as(me, "secret");
        openNotices();
        // The comments tab (index 0) opens first because comment notices are new.
        assertEquals(0, tab());
        Jobs.idleUntil(() -> rows(NotificationAdapter.class).size() == 2);
        // Both comments are unread when they are first shown.
        assertEquals(Arrays.asList(false, false), rows(NotificationAdapter.class, NotificationMessage::isRead));
        // Shown comments count as seen; the likes are still new.
        assertTrue(FeatureChecker.hasNewFlag(1) && !FeatureChecker.hasNewFlag(4));
        tapRow("first " + me);
        Jobs.idleUntil(() -> page() instanceof ForumPostDetailView);
        assertTrue(phone.tap(app.getString(R.string.overlay_back)));
        phone.follow();
        // Coming back from the post, the comments flag is cleared and the like flag is still set,
        // so the page shows the likes tab (index 1).
        assertEquals(1, tab());
        Jobs.idleUntil(() -> rows(CompactNotificationAdapter.class).size() == 1);
        assertFalse(FeatureChecker.hasNewFlag(1));
        assertTrue(phone.tap(app.getString(R.string.fn)));
        Jobs.idleUntil(() -> rows(NotificationAdapter.class).size() == 2);
        // Rows run newest first: "second" is still unread, and "first" is read after its tap.
        assertEquals(Arrays.asList(false, true), rows(NotificationAdapter.class, NotificationMessage::isRead));
    }

    @Test
    public void aFullPageGoesOnBelowTheLastNoticeUntilNoneAreLeft() throws Exception {
        int post = newPost("Busy " + me);
        as(her, "secret");
        // 21 comments from another user, each of which notifies me.
        for (int i = 1; i <= 21; i++) comment(post, "c" + i + " " + me);
        as(me, "secret");
        comment(post, "mine " + me);  // none for one's own comment
        openNotices();
        // The first page holds 20 rows, newest first: c21 at index 0 down to c2 at index 19.
        Jobs.idleUntil(() -> rows(NotificationAdapter.class).size() == 20);
        assertEquals("c21 " + me, comments().get(0));
        assertEquals("c2 " + me, comments().get(19));
        // Pulling up loads the next page, which holds only c1 and raises the count to 21.
        Jobs.pullUp(list(page(), NotificationAdapter.class));
        Jobs.idleUntil(() -> rows(NotificationAdapter.class).size() == 21);
        assertEquals("c1 " + me, comments().get(20));
        // A short page ends the paging.
        Jobs.pullUp(list(page(), NotificationAdapter.class));
        phone.follow();
        assertEquals(21, rows(NotificationAdapter.class).size());
    }

    @Test
    public void aNoticeWhosePostOrCommentIsGoneSaysSoAndOpensNothing() throws Exception {
        // her comment on kept is deleted afterwards and the gone post is removed by its owner, so
        // both notices point at something that no longer exists.
        int kept = newPost("Kept " + me), gone = newPost("Gone " + me);
        as(her, "secret");
        int deleted = comment(kept, "deleted " + me);
        comment(gone, "on a gone post " + me);
        Jobs.ask(cb -> ForumRequester.requestCommentEdit(ForumMessage.EditType.XXBBSEditType_Remove, FORUM, kept, deleted, 0, null,
                cb, null));
        as(me, "secret");
        Jobs.ask(cb -> ForumRequester.requestPostEdit(ForumMessage.EditType.XXBBSEditType_Remove, FORUM, gone, null, null, null,
                null, "gone", cb, null));
        openNotices();
        Jobs.idleUntil(() -> rows(NotificationAdapter.class).size() == 2);
        tapRow("deleted " + me);
        // Each case shows its own toast, and the notices page stays on top.
        Jobs.idleUntil(() -> toasted(R.string.b3));
        tapRow("on a gone post " + me);
        Jobs.idleUntil(() -> toasted(R.string.jc));
        assertTrue(page() instanceof TabbedNoticeView);
    }

    @Test
    public void theShownPageReloadsOnALoginButAClosedOneNoLonger() throws Exception {
        commented("Reloaded " + me);
        openNotices();
        // Keeps a reference to the first page so it can be checked after it is closed.
        View closed = page();
        Jobs.idleUntil(() -> link(closed));
        assertTrue(phone.tap(app.getString(R.string.overlay_back)));
        phone.follow();
        openNotices();
        Jobs.idleUntil(() -> link(page()));
        // A login while a page is shown must reload that page: its single comment row appears and
        // the login link is hidden.
        as(me, "secret");
        Jobs.idleUntil(() -> rows(NotificationAdapter.class).size() == 1);
        assertFalse(link(page()));
        // The closed page is no longer reloaded: it keeps its link and has no rows.
        assertTrue(link(closed));
        assertEquals(0, rows(closed, NotificationAdapter.class).size());
    }

    /** Another user comments on a new post of the test's user, who is then logged out: the comment. */
    private String commented(String title) throws Exception {
        // newPost logs in as me; the comment is then made as her, and the logout leaves the app as
        // a guest.
        int post = newPost(title);
        as(her, "secret");
        comment(post, "On " + title);
        AccountStore.logout(app);
        return "On " + title;
    }

    /** The page offers the login link. */
    private static boolean link(View page) {
        // Search is by view id and visibility; a link that is present but hidden does not count.
        return Jobs.find(page, v -> v.getId() == R.id.o6 && v.getVisibility() == View.VISIBLE) != null;
    }

    private int tab() {
        // Index of the tab the notices page's ViewPager currently shows.
        return ((ViewPager) page().findViewById(R.id.gi)).getCurrentItem();
    }

    /** The panel's Notices entry (the ball opens the panel first if it is closed). */
    private void openNotices() throws Exception {
        phone.follow();
        // The entry is tapped directly if the panel is already open; a failed tap means the ball
        // must be tapped first.
        if (!phone.tap(app.getString(R.string.panel_notices))) {
            phone.tap("ControlFloatView");
            phone.follow();
            assertTrue(phone.tap(app.getString(R.string.panel_notices)));
        }
        phone.follow();
        assertTrue(page() instanceof TabbedNoticeView);
    }

    private View page() {
        // The last window in the overlay list is the topmost, which is the page the user sees.
        return phone.overlay().get(phone.overlay().size() - 1);
    }

    /** Scrolls the tab's list to the row showing the text, as a finger does, and taps the row. */
    private void tapRow(String text) throws Exception {
        // Checks the lists of all three tabs; a list the page does not hold comes back null and is
        // skipped.
        for (Class<?> tab : new Class<?>[] {NotificationAdapter.class, CompactNotificationAdapter.class, SimpleNotificationAdapter.class}) {
            ExListView list = list(page(), tab);
            for (int i = 0; list != null && i < list.getCount(); i++) {
                // Each row's view is built fresh through getView to read its text, and
                // setSelection scrolls a match into view so the tap can reach it.
                if (Jobs.find(list.getAdapter().getView(i, null, list), v -> v instanceof TextView
                        && text.contentEquals(((TextView) v).getText())) != null) list.setSelection(i);
            }
        }
        phone.follow();
        // The tap must succeed, which fails the test if no row shows the text.
        assertTrue(phone.tap(text));
    }

    private boolean shows(String text) {
        return Jobs.find(page(), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())) != null;
    }

    /** The tab's list: the one whose adapter is of that type (comments, likes, system). */
    private static ExListView list(View page, Class<?> adapter) {
        // Jobs.find gives the first view that matches, so each page is expected to have at most
        // one list per adapter type.
        return (ExListView) Jobs.find(page, v -> v instanceof ExListView && adapter.isInstance(unwrap(((ExListView) v).getAdapter())));
    }

    private static ListAdapter unwrap(ListAdapter a) {
        // A list with headers or footers wraps its adapter; items are read from the wrapped
        // adapter so positions match the notices themselves.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    private static List<NotificationMessage> rows(View page, Class<?> adapter) {
        List<NotificationMessage> rows = new ArrayList<>();
        ExListView list = list(page, adapter);
        ListAdapter a = list == null ? null : unwrap(list.getAdapter());
        // Gives an empty list when the page has no such list or no adapter.
        for (int i = 0; a != null && i < a.getCount(); i++) rows.add((NotificationMessage) a.getItem(i));
        return rows;
    }

    private List<NotificationMessage> rows(Class<?> adapter) {
        return rows(page(), adapter);
    }

    private List<String> comments() {
        return rows(NotificationAdapter.class, NotificationMessage::getCommentText);
    }

    private <T> List<T> rows(Class<?> adapter, Function<NotificationMessage, T> what) {
        return rows(adapter).stream().map(what).collect(Collectors.toList());
    }

    private boolean toasted(int text) {
        // Reads the text view inside the most recent toast; false when no toast has been shown
        // yet.
        return ShadowToast.getLatestToast() != null && app.getString(text).equals(((TextView) ShadowToast.getLatestToast()
                .getView().findViewById(ResourceIds.ViewIds.tv_toast)).getText().toString());
    }

    /** Logs the user in (a new name makes a new account): the app sends as this user from now on. */
    private void as(String name, String password) throws InterruptedException {
        // The login must answer with a LoginResponse, or the test fails here.
        assertTrue(Jobs.ask(cb -> AccountApi.login(app, name, password, cb)) instanceof AccountProto.LoginResponse);
    }

    /** A new post of the test's own user in the game's forum (removed when the test is over). */
    private int newPost(String title) throws InterruptedException {
        as(me, "secret");
        // The new post is made as me; post id 0 and the New edit type create rather than edit, and
        // the body is "About " plus the title, which the tests later look for.
        posts.add(((ForumMessage.MessageInfo) Jobs.ask(cb -> ForumRequester.requestPostEdit(ForumMessage.EditType.XXBBSEditType_New,
                FORUM, 0, title, "About " + title, null, null, null, cb, null))).getPostId());
        return posts.get(posts.size() - 1);
    }

    private static int comment(int post, String text) throws InterruptedException {
        // Ids 0 for the comment and its parent make a new top-level comment; the reply's
        // NotificationInfo carries the new comment id.
        return ((ForumMessage.NotificationInfo) Jobs.ask(cb -> ForumRequester.requestCommentEdit(ForumMessage.EditType.XXBBSEditType_New,
                FORUM, post, 0, 0, text, cb, null))).getCommentId();
    }

}

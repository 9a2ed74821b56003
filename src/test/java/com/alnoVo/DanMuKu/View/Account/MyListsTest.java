/*
 * Checks the main panel's My posts list (ArticleListView) and Favourites list (CommentListView)
 * against the server's forum. Test data is made directly through AccountApi and ForumRequester:
 * as() logs a user in, and post() creates a post and records its id with the author's credentials
 * in the posts map. The @After method logs in as each author in turn and removes every recorded
 * post, so the server keeps nothing between runs. The UI side opens a list from the panel, reads
 * the titles from the list's adapter, and uses pull-ups to load further pages or to find that
 * nothing is left.
 */
package com.alnoVo.DanMuKu.View.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alnoVo.DanMuKu.View.Forum.ForumPostDetailView;
import com.alnoVo.DanMuKu.request.ForumRequester;
import com.alnoVo.Jobs;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.api.AccountApi;
import com.alnoVo.Widget.ExListView.ExListView;
import com.alnoVo.download.http.ResultCallback;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** The main panel's My posts (ArticleListView) and Favourites (CommentListView) of the logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class MyListsTest {
    private static final int FORUM = 1;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The time-based base-36 suffix gives each run new account names and post titles, so the lists
     * only show what this run created; the names contain no spaces, as the teardown's split needs.
     */
    private final String me = "Lists" + Long.toString(System.nanoTime(), 36), her = "Her" + me;
    /** The posts made, with their authors' passwords: removed when the test is over. */
    private final Map<Integer, String> posts = new LinkedHashMap<>();
    private String last;
    private PhoneStart phone;

    @Before
    public void gameStartedByAGuest() throws Exception {
        new File("/data/data/com.xmodlite/accounts.plist").delete();
        AccountStore.setLoginData(null);
        AccountStore.setUserInfo(null);
        phone = Jobs.gameStartedFromMyGames();
        phone.tap("ControlFloatView");
        phone.follow();
    }

    @After
    public void loggedOutAndPostsRemoved() throws Exception {
        for (Map.Entry<Integer, String> post : posts.entrySet()) {
            // The value is "name password" as set by as(), so splitting on one space gives the
            // author's name and password back.
            String[] author = post.getValue().split(" ");
            as(author[0], author[1]);
            // Removing a post needs its author's session, which is why as() runs before each
            // removal.
            Jobs.ask(cb -> ForumRequester.requestPostEdit(ForumMessage.EditType.XXBBSEditType_Remove, FORUM, post.getKey(), null, null,
                    null, null, "test over", cb, null));
        }
        Jobs.closedAndLoggedOut(phone);
    }

    @Test
    public void myPostsListTheUsersOwnPostsNewestFirstAndARowOpensThePost() throws Exception {
        newPost("Older " + me);
        newPost("Newer " + me);
        as(her, "secret");
        // The other user's post must not appear in the list, which is why the wait below expects
        // exactly two rows.
        post("Hers " + me);
        as(me, "secret");
        open(R.string.panel_posts, ArticleListView.class);
        Jobs.idleUntil(() -> titles().size() == 2);
        // Newest first: the post made second heads the list.
        assertEquals(Arrays.asList("Newer " + me, "Older " + me), titles());
        assertTrue(phone.tap("Older " + me));
        phone.follow();
        assertTrue(page() instanceof ForumPostDetailView);
        assertTrue(shows("About Older " + me));
    }

    @Test
    public void favouritesListTheKeptPostsAndOneUnkeptInItsPostLeavesTheList() throws Exception {
        as(her, "secret");
        int kept = post("Kept " + me), unkept = post("Unkept " + me);
        as(me, "secret");
        Jobs.ask(cb -> ForumRequester.requestFavorite(FORUM, kept, true, cb));
        Jobs.ask(cb -> ForumRequester.requestFavorite(FORUM, unkept, true, cb));
        open(R.string.panel_favorites, CommentListView.class);
        Jobs.idleUntil(() -> titles().size() == 2);
        // The favourite marked last comes first, so Favourites is ordered newest first as well.
        assertEquals(Arrays.asList("Unkept " + me, "Kept " + me), titles());
        assertTrue(phone.tap("Unkept " + me));
        phone.follow();
        assertTrue(page() instanceof ForumPostDetailView);
        // Finds the selected view under R.id.tq, which is taken to be the favourite toggle in its
        // on state; clicking it removes the post from the favourites.
        View favourite = Jobs.find(page().findViewById(R.id.tq), View::isSelected);
        assertTrue(favourite.performClick());
        Jobs.idleUntil(() -> !favourite.isSelected());
        assertTrue(phone.tap(app.getString(R.string.overlay_back)));
        phone.follow();
        assertTrue(page() instanceof CommentListView);
        // Back on the list, only the post that is still a favourite must remain.
        Jobs.idleUntil(() -> titles().equals(Arrays.asList("Kept " + me)));
    }

    @Test
    public void aGuestIsOfferedALoginAfterWhichTheListShows() throws Exception {
        newPost("Guest's " + me);
        // newPost left this user logged in, so logging out here makes the lists show their guest
        // state.
        AccountStore.logout(app);
        // The login link's text is these two strings joined, and it is shown beside each list's
        // own message.
        String link = app.getString(R.string.ek) + app.getString(R.string.ej);
        open(R.string.panel_favorites, CommentListView.class);
        Jobs.idleUntil(() -> shows(link) && shows(app.getString(R.string.ib)));
        assertTrue(phone.tap(app.getString(R.string.overlay_back)));
        open(R.string.panel_posts, ArticleListView.class);
        Jobs.idleUntil(() -> shows(link) && shows(app.getString(R.string.ic)));
        assertTrue(phone.tap(link));
        phone.follow();
        assertTrue(page() instanceof LoginView);
        phone.tap(app.getString(R.string.login_user_name) + "=" + me);
        phone.tap(app.getString(R.string.login_password) + "=secret");
        assertTrue(phone.tap(app.getString(R.string.hu)));
        // After login, the list reloads in place and shows the user's one post, and the login link
        // is gone.
        Jobs.idleUntil(() -> page() instanceof ArticleListView && titles().equals(Arrays.asList("Guest's " + me)));
        assertFalse(shows(link));
    }

    @Test
    public void bothListsGoOnAfterAFullPageUntilNoneAreLeft() throws Exception {
        as(me, "secret");
        // 21 posts, each also marked as a favourite, are one more than the first page of 20.
        for (int i = 1; i <= 21; i++) {
            int post = post("p" + i + " " + me);
            Jobs.ask(cb -> ForumRequester.requestFavorite(FORUM, post, true, cb));
        }
        for (int entry : new int[] {R.string.panel_posts, R.string.panel_favorites}) {
            open(entry, entry == R.string.panel_posts ? ArticleListView.class : CommentListView.class);
            Jobs.idleUntil(() -> titles().size() == 20);
            // Newest first, so p21 leads the first page.
            assertEquals("p21 " + me, titles().get(0));
            pullUp();
            Jobs.idleUntil(() -> titles().size() == 21);
            // The first pull-up loads the one post that is left, p1, as row 21.
            assertEquals("p1 " + me, titles().get(20));
            // A further pull-up finds nothing more, and the count stays at 21.
            pullUp();
            phone.follow();
            assertEquals(21, titles().size());
            assertTrue(phone.tap(app.getString(R.string.overlay_back)));
        }
    }

    /** The panel's entry (the ball opens the panel first if it is closed) shows the page. */
    private void open(int entry, Class<?> page) throws Exception {
        phone.follow();
        // A false tap means the entry is not on screen, so the panel is opened with the ball
        // first.
        if (!phone.tap(app.getString(entry))) {
            phone.tap("ControlFloatView");
            phone.follow();
            assertTrue(phone.tap(app.getString(entry)));
        }
        phone.follow();
        assertTrue(page.isInstance(page()));
    }

    private View page() {
        return phone.overlay().get(phone.overlay().size() - 1);
    }

    private ExListView list() {
        return page().findViewById(R.id.fj);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        ListAdapter a = list().getAdapter();
        // Header and footer rows wrap the adapter, so the real items are read from the wrapped
        // adapter and only message rows are counted.
        if (a instanceof HeaderViewListAdapter) a = ((HeaderViewListAdapter) a).getWrappedAdapter();
        for (int i = 0; i < a.getCount(); i++) titles.add(((ForumMessage.MessageInfo) a.getItem(i)).getTitle());
        return titles;
    }

    private boolean shows(String text) {
        // Only visible TextViews count; contentEquals compares the text as a CharSequence, so
        // styled text matches as well.
        return Jobs.find(page(), v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) != null;
    }

    /** A finger pulls the list's end up, after it is scrolled to the end. */
    private void pullUp() {
        Jobs.pullUp(list());
    }

    /** Logs the user in (a new name makes a new account): the app sends as this user from now on. */
    private void as(String name, String password) throws InterruptedException {
        last = name + " " + password;
        // Every helper request after this runs as this user; anything other than a LoginResponse,
        // such as a failure code, fails the test.
        assertTrue(Jobs.ask(cb -> AccountApi.login(app, name, password, cb)) instanceof AccountProto.LoginResponse);
    }

    private void newPost(String title) throws InterruptedException {
        as(me, "secret");
        post(title);
    }

    /** A new post of the user logged in last, in the game's forum. */
    private int post(String title) throws InterruptedException {
        // Edit type New with post id 0 makes a new post in forum 1, with body "About " plus the
        // title, which the detail page test looks for.
        int post = ((ForumMessage.MessageInfo) Jobs.ask(cb -> ForumRequester.requestPostEdit(ForumMessage.EditType.XXBBSEditType_New,
                FORUM, 0, title, "About " + title, null, null, null, cb, null))).getPostId();
        // The author is taken from last, so the post is removed later by whoever was logged in
        // when it was made.
        posts.put(post, last);
        return post;
    }

}

/*
 * Drives the overlay's forum end to end against a shared server: each test starts a game as a
 * guest, opens the overlay, and works its pages through PhoneStart taps, checking results both on
 * screen and through direct ForumRequester calls. Server-side helpers (post, comment, newPost,
 * newComment) create and look up data without the UI. View helpers (page, row, forumList, buttons,
 * tip, shows) read the current overlay tree. Titles and texts carry the per-run id suffix, so
 * lookups by exact title or content find only this run's items. The @Before and @After methods
 * bracket every test, and login must come before any request that writes.
 */
package com.alnoVo.DanMuKu.View.Forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.DialogHelper;
import com.alnoVo.DanMuKu.request.ForumRequester;
import com.alnoVo.Jobs;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.api.AccountApi;
import com.alnoVo.Widget.ExListView.ExListView;
import com.protocol.forum.ForumMessage.EditType;
import com.protocol.forum.ForumMessage.MessageInfo;
import com.protocol.forum.ForumMessage.NotificationInfo;
import com.protocol.forum.ForumMessage.SpeedInfo;
import com.protocol.forum.ForumMessage.XXBBSDataType;
import com.xmodlite.R;
import com.xmodlite.start.PhoneStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** The overlay's forum (game 1, "Castle Clash Forum", managed by Bob) over a game started from My Games. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    /**
     * Content of every post newPost creates and the text typed as a full body on the publish page;
     * tests compare server content and the edit field against it.
     */
    private static final String BODY = "Looking for an active clan that raids every day; level 30 here.";
    /**
     * A post expected to exist on the server already; openForum waits for its row as the sign that
     * the forum list has loaded.
     */
    private static final String SEED_POST = "Which hero is best for raids?";
    private final Application app = RuntimeEnvironment.getApplication();
    /** Makes the titles and texts this test's own on the shared server. */
    private final String id = " " + System.nanoTime() % 1000000;
    private PhoneStart phone;

    /**
     * Deleting the accounts file and clearing login data makes each test begin as a guest; the
     * floating-control tap opens the panel that openForum taps into.
     */
    @Before
    public void gameStartedWithNobodyLoggedIn() throws Exception {
        new File("/data/data/com.xmodlite/accounts.plist").delete();
        AccountStore.setLoginData(null);
        phone = Jobs.gameStartedFromMyGames();
        assertTrue(phone.tap("ControlFloatView"));
        phone.follow();
    }

    @After
    public void loggedOut() {
        Jobs.closedAndLoggedOut(phone);
    }

    /**
     * Logs in through the account API rather than the overlay's login form; the password is
     * derived from the name, so "Ann" gives "ann-secret". The assertion stops the test here when
     * the login fails.
     */
    private void login(String name) throws Exception {
        Jobs.ask(cb -> AccountApi.login(app, name, name.toLowerCase() + "-secret", cb));
        assertTrue(AccountStore.isLoggedIn(app));
    }

    /**
     * Scans the list one group-posts request returns for an exact title match, so a post outside
     * that single response reads as null just like a deleted one.
     */
    @SuppressWarnings("unchecked")
    private static MessageInfo post(String title) {
        for (MessageInfo p : (List<MessageInfo>) Jobs.ask(cb -> ForumRequester.requestPosts(XXBBSDataType.XXBBSDataType_GroupPosts,
                0, 1, 0, 100, 0, cb))) {
            if (p.getTitle().equals(title)) return p;
        }
        return null;
    }

    /**
     * Same exact-match scan for comments of a post; tests use a null result to confirm a deletion
     * on the server.
     */
    @SuppressWarnings("unchecked")
    private static NotificationInfo comment(int postId, String text) {
        for (NotificationInfo c : (List<NotificationInfo>) Jobs.ask(cb -> ForumRequester.requestPosts(1, postId, 0, 100, 1, false, cb))) {
            if (c.getContent().equals(text)) return c;
        }
        return null;
    }

    /**
     * Creates a post through a "New" edit request with BODY as content, skipping the publish page;
     * tests log in first so the post has that author, and keep the returned post's id.
     */
    private static MessageInfo newPost(String title) {
        return (MessageInfo) Jobs.ask(cb -> ForumRequester.requestPostEdit(EditType.XXBBSEditType_New, 1, 0, title, BODY,
                null, null, null, cb, null));
    }

    /**
     * Adds a comment as the current login without the page; the result is not kept.
     */
    private static void newComment(int postId, String text) {
        Jobs.ask(cb -> ForumRequester.requestCommentEdit(EditType.XXBBSEditType_New, 1, postId, 0, 0, text, cb, null));
    }

    /** The top overlay page of the class; null if none. */
    private <T extends View> T page(Class<T> type) {
        // Walks the overlay list from its end, so of several open pages of the class the one
        // listed last is returned.
        List<View> shown = phone.overlay();
        for (int i = shown.size() - 1; i >= 0; i--) if (type.isInstance(shown.get(i))) return type.cast(shown.get(i));
        return null;
    }

    /** The list's row of the post (by title) or comment (by text); null if none. */
    private static View row(ListView list, String text) {
        // A null list or adapter yields null instead of throwing, so idleUntil conditions can poll
        // before the page exists. Posts match by title, comments by content; other items are
        // skipped. getView with no convert view builds a fresh row, and clicks on it act through
        // that new view.
        ListAdapter rows = list == null ? null : list.getAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            Object item = rows.getItem(i);
            if (item instanceof MessageInfo && ((MessageInfo) item).getTitle().equals(text)
                    || item instanceof NotificationInfo && ((NotificationInfo) item).getContent().equals(text)) {
                return rows.getView(i, null, list);
            }
        }
        return null;
    }

    /**
     * Null when no forum page is open, which row accepts.
     */
    private ListView forumList() {
        ForumDetailView forum = page(ForumDetailView.class);
        return forum == null ? null : forum.findViewById(R.id.sb);
    }

    /** From the main panel (back from a post, the list is shown already). */
    private void openForum() throws Exception {
        // Waiting for the seed post's row means the first page of posts has arrived, not only that
        // the page opened.
        phone.tap(s(R.string.panel_forum));
        phone.follow();
        Jobs.idleUntil(() -> row(forumList(), SEED_POST) != null);
    }

    /**
     * The post must be among the loaded rows; otherwise row returns null and the click throws.
     */
    private ForumPostDetailView openPost(String title) throws Exception {
        openForum();
        row(forumList(), title).findViewById(R.id.e2).performClick();
        phone.follow();
        return page(ForumPostDetailView.class);
    }

    /** Taps the button, a second after the last tap (a page takes one tap a second). */
    private void press(int resId) throws Exception {
        // Following first spaces this tap from the previous one; the assertion fails the test when
        // the button is not on screen.
        phone.follow();
        assertTrue(phone.tap(s(resId)));
    }

    /** The forum's button posts once the user has joined. */
    private ForumPublishPostView openPublishPage() throws Exception {
        // The join tap succeeds only while the user is not a member; then the wait lasts until the
        // post button replaces it. A member's tap returns false and the flow goes straight to the
        // post button.
        openForum();
        if (phone.tap(s(R.string.hj))) Jobs.idleUntil(() -> shows(s(R.string.j8)));
        press(R.string.j8);
        phone.follow();
        return page(ForumPublishPostView.class);
    }

    /** Taps the comment's row and gives the buttons that come up. */
    private List<String> commentMenu(ForumPostDetailView detail, String text) throws Exception {
        // The comment may arrive after the page opens, so its row is awaited before being clicked.
        phone.follow();
        ListView list = detail.findViewById(R.id.sc);
        Jobs.idleUntil(() -> row(list, text) != null);
        row(list, text).findViewById(R.id.e2).performClick();
        return buttons(detail);
    }

    /** Taps the post's "more" icon and gives the buttons that come up. */
    private List<String> moreMenu(ForumPostDetailView detail) throws Exception {
        // Clicking the icon fills the same button box that commentMenu reads.
        phone.follow();
        detail.findViewById(R.id.tr).performClick();
        return buttons(detail);
    }

    /**
     * Keeps visible, non-empty children of the box in layout order, so tests can compare exact
     * ordered lists. Every child is cast to TextView, so any other kind of child throws.
     */
    private static List<String> buttons(View page) {
        List<String> shown = new ArrayList<>();
        ViewGroup box = page.findViewById(R.id.pw);
        for (int i = 0; i < box.getChildCount(); i++) {
            TextView button = (TextView) box.getChildAt(i);
            if (button.getVisibility() == View.VISIBLE && button.length() > 0) shown.add(button.getText().toString());
        }
        return shown;
    }

    /** The page's last tip. */
    private static String tip(View page) {
        // Tests poll this until it equals an expected string, since the tip changes only after the
        // server answers.
        return ((TextView) page.findViewById(R.id.nh)).getText().toString();
    }

    /**
     * True when any overlay window holds a visible text view with exactly this text.
     */
    private boolean shows(String text) {
        for (View window : phone.overlay()) if (shows(window, text)) return true;
        return false;
    }

    /**
     * Depth-first search; an invisible view hides its whole subtree. contentEquals requires the
     * full text, not a substring.
     */
    private static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private String s(int resId) {
        return app.getString(resId);
    }

    @Test
    public void guestReadsTheForumIsAskedToLogInAndJoins() throws Exception {
        openForum();
        assertTrue(shows("Castle Clash Forum"));
        // The first adapter item after the header views must be a pinned post.
        assertEquals(1, ((MessageInfo) forumList().getAdapter().getItem(forumList().getHeaderViewsCount())).getPinned());
        // Posting asks a guest to log in first.
        DanmuViewManager.showView(1203);
        phone.follow();
        press(R.string.j8);
        phone.follow();
        assertTrue(shows(s(R.string.bc)));
        // Cancelling the prompt and popping the view returns to the forum list for the join step.
        assertTrue(phone.tap(s(R.string.a8)));
        DanmuViewManager.popView();
        phone.follow();

        // So does joining; logged in, Carol joins and the button turns to posting.
        assertTrue(phone.tap(s(R.string.hj)));
        phone.follow();
        // The same label is tapped before and after the name and password are filled in.
        assertTrue(phone.tap(s(R.string.hu)));
        phone.follow();
        phone.tap(s(R.string.login_user_name) + "=Carol");
        phone.tap(s(R.string.login_password) + "=carol-secret");
        assertTrue(phone.tap(s(R.string.hu)));
        Jobs.idleUntil(() -> AccountStore.isLoggedIn(app));
        phone.follow();
        // Logged in now, the join tap succeeds and the post button appears.
        assertTrue(phone.tap(s(R.string.hj)));
        Jobs.idleUntil(() -> shows(s(R.string.j8)));
        // Confirms the membership on the server, not only the button change.
        assertEquals(1, ((SpeedInfo) Jobs.ask(cb -> ForumRequester.requestGroupInfo(1, cb))).getJoinStatus());
    }

    @Test
    public void postIsPublishedOnlyWithATitleAndEnoughTextAndACurrentLogin() throws Exception {
        login("Ann");
        ForumPublishPostView publish = openPublishPage();
        // An empty form yields one tip; a title with only the short body "Clan wanted." yields
        // another.
        press(R.string.j8);
        Jobs.idleUntil(() -> tip(publish).equals(s(R.string.jg)));
        String title = "Clan wanted" + id;
        phone.tap(s(R.string.forum_title_hint) + "=" + title);
        phone.tap(s(R.string.forum_content_hint) + "=Clan wanted.");
        press(R.string.j8);
        Jobs.idleUntil(() -> tip(publish).equals(s(R.string.ja)));
        // Thirty characters and more of emoji and blanks are no text either.
        phone.tap(s(R.string.forum_content_hint) + "=" + "[e1f600&] ".repeat(8));
        press(R.string.j8);
        phone.follow();
        assertNull(post(title));
        phone.tap(s(R.string.forum_content_hint) + "=" + BODY);
        // An expired login is told to log in again.
        AccountStore.setLoginKey("expired");
        press(R.string.j8);
        Jobs.idleUntil(() -> shows(s(R.string.hv)));
        assertFalse(AccountStore.isLoggedIn(app));
        assertTrue(phone.tap(s(R.string.a8)));
        assertNull(post(title));

        login("Ann");
        press(R.string.j8);
        // A successful publish returns to the forum list, so the new row appearing there marks
        // completion.
        Jobs.idleUntil(() -> row(forumList(), title) != null);
        MessageInfo sent = post(title);
        assertEquals(BODY, sent.getContent());
        assertEquals(4242L, sent.getAuthor().getUin());
    }

    /** Pictures taken with the phone's camera, on its storage: the newest its media store lists. */
    private void phoneHasPictures(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            File file = new File("/sdcard/DCIM/Camera/forum_shot" + i + ".png");
            file.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(40 + i, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        }
    }

    /** Picks the first count pictures on the picker page and confirms with its button. */
    private void pick(View picker, int count, String confirm) throws Exception {
        // Cells are clicked in the adapter's first row only, so count cannot exceed that row's
        // cells. The confirm label carries the selection count, e.g. "(2/9)", so tapping it also
        // checks how many were picked.
        ListView grid = picker.findViewById(R.id.py);
        Jobs.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        ViewGroup cells = (ViewGroup) grid.getAdapter().getView(0, null, grid);
        for (int i = 0; i < count; i++) cells.getChildAt(i).performClick();
        assertTrue(phone.tap(confirm));
        phone.follow();
    }

    @Test
    public void picturesArePickedShownAndTheOneInViewRemovedAndThenNeedNoText() throws Exception {
        phoneHasPictures(2);
        login("Ann");
        ForumPublishPostView publish = openPublishPage();
        // Picking inserts one tag per picture, each followed by a line break, in pick order.
        publish.findViewById(R.id.sm).performClick();
        assertTrue(phone.tap(s(R.string.e3)));
        phone.follow();
        pick(page(ForumPicChooseView.class), 2, s(R.string.ix) + "(2/9)");
        EditText content = publish.findViewById(R.id.h1);
        assertEquals("<image1>\n<image2>\n", content.getText().toString());

        // The viewer opens at the first picture; swiped to the second, it removes the second.
        GridView thumbnails = publish.findViewById(R.id.sk);
        // Setting the pager to item 1 makes the removal act on the second picture, which takes
        // away both its tag and its thumbnail.
        thumbnails.getAdapter().getView(0, null, thumbnails).findViewById(R.id.k3).performClick();
        phone.follow();
        PicsDisplayView pictures = page(PicsDisplayView.class);
        // The viewer's window is half the screen high; closed, the window is the page's again.
        assertEquals(DanmuViewManager.sHalfScreenHeight, DanmuViewManager.container.getLayoutParams().height);
        ((ViewPager) pictures.findViewById(R.id.s2)).setCurrentItem(1);
        pictures.findViewById(R.id.ug).performClick();
        phone.follow();
        assertEquals("<image1>\n", content.getText().toString());
        assertEquals(1, thumbnails.getAdapter().getCount());
        // Closing the viewer must restore the container to the publish page's own window height.
        pictures.findViewById(R.id.uf).performClick();
        phone.follow();
        assertEquals(publish.windowParams.height, DanmuViewManager.container.getLayoutParams().height);

        // With a picture, no text is needed.
        String title = "Two shots" + id;
        phone.tap(s(R.string.forum_title_hint) + "=" + title);
        press(R.string.j8);
        Jobs.idleUntil(() -> row(forumList(), title) != null);
        MessageInfo sent = post(title);
        // The field still ends with a line break, but the published content is just the tag, and
        // one image is attached.
        assertEquals("<image1>", sent.getContent());
        assertEquals(1, sent.getImagesCount());
    }

    @Test
    public void authorEditsThenDeletesTheirPost() throws Exception {
        login("Ann");
        String title = "Raid times" + id, edited = "Raid times, edited" + id;
        // The post is made on the server and then opened from the list, so the edit starts from
        // server data.
        int postId = newPost(title).getPostId();
        ForumPostDetailView detail = openPost(title);
        moreMenu(detail);
        assertTrue(phone.tap(s(R.string.dp)));
        phone.follow();
        ForumPublishPostView publish = page(ForumPublishPostView.class);
        // Choosing edit reopens the publish page filled with the post's body and title.
        assertEquals(BODY, ((EditText) publish.findViewById(R.id.h1)).getText().toString());
        assertEquals(title, ((EditText) publish.findViewById(R.id.so)).getText().toString());
        phone.tap(s(R.string.forum_title_hint) + "=" + edited);
        press(R.string.j8);
        Jobs.idleUntil(() -> row(forumList(), edited) != null);
        // Editing keeps the post id and replaces the title; the old title no longer matches any
        // post.
        assertEquals(postId, post(edited).getPostId());
        assertNull(post(title));

        row(forumList(), edited).findViewById(R.id.e2).performClick();
        phone.follow();
        moreMenu(page(ForumPostDetailView.class));
        // Delete asks for confirmation first; the second tap on the same label confirms it.
        assertTrue(phone.tap(s(R.string.bf)));
        phone.follow();
        assertTrue(shows(s(R.string.g6)));
        assertTrue(phone.tap(s(R.string.bf)));
        phone.follow();
        // Deleting returns to the forum list; both the reloaded list and the tip are awaited
        // before checking absence.
        Jobs.idleUntil(() -> row(forumList(), SEED_POST) != null && tip(page(ForumDetailView.class)).equals(s(R.string.bh)));
        assertNull(row(forumList(), edited));
        assertNull(post(edited));
    }

    @Test
    public void postIsReadWithItsCommentsAndGetsACommentWithAPictureAndAReply() throws Exception {
        phoneHasPictures(1);
        login("Bob");
        ForumPostDetailView detail = openPost(SEED_POST);
        assertTrue(shows(post(SEED_POST).getContent()));
        ListView comments = detail.findViewById(R.id.sc);
        Jobs.idleUntil(() -> row(comments, "Thanks, I will try her tonight.") != null);
        // A comment row shows its author as a prefixed name.
        assertTrue(shows(row(comments, "Thanks, I will try her tonight."), s(R.string.k_) + "Carol"));

        String text = "Take the healer too" + id;
        // The comment field is filled through its hint, tapped again, then the picture chooser is
        // reached through two taps; the "(1/1)" label shows a comment takes one picture.
        phone.tap(s(R.string.b6) + "=" + text);
        assertTrue(phone.tap(text));
        assertTrue(phone.tap(s(R.string.e3)));
        phone.follow();
        assertTrue(phone.tap(s(R.string.e3)));
        phone.follow();
        pick(page(ForumChooseView.class), 1, s(R.string.ix) + "(1/1)");
        assertTrue(phone.tap(s(R.string.kn)));
        Jobs.idleUntil(() -> row(comments, text) != null);
        // The same post id 2 is used for the seed post in every server lookup of this test.
        assertEquals(1, comment(2, text).getImageCount());

        // A reply quotes Carol's comment.
        assertTrue(commentMenu(detail, "The archer queen, with healers behind her.").contains(s(R.string.ka)));
        assertTrue(phone.tap(s(R.string.ka)));
        phone.follow();
        String reply = "Agreed" + id;
        assertTrue(phone.tap(s(R.string.k_) + "Carol=" + reply));
        assertTrue(phone.tap(s(R.string.kn)));
        Jobs.idleUntil(() -> row(comments, reply) != null);
        NotificationInfo sent = comment(2, reply);
        assertEquals(10002L, sent.getUser().getUin());
        assertEquals("The archer queen, with healers behind her.", sent.getReplyTo().getContent());

        // Bob deletes his reply; a refresh does not bring it back.
        assertTrue(commentMenu(detail, reply).contains(s(R.string.bf)));
        assertTrue(phone.tap(s(R.string.bf)));
        phone.follow();
        assertTrue(phone.tap(s(R.string.bf)));
        Jobs.idleUntil(() -> row(comments, reply) == null);
        // A comment added on the server gives the refresh something to wait for, so the check that
        // the deleted reply stays away runs on fresh data.
        newComment(2, "Later" + id);
        detail.onRefresh();
        Jobs.idleUntil(() -> row(comments, "Later" + id) != null);
        assertNull(row(comments, reply));
    }

    @Test
    public void forumListRefreshesAndLoadsMorePagesWhereTheReaderIs() throws Exception {
        login("Ann");
        List<Integer> fillers = new ArrayList<>();
        // Thirty-one posts, together with those already there, must fill at least three pages for
        // both load-more steps to grow the list.
        for (int i = 0; i < 31; i++) fillers.add(newPost("Filler " + i + id).getPostId());
        // The finally block removes every filler even when an assertion fails, keeping the shared
        // server's list as it was.
        try {
            phone.tap(s(R.string.panel_forum));
            phone.follow();
            Jobs.idleUntil(() -> row(forumList(), "Filler 30" + id) != null);
            ExListView list = (ExListView) forumList();
            // A drag from y 100 to y 600, five hundred pixels down, starts a pull refresh, which
            // is awaited until it ends.
            list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
            list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 600, 0));
            list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 600, 0));
            assertTrue(list.getPullRefresh());
            Jobs.idleUntil(() -> !list.getPullRefresh());
            // Each pull-up must add rows, and a first visible position above 1 shows the list kept
            // the reader's place instead of jumping to the top.
            for (int page = 2; page <= 3; page++) {
                int shown = list.getAdapter().getCount();
                Jobs.pullUp(list);
                Jobs.idleUntil(() -> list.getAdapter().getCount() > shown);
                phone.follow();
                assertTrue(list.getFirstVisiblePosition() > 1);
            }
        } finally {
            for (int postId : fillers) {
                Jobs.ask(cb -> ForumRequester.requestPostEdit(EditType.XXBBSEditType_Remove, 1, postId, null, null, null, null, null, cb, null));
            }
        }
    }

    @Test
    public void ownCommentsAndAnyOnOnesPostMayBeDeleted() throws Exception {
        // The post author writes one comment and a second account another, so ownership differs
        // per comment.
        login("Ann");
        String title = "Heal or tank?" + id, hers = "Tank" + id, mine = "Heal" + id;
        int postId = newPost(title).getPostId();
        newComment(postId, mine);
        login("Carol");
        newComment(postId, hers);
        String reply = s(R.string.ka), delete = s(R.string.bf), cancel = s(R.string.a8);
        // Carol may delete her comment, not Ann's; Bob, a manager, gets no delete of others' comments (first commit's rule).
        ForumPostDetailView detail = openPost(title);
        // Menus are compared as exact ordered lists: a commenter gets delete on their own comment
        // and reply on others'.
        assertEquals(Arrays.asList(delete, cancel), commentMenu(detail, hers));
        assertEquals(Arrays.asList(reply, cancel), commentMenu(detail, mine));
        DanmuViewManager.popView();
        login("Bob");
        // The manager account gets reply but no delete on a member's comment.
        assertEquals(Arrays.asList(reply, cancel), commentMenu(openPost(title), hers));
        DanmuViewManager.popView();

        // Ann wrote the post: she may delete any comment on it.
        login("Ann");
        detail = openPost(title);
        // The post's author gets delete on every comment of the post, and no reply on their own
        // comment.
        assertEquals(Arrays.asList(delete, cancel), commentMenu(detail, mine));
        assertEquals(Arrays.asList(reply, delete, cancel), commentMenu(detail, hers));
        assertTrue(phone.tap(delete));
        phone.follow();
        // The comment delete confirmation differs from the post delete one.
        assertTrue(shows(s(R.string.g5)));
        assertTrue(phone.tap(delete));
        ListView comments = detail.findViewById(R.id.sc);
        Jobs.idleUntil(() -> row(comments, hers) == null);
        assertNull(comment(postId, hers));
        // Only the deleted comment is gone; the other remains on the server.
        assertTrue(comment(postId, mine) != null);
    }

    @Test
    public void memberLikesFavouritesAndReportsAPost() throws Exception {
        login("Ann");
        String title = "Best clan ever" + id;
        newPost(title);
        login("Carol");
        ForumPostDetailView detail = openPost(title);
        // The like counter updates on screen at once; the server state is polled after. A second
        // click takes the like back.
        detail.findViewById(R.id.gy).performClick();
        assertEquals("1", ((TextView) detail.findViewById(R.id.sd).findViewById(R.id.h0)).getText().toString());
        Jobs.idleUntil(() -> post(title).getIsZan() == 1 && post(title).getZanCount() == 1);
        detail.findViewById(R.id.gy).performClick();
        Jobs.idleUntil(() -> post(title).getZanCount() == 0);
        // The favourite control is the box's first child; its selected state follows the server
        // answer, which is then checked.
        View favourite = ((ViewGroup) detail.findViewById(R.id.tq)).getChildAt(0);
        favourite.performClick();
        Jobs.idleUntil(favourite::isSelected);
        assertEquals(1, post(title).getIsFavorite());
        favourite.performClick();
        Jobs.idleUntil(() -> !favourite.isSelected());
        assertEquals(0, post(title).getIsFavorite());

        moreMenu(detail);
        // Reporting from the more menu ends with a tip.
        assertTrue(phone.tap(s(R.string.kb)));
        Jobs.idleUntil(() -> tip(detail).equals(s(R.string.kd)));
    }

    @Test
    public void managerPinsAndFeaturesAPost() throws Exception {
        login("Ann");
        String title = "Raid diary" + id;
        newPost(title);
        login("Bob");
        ForumPostDetailView detail = openPost(title);
        moreMenu(detail);
        // Pinning and featuring each end with their own tip and set the matching flag on the
        // server.
        assertTrue(phone.tap(s(R.string.jp)));
        Jobs.idleUntil(() -> tip(detail).equals(s(R.string.hy)));
        assertEquals(1, post(title).getIsTop());
        moreMenu(detail);
        assertTrue(phone.tap(s(R.string.l6)));
        Jobs.idleUntil(() -> tip(detail).equals(s(R.string.i0)));
        assertEquals(1, post(title).getIsEssence());
        // The menu now offers the opposite.
        assertTrue(moreMenu(detail).containsAll(Arrays.asList(s(R.string.lh), s(R.string.li))));
        assertTrue(phone.tap(s(R.string.lh)));
        Jobs.idleUntil(() -> tip(detail).equals(s(R.string.lr)));
        assertEquals(0, post(title).getIsTop());
    }

    /** The "more" menu of a post as its detail page shows it to that user. */
    private List<String> moreMenuOf(String user, MessageInfo post) throws Exception {
        // Logs in first so the group info fetched next reflects this user, then opens detail view
        // 1202 directly with the post and that info, and closes it after reading the menu.
        login(user);
        DialogHelper.DetailRequest open = new DialogHelper.DetailRequest();
        open.post = post;
        open.speedInfo = (SpeedInfo) Jobs.ask(cb -> ForumRequester.requestGroupInfo(1, cb));
        DanmuViewManager.showView(1202, open);
        phone.follow();
        List<String> buttons = moreMenu(page(ForumPostDetailView.class));
        DanmuViewManager.popView();
        return buttons;
    }

    @Test
    public void moreMenuOffersEachUserTheirActions() throws Exception {
        String delete = s(R.string.bf), edit = s(R.string.dp), onlyAuthor = s(R.string.l1), cancel = s(R.string.a8);
        String pin = s(R.string.jp), unpin = s(R.string.lh), feature = s(R.string.l6);
        // The seed post's author and a manager-written post already pinned are both expected on
        // the server.
        MessageInfo anns = post(SEED_POST), bobs = post("Forum rules");
        // A plain member sees only-author view, report and cancel; the author adds delete and
        // edit.
        assertEquals(Arrays.asList(onlyAuthor, s(R.string.kb), cancel), moreMenuOf("Carol", anns));
        assertEquals(Arrays.asList(delete, edit, onlyAuthor, cancel), moreMenuOf("Ann", anns));
        // The manager sees delete, pin and feature on another's post, and on a pinned post of
        // their own, unpin and edit.
        assertEquals(Arrays.asList(delete, onlyAuthor, pin, feature, cancel), moreMenuOf("Bob", anns));
        assertEquals(Arrays.asList(delete, onlyAuthor, unpin, feature, edit, cancel), moreMenuOf("Bob", bobs));
    }
}

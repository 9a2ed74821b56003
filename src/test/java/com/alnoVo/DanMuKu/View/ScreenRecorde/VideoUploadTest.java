/*
 * Robolectric tests that record or save videos over a started game and check how each reaches the
 * forum: through the record bar and review page, directly through the bound upload service and its
 * callback, through the manager's rows that change the stored share state, through the upload
 * daemon, and through the shared-videos feed and its pages. Each file a test makes is added to
 * made, so @After can drop its database row and delete it after logging out. The list, row and
 * status helpers find a manager list by its adapter's type and read a row's texts by drawing the
 * row afresh. waitFor polls the conditions that depend on the asynchronous upload and post.
 */
package com.alnoVo.DanMuKu.View.ScreenRecorde;

import static com.alnoVo.DanMuKu.View.ScreenRecorde.RecordingTest.shown;
import static com.alnoVo.DanMuKu.View.ScreenRecorde.RecordingTest.texts;
import static com.alnoVo.DanMuKu.View.ScreenRecorde.RecordingTest.waitFor;
import static com.alnoVo.DanMuKu.View.ScreenRecorde.RecordingTest.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoVo.DanMuKu.Aidl.IFileShareCallback;
import com.alnoVo.DanMuKu.Aidl.IUploadService;
import com.alnoVo.DanMuKu.Aidl.UserVideo;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.FileUploadService;
import com.alnoVo.DanMuKu.View.ShareFacebookActivity;
import com.alnoVo.DanMuKu.adapter.FeedAdapter;
import com.alnoVo.DanMuKu.adapter.UserVideoAdapter;
import com.alnoVo.DanMuKu.request.ForumRequester;
import com.alnoVo.DanMuKu.upload.task.UploadDaemon;
import com.alnoVo.Jobs;
import com.alnoVo.Model.LoginData;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.api.AccountApi;
import com.alnoVo.database.UserVideoDao;
import com.alnoVo.download.http.ResultCallback;
import com.proto.model.ForumProto;
import com.protocol.forum.ForumMessage;
import com.xmodlite.R;
import com.xmodlite.host.StandInMediaRecorder;
import com.xmodlite.start.PhoneStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Sharing recorded videos to the game's forum and the video manager (1707), for Ann (uin 4242). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInMediaRecorder.class)
public class VideoUploadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PhoneStart phone;
    private int forum;
    private final List<String> made = new ArrayList<>();

    @Before
    public void annLoggedInOverAStartedGame() throws Exception {
        phone = Jobs.gameStartedFromMyGames();
        // A one-element array lets the anonymous callback set the flag, because a captured local
        // must be effectively final.
        boolean[] in = {false};
        AccountApi.login(app, "Ann", "ann-secret", new ResultCallback() {
            @Override
            public void onSuccess(int code, Object data) {
                in[0] = true;
            }

            @Override
            public void onFailure(int code, Object data) {
            }
        });
        // Both the login and the service's speedInfo are awaited, because the next line reads
        // speedInfo; onFailure does nothing, so a failed login just keeps this waiting.
        Jobs.idleUntil(() -> in[0] && DanMuKuService.instance.speedInfo != null);
        forum = DanMuKuService.instance.speedInfo.getGameId();
    }

    @After
    public void loggedOut() {
        Jobs.closedAndLoggedOut(phone);
        for (String path : made) {
            // The row is deleted by path before the file; a path whose file is already gone only
            // makes delete() return false.
            UserVideoDao.getInstance(app).delete(app, path);
            new File(path).delete();
        }
    }

    /** The ball, the panel's Record entry, then the bar's button with that description. */
    private void fromTheBar(int button) throws Exception {
        phone.tap("ControlFloatView");
        phone.follow();
        phone.tap(app.getString(R.string.panel_record));
        phone.follow();
        // Only the last tap is asserted; a follow after each tap lets the overlay settle before
        // the next window is searched.
        assertTrue(phone.tap(app.getString(button)));
        phone.follow();
    }

    /** A video file of these bytes, saved as the review page saves it, in that share state. */
    private String saved(String title, int shareState, byte[] bytes) throws Exception {
        // The nanoTime suffix keeps two saves of the same bytes on distinct paths, so each gets
        // its own row; the duplicate-upload test relies on this.
        File file = new File("/sdcard/com.xmodlite/videos/test_" + System.nanoTime() + ".mp4");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        // The path is recorded before the database insert, so the file is still cleaned up if the
        // insert throws.
        made.add(file.getPath());
        // The stored size is bytes.length, and the share state passed in is the last argument.
        UserVideoDao.getInstance(app).add(app, title, forum, file.getPath(), bytes.length, 3,
                (int) (System.currentTimeMillis() / 1000), 0, "Castle Clash Demo", "com.example.castleclash", 0, "", shareState);
        return file.getPath();
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        // An unseeded Random gives different bytes on each call, so separately generated files
        // never match the server's copy of an earlier one.
        new Random().nextBytes(bytes);
        return bytes;
    }

    private static UserVideo stored(String path) {
        // Reads the store afresh on every call, so conditions polled by waitFor see updates the
        // service makes in the background.
        return UserVideoDao.getInstance(RuntimeEnvironment.getApplication()).getByPath(RuntimeEnvironment.getApplication(), path);
    }

    /** The manager's list whose adapter is of that type. */
    private ListView list(Class<?> adapter) {
        List<ListView> lists = new ArrayList<>();
        lists(window(phone, ScreenRecordManageView.class), lists);
        for (ListView l : lists) {
            Adapter a = l.getAdapter();
            while (a instanceof android.widget.WrapperListAdapter) a = ((android.widget.WrapperListAdapter) a).getWrappedAdapter();
            if (adapter.isInstance(a)) return l;
        }
        throw new AssertionError("no list of " + adapter);
    }

    private static void lists(View v, List<ListView> into) {
        if (v instanceof ListView) into.add((ListView) v);
        // The instanceof test in the loop condition stops the recursion at leaf views, which have
        // no children.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), into);
    }

    /** The row showing that title in the list (as the list draws it now). */
    private View row(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a new row from the adapter's current data, so
            // the result reflects stored changes even if the screen has not redrawn.
            View row = list.getAdapter().getView(i, null, list);
            List<String> texts = new ArrayList<>();
            texts(row, texts);
            // A title must equal one of the row's texts exactly; the first matching row wins,
            // which is why titles carry a nanoTime suffix.
            if (texts.contains(title)) return row;
        }
        return null;
    }

    private String status(String title) {
        View row = row(list(UserVideoAdapter.class), title);
        // The status is the text of view iq; null means no row shows that title.
        return row == null ? null : ((TextView) row.findViewById(R.id.iq)).getText().toString();
    }

    @Test
    public void recordingSharedToTheForumIsUploadedAndListedInSharedVideos() throws Exception {
        fromTheBar(R.string.record_ctrl_record);
        // The recorder's output path is taken while recording, before it is stopped, and is added
        // to made so @After removes it.
        String path = NewScreenRecorderActivity.currentRecorder.getOutputPath();
        made.add(path);
        assertTrue(phone.tap("ScreenRecordView"));
        phone.follow();
        String title = "Siege " + System.nanoTime();
        // The title field is given as its hint text and the value joined by '='.
        phone.tap(app.getString(R.string.record_title_hint) + "=" + title);
        assertTrue(phone.tap(app.getString(R.string.record_share_forum)));
        phone.follow();
        // After sharing, the overlay is back at the control float.
        assertNotNull(window(phone, com.alnoVo.DanMuKu.View.floating.ControlFloatView.class));

        // Token, upload to the cloud, then the forum post: the service keeps the video's URL.
        waitFor(() -> stored(path).getVideoUrl() != null && !stored(path).getVideoUrl().isEmpty());
        fromTheBar(R.string.record_ctrl_videos);
        assertTrue(phone.tap(app.getString(R.string.record_manager_shared)));
        // The shared list loads asynchronously, so the row lookup is polled.
        waitFor(() -> row(list(FeedAdapter.class), title) != null);
    }

    @Test
    public void fileTheServerHasIsPostedWithoutUploadAndAnExpiredLoginIsReported() throws Exception {
        // The service is built and bound in-process: onBind's binder is wrapped with asInterface,
        // with no ServiceConnection involved.
        IUploadService upload = IUploadService.Stub.asInterface(
                Robolectric.buildService(FileUploadService.class).create().get().onBind(new Intent()));
        // Synchronized because the upload can report events from other threads while waitFor reads
        // the list.
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        upload.registerCallback(new IFileShareCallback.Stub() {
            @Override
            public String onShareEvent(String path, int state, double progress, String url) {
                events.add(path + " " + state + (state == 2 ? " " + url : ""));
                return null;
            }

            @Override
            public String onLoginStateInvalid(String path) {
                events.add(path + " login");
                return null;
            }

            @Override
            public String onUploadProcessDead() {
                return null;
            }
        });
        // The service is told not to be stopped before any task is added.
        upload.setStopped(false);
        byte[] bytes = random(300_000);
        String first = saved("First " + System.nanoTime(), 6, bytes);
        upload.addTask(stored(first));
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith(first + " 2 http")));
        // A state-0 event was reported for the first file, which really went to the cloud.
        assertTrue(events.contains(first + " 0"));

        // The same bytes again: the token's reply says the file is there, so it is posted at once.
        String again = saved("Again " + System.nanoTime(), 6, bytes);
        upload.addTask(stored(again));
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith(again + " 2 ")));
        // No state-0 event for the duplicate: it went straight to the post.
        assertFalse(events.contains(again + " 0"));
        // The first file's URL is taken from its state-2 event to compare with the duplicate's.
        String url = events.stream().filter(e -> e.startsWith(first + " 2 ")).findFirst().get().split(" ")[2];
        assertTrue(events.contains(again + " 2 " + url));

        // Login data for the same uin with a key the server does not accept replaces the session,
        // so the next task should reach onLoginStateInvalid.
        LoginData expired = new LoginData();
        expired.setUin(4242L);
        expired.setLoginKey("expired");
        AccountStore.setLoginData(expired);
        // Fresh random bytes make sure this task cannot be completed from a file the server
        // already has.
        String late = saved("Late " + System.nanoTime(), 6, random(1000));
        upload.addTask(stored(late));
        waitFor(() -> events.contains(late + " login"));
    }

    @Test
    public void shareStatesFollowTheUsersActionsAndTheUpload() throws Exception {
        // The nanoTime suffixes keep the titles unique, since row() matches on exact text.
        String paused = "Paused " + System.nanoTime(), waiting = "Waiting " + System.nanoTime(), failed = "Failed " + System.nanoTime();
        String pausedPath = saved(paused, 1, random(200_000));
        String waitingPath = saved(waiting, 3, random(1000));
        String failedPath = saved(failed, 4, random(1000));
        fromTheBar(R.string.record_ctrl_videos);
        // The first status is polled because the list loads asynchronously; once it shows, the
        // other rows are read directly.
        waitFor(() -> app.getString(R.string.fx).equals(status(paused)));
        assertEquals(app.getString(R.string.g2), status(waiting));
        assertEquals(app.getString(R.string.fz), status(failed));
        // What a failed share leaves is stored as not shared once listed.
        waitFor(() -> stored(failedPath).getVideoShareState() == 6);

        // Waiting: pausing stores 1; cancelling stores 6.
        row(list(UserVideoAdapter.class), waiting).findViewById(R.id.is).performClick();
        assertEquals(1, stored(waitingPath).getVideoShareState());
        assertEquals(app.getString(R.string.fx), status(waiting));
        row(list(UserVideoAdapter.class), waiting).findViewById(R.id.it).performClick();
        assertEquals(6, stored(waitingPath).getVideoShareState());

        // Paused: resuming queues the upload (3); when posted the row shows it shared, the URL is
        // kept and the stored state is back to 6.
        row(list(UserVideoAdapter.class), paused).findViewById(R.id.is).performClick();
        assertEquals(3, stored(pausedPath).getVideoShareState());
        waitFor(() -> app.getString(R.string.g0).equals(status(paused)));
        assertTrue(stored(pausedPath).getVideoUrl().startsWith("http"));
        assertEquals(6, stored(pausedPath).getVideoShareState());
    }

    @Test
    public void videosLeftWaitingAreAllUploadedOnceLoggedIn() throws Exception {
        String first = saved("First waiting " + System.nanoTime(), 3, random(1000));
        String second = saved("Second waiting " + System.nanoTime(), 3, random(1000));
        // What the service starts for a logged-in user: each waiting video goes to the upload service.
        new UploadDaemon().run();
        // TextUtils.isEmpty treats both null and "" as not yet uploaded.
        waitFor(() -> !TextUtils.isEmpty(stored(first).getVideoUrl()) && !TextUtils.isEmpty(stored(second).getVideoUrl()));
    }

    @Test
    public void userWithoutSharedVideosPullsUpTheEmptySharedList() throws Exception {
        // A different user logs in before the manager opens, so the shared list is loaded for that
        // user.
        Jobs.ask(cb -> AccountApi.login(app, "Reelless", "reelless-secret", cb));
        fromTheBar(R.string.record_ctrl_videos);
        assertTrue(phone.tap(app.getString(R.string.record_manager_shared)));
        // eh is the text shown for an empty shared list.
        waitFor(() -> shown(phone).contains(app.getString(R.string.eh)));
        // onLoadMore is called directly, as a pull-up would; the empty text must still be shown
        // afterwards.
        window(phone, ScreenRecordManageView.class).onLoadMore();
        phone.follow();
        assertTrue(shown(phone).contains(app.getString(R.string.eh)));
    }

    @Test
    public void forumVideosComeInPagesAndOneIsSharedToFacebook() throws Exception {
        // The leading space separates the tag from the title; trim() removes it for the URL, which
        // must not contain a space.
        String tag = " " + System.nanoTime();
        // Sixteen posts are one more than a page of 15, so the oldest lands on the second page.
        for (int i = 1; i <= 16; i++) {
            ForumProto.AvatarPayload video = ForumProto.AvatarPayload.newBuilder().setType(1)
                    .setUrl("http://127.0.0.1/files/clip" + i + tag.trim() + ".mp4").setFileType(ForumProto.FileType.FT_MP4).build();
            boolean[] done = {false};
            ForumRequester.requestPostEdit(ForumMessage.EditType.XXBBSEditType_New, forum, 0, "Clip " + i + tag, "", null,
                    ForumProto.PostPayload.newBuilder().setAvatarPayload(video).build(), null, new ResultCallback() {
                        @Override
                        public void onSuccess(int code, Object data) {
                            done[0] = true;
                        }

                        @Override
                        public void onFailure(int code, Object data) {
                        }
                    }, null);
            // Each post is awaited before the next is made, so creation order and "newest first"
            // agree: Clip 16 is newest and Clip 1 oldest.
            Jobs.idleUntil(() -> done[0]);
        }
        fromTheBar(R.string.record_ctrl_videos);
        assertTrue(phone.tap(app.getString(R.string.record_manager_shared)));
        waitFor(() -> row(list(FeedAdapter.class), "Clip 16" + tag) != null);
        // Newest first, 15 a page; pulling up loads the next.
        assertEquals(15, list(FeedAdapter.class).getAdapter().getCount() - 2);
        assertEquals(null, row(list(FeedAdapter.class), "Clip 1" + tag));
        window(phone, ScreenRecordManageView.class).onLoadMore();
        waitFor(() -> row(list(FeedAdapter.class), "Clip 1" + tag) != null);

        // View iz in the post's row opens the share choices.
        row(list(FeedAdapter.class), "Clip 16" + tag).findViewById(R.id.iz).performClick();
        assertTrue(phone.tap(app.getString(R.string.record_share_facebook)));
        phone.follow();
        // The share completes without leaving that share activity on top.
        assertFalse(phone.top() instanceof ShareFacebookActivity);
        List<String> toast = new ArrayList<>();
        // The toast's text is read from the views of its custom layout.
        texts(ShadowToast.getLatestToast().getView(), toast);
        assertTrue(toast.toString(), toast.contains("Share Success"));
        // The last ShareApi log line must name the shared clip; the trimmed tag matches how it was
        // written into the URL.
        assertTrue(ShadowLog.getLogsForTag("ShareApi").get(ShadowLog.getLogsForTag("ShareApi").size() - 1).msg
                .contains("clip16" + tag.trim()));
    }
}

/*
 * Robolectric tests of the overlay for a freshly logged-in user: a screenshot taken from the panel
 * opens a preview that can send it to a chat channel (only when a setting allows) or post it to
 * the game's forum; a forum picture opens in the gallery and is saved; the ad float lists the
 * service's ads; and a hanging capture times out. MediaManager is reset before and after each
 * test, and the static dialog flag is cleared afterwards, so nothing carries into the next test.
 * The top, settled, tap and toast helpers read the newest overlay window and the last toast after
 * the overlay has been allowed to settle.
 */
package com.alnoVo.DanMuKu.View.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoVo.DanMuKu.ChatModel.ChatMessage;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Tool.ScreenCapture;
import com.alnoVo.DanMuKu.View.Chat.ChatRoomView;
import com.alnoVo.DanMuKu.View.ImagePreviewView;
import com.alnoVo.DanMuKu.View.NativeAdView;
import com.alnoVo.DanMuKu.View.floating.ControlFloatView;
import com.alnoVo.DanMuKu.data.chat.MediaManager;
import com.alnoVo.DanMuKu.request.ForumRequester;
import com.alnoVo.Jobs;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.api.AccountApi;
import com.alnoVo.download.http.ResultCallback;
import com.alnovo.upload.UploadRequestFactory;
import com.garrofen.ResourceIds;
import com.garrofen.utils.BitmapSaver;
import com.garrofen.utils.ImageLoader;
import com.garrofen.utils.prefs.SharedPrefs;
import com.im.proto.ChatProto;
import com.proto.forum.ForumRecommend.Recommendation;
import com.proto.model.ForumProto;
import com.protocol.forum.ForumMessage;
import com.xmodlite.R;
import com.xmodlite.server.StandInServer;
import com.xmodlite.start.PhoneStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

/** The overlay's screenshot from the main panel, its sharing, the image gallery and the ad float, for a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private static final long BOB = 10002L;
    private final Application app = RuntimeEnvironment.getApplication();
    private PhoneStart phone;

    @Before
    public void loggedInOverAStartedGame() throws Exception {
        // Reset before the game starts, so channels left from an earlier test cannot satisfy the
        // wait for loaded channels.
        MediaManager.getInstance().reset();
        phone = Jobs.gameStartedFromMyGames();
        // A user of its own (its first login registers it), so the seed users' sessions stay as they are.
        AccountApi.login(app, "Shutter", "shutter-secret", done(data -> { }));
        // Login is awaited through the account store, because the callback above ignores its
        // result.
        Jobs.idleUntil(() -> AccountStore.isLoggedIn(app));
    }

    @After
    public void loggedOut() {
        phone.closeAll();
        // A static flag, so it is cleared here rather than carried into the next test.
        DanmuViewManager.dialogShowing = false;
        MediaManager.getInstance().reset();
        Jobs.loggedOut();
    }

    private View top() {
        List<View> shown = phone.overlay();
        // The last overlay window is the top one; null when the overlay shows nothing.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** The top window once the overlay's animations and delays have run. */
    private View settled() {
        try {
            phone.follow();
        } catch (Exception e) {
            // follow() throws a checked exception; wrapping it lets settled() be called inside
            // idleUntil lambdas.
            throw new AssertionError(e);
        }
        return top();
    }

    private void tap(int text) throws Exception {
        // The string itself is the failure message, so a missing entry is named.
        assertTrue(app.getString(text), phone.tap(app.getString(text)));
        phone.follow();
    }

    /** The ball, the panel's Screenshot entry: the overlay hides while the screen is captured. */
    private void screenshot() throws Exception {
        phone.tap("ControlFloatView");
        phone.follow();
        tap(R.string.panel_screenshot);
    }

    /** The text of the toast shown last (the app's own toasts show it in their view). */
    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Falls back to the plain toast text when no toast is shown or it has no custom view.
        if (toast == null || toast.getView() == null) return ShadowToast.getTextOfLatestToast();
        return ((TextView) toast.getView().findViewById(ResourceIds.ViewIds.tv_toast)).getText().toString();
    }

    private static byte[] fetch(String url) throws Exception {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void screenshotIsConfirmedPreviewedAndSentToAChannel() throws Exception {
        // The chat has loaded the game's channels.
        phone.tap("ControlFloatView");
        phone.follow();
        tap(R.string.panel_chat);
        // Channels must be loaded before the share dialog can list them.
        Jobs.idleUntil(() -> !MediaManager.getInstance().getChannels().isEmpty());
        DanmuViewManager.backToView(1000);

        screenshot();
        Jobs.idleUntil(() -> top() instanceof PhotoPreviewView);
        String path = ((PhotoPreviewView) top()).imagePath;
        assertTrue(path.startsWith("/sdcard/com.xmodlite/screenshot/screenshot_"));
        // The phone's screencap copied the screen it drew.
        assertArrayEquals(Files.readAllBytes(new File("/system/screen.png").toPath()), Files.readAllBytes(new File(path).toPath()));
        // The toast is km's text followed by the saved path.
        assertEquals(app.getString(R.string.km) + path, toast());

        // Channels are offered only with the user's setting (the preview built again, as on a turn of the screen).
        tap(R.string.ks);
        // Without the setting the channel entry ac is absent, so the tap finds nothing and returns
        // false.
        assertFalse(phone.tap(app.getString(R.string.ac)));
        SharedPrefs.putBoolean("danmu_channel_pic_send", true);
        DanmuViewManager.rebuildViews();
        phone.follow();
        // The count is taken before sending, so exactly one new message can be expected and found
        // at index before.
        int before = StandInServer.chatReceived(BOB).size();
        tap(R.string.ks);
        tap(R.string.ac);
        assertTrue(top() instanceof ShareChannelView);
        assertTrue(phone.tap("Castle Clash Lobby"));
        phone.follow();
        tap(R.string.ix);
        Jobs.idleUntil(() -> StandInServer.chatReceived(BOB).size() == before + 1);
        ChatProto.Message got = StandInServer.chatReceived(BOB).get(before);
        assertEquals(ChatProto.MessageType.CXMGMessage_Type_PICTURE, got.getType());
        // The picture's content is a URL, and it must serve some bytes.
        assertTrue(fetch(got.getPicture().getContent()).length > 0);
        assertTrue(top() instanceof ChatRoomView);

        // In the room the shot opens in the gallery (1108) without its bars; Back shows the room
        // again (built anew from its tag's data), which does not send the shot again.
        ListView list = top().findViewById(R.id.e_);
        // Walks back from the end to the last ChatMessage, skipping items of other types; the
        // pre-decrement makes count-1 the first index checked.
        int row = list.getAdapter().getCount();
        while (!(list.getAdapter().getItem(--row) instanceof ChatMessage)) continue;
        // The test expects the newest message, the sent shot, to have type 3.
        assertEquals(3, ((ChatMessage) list.getAdapter().getItem(row)).getType());
        list.performItemClick(null, row, row);
        phone.follow();
        // View q0 is hidden, which is what no bars means here.
        assertEquals(View.GONE, top().findViewById(R.id.q0).getVisibility());
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        phone.follow();
        assertTrue(top() instanceof ChatRoomView);
        // The count is unchanged, so rebuilding the room did not resend the shot.
        assertEquals(before + 1, StandInServer.chatReceived(BOB).size());
    }

    @Test
    public void screenshotIsPostedToTheGamesForum() throws Exception {
        screenshot();
        Jobs.idleUntil(() -> top() instanceof PhotoPreviewView);
        tap(R.string.ks);
        tap(R.string.g3);
        String title = "Shot " + System.nanoTime();
        assertTrue(phone.tap(app.getString(R.string.forum_title_hint) + "=" + title));
        tap(R.string.j8);
        Jobs.idleUntil(() -> top() instanceof ControlFloatView);
        // km's text is the toast shown once the post is made.
        assertEquals(app.getString(R.string.kk), toast());

        ForumMessage.MessageInfo[] post = {null};
        ForumRequester.requestPosts(ForumMessage.XXBBSDataType.XXBBSDataType_GroupPosts, 0,
                DanMuKuService.instance.speedInfo.getForumId(), 0, 20, 0, done(data -> {
                    // The reply's data is cast to the list of posts; only a post with this test's
                    // unique title is kept.
                    for (ForumMessage.MessageInfo p : (List<ForumMessage.MessageInfo>) data) {
                        if (p.getTitle().equals(title)) post[0] = p;
                    }
                }));
        Jobs.idleUntil(() -> post[0] != null);
        // The content is just the image placeholder, and exactly one image is attached.
        assertEquals("<image1>", post[0].getContent());
        assertEquals(1, post[0].getImageCount());
        assertTrue(fetch(post[0].getImage(0).getUrl()).length > 0);
    }

    /** A content picture of the post shown (it has no id and opens the gallery). */
    private static View picture(View root) {
        // Post pictures are the clickable ImageViews without an id; the depth-first search returns
        // the first one.
        if (root instanceof ImageView && root.getId() == View.NO_ID && root.hasOnClickListeners()) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = picture(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void forumPictureOpensInTheGalleryAndIsSavedToPostImages() throws Exception {
        File jpg = new File(app.getCacheDir(), "post.jpg");
        BitmapSaver.save(BitmapFactory.decodeFile("/system/screen.png"), jpg);
        String title = "Gallery " + System.nanoTime();
        boolean[] posted = {false};
        ForumRequester.requestPostEdit(ForumMessage.EditType.XXBBSEditType_New, DanMuKuService.instance.speedInfo.getForumId(), 0,
                title, "<image1>", new ForumProto.AvatarPayload[] {UploadRequestFactory.buildFileRequest(1, jpg, 320, 470)},
                null, null, done(data -> posted[0] = true), null);
        Jobs.idleUntil(() -> posted[0]);
        phone.tap("ControlFloatView");
        phone.follow();
        tap(R.string.panel_forum);
        boolean[] tapped = {false};
        // Once a tap succeeds the flag stays true, and the || short-circuit stops the title being
        // tapped again while later polls wait.
        Jobs.idleUntil(() -> tapped[0] || (tapped[0] = phone.tap(title)));
        Jobs.idleUntil(() -> settled() != null && picture(top()) != null);
        picture(top()).performClick();
        phone.follow();
        // The gallery (1206) with its bars: Save writes the picture shown to post_image.
        ImagePreviewView gallery = (ImagePreviewView) top();
        // Save writes the picture shown, so the test waits until the loader holds the bitmap for
        // the current index.
        Jobs.idleUntil(() -> ImageLoader.getInstance().getBitmap(gallery.imageUrls[gallery.currentIndex]) != null);
        tap(R.string.image_preview_save);
        String toast = toast();
        assertTrue(toast, toast.startsWith("Save successful in /sdcard/com.xmodlite/post_image/"));
        // The saved file's name is whatever the toast shows after its last '/'.
        File saved = new File("/sdcard/com.xmodlite/post_image/" + toast.substring(toast.lastIndexOf('/') + 1));
        assertEquals(320, BitmapFactory.decodeFile(saved.getPath()).getWidth());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The intents are compared through toUri(0), because Intent does not override equals.
        assertEquals(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + saved.getPath())).toUri(0),
                sent.get(sent.size() - 1).toUri(0));
    }

    private static ResultCallback done(Consumer<Object> then) {
        // onFailure does nothing, so a failed request leaves the caller's idleUntil waiting.
        return new ResultCallback() {
            @Override
            public void onSuccess(int code, Object data) {
                then.accept(data);
            }

            @Override
            public void onFailure(int code, Object data) {
            }
        };
    }

    @Test
    public void adFloatShowsTheServicesAdsAndAClickOpensOneInTheBrowserAndShowsAnother() throws Exception {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browse";
        // A browsable VIEW handler is registered so that the ad's link resolves to this package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://")).addCategory(Intent.CATEGORY_BROWSABLE), browser);
        // More than two entries are awaited in uploadTasks before the ad view is built, so it has
        // ads to pick from.
        Jobs.idleUntil(() -> DanMuKuService.instance.uploadTasks.size() > 2);
        NativeAdView ads = new NativeAdView(DanmuViewManager.getContext());
        ListView list = ads.findViewById(R.id.sx);
        // The float shows two different ads, both taken from uploadTasks.
        assertEquals(2, list.getAdapter().getCount());
        Recommendation first = (Recommendation) list.getAdapter().getItem(0);
        Recommendation second = (Recommendation) list.getAdapter().getItem(1);
        assertNotEquals(first.getId(), second.getId());
        assertTrue(DanMuKuService.instance.uploadTasks.contains(first));

        // The click goes to view jn in a freshly drawn first row.
        list.getAdapter().getView(0, null, list).findViewById(R.id.jn).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(first.getInstallUrl(), opened.getDataString());
        assertEquals("com.example.browser", opened.getComponent().getPackageName());
        // The clicked row shows an ad not on the list yet.
        Recommendation next = (Recommendation) list.getAdapter().getItem(0);
        assertNotEquals(first.getId(), next.getId());
        assertNotEquals(second.getId(), next.getId());
    }

    @Test
    public void captureGivesUpAfterTwentySecondsAndTheOverlayComesBack() throws Exception {
        // The phone's screencap hangs until released.
        File release = new File(File.createTempFile("release", "").getPath());
        release.delete();
        File tool = new File("/system/bin/screencap");
        // The script loops until the release file exists, then copies the screen image to its
        // second argument, the output path.
        Files.write(tool.toPath(), ("#!/bin/sh\nwhile [ ! -f " + release + " ]; do sleep 0.2; done\ncp /system/screen.png \"$2\"\n").getBytes());
        try {
            screenshot();
            // The overlay is hidden while the capture runs.
            assertTrue(phone.overlay().isEmpty());
            // A second request while the first hangs is turned away and leaves its timeout running.
            Thread.sleep(1000);
            ScreenCapture.getInstance(app).takeScreenshot(new ScreenCapture.ScreenCaptureCallback() {
                @Override
                public void onError(int resultCode) {
                }

                @Override
                public void onSuccess(String filePath) {
                }
            });
            // Real time passes so the twenty-second timeout can fire while the script still hangs.
            Thread.sleep(20000);
            Jobs.idleUntil(() -> "Capture Failed".equals(toast()));
            Jobs.idleUntil(() -> top() instanceof ControlFloatView);
        } finally {
            // Creating the release file lets the hanging script finish, and removing the script
            // leaves no hanging screencap behind.
            release.createNewFile();
            tool.delete();
            // The shot that comes late is still shown.
            Jobs.idleUntil(() -> settled() instanceof PhotoPreviewView);
        }
    }
}

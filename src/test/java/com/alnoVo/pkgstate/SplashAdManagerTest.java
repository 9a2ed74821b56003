/*
 * Robolectric tests of SplashAdManager. The first test serializes a list of StoredSplashInfo into
 * the splash_info file and sets the stored show position in SharedPrefs. It then checks the
 * sequence of ids that pickSplashToShow returns. The last test calls requestSplash against the
 * server that Jobs starts, waits until a new pull time is stored, then checks the pulled list, a
 * downloaded picture and the next pull time.
 */
package com.alnoVo.pkgstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alnoVo.Jobs;
import com.alnoVo.Model.StoredSplashInfo;
import com.garrofen.utils.prefs.SharedPrefs;
import com.proto.msg.SplashProto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SplashAdManagerTest {
    /**
     * This is the list file that the first test writes and the pull test checks for.
     */
    private static final File LIST = new File("/data/data/com.xmodlite/splash_info");

    @Before
    public void clean() {
        // The parent folders are created first, so that the later FileOutputStream on this path
        // can open.
        LIST.getParentFile().mkdirs();
        LIST.delete();
    }

    /**
     * expiresIn is relative to now, so a negative value gives an entry that has already expired.
     * The id and max show count travel inside the proto bytes, while the show count, expiry and
     * picture path are plain fields.
     */
    private static StoredSplashInfo splash(String id, int shown, int max, long expiresIn, String pic) {
        StoredSplashInfo s = new StoredSplashInfo();
        s.showCount = shown;
        s.expireTime = System.currentTimeMillis() + expiresIn;
        s.picPath = pic;
        s.splashData = SplashProto.SplashScreen.newBuilder().setId(id).setMaxShowCount(max).build().toByteArray();
        return s;
    }

    /**
     * This calls pickSplashToShow n times and joins the ids with spaces, writing "-" for null. For
     * example, three picks with nothing eligible give "- - -".
     */
    private static String picks(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            SplashAdManager.SplashInfo info = SplashAdManager.pickSplashToShow();
            s.append(info == null ? "-" : info.netSplash.getId()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void picksRoundRobinSkippingExpiredUsedUpAndPictureless() throws Exception {
        ArrayList<StoredSplashInfo> list = new ArrayList<>();
        list.add(splash("a", 0, 2, 60000, "/pic/a"));
        list.add(splash("expired", 0, 9, -1000, "/pic/e"));
        list.add(splash("b", 0, 9, 60000, "/pic/b"));
        list.add(splash("nopicture", 0, 9, 60000, ""));
        list.add(splash("usedup", 3, 3, 60000, "/pic/u"));
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(LIST))) {
            out.writeObject(list);
        }
        // A position of -1 makes the first pick start at index 0. By the expected sequence, each
        // pick resumes after the last shown index and wraps at the end: a(0), b(2), then a(0)
        // again, then b twice once a reaches its maximum of 2.
        SharedPrefs.put("SPLASH_SHOW_POSITION", -1);

        // "a" may show twice; afterwards only "b" is left.
        assertEquals("a b a b b", picks(5));
        // The entry "b" sits at index 2 of the list.
        assertEquals(2, SharedPrefs.get("SPLASH_SHOW_POSITION", -1));
    }

    @Test
    public void nothingToPickWithoutAList() {
        // clean() has deleted the list file, so nothing can be picked.
        assertNull(SplashAdManager.pickSplashToShow());
    }

    @Test
    public void pullsTheRunningSplashesWithTheirPicturesOnlyWhenThePullTimeHasCome() throws Exception {
        Jobs.server();
        // The pull time is a minute ahead, so this request must not pull. Half a second later no
        // list file may exist.
        SharedPrefs.put("SPLASH_PULL_TIME", System.currentTimeMillis() + 60000);
        SplashAdManager.requestSplash();
        Thread.sleep(500);
        assertFalse(LIST.exists());

        // A pull time of 0 lies in the past. The wait ends once a positive next pull time has been
        // stored.
        SharedPrefs.put("SPLASH_PULL_TIME", 0L);
        SplashAdManager.requestSplash();
        Jobs.idleUntil(() -> SharedPrefs.get("SPLASH_PULL_TIME", 0L) > 0);
        // 501 and 502 run now (503 starts later); the server's interval is an hour.
        assertEquals("501 502", picks(2));
        assertTrue(new File("/data/data/com.xmodlite/splash_pic/501").length() > 0);
        // 3500 s keeps a margin under the server's hour for the time the test itself takes.
        assertTrue(SharedPrefs.get("SPLASH_PULL_TIME", 0L) > System.currentTimeMillis() + 3500 * 1000L);
    }
}

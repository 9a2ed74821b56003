/*
 * Checks that ConfigManager fills its typed lists from the server's promotions on load(), and that
 * a fresh manager can still serve them without loading. Each manager is built through its
 * constructor by reflection, so a test sees the state a new process would have rather than the
 * shared singleton.
 */
package com.alnoVo.ad;

import static org.junit.Assert.assertEquals;

import com.alnoVo.Jobs;
import com.proto.forum.ForumRecommend;
import com.proto.model.AdProto;
import com.proto.model.AppListProto;
import com.proto.model.PluginProto;
import com.protocol.messages.PromoProto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    /** A manager as a new process makes it (the singleton outlives a test). */
    private static ConfigManager newManager() throws Exception {
        Constructor<ConfigManager> c = ConfigManager.class.getDeclaredConstructor(android.content.Context.class);
        // getDeclaredConstructor also finds constructors that are not public, and setAccessible
        // lets newInstance call such a constructor.
        c.setAccessible(true);
        return c.newInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Reads list 1 n times and joins the first item's id from each read. Each read rotates the
     * list, so the ids trace the rotation: with three promotions, n = 4 gives 601 602 603 601.
     */
    private static String heads(ConfigManager config, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(((PromoProto.PromoItem) config.getList(1).get(0)).getId()).append(' ');
        return s.toString().trim();
    }

    @Test
    public void listsComeFromTheServerByTypeAndStayCached() throws Exception {
        String server = Jobs.server();
        ConfigManager config = newManager();
        // Before load() nothing is cached, so list 2 is empty.
        assertEquals(0, config.getList(2).size());
        config.load();

        List header = config.getList(2);
        assertEquals(1, header.size());
        PromoProto.PromoItem promo = (PromoProto.PromoItem) header.get(0);
        assertEquals("Castle Clash Demo", promo.getTitle());
        assertEquals(server + "/files/page_game_1.html", promo.getActionUrl());
        assertEquals("602", ((AppListProto.AppItem) config.getList(3).get(1)).getKey());
        // Every promotion refills a slot; each read of list 1 turns it by one.
        assertEquals("601 602 603 601", heads(config, 4));

        // This manager never calls load(), so whatever it returns must come from what the first
        // manager stored.
        config = newManager();
        // Its type-1 ads rotate too: the first read gives 601 and the next gives 602.
        assertEquals("601", ((AdProto.AdInfo) config.getAds(1).get(0)).getId());
        assertEquals("602", ((AdProto.AdInfo) config.getAds(1).get(0)).getId());
        assertEquals("Castle Clash Demo", ((PluginProto.PluginEntry) config.getPlugins(2).get(0)).getTitle());
        assertEquals("http://www.vendor.example/farmweek.html",
                ((ForumRecommend.Recommendation) config.getUploadTasks().get(2)).getInstallUrl());
    }
}

package com.alnoVo.download.http;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class HttpClient2RewriteTest {

    /** The setting as the other tests left it: restored afterwards. */
    private final String setting = System.getProperty("xmod.server");

    @After
    public void restoreServer() {
        if (setting == null) System.clearProperty("xmod.server");
        else System.setProperty("xmod.server", setting);
    }

    @Test
    public void unsetKeepsTheUrl() {
        System.clearProperty("xmod.server");
        assertEquals("https://api.apphub.example/datalist.php?a=1", HttpClient2.rewrite("https://api.apphub.example/datalist.php?a=1"));
    }

    @Test
    public void setSendsToTheServerKeepingPathAndQuery() {
        System.setProperty("xmod.server", "http://127.0.0.1:8765/");
        assertEquals("http://127.0.0.1:8765/a_control_d.php?pt=102&cid=88&lt=1",
                HttpClient2.rewrite("http://api.example/a_control_d.php?pt=102&cid=88&lt=1"));
        assertEquals("http://127.0.0.1:8765/user/api/qiniu/X.php", HttpClient2.rewrite("https://api.service.example/user/api/qiniu/X.php"));
        assertEquals("http://127.0.0.1:8765?q=2", HttpClient2.rewrite("http://m.vendor.example?q=2"));
    }
}

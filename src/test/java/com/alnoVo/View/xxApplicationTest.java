package com.alnoVo.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = xxApplication.class)
public class xxApplicationTest {

    @Test
    public void startSetsContextMetricsAndFolders() {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, xxApplication.appContext);
        assertEquals(app.getResources().getDisplayMetrics().density, xxApplication.screenDensity, 0f);
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, xxApplication.screenWidth);

        assertEquals(app.getExternalFilesDir(null).getPath() + "/", xxApplication.appDir);
        assertEquals(xxApplication.appDir + "download/", xxApplication.downloadDir);
        assertTrue(new File(xxApplication.downloadDir).isDirectory());
        assertTrue(new File(xxApplication.tempDir).isDirectory());
    }
}

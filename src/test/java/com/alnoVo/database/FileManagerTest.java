package com.alnoVo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alnoVo.Model.GameEntry;
import com.alnoVo.View.xxApplication;
import com.garrofen.utils.common.FileHashUtils;
import com.proto.model.GameProto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = xxApplication.class)
public class FileManagerTest {

    @Test
    public void recordIsKeyedByTheUrlHash() throws Exception {
        FileManager files = new FileManager(RuntimeEnvironment.getApplication());
        String key = FileHashUtils.computeHash("http://files.example/game.apk");
        GameProto.SoftData soft = GameProto.SoftData.newBuilder().setPackageName("com.game").build();
        files.add(key, soft);
        files.add(key, soft);

        GameEntry entry = files.find(key);
        assertEquals(soft, entry.getSoftData());
        assertEquals(key, entry.getSavePath());
        assertEquals(1, files.getAll().size());
        assertNull(files.find(FileHashUtils.computeHash("http://files.example/other.apk")));

        assertTrue(files.delete(key));
        assertNull(files.find(key));
        assertFalse(files.delete(key));
    }
}

/*
 * Checks that computeHash, getMd5 and getFileMd5 all give the lowercase hex MD5 of a file's
 * content, and that getFileMd5 gives null for a file that does not exist.
 */
package com.garrofen.utils.common;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class FileHashUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileHashIsTheMd5OfItsBytesNotOfItsPath() throws Exception {
        File file = tmp.newFile("speed.apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("plugin bytes".getBytes(StandardCharsets.UTF_8));
        }
        // This is the digest of the 12 written bytes. The name speed.apk plays no part in it.
        String md5 = "f9ed6e9b9d2d4eac0f87be8dfa3be47d";
        assertEquals(md5, FileHashUtils.computeHash(file));
        assertEquals(md5, FileHashUtils.getMd5(file));
        assertEquals(md5, FileHashUtils.getFileMd5(file));
        assertEquals(null, FileHashUtils.getFileMd5(new File(tmp.getRoot(), "missing")));
    }
}

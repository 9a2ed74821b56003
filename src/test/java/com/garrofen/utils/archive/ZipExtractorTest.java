/*
 * Builds zips in a temporary folder and checks ZipExtractor.extract. Entries must be written with
 * their subfolder paths below the target folder. An entry named with ".." must raise an
 * IOException and leave no file outside the folder.
 */
package com.garrofen.utils.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipExtractorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Arguments alternate between entry name and UTF-8 text, so an odd count throws on
     * namesAndTexts[i + 1].
     */
    private File zip(String... namesAndTexts) throws IOException {
        File zip = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void entriesLandUnderThePluginFolderWithTheirPaths() throws Exception {
        File target = new File(tmp.getRoot(), "app_plugin/42/");
        // The target is passed with a trailing slash here and without one in the next test, so
        // both forms are exercised.
        ZipExtractor.extract(42, zip("main.lua", "print(1)", "res/img/a.txt", "A"), null, target.getPath() + "/");
        assertEquals("print(1)", read(new File(target, "main.lua")));
        assertEquals("A", read(new File(target, "res/img/a.txt")));
    }

    @Test
    public void anEntryLeavingTheFolderFailsTheExtraction() throws Exception {
        File target = tmp.newFolder("plugin");
        try {
            ZipExtractor.extract(1, zip("../evil.txt", "x"), null, target.getPath());
            // This is reached only if extract returned without throwing.
            fail();
        } catch (IOException expected) {
        }
        // "../evil.txt", resolved against the plugin folder, would land in the temporary root, so
        // that is where the test looks for it.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }
}

/*
 * Checks ExpressionHelper's file helpers for emotion packages: naming a download after the last
 * segment of its url path, building a package's folder from its id, and moving and copying files
 * with their success results.
 */
package com.baidu.hi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ExpressionHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aDownloadedPackageIsNamedAfterItsUrlAndInstalledInItsOwnFolder() throws Exception {
        // The query string is dropped before the name is taken, so the "/" inside "sign=ab/c" does
        // not become part of the result.
        assertEquals("pack_12.zip", ExpressionHelper.getFileName("http://127.0.0.1/emotion/pack_12.zip?sign=ab/c"));
        assertEquals(ExpressionHelper.emotionDir + "12/", ExpressionHelper.getEmotionPath(12));

        File config = folder.newFile("cface.xml");
        try (FileOutputStream out = new FileOutputStream(config)) {
            out.write("<cface/>".getBytes("UTF-8"));
        }
        File target = new File(folder.getRoot(), "12");
        // The folder "12" does not exist yet; the trailing "/" marks the destination as a
        // directory, and after the move the source is gone.
        assertTrue(ExpressionHelper.moveFile(config.getPath(), target.getPath() + "/"));
        assertTrue(new File(target, "cface.xml").isFile());
        assertFalse(config.exists());
        // The source was already moved away, so a second move reports failure.
        assertFalse(ExpressionHelper.moveFile(config.getPath(), target.getPath()));
    }

    @Test
    public void copyReportsFailureForAMissingSource() throws Exception {
        File src = folder.newFile("a.gif");
        // Copying an empty file into the not-yet-existing folder "x" returns 0, and a missing
        // source returns -1.
        assertEquals(0, ExpressionHelper.copyFile(src.getPath(), new File(folder.getRoot(), "x/b.gif").getPath()));
        assertEquals(-1, ExpressionHelper.copyFile(new File(folder.getRoot(), "none.gif").getPath(), src.getPath()));
    }
}

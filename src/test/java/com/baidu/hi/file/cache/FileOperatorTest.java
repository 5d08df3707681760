/*
 * Builds zip archives in a temporary folder and unpacks them with the `FileOperator` singleton's
 * `decompressFile`, which reports to a callback rather than returning. A latch in `Result` makes
 * the test wait for that report. One test checks that a two-entry package, including a nested
 * `js/` entry, lands under a target folder that did not exist before. The other checks two
 * refusals, an entry whose name climbs out of the target and an existing target with overwrite
 * off, and that neither writes anything.
 */
package com.baidu.hi.file.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.hi.file.config.FileStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A web app package is unpacked through the app's file operator, as the app updater does.
 */
@RunWith(RobolectricTestRunner.class)
public class FileOperatorTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** What the operator reported, once it did. */
    private static class Result implements FileOperationCallback {
        /**
         * The count of 1 lets the first callback, success or failure, release `await`.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Only `onSuccess` sets this, so it stays null after a failure.
         */
        String path;
        /**
         * Only `onFailure` sets this, so it stays null after a success.
         */
        FileStatus status;

        @Override
        public void onSuccess(String path) {
            this.path = path;
            done.countDown();
        }

        @Override
        public void onFailure(FileStatus status, String message) {
            this.status = status;
            done.countDown();
        }

        /**
         * Fails the test if no callback arrives within 10 seconds, and returns itself so the
         * caller can read `path` or `status` in one expression.
         */
        Result await() throws InterruptedException {
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    /**
     * `entries` alternates entry name and text content, so it must have an even length. An odd
     * count reads one past the end at `entries[i + 1]`.
     */
    private File zip(String name, String... entries) throws Exception {
        File zip = new File(folder.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    public void unpacksAnAppPackageIntoItsFolder() throws Exception {
        File pack = zip("app.zip", "index.html", "<html/>", "js/main.js", "run();");
        File target = new File(folder.getRoot(), "webapp/root/app");

        Result result = new Result();
        // The third argument turns overwrite on; the target folder does not exist yet.
        FileOperator.getInstance().decompressFile(pack.getPath(), target.getPath(), true, result);

        // On success the callback reports the target folder path, not the archive path.
        assertEquals(target.getPath(), result.await().path);
        assertEquals("<html/>", new String(Files.readAllBytes(new File(target, "index.html").toPath()),
                StandardCharsets.UTF_8));
        assertEquals("run();", new String(Files.readAllBytes(new File(target, "js/main.js").toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void refusesEntriesLeavingTheFolderAndAnExistingFolderWithoutOverwrite() throws Exception {
        // The only entry is named `../escaped.txt`, which resolves one level above the target,
        // into the folder root.
        File evil = zip("evil.zip", "../escaped.txt", "x");
        File target = new File(folder.getRoot(), "unpacked");

        Result escaped = new Result();
        FileOperator.getInstance().decompressFile(evil.getPath(), target.getPath(), true, escaped);
        assertEquals(FileStatus.FAIL, escaped.await().status);
        // Checks that the failure happened before anything was written outside the target.
        assertFalse(new File(folder.getRoot(), "escaped.txt").exists());

        // the folder exists now, and without overwrite nothing is unpacked into it
        File pack = zip("app.zip", "index.html", "<html/>");
        Result kept = new Result();
        FileOperator.getInstance().decompressFile(pack.getPath(), target.getPath(), false, kept);
        assertEquals(FileStatus.FAIL, kept.await().status);
        // The refused call must leave the existing folder untouched.
        assertFalse(new File(target, "index.html").exists());
    }
}

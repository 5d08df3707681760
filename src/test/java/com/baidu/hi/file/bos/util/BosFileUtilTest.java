package com.baidu.hi.file.bos.util;

import static org.junit.Assert.assertEquals;

import com.baidu.hi.utils.StringUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The digests that BosFileUtil computes of a file.
 */
public class BosFileUtilTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** The SHA-256 of a file reads as the one the app sends for the same file (hex of the digest). */
    @Test
    public void theSha256OfAFileIsItsHexDigest() throws Exception {
        File file = folder.newFile("abc.txt");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));

        String sha256 = BosFileUtil.computeSha256(file);

        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", sha256);
        assertEquals(StringUtil.sha256(BosFileUtil.readBytes(file)), sha256);
    }

    /** A file of 2 GiB, one byte past what an int holds, is sent with its whole size. */
    @Test
    public void theSizeOfAFileOver2GbIsItsLength() throws Exception {
        File file = folder.newFile("video.mp4");
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(1L << 31);
        }

        BosFileUtil.BosFileInfo info = BosFileUtil.computeFileDigest(file.getPath());

        assertEquals(1L << 31, info.size);
    }
}

/*
 * Uploads an 11 MiB file of seeded random bytes to a local file server, one `UploadPartProcessor`
 * per chunk from `BosFileUtil.splitFileIntoChunks`. Each chunk's part number, size, start offset
 * and MD5 go into an `UploadPartLoader` aimed at the same object path. Each response's etag is
 * checked against the MD5 of that byte range. The stored object must then equal the whole file.
 * `setUp` signs in and starts the server before any test runs, and `tearDown` stops it.
 */
package com.baidu.hi.file.bos.processor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.file.bos.BOS_RESP_CODE;
import com.baidu.hi.file.bos.PartMd5Info;
import com.baidu.hi.file.bos.loader.ProgressListener;
import com.baidu.hi.file.bos.loader.UploadPartLoader;
import com.baidu.hi.file.bos.response.EtagResponse;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.fileserver.FileServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Sending a large file to the file server in 5 MB parts, the way a multipart upload transaction
 * puts the parts of a signed upload.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadPartProcessorTest {

    private FileServerStandIn server;

    @Before
    public void setUp() throws Exception {
        SignedInUser.signIn(7801L);
        server = new FileServerStandIn();
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aLargeFileIsSentInPartsAndEachPartsEtagIsItsMd5() throws Exception {
        // With 5 MiB parts, 11 MiB splits into 5 + 5 + 1 MiB, starting at 0, 5242880 and 10485760,
        // which is why three chunks are expected.
        byte[] content = new byte[11 * 1024 * 1024];
        // The fixed seed makes the content, and so every part's MD5, the same on each run.
        new Random(3).nextBytes(content);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "video.mp4");
        Files.write(file.toPath(), content);

        List<PartMd5Info> chunks = BosFileUtil.splitFileIntoChunks(file);
        assertEquals(3, chunks.size());
        for (PartMd5Info chunk : chunks) {
            UploadPartProcessor processor = new UploadPartProcessor(new UploadPartLoader(file,
                    server.url() + "/bucket/video.mp4", "u1", chunk.getPartNumber(), chunk.getPartSize(),
                    chunk.getPartStart(), chunk.getMd5(), "bce-auth-v1/sign"));
            // The listener is a no-op; progress is not asserted.
            processor.setProgressListener(new ProgressListener() {
                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                }
            });
            EtagResponse response = (EtagResponse) processor.execute();

            assertEquals(BOS_RESP_CODE.SUCCESS, response.responseCode);
            // The int casts hold because every offset stays below 11 MiB. The range is the exact
            // slice this part sent.
            byte[] part = Arrays.copyOfRange(content, (int) chunk.getPartStart(),
                    (int) (chunk.getPartStart() + chunk.getPartSize()));
            assertEquals(md5Hex(part), response.etag);
        }

        // All parts went to the same path, so the server's copy must read as the original bytes
        // with no part lost or repeated.
        assertArrayEquals(content, server.stored("/bucket/video.mp4"));
    }

    private static String md5Hex(byte[] data) throws Exception {
        // Signum 1 keeps the digest positive, and `%032x` restores the leading zeros that
        // BigInteger drops, giving 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }
}

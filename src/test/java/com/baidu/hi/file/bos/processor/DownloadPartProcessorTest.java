/*
 * Runs DownloadPartProcessor against a FileServerStandIn, once for a path the server does not hold
 * and once after the server is stopped, and compares the two response codes. A no-op progress
 * listener is set before each execute. The loader is given the target path, URL, start offset,
 * size and an authorization string.
 */
package com.baidu.hi.file.bos.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.file.bos.BOS_RESP_CODE;
import com.baidu.hi.file.bos.loader.DownloadLoader;
import com.baidu.hi.file.bos.loader.ProgressListener;
import com.baidu.hi.file.bos.response.DataResponse;
import com.baidu.hi.fileserver.FileServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * A part download that fails: the file server doesn't hold the file, or can't be reached. The
 * transaction reads these codes to tell a server error from a network error.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadPartProcessorTest {

    /**
     * Progress is ignored, since the test only reads the final response.
     */
    private static final ProgressListener NO_PROGRESS = new ProgressListener() {
        @Override
        public void onProgress(long bytesWritten, long totalSize) {
        }
    };

    private FileServerStandIn server;
    private File dir;

    @Before
    public void setUp() throws Exception {
        SignedInUser.signIn(7802L);
        server = new FileServerStandIn();
        server.start();
        // Downloads go under the app's cache directory; this directory is not created here.
        dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "downloads");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds one processor for the byte range that begins at start and spans size, and casts its
     * result to DataResponse.
     */
    private DataResponse download(File target, String url, long start, long size) {
        DownloadPartProcessor processor = new DownloadPartProcessor(
                new DownloadLoader(target.getPath(), url, start, size, "bce-auth-v1/sign"));
        processor.setProgressListener(NO_PROGRESS);
        return (DataResponse) processor.execute();
    }

    @Test
    public void aMissingFileOrAnUnreachableServerIsAnErrorAndNothingIsWritten() {
        File target = new File(dir, "missing.pdf");

        DataResponse missing = download(target, server.url() + "/bucket/missing.pdf", 0, 100);
        // The same URL is captured before stopping, so the only difference between the two
        // downloads is whether the server is up.
        String url = server.url() + "/bucket/missing.pdf";
        server.stop();
        DataResponse unreachable = download(target, url, 0, 100);

        // A reachable server without the file gives UNKNOWN_ERROR, a refused connection gives
        // GET_NETWORK_ERROR, and neither leaves the target file behind.
        assertEquals(BOS_RESP_CODE.UNKNOWN_ERROR, missing.responseCode);
        assertEquals(BOS_RESP_CODE.GET_NETWORK_ERROR, unreachable.responseCode);
        assertFalse(target.exists());
    }
}

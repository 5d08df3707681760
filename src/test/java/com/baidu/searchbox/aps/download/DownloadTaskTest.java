/*
 * Runs one download task on the test thread against a local HTTP server that answers 200 with the
 * full ten-byte body, whatever range the request asks for. The file already holds the first five
 * bytes and the info records five of ten done, so a task that appended the body would leave
 * fifteen bytes; the test expects exactly the ten.
 */
package com.baidu.searchbox.aps.download;

import static org.junit.Assert.assertEquals;

import com.baidu.searchbox.aps.download.DownloadManager.DownloadState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A resumed download whose server ignores the range and sends the whole file holds that file once. */
    @Test
    public void wholeFileAnswerToAResumeReplacesThePart() throws Exception {
        final byte[] apk = "0123456789".getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request gets 200, never 206, so the resume offset is ignored by the server.
        server.createContext("/p.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        try {
            File file = tmp.newFile("p.apk");
            Files.write(file.toPath(), "01234".getBytes("UTF-8"));
            DownloadDbHelper.DownloadInfo info = new DownloadDbHelper.DownloadInfo();
            info.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p.apk";
            info.file = file;
            info.currentBytes = 5;
            info.totalBytes = 10;
            DownloadTask task = new DownloadTask(null, DownloadDbHelper.getInstance(RuntimeEnvironment.getApplication()), info);
            info.isPause = false; // resumed, as resume() does before the task runs

            // Called directly, so the task runs synchronously here with no executor involved.
            assertEquals(DownloadState.SUCCESS, task.doInBackground());
            assertEquals("0123456789", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        } finally {
            server.stop(0);
        }
    }
}

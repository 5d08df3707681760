package com.baidu.hi.file.transaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.file.bos.EndpointConfig;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.fileserver.FileServerStandIn;
import com.baidu.hi.utils.HostReplacer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

/**
 * Receiving a file a contact sent: the transaction asks the file-share service for a signed
 * download and fetches the file from the file server part by part into the download folder. The
 * file-share service is a small server here that the app's own host mapping points at; the file
 * server is the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MultipartFileDownloadTransactionTest {

    private FileServerStandIn files;
    private HttpServer service;
    private volatile String domains;
    private String endpoint;

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void mapHosts(boolean on) throws Exception {
        domains = on ? "[{\"ori_domain\":\"127.0.0.1\",\"endpoint\":\"127.0.0.1:" + service.getAddress().getPort()
                + "\",\"pattern\":\"ori\"}]" : "[]";
        HostReplacer.getInstance().setUrl("http://127.0.0.1:" + service.getAddress().getPort() + "/hosts");
        HostReplacer.getInstance().start();
        for (int i = 0; i < 200 && HostReplacer.getInstance().isHostReplacementNeeded() != on; i++) {
            Thread.sleep(25);
        }
        assertEquals(on, HostReplacer.getInstance().isHostReplacementNeeded());
    }

    @Before
    public void setUp() throws Exception {
        SignedInUser.signIn(580001L);
        files = new FileServerStandIn();
        files.start();
        endpoint = EndpointConfig.getEndpoint();
        EndpointConfig.setEndpoint(files.url());

        service = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        service.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/hosts")) {
                answer(exchange, "{\"domains\":" + domains + "}");
            } else {
                answer(exchange, "{\"code\":0,\"fid\":\"f-58\",\"url\":\"/bucket/f-58\",\"sign\":\"bce-auth-v1/sign\"}");
            }
        });
        service.start();
        mapHosts(true);
    }

    @After
    public void tearDown() throws Exception {
        mapHosts(false);
        HostReplacer.getInstance().setUrl("");
        service.stop(0);
        EndpointConfig.setEndpoint(endpoint);
        files.stop();
    }

    @Test
    public void aReceivedFileIsDownloadedWholeIntoTheDownloadFolder() throws Exception {
        byte[] content = new byte[600000];
        new Random(8).nextBytes(content);
        files.store("/bucket/f-58", content);
        FShareFile shareFile = new FShareFile();
        shareFile.fileId = "f-58";
        shareFile.fileName = "report-58.pdf";
        shareFile.fileSize = content.length;
        shareFile.targetId = 580002L;
        shareFile.targetType = 1;
        shareFile.uploaderUid = 580002L;

        TRANSACTION_CODE code = new MultipartFileDownloadTransaction(shareFile, false).doWork();

        assertEquals(TRANSACTION_CODE.SUCCESS, code);
        assertArrayEquals(content, Files.readAllBytes(new File(shareFile.filePath).toPath()));
    }
}

package com.baidu.hi.file.transaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.file.bos.EndpointConfig;
import com.baidu.hi.file.db.FileListDao;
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
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sending a file to a contact: the transaction asks the file-share service for a signed upload,
 * puts the file on the file server, reports the upload and shares it. The file-share service is a
 * small server here that the app's own host mapping points at; the file server is the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UserUploadOneShotFileTransactionTest {

    private FileServerStandIn files;
    private HttpServer service;
    private final List<String> called = new CopyOnWriteArrayList<>();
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
        SignedInUser.signIn(570001L);
        files = new FileServerStandIn();
        files.start();
        endpoint = EndpointConfig.getEndpoint();
        EndpointConfig.setEndpoint(files.url());

        service = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        service.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            called.add(path);
            if (path.equals("/hosts")) {
                answer(exchange, "{\"domains\":" + domains + "}");
            } else if (path.endsWith("/user/get/uponeshot")) {
                answer(exchange, "{\"code\":0,\"fid\":\"f-57\",\"url\":\"/bucket/f-57\",\"sign\":\"bce-auth-v1/sign\"}");
            } else {
                answer(exchange, "{\"code\":0,\"fid\":\"f-57\"}");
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
    public void aFileSentToAContactIsStoredOnTheFileServerAndShared() throws Exception {
        byte[] content = new byte[300000];
        new Random(5).nextBytes(content);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plan.pdf");
        Files.write(file.toPath(), content);
        FShareFile shareFile = new FShareFile();
        shareFile.filePath = file.getPath();
        shareFile.targetId = 570002L;
        shareFile.targetType = 1;

        TRANSACTION_CODE code = new UserUploadOneShotFileTransaction(shareFile, false).doWork();

        assertEquals(TRANSACTION_CODE.SUCCESS, code);
        assertArrayEquals(content, files.stored("/bucket/f-57"));
        assertEquals("f-57", shareFile.fileId);
        assertNotNull(FileListDao.getInstance().findByFid("f-57"));
        // asked for the signed upload, reported it, shared it
        assertEquals(3, called.stream().filter(path -> !path.equals("/hosts")).count());
    }
}

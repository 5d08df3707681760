package com.baidu.hi.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.hi.utils.HostReplacer;
import com.baidu.hi.utils.UIEvent;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The face-to-face group server is at the address the settings name (this machine). A local
 * server stands in for it; the app's host mapping sends that host to the server's port.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceToFaceCreateLogicTest {

    private HttpServer server;
    private int port;
    private volatile String hostMap;
    private final AtomicInteger quits = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        port = server.getAddress().getPort();
        hostMap = "{\"domains\":[{\"ori_domain\":\"127.0.0.1\",\"endpoint\":\"127.0.0.1:" + port + "\"}]}";
        server.createContext("/hosts", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, hostMap);
            }
        });
        // The members of temporary group 77: DELETE takes the caller out, any other method reads them.
        server.createContext("/f2f-group/tmp-group/77/members", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if ("DELETE".equals(exchange.getRequestMethod())) {
                    quits.incrementAndGet();
                    reply(exchange, "{\"status\":200}");
                } else {
                    reply(exchange, "{\"status\":200,\"result\":{\"groupId\":\"null\",\"type\":\"group\",\"users\":[]}}");
                }
            }
        });
        server.start();
        loadHostMap();
    }

    @After
    public void tearDown() throws Exception {
        hostMap = "{\"domains\":[]}";
        loadHostMap();
        HostReplacer.getInstance().setUrl("");
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** The app loads its host mapping as it does once the core service is bound (off the main thread). */
    private void loadHostMap() throws InterruptedException {
        HostReplacer.getInstance().setUrl("http://127.0.0.1:" + port + "/hosts");
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                HostReplacer.getInstance().start();
            }
        });
        loader.start();
        loader.join();
    }

    /** Leaving the waiting screen quits the temporary group: the server takes the user out and the screen hears so. */
    @Test
    public void quittingATemporaryGroupLeavesItOnTheServer() throws Exception {
        final List<Integer> events = new CopyOnWriteArrayList<>();
        Handler screen = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.what);
            }
        };
        UIEvent.getInstance().registerHandler(screen);
        try {
            FaceToFaceCreateLogic.getInstance().quitTempGroup(77);

            assertTrue(CoreHost.runUntil(() -> events.contains(16393)));
            assertEquals(1, quits.get());
        } finally {
            UIEvent.getInstance().unregisterHandler(screen);
        }
    }
}

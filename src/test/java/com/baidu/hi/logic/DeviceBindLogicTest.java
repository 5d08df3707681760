package com.baidu.hi.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.utils.HostReplacer;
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

/**
 * The bind status comes over HTTP from the address the settings name (this machine). A local
 * server stands in for it; the app's host mapping sends that host to the server's port.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceBindLogicTest {

    private HttpServer server;
    private int port;
    private volatile String hostMap;
    private volatile String bindStatus;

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
        server.createContext("/eapp/bind/status", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, bindStatus);
            }
        });
        server.start();
        loadHostMap();

        UserAccount account = new UserAccount("bind_user", "bduss-3301", "stoken");
        account.buildPassportCookie();
        account.deviceBindFlag = 1;
        AccountUtil.getInstance().setNowUser(account);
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

    /**
     * The page shows a bound device; tapping it asks again and the server answers -1 (error). The
     * page gets the error message, as when the first query is answered -1, not "bound".
     */
    @Test
    public void anErrorAnswerToTheRepeatedQueryIsShownAsAnError() throws Exception {
        final List<Integer> messages = new CopyOnWriteArrayList<>();
        Handler page = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
        bindStatus = "{\"code\":1,\"errcode\":0,\"result\":[{\"device_id\":\"d1\",\"device_name\":\"phone\","
                + "\"uid\":\"3301\",\"uuap\":\"bind_user\",\"due_time\":\"0\",\"bind_md5\":\"m\",\"bind_status\":\"1\"}]}";
        DeviceBindLogic.getInstance().startBindQuery(page);
        assertTrue(CoreHost.runUntil(() -> messages.contains(3)));
        assertEquals(3, DeviceBindLogic.getInstance().getBindStatus());

        bindStatus = "{\"code\":-1}";
        final List<Integer> codes = new CopyOnWriteArrayList<>();
        DeviceBindLogic.getInstance().queryBindStatus(new DeviceBindLogic.BindStatusCallback() {
            @Override
            public void onSuccess(int bindStatusCode) {
                codes.add(bindStatusCode);
            }

            @Override
            public void onFail() {
            }
        });
        assertTrue(CoreHost.runUntil(() -> codes.contains(-1) && messages.size() == 2));
        assertEquals(5, (int) messages.get(1));
        assertEquals(2, DeviceBindLogic.getInstance().getBindStatus());
    }
}

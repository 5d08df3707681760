package com.baidu.hi.message.mergedmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.utils.HostReplacer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Forwarding several messages as one merged record: the record posted to the server carries the
 * source chat, the messages in time order and the chat it goes to. The app's own host mapping
 * points the server address at a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class MergedMessageLogicTest {

    private static final long ME = 560001L;
    private static final long PEER = 560002L;
    private static final long TARGET = 560003L;

    private HttpServer server;
    private final List<String> posted = new CopyOnWriteArrayList<>();
    private volatile String domains;

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private void mapHosts(boolean on) throws Exception {
        domains = on ? "[{\"ori_domain\":\"127.0.0.1\",\"endpoint\":\"127.0.0.1:" + server.getAddress().getPort()
                + "\",\"pattern\":\"ori\"}]" : "[]";
        HostReplacer.getInstance().setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/hosts");
        HostReplacer.getInstance().start();
        for (int i = 0; i < 200 && HostReplacer.getInstance().isHostReplacementNeeded() != on; i++) {
            Thread.sleep(25);
        }
        assertEquals(on, HostReplacer.getInstance().isHostReplacementNeeded());
    }

    @Before
    public void setUp() throws Exception {
        SignedInUser.signIn(ME);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/hosts", exchange -> answer(exchange, "{\"domains\":" + domains + "}"));
        server.createContext("/merged-message/merged-forward", exchange -> {
            posted.add(read(exchange.getRequestBody()));
            answer(exchange, "{\"code\":200}");
        });
        server.start();
        mapHosts(true);
    }

    @After
    public void tearDown() throws Exception {
        mapHosts(false);
        HostReplacer.getInstance().setUrl("");
        server.stop(0);
    }

    private static ChatInformation incoming(long key, String ctime, String text) {
        ChatInformation message = new ChatInformation();
        message.msgType = 1;
        message.oppositeUid = PEER;
        message.msgKeyOne = key;
        message.setMsgCtime(ctime);
        message.setMsgInOut(false);
        message.setDisplayMsg(text);
        message.setMsgBody("<msg><font n=\"x\"/><text c=\"" + text + "\"/></msg>");
        return message;
    }

    @Test
    public void forwardedMessagesArePostedAsOneRecordInTimeOrder() throws Exception {
        List<ChatInformation> messages = new ArrayList<>(Arrays.asList(
                incoming(2L << 20, "1700000002000", "second"),
                incoming(1L << 20, "1700000001000", "first")));
        SparseArray<List<Long>> targets = new SparseArray<>();
        targets.put(1, Collections.singletonList(TARGET));

        MergedMessageLogic.getInstance().forwardMergedMessages(RuntimeEnvironment.getApplication(), messages,
                "Peer", targets, "");

        for (int i = 0; i < 200 && posted.isEmpty(); i++) {
            Thread.sleep(25);
        }
        assertEquals(1, posted.size());
        JSONObject record = JSON.parseObject(posted.get(0));
        assertEquals(PEER, record.getJSONObject("sourceChat").getLongValue("chatId"));
        assertEquals(TARGET, record.getJSONObject("destinationChat").getLongValue("chatId"));
        JSONArray content = record.getJSONArray("content");
        assertEquals(2, content.size());
        assertTrue(content.getJSONObject(0).getString("msgBody").contains("first"));
        assertTrue(content.getJSONObject(1).getString("msgBody").contains("second"));
    }
}

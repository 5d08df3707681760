/*
 * Drives LuckyMoneyLogic's send and open calls against a local HTTP server and checks the events
 * it posts on the app bus. setUp starts the server through serve, which points the
 * hi.luckymoney.server property at it, then signs in a user with a BDUSS cookie and registers
 * subscriber; tearDown undoes these. Each test sets the JSON reply for a call name in replies,
 * makes the call, pulls the matching event with waitFor and reads the request the server recorded
 * in received. serve and stop are public static so other test classes can run the same server.
 */
package com.baidu.hi.luckymoney.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.model.LM_PACKET_TYPE;
import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LuckyMoneyLogicTest {

    /** The red-envelope server for this test: answers each call with the reply set for it. */
    private HttpServer server;
    /**
     * Both maps are keyed by call name, the path after /luckymoney/ such as create or open. The
     * server's handler thread writes them, so they are concurrent maps.
     */
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    private final Map<String, String> received = new ConcurrentHashMap<>();
    /**
     * The bus subscriber adds to this list while waitFor iterates and removes on the test thread;
     * a copy-on-write list lets these overlap.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    /**
     * One object subscribes to both create and open events, so they share the events list and
     * waitFor tells them apart by type.
     */
    private final Object subscriber = new Object() {
        @Subscribe
        public void onCreate(LuckyMoneyCreateEvent event) {
            events.add(event);
        }

        @Subscribe
        public void onOpen(LuckyMoneyOpenEvent event) {
            events.add(event);
        }
    };

    @Before
    public void setUp() throws IOException {
        server = serve(replies, received);

        UserAccount user = new UserAccount(1004L);
        user.account = "me";
        // A BDUSS set before building the cookie is what makes this user count as signed in.
        // refusedOrdersAndMissingSignInFail leaves it out to get a signed-out user.
        user.setBduss("bduss-1");
        user.buildPassportCookie();
        AccountUtil.getInstance().setNowUser(user);
        HiApplication.getInstance().registerBus(subscriber);
    }

    @After
    public void tearDown() {
        HiApplication.getInstance().unregisterBus(subscriber);
        stop(server);
    }

    /**
     * A red-envelope server on this machine, set as the app's (hi.luckymoney.server): it answers each
     * call with the reply set for it in replies ("{}" if none), and keeps each call's request body (a GET's query)
     * in received.
     */
    public static HttpServer serve(Map<String, String> replies, Map<String, String> received) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below for the property;
        // backlog 0 means the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/luckymoney/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The call name is what follows the prefix, so /luckymoney/create gives create.
                String call = exchange.getRequestURI().getPath().substring("/luckymoney/".length());
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = exchange.getRequestBody()) {
                    byte[] buf = new byte[4096];
                    // read returns -1 at the end of the stream, and the > 0 test also stops on a 0
                    // read.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        body.write(buf, 0, n);
                    }
                }
                String query = exchange.getRequestURI().getRawQuery();
                // A GET with an empty body is recorded by its raw query and any other request by
                // its body. An empty body with no query records an empty string.
                received.put(call, body.size() == 0 && query != null ? query : body.toString("UTF-8"));
                // Calls with no reply set get an empty JSON object.
                byte[] reply = replies.getOrDefault(call, "{}").getBytes(StandardCharsets.UTF_8);
                // The length passed is the byte count, which differs from the character count once
                // UTF-8 uses more than one byte for a character.
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            }
        });
        server.start();
        // The property can only be set after start, once the chosen port is known.
        System.setProperty("hi.luckymoney.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/luckymoney/");
        return server;
    }

    /** Stops the red-envelope server that serve started, and the app's setting that points at it. */
    public static void stop(HttpServer server) {
        // Clears the property so the next serve sets its own port. stop(0) closes at once without
        // waiting for exchanges to finish.
        System.clearProperty("hi.luckymoney.server");
        server.stop(0);
    }

    /**
     * Polls up to 250 times with 20 ms sleeps, about five seconds, idling the main looper each
     * round so bus posts queued there get delivered. The first event of the wanted type is
     * removed, so a later waitFor for that type sees only newer events.
     */
    private <T> T waitFor(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            for (Object e : events) {
                if (type.isInstance(e)) {
                    events.remove(e);
                    return type.cast(e);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + events);
    }

    /**
     * Sending: the server makes the order, and the app reports it made before paying; payment is
     * the wallet's, which this edition of the app leaves off, so no pay result follows.
     */
    @Test
    public void sendingMakesTheOrderOnTheServer() throws Exception {
        replies.put("create", "{\"status\":{\"code\":200,\"msg\":\"ok\"},\"money_id\":\"m-1\",\"cashdesk_param\":\"order=1\"}");

        // 12.34 reaches the server as 1234 in total_money, so amounts go out in hundredths. A
        // NORMAL envelope gives total_count 1, and name is the account set in setUp.
        LuckyMoneyLogic.getInstance().sendLuckyMoney(1, 2002L, LM_PACKET_TYPE.NORMAL, 12.34f, "good luck", "u1");

        LuckyMoneyCreateEvent created = waitFor(LuckyMoneyCreateEvent.class);
        assertTrue(created.isCreateOrderSuccess());
        assertFalse(created.isPayFinished());
        JSONObject order = new JSONObject(received.get("create"));
        assertEquals(1234, order.getInt("total_money"));
        assertEquals(1, order.getInt("total_count"));
        assertEquals(2002L, order.getLong("to_id"));
        assertEquals("me", order.getString("name"));
    }

    /**
     * Sending refused: the server's limit comes back as the failure with its message; without a
     * sign-in nothing is sent to the server at all.
     */
    @Test
    public void refusedOrdersAndMissingSignInFail() throws Exception {
        // Code 11002 maps to RESULT_CREATE_EXCEED_MONEY_LIMIT, and the reply's msg becomes the
        // event's error message.
        replies.put("create", "{\"status\":{\"code\":11002,\"msg\":\"too much\"}}");
        LuckyMoneyLogic.getInstance().sendLuckyMoney(2, 3003L, LM_PACKET_TYPE.NORMAL, 500f, "all", "u1");
        LuckyMoneyCreateEvent refused = waitFor(LuckyMoneyCreateEvent.class);
        assertFalse(refused.isSuccess());
        assertFalse(refused.isCreateOrderSuccess());
        assertEquals(LM_CHANNEL_CODE.RESULT_CREATE_EXCEED_MONEY_LIMIT.getCode(), refused.getResponseCode());
        assertEquals("too much", refused.getErrorMsg());

        // Cleared so that the empty check at the end proves the second call made no request.
        received.clear();
        // Same uid and account but no BDUSS, so the call fails locally with LOCAL_PARAMETERS_ERROR
        // before any request is made.
        UserAccount signedOut = new UserAccount(1004L);
        signedOut.account = "me";
        AccountUtil.getInstance().setNowUser(signedOut);
        LuckyMoneyLogic.getInstance().sendLuckyMoney(1, 2002L, LM_PACKET_TYPE.NORMAL, 1f, "hi", "u1");
        LuckyMoneyCreateEvent local = waitFor(LuckyMoneyCreateEvent.class);
        assertEquals(LM_CHANNEL_CODE.LOCAL_PARAMETERS_ERROR.getCode(), local.getResponseCode());
        assertTrue(received.isEmpty());
    }

    /** Opening: the server's answer gives the amount taken and who sent it. */
    @Test
    public void openingReportsTheAmountTaken() throws Exception {
        replies.put("open", "{\"status\":{\"code\":200},\"money\":88,\"detail\":{\"money_id\":\"m-2\","
                + "\"sender_uid\":7,\"sender_name\":\"Tom\",\"total_count\":1,\"remain_count\":0,"
                + "\"total_money\":88,\"remain_money\":0,\"to_id\":1004,\"to_type\":1,\"packet_type\":1,"
                + "\"msg\":\"hi\",\"money_status\":3,\"open_items\":[{\"uid\":1004,\"name\":\"me\",\"money\":88}]}}");

        LuckyMoneyLogic.getInstance().openLuckyMoney("m-2", "me");

        LuckyMoneyOpenEvent opened = waitFor(LuckyMoneyOpenEvent.class);
        assertTrue(opened.getErrorMsg(), opened.isSuccess());
        assertEquals(7L, opened.getSenderUid());
        // money 88 comes back as "0.88", the same hundredths unit divided by 100.
        assertEquals("0.88", opened.getGetMoney());
        assertTrue(received.containsKey("open"));
    }

    /** Refusals of the server come back as failures with the server's code. */
    @Test
    public void anExpiredEnvelopeIsReportedAsSuch() throws Exception {
        replies.put("open", "{\"status\":{\"code\":12002,\"msg\":\"expired\"}}");

        LuckyMoneyLogic.getInstance().openLuckyMoney("m-3", "me");

        LuckyMoneyOpenEvent opened = waitFor(LuckyMoneyOpenEvent.class);
        assertFalse(opened.isSuccess());
        assertEquals(LM_CHANNEL_CODE.RESULT_TRY_OPEN_EXPIRED.getCode(), opened.getResponseCode());
    }

    /** With the server out of reach, opening fails as a network error, without waiting out every retry. */
    @Test
    public void anUnreachableServerIsReportedAsANetworkError() throws Exception {
        // Port 1 on the local machine normally has no listener, so the connection is refused; the
        // failure event must still arrive within waitFor's five seconds.
        System.setProperty("hi.luckymoney.server", "http://127.0.0.1:1/luckymoney/");

        LuckyMoneyLogic.getInstance().openLuckyMoney("m-4", "me");

        LuckyMoneyOpenEvent opened = waitFor(LuckyMoneyOpenEvent.class);
        assertFalse(opened.isSuccess());
        assertEquals(LM_CHANNEL_CODE.LOCAL_NETWORK_ERROR.getCode(), opened.getResponseCode());
    }
}

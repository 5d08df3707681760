/*
 * Runs a local HTTP server that serves both the host mapping and the white-list endpoint, points
 * HostReplacer at it, and signs in a user before each test. requestWhiteList fetches
 * asynchronously, so each test polls or sleeps before checking the list held by the manager and
 * the number of endpoint hits. Volatile fields let a test change what the server answers while the
 * server's own threads read those fields.
 */
package com.baidu.hi.proxy.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The proxy white list comes over HTTP from the address the settings name (this machine). A local
 * server stands in for it; the app's host mapping, fetched from the same server, sends the
 * configured host to the server's port.
 */
@RunWith(RobolectricTestRunner.class)
public class WhiteListManagerTest {

    private HttpServer server;
    private int port;
    /**
     * The status the white-list endpoint answers with; a test sets 500 to make every request fail.
     */
    private volatile int whiteListStatus = 200;
    private volatile String hostMap;
    /**
     * Counts hits on the white-list endpoint, incremented from the server's threads and compared
     * by tests with the expected number of requests.
     */
    private final AtomicInteger whiteListRequests = new AtomicInteger();

    /**
     * Sends the status, the exact content length and the body; closing the response stream ends
     * the exchange.
     */
    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back next and used in the host
        // mapping.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        port = server.getAddress().getPort();
        hostMap = "{\"domains\":[{\"ori_domain\":\"127.0.0.1\",\"endpoint\":\"127.0.0.1:" + port + "\"}]}";
        server.createContext("/hosts", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, 200, hostMap);
            }
        });
        server.createContext("/proxy/acclist", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                whiteListRequests.incrementAndGet();
                // The body is the same whatever the status, so a 500 reply still carries a
                // parsable list; the retry test expects that list to be ignored.
                reply(exchange, whiteListStatus,
                        "{\"code\":200,\"data\":{\"whitelist\":[\"docs.example.com:8443\",\"wiki.example.com\"]}}");
            }
        });
        // The server has to be running before loadHostMap, which fetches the mapping from it.
        server.start();
        loadHostMap();

        // Corp id 1 is the corp that the first two tests expect to get the list; the third test
        // switches to corp 5 and expects no request.
        UserAccount account = new UserAccount(3201L);
        account.setCorpId(1L);
        AccountUtil.getInstance().setNowUser(account);
        // Clears any list the singleton still holds from a previous test.
        WhiteListManager.getInstance().setWhiteList(null);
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
        // join waits for the mapping fetch to finish before returning.
        loader.start();
        loader.join();
    }

    @After
    public void tearDown() throws Exception {
        // Serves an empty mapping and reloads it, so the host no longer points at this port once
        // the server stops.
        hostMap = "{\"domains\":[]}";
        loadHostMap();
        HostReplacer.getInstance().setUrl("");
        server.stop(0);
    }

    private static void waitFor(AtomicInteger counter, int value) throws InterruptedException {
        // Polls every 50 ms, at most 100 times (about 5 seconds). On timeout it returns silently
        // and leaves the failure to the caller's assert.
        for (int i = 0; i < 100 && counter.get() < value; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void theOfficialCorpsWhiteListIsFetchedAndParsed() throws Exception {
        WhiteListManager.getInstance().requestWhiteList();

        for (int i = 0; i < 100 && WhiteListManager.getInstance().getWhiteList().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(2, WhiteListManager.getInstance().getWhiteList().size());
        assertEquals("docs.example.com:8443", WhiteListManager.getInstance().getWhiteList().get(0));
        // Exactly one request reached the server for a successful fetch.
        assertEquals(1, whiteListRequests.get());
    }

    /** A failing server is asked again three times, then the list stays empty until the next request. */
    @Test
    public void aFailingServerIsRetriedThreeTimesThenLeftAlone() throws Exception {
        whiteListStatus = 500;
        WhiteListManager.getInstance().requestWhiteList();

        // One first request plus three retries makes 4.
        waitFor(whiteListRequests, 4);
        // The extra wait gives a fifth request, if there were one, time to be counted before the
        // assert.
        Thread.sleep(300);
        assertEquals(4, whiteListRequests.get());
        assertTrue(WhiteListManager.getInstance().getWhiteList().isEmpty());
        // failCount is back at 0 after the retries give up, so the next request starts counting
        // afresh.
        assertEquals(0, WhiteListManager.getInstance().failCount);
    }

    /** Users outside the official corp don't ask for the list. */
    @Test
    public void otherCorpsDontAskForTheList() throws Exception {
        UserAccount account = new UserAccount(3202L);
        account.setCorpId(5L);
        AccountUtil.getInstance().setNowUser(account);

        WhiteListManager.getInstance().requestWhiteList();
        // Gives any request time to reach the server before the count is checked.
        Thread.sleep(300);

        assertEquals(0, whiteListRequests.get());
        assertEquals(Collections.emptyList(), WhiteListManager.getInstance().getWhiteList());
    }
}

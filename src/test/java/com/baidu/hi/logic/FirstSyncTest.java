package com.baidu.hi.logic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.sync.PhoneContactSyncTask;
import com.baidu.hi.common.sync.UpdateCheckTask;
import com.baidu.hi.eapp.logic.EmployeeGateLogic;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.hicore.sessionJNI;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.voice.interactor.VoiceEngine;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;

/**
 * Once a login is ready, the app runs its first sync through the chat core: the first page of
 * the latest conversations, whose answer ends the message sync and starts what runs online.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstSyncTest {

    @Before
    public void setUp() throws Exception {
        CoreHost.start();
        // what an earlier test's login started belongs to that test
        VoiceEngine.getInstance().stop(false);
        EmployeeGateLogic.reset();
        CacheManager.getInstance().cacheEntries.clear();
    }

    /** The requests that the chat core holds as sent by the user (their header lines). */
    private static List<String> outbox(long imid) {
        List<String> sent = new ArrayList<>();
        try {
            Field sessions = sessionJNI.class.getDeclaredField("SESSIONS");
            sessions.setAccessible(true);
            for (Object session : ((Map<?, ?>) sessions.get(null)).values()) {
                Field uid = session.getClass().getDeclaredField("uid");
                Field outbox = session.getClass().getDeclaredField("outbox");
                uid.setAccessible(true);
                outbox.setAccessible(true);
                synchronized (session) {
                    if (!String.valueOf(imid).equals(uid.get(session))) {
                        continue;
                    }
                    for (Object bytes : (List<?>) outbox.get(session)) {
                        String text = new String((byte[]) bytes, StandardCharsets.UTF_8);
                        sent.add(text.substring(0, Math.max(0, text.indexOf("\r\n"))));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return sent;
    }

    /** True once the chat core holds the user's request of the method (with the header line, if given). */
    private static boolean sent(long imid, String method, String header) throws InterruptedException {
        return CoreHost.runUntil(() -> {
            for (String request : outbox(imid)) {
                if (request.contains("\nmethod:" + method + "\n")
                        && (header == null || request.contains("\n" + header + "\n"))) {
                    return true;
                }
            }
            return false;
        });
    }

    /** An update server (the setting hi.update.server points at it) that counts the checks it answers. */
    private static HttpServer updateServer(AtomicInteger checks) throws IOException {
        HttpServer updateServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        updateServer.createContext("/update/check", exchange -> {
            checks.incrementAndGet();
            byte[] body = "{\"error_code\":0,\"content\":{}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        updateServer.start();
        System.setProperty("hi.update.server", "http://127.0.0.1:" + updateServer.getAddress().getPort());
        return updateServer;
    }

    /** Once the sync with the cache id has run, makes its last run older than any limit. */
    private static void age(int cacheId) throws Exception {
        Object entry = CacheManager.getInstance().cacheEntries.get(cacheId);
        Field lastRun = entry.getClass().getDeclaredField("timestampAtLastSuccess");
        lastRun.setAccessible(true);
        assertTrue(CoreHost.runUntil(() -> {
            try {
                return lastRun.getLong(entry) > 0;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }));
        lastRun.setLong(entry, lastRun.getLong(entry) - 48L * 3600 * 1000);
    }

    @Test
    public void theFirstPageOfTheLatestConversationsEndsTheMessageSyncAndStartsWhatRunsOnline() throws Exception {
        final boolean[] gate = new boolean[1];
        EmployeeGateLogic.setLoginCallback(() -> gate[0] = true);

        long frank = CoreHost.signIn("frank@example.com").imid;

        assertTrue(sent(frank, "get_list_change", "list_type:7"));
        assertTrue(sent(frank, "get_dynamic_config", null));
        // its answer leads to endReceiveMsg: the offline messages are asked for, the sync tasks
        // registered, the voice engine started
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        assertTrue(CoreHost.runUntil(() -> VoiceEngine.getInstance().isStarted()));
        assertTrue(sent(frank, "get_offline_msg", null));
        assertTrue(CoreHost.runUntil(() -> CacheManager.getInstance().cacheEntries.containsKey(17)));
        // the core's login event reached the web-app gate
        assertTrue(CoreHost.runUntil(() -> gate[0]));
    }

    /**
     * The update check runs at sign-in; once a login is ready again, registering it asks the
     * update server again only when its last run is older than its limit.
     */
    @Test
    public void aStaleSyncIsAskedAgainOnRegisterAndAFreshOneIsNot() throws Exception {
        final AtomicInteger checks = new AtomicInteger();
        HttpServer updateServer = updateServer(checks);
        try {
            CoreHost.signIn("gina@example.com");
            assertTrue(CoreHost.runUntil(() -> checks.get() > 0));
            // signed out and in again: the login is ready again, its sync registers the check
            LoginLogic.getInstance().logout();
            CoreHost.signIn("gina@example.com");
            assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
            CoreHost.await(() -> false, 2);
            final int asked = checks.get();

            UpdateCheckTask.register();
            assertFalse(CoreHost.await(() -> checks.get() > asked, 2));

            age(1);
            UpdateCheckTask.register();
            assertTrue(CoreHost.runUntil(() -> checks.get() > asked));
        } finally {
            System.clearProperty("hi.update.server");
            updateServer.stop(0);
        }
    }

    /**
     * Once a login is ready again, the phone contacts sync runs when its last run is older than
     * its limit, and then counts as run for that login: a check a day later does not ask again.
     */
    @Test
    public void thePhoneContactSyncRunsOnceOnALoginAndNotOnEveryCheck() throws Exception {
        CoreHost.signIn("hana@example.com");
        assertTrue(CoreHost.runUntil(() -> CacheManager.getInstance().cacheEntries.containsKey(18)));
        LoginLogic.getInstance().logout();
        long hana = CoreHost.signIn("hana@example.com").imid;
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        CoreHost.await(() -> false, 2);
        // the server's clock a day on, and the list syncs that the user's core holds
        Runnable dayOn = () -> ServerTimeLogic.getInstance().updateServerTime(SystemClock.elapsedRealtime(),
                SystemClock.elapsedRealtime(), ServerTimeLogic.getInstance().getServerTime() + 24L * 3600 * 1000);
        LongSupplier listSyncs = () -> outbox(hana).stream().filter(r -> r.contains("\nmethod:list_sync\n")).count();
        try {
            dayOn.run();
            final long asked = listSyncs.getAsLong();
            PhoneContactSyncTask.register();
            assertTrue(CoreHost.runUntil(() -> listSyncs.getAsLong() > asked));

            dayOn.run();
            final long askedAgain = listSyncs.getAsLong();
            PhoneContactSyncTask.register();
            assertFalse(CoreHost.await(() -> listSyncs.getAsLong() > askedAgain, 2));
        } finally {
            ServerTimeLogic.getInstance().updateServerTime(0, 0, 0);
        }
    }

    /**
     * A saved account signing in by itself on a new start holds its syncs until each listed one
     * has registered on the login's first sync, then runs them together; on the next automatic
     * sign-in (the core service restarted) a sync older than its limit is asked again.
     */
    @Test
    public void aSavedAccountSigningInByItselfRunsItsSyncsAndAsksAStaleOneAgainNextTime() throws Exception {
        final AtomicInteger checks = new AtomicInteger();
        HttpServer updateServer = updateServer(checks);
        // a new process: its cache manager has counted no sync yet
        Field cache = CacheManager.class.getDeclaredField("instance");
        cache.setAccessible(true);
        cache.set(null, null);
        UserAccount saved = new UserAccount("ida", "bduss-3401", "stoken-3401");
        saved.setUid("3401");
        AccountUtil.getInstance().setNowUser(saved);
        try {
            NetManager.getInstance().bindCoreService();
            assertTrue(CoreHost.runUntil(() -> checks.get() > 0));
            assertTrue(sent(3401, "get_offline_msg", null));

            final int asked = checks.get();
            age(1);
            NetManager.getInstance().unbindCoreService();
            NetManager.getInstance().bindCoreService();
            assertTrue(CoreHost.runUntil(() -> checks.get() > asked));
        } finally {
            System.clearProperty("hi.update.server");
            updateServer.stop(0);
        }
    }
}

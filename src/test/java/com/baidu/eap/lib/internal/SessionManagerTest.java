/*
 * Drives the login library end to end under Robolectric. Each test starts an AuthServerStandIn,
 * points AuthRegistry at it through EapTestSetup, and calls the session manager it returns.
 * Network calls go through offMain, which runs them on one worker thread and then drains the main
 * looper, so LocalBroadcastManager deliveries queued during the call have run before the
 * assertions. A receiver registered in setUp collects those broadcasts, and the server's recorded
 * paths and sessions show what reached it.
 */
package com.baidu.eap.lib.internal;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.eap.lib.AuthException;
import com.baidu.eap.lib.EapTestSetup;
import com.baidu.eap.lib.IEAPSessionManager;
import com.baidu.eap.lib.models.CaptchaInfo;
import com.baidu.eap.lib.models.CountryInfo;
import com.baidu.eap.lib.models.Session;
import com.baidu.eap.server.AuthServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login library as a client uses it: AuthRegistry set up with a config, logins and logouts
 * through its session manager against the auth server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionManagerTest {

    private AuthServerStandIn server;
    private ExecutorService worker;
    private IEAPSessionManager manager;
    /**
     * Filled on the main thread by the receiver. Tests that log in first clear it when only later
     * broadcasts matter.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /**
     * Runs before each test with a fresh server, worker and session manager, and EapTestSetup
     * resets the library's statics, so no session or broadcast carries over between tests.
     */
    @Before
    public void setUp() throws Exception {
        server = new AuthServerStandIn().start();
        worker = Executors.newSingleThreadExecutor();
        Context context = RuntimeEnvironment.getApplication();
        manager = EapTestSetup.init(context, server);

        // Takes both the login and logout actions. Intents are appended in delivery order, which
        // the tests check by index.
        IntentFilter filter = new IntentFilter("com.baidu.eap.action.DID_LOGIN");
        filter.addAction("com.baidu.eap.action.DID_LOGOUT");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * shutdownNow interrupts any call still running on the worker before the server stops.
     */
    @After
    public void tearDown() {
        worker.shutdownNow();
        server.stop();
    }

    /** Network calls must not run on the main thread: run them on a worker, as the app does. */
    private <T> T offMain(Callable<T> call) throws Exception {
        try {
            // get blocks the test thread until the worker finishes, so calls stay sequential.
            return worker.submit(call).get();
        } catch (ExecutionException e) {
            // Rethrows the call's own exception, such as AuthException, so tests can catch it by
            // its type.
            throw (Exception) e.getCause();
        } finally {
            // Runs in finally, so the main looper is drained even when the call failed. This lets
            // tests assert that no broadcast came.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A null holder and null options mean a plain login with no remembered secret.
     */
    private boolean login(final String user, final String password, final String[] holder,
            final IEAPSessionManager.LoginOptions options) throws Exception {
        return offMain(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return manager.login(user, password, holder, options);
            }
        });
    }

    @Test
    public void loginStoresTheServersSessionAndBroadcastsIt() throws Exception {
        // The password holds a space, an ampersand and an at sign, which must be escaped in a
        // URL-encoded body, so success shows it reached the server intact.
        assertTrue(login("alice", "p@ss w&rd", null, null));

        Session session = manager.getSession();
        assertNotNull(session);
        assertEquals("alice", session.getAccount());
        assertEquals("alice", manager.getAccountName());
        assertTrue(server.hasSession(session.getEapToken()));
        // Pins the session id's length at 40 characters, read through the BaseSessionManager
        // implementation.
        assertEquals(40, ((BaseSessionManager) manager).getSessionId().length());
        assertEquals(1, broadcasts.size());
        assertEquals("com.baidu.eap.action.DID_LOGIN", broadcasts.get(0).getAction());
        assertEquals("alice", broadcasts.get(0).getStringExtra("account"));
    }

    @Test
    public void emptyPasswordIsRefusedAndNothingIsStored() throws Exception {
        try {
            login("alice", "", null, null);
            fail("an empty password must be refused");
        } catch (AuthException e) {
            // The refusal arrives as an AuthException with the server's bad-request code, and it
            // must not ask for a logout.
            assertEquals(AuthServerStandIn.CODE_BAD_REQUEST, e.getCode());
            assertFalse(e.shouldLogout());
        }
        assertNull(manager.getSession());
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void loginOnTheMainThreadIsRejected() throws Exception {
        try {
            // Called directly on the test thread, which Robolectric runs as the main thread.
            manager.login("alice", "secret", null, null);
            fail("login must not run on the main thread");
        } catch (IllegalThreadStateException expected) {
            // No recorded paths shows the thread check comes before any request is sent.
            assertTrue(server.getPaths().isEmpty());
        }
    }

    @Test
    public void clockSkewIsRetriedWithTheServerTime() throws Exception {
        // The server's clock is an hour (60 × 60 × 1000 = 3,600,000 ms) ahead. The login still
        // succeeds, but it takes two requests: the first one and a retry.
        server.setClockOffset(60 * 60 * 1000L);

        assertTrue(login("bob", "secret", null, null));
        assertEquals("bob", manager.getAccountName());
        assertEquals(2, server.getPaths().size());
    }

    @Test
    public void rememberMeGivesASecretMessageForTheNextLogin() throws Exception {
        IEAPSessionManager.LoginOptions options = new IEAPSessionManager.LoginOptions();
        options.rememberMe = true;
        // A one-element array the manager fills, as an out parameter, with the secret message for
        // the next login.
        final String[] holder = new String[1];
        assertTrue(login("carol", "secret", holder, options));
        assertNotNull(holder[0]);

        // The follow-up logins use default options, without rememberMe.
        final IEAPSessionManager.LoginOptions again = new IEAPSessionManager.LoginOptions();
        assertTrue(offMain(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return manager.loginBySecretMsg("carol", holder[0], again);
            }
        }));
        assertEquals("carol", manager.getAccountName());

        try {
            offMain(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return manager.loginBySecretMsg("carol", "not-the-secret", again);
                }
            });
            fail("a wrong secret message must be refused");
        } catch (AuthException e) {
            assertEquals(AuthServerStandIn.CODE_FORBIDDEN, e.getCode());
        }
        // A refused login is not a refused session: the remembered login stays.
        assertEquals("carol", manager.getAccountName());
    }

    @Test
    public void logoutClearsTheSessionAndTellsTheServer() throws Exception {
        assertTrue(login("dave", "secret", null, null));
        String eapToken = manager.getSession().getEapToken();
        // Drops the login broadcast, so only the logout's is counted below.
        broadcasts.clear();

        // logout is called on the main thread. Idling the looper afterwards delivers the logout
        // broadcast.
        manager.logout("user");
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(manager.getSession());
        assertNull(manager.getAccountName());
        assertEquals(1, broadcasts.size());
        assertEquals("com.baidu.eap.action.DID_LOGOUT", broadcasts.get(0).getAction());
        assertEquals("dave", broadcasts.get(0).getStringExtra("account"));
        // The server hears of the logout only later, so this polls up to 100 times, 50 ms apart
        // (about 5 seconds), before asserting the session is gone.
        for (int i = 0; i < 100 && server.hasSession(eapToken); i++) {
            Thread.sleep(50);
        }
        assertFalse(server.hasSession(eapToken));
    }

    @Test
    public void countryListIsParsedFromTheServer() throws Exception {
        List<CountryInfo> countries = offMain(new Callable<List<CountryInfo>>() {
            @Override
            public List<CountryInfo> call() throws Exception {
                return manager.getCountryInfoList();
            }
        });
        // The server's list has three entries. The first is checked field by field, and the third
        // only by its id, 2.
        assertEquals(3, countries.size());
        assertEquals(86, countries.get(0).countryCode);
        assertEquals("CN", countries.get(0).iso3166);
        assertEquals(2, countries.get(2).id);
    }

    @Test
    public void captchaIsFetchedForItsKey() throws Exception {
        CaptchaInfo captcha = offMain(new Callable<CaptchaInfo>() {
            @Override
            public CaptchaInfo call() throws Exception {
                return manager.getCaptcha("captcha-key");
            }
        });
        assertNotNull(captcha.vcodeKey);
        // The image URL must end with the returned key, which ties both fields to one captcha.
        assertTrue(captcha.imageUrl.endsWith("/captcha/" + captcha.vcodeKey + ".png"));
    }
}

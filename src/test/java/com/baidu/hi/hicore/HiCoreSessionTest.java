/*
 * Drives a native login session end to end under Robolectric. Each test builds an environment and
 * one session, registers a RecordingCallback, calls login or logout, and then blocks on the
 * callback's latches until the core reports the expected state. The callback turns every native
 * state and result into the app-side LocalLoginState and LocalLoginResult types and appends them,
 * so assertions read the last entry of each list. setUp must succeed in the order initEnv,
 * createSession, initSession. The last test checks only the numeric mapping between the app-side
 * and native state enums.
 */
package com.baidu.hi.hicore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.baidu.hi.push.hicore.local.LocalLoginResult;
import com.baidu.hi.push.hicore.local.LocalLoginState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HiCoreSessionTest {

    /**
     * Keeps what the core reports, converted the way the core service hands it to the app.
     */
    static class RecordingCallback extends ILoginCallback {
        /**
         * Thread-safe lists, so the test thread can read what the notify calls append while it
         * waits on the latches. Each notify adds one entry to both lists, so equal indices belong
         * to the same report.
         */
        final List<LocalLoginState> states = new CopyOnWriteArrayList<>();
        final List<LocalLoginResult> results = new CopyOnWriteArrayList<>();
        /**
         * Each latch starts at one and opens on the first report of its state; later reports of
         * the same state leave it at zero.
         */
        final CountDownLatch loggedIn = new CountDownLatch(1);
        final CountDownLatch unlogin = new CountDownLatch(1);

        @Override
        public void notify(LoginState_T state, long logid, LoginResult_T result) {
            record(state, result);
        }

        @Override
        public void notify(LoginState_T state, long logid) {
            // This overload carries no result, so record stores an empty LocalLoginResult to keep
            // results the same length as states.
            record(state, null);
        }

        private void record(LoginState_T state, LoginResult_T result) {
            states.add(new LocalLoginState(state));
            results.add(result != null ? new LocalLoginResult(result) : new LocalLoginResult());
            // Only LS_LOGGEDIN and LS_UNLOGIN release a latch; any other state is recorded without
            // waking the test.
            if (state == LoginState_T.LS_LOGGEDIN) {
                loggedIn.countDown();
            } else if (state == LoginState_T.LS_UNLOGIN) {
                unlogin.countDown();
            }
        }
    }

    private HiCoreEnv env;
    private HiCoreSession session;

    @Before
    public void setUp() {
        env = new HiCoreEnv();
        // An empty config string must still initialise the environment, and the session is created
        // from an empty JSON object.
        assertTrue(env.initEnv(""));
        session = env.createSession("{}");
        assertNotNull(session);
        assertTrue(session.initSession());
    }

    @After
    public void tearDown() {
        // Teardown runs in reverse of setup: the session is deinitialised, then destroyed by the
        // environment, and the environment goes last.
        session.deinitSession();
        env.destroySession(session);
        env.deinitEnv();
    }

    /**
     * Builds a manual login (auto_login false) for the given account. The uss is derived from the
     * uid, so uid 1001 gives "uss-1001", which the first test expects back; the cache ip and port
     * are what it expects in loginOptInfo.
     */
    private static LoginInfo_T loginInfo(String account, String uid) {
        LoginInfo_T info = new LoginInfo_T();
        info.setAccount(account);
        info.setAuto_login(false);
        LoginInfoExtension_T ext = new LoginInfoExtension_T();
        ext.setUid(uid);
        ext.setHiuss("uss-" + uid);
        ext.setCache_ip("127.0.0.1");
        ext.setCache_port(1863);
        info.setExt(ext);
        return info;
    }

    @Test
    public void loginReportsTheLoggedInStateWithTheAccountsResult() throws Exception {
        RecordingCallback callback = new RecordingCallback();
        // The same callback is both the session's state callback and the per-login callback passed
        // below.
        session.set_state_callback(callback);

        assertTrue(session.login(loginInfo("alice", "1001"), callback));
        // Waits at most five seconds; a false return means the core never reported LS_LOGGEDIN in
        // that time.
        assertTrue(callback.loggedIn.await(5, TimeUnit.SECONDS));

        // The last entry is read because intermediate states may have been recorded before the
        // logged-in one.
        LocalLoginState last = callback.states.get(callback.states.size() - 1);
        assertEquals(LocalLoginState.state_enum.LS_LOGGEDIN, last.getStateEnum());
        LocalLoginResult result = callback.results.get(callback.results.size() - 1);
        // The uid given at login comes back as imid.
        assertEquals("1001", result.imid);
        assertEquals("alice", result.account);
        assertEquals("uss-1001", result.hiuss);
        // The cache address comes back for the next login.
        assertNotNull(result.loginOptInfo);
        assertEquals("127.0.0.1", result.loginOptInfo.first);
        assertEquals(Integer.valueOf(1863), result.loginOptInfo.second);
        assertNull(result.kickout);
        assertEquals(0, result.detail.status);
    }

    @Test
    public void loggingOutReportsUnloginAndASecondLoginIsRefusedWhileLoggedIn() throws Exception {
        RecordingCallback callback = new RecordingCallback();
        session.set_state_callback(callback);
        assertTrue(session.login(loginInfo("bob", "1002"), callback));
        assertTrue(callback.loggedIn.await(5, TimeUnit.SECONDS));

        // While logged in, a second login for the same account returns false.
        assertFalse(session.login(loginInfo("bob", "1002"), callback));
        assertTrue(session.logout());
        // A true return from logout is not enough; the test waits for the core's LS_UNLOGIN
        // report.
        assertTrue(callback.unlogin.await(5, TimeUnit.SECONDS));
        LocalLoginState last = callback.states.get(callback.states.size() - 1);
        assertEquals(LocalLoginState.state_enum.LS_UNLOGIN, last.getStateEnum());
    }

    @Test
    public void statesMapToTheNativeValuesTheAppDispatches() {
        // NetManager reports a lost core service as state 4, which the app reads as offline.
        assertEquals(LocalLoginState.state_enum.LS_OFFLINE, new LocalLoginState(4).getStateEnum());
        assertEquals(LoginState_T.LS_OFFLINE, LoginState_T.swigToEnum(4));
        // Each app-side state's ordinal must be the native value of the same name, so the two
        // enums convert either way by number.
        for (LocalLoginState.state_enum e : LocalLoginState.state_enum.values()) {
            assertEquals(e.name(), LoginState_T.swigToEnum(e.ordinal()).toString());
        }
        // An out-of-range value such as 99 maps to no app-side state instead of throwing.
        assertNull(new LocalLoginState(99).getStateEnum());
    }
}

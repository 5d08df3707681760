/*
 * Creates the core service with Robolectric, takes its binder from onBind, and drives sign-in, the
 * user-database key request and logout through CoreService2. Each test registers recording
 * callbacks before acting, then waits on latches, because the events arrive asynchronously. Login
 * state reaches the callbacks as LocalLoginState values, and the key arrives as messages with
 * errid 1000020. The tests cover a full sign-in with key exchange, a repeated autoLogin with
 * unchanged info, and delivery that continues when callbacks throw DeadObjectException. Each test
 * ends with logout and destroy.
 */
package com.baidu.hi.push.hicore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import com.baidu.hi.hicore.session;
import com.baidu.hi.push.hicore.ipc.CoreCallback;
import com.baidu.hi.push.hicore.ipc.CoreService2;
import com.baidu.hi.push.hicore.local.LocalLoginInfo;
import com.baidu.hi.push.hicore.local.LocalLoginResult;
import com.baidu.hi.push.hicore.local.LocalLoginState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {

    /**
     * Records what the core reports: every login state in order, the code and result of the
     * logged-in state, and both key parts. Its latches let the test thread wait for each event.
     */
    static class RecordingCallback extends CoreCallback.CoreCallbackStub {
        /**
         * CopyOnWriteArrayList and the volatile fields let the test thread read what the callback
         * calls wrote, whichever thread those calls ran on.
         */
        final List<LocalLoginState.state_enum> states = new CopyOnWriteArrayList<>();
        volatile LocalLoginResult loggedInResult;
        volatile long loggedInCode;
        /**
         * Index 0 holds keyB and index 1 holds keyC, following keyType.
         */
        final byte[][] keys = new byte[2][];
        /**
         * Counts down on each key message; two are expected, one per type.
         */
        final CountDownLatch keysArrived = new CountDownLatch(2);
        final CountDownLatch loggedIn = new CountDownLatch(1);
        final CountDownLatch loggedOut = new CountDownLatch(1);

        @Override
        public void onPacketReceived(byte[] data, int destType, long logId) {
        }

        @Override
        public void onMessageReceived(long errid, int keyType, byte[] data, int len) throws RemoteException {
            // 1000020 hands over the user database key: type 1 keyC, type 0 keyB.
            if (errid == 1000020L && (keyType == 0 || keyType == 1)) {
                // Only the first len bytes of data belong to the key.
                keys[keyType] = Arrays.copyOf(data, len);
                keysArrived.countDown();
            }
        }

        @Override
        public void onLoginStateChanged(LocalLoginState state, long err, LocalLoginResult result)
                throws RemoteException {
            states.add(state.getStateEnum());
            if (state.getStateEnum() == LocalLoginState.state_enum.LS_LOGGEDIN) {
                loggedInResult = result;
                loggedInCode = err;
                loggedIn.countDown();
            } else if (state.getStateEnum() == LocalLoginState.state_enum.LS_UNLOGIN) {
                loggedOut.countDown();
            }
        }
    }

    /**
     * Fixed login details. The uid 2001 comes back as the logged-in result's imid and is also the
     * uid passed to keyQuery.
     */
    private static LocalLoginInfo loginInfo() {
        LocalLoginInfo info = new LocalLoginInfo();
        info.account = "carol";
        info.autoLogin = true;
        info.uid = "2001";
        info.bdussLogin = "bduss-2001";
        info.stoken = "stoken-2001";
        info.hiuss = "uss-2001";
        info.cacheIp = "127.0.0.1";
        info.cachePort = 1863;
        return info;
    }

    /**
     * What the app sends for the user database key when it has none (QueryUserCommand with
     * keyOnly, as ProtocolCommand.buildRequest writes it).
     */
    private static String keyQuery(String uid) {
        String body = "<query fields=\"key\" />";
        // content-length is body.length(), which equals the byte count because the body is ASCII.
        // The headers end with "\n\r\n" before the body.
        return "user 1.14 R 7\nmethod:query\ncontent-length:" + body.length() + "\ncontent-type:text\nuid:" + uid
                + "\n\r\n" + body;
    }

    @Test
    public void aBoundAppSignsInThroughTheCoreAndGetsItsUserDatabaseKey() throws Exception {
        ServiceController<CoreService> controller = Robolectric.buildService(CoreService.class).create();
        IBinder binder = controller.get().onBind(new Intent());
        CoreService2 core = CoreService2.CoreServiceStub.asInterface(binder);
        assertNotNull(core);
        RecordingCallback callback = new RecordingCallback();
        // Registered before autoLogin, so the first state, LS_LOGGING, is recorded.
        core.registerCallback(callback);

        core.autoLogin(loginInfo());

        assertTrue(callback.loggedIn.await(5, TimeUnit.SECONDS));
        assertEquals(LocalLoginState.state_enum.LS_LOGGING, callback.states.get(0));
        // 200 is the code that NetManager and LoginLogic take for a successful login.
        assertEquals(200L, callback.loggedInCode);
        assertEquals("2001", callback.loggedInResult.imid);
        assertEquals("carol", callback.loggedInResult.account);
        // The core service keeps the state for apps that bind later.
        assertEquals(LocalLoginState.state_enum.LS_LOGGEDIN,
                LoginStateHolder.getInstance().getLoginState().getStateEnum());

        // Asked for the key, the core hands over keyC and keyB; keyC, kept by the app, gives keyB
        // back (CipherDbLogic's path when the user signs in again).
        assertTrue(core.sendPacket(keyQuery("2001"), 0, 0, 0));
        assertTrue(callback.keysArrived.await(5, TimeUnit.SECONDS));
        String keyB = new String(callback.keys[0], StandardCharsets.UTF_8);
        // keyB must be at least 16 characters long.
        assertTrue(keyB.length() >= 16);
        byte[] restored = new byte[1000];
        // decryptUserKey writes the decrypted key into the 1000-byte buffer and returns its length
        // n; the decrypted text must equal keyB.
        int n = session.decryptUserKey(callback.keys[1], callback.keys[1].length, restored);
        assertEquals(keyB, new String(restored, 0, n, StandardCharsets.UTF_8));

        // Logout must reach the callback as LS_UNLOGIN before the service is destroyed.
        core.logout();
        assertTrue(callback.loggedOut.await(5, TimeUnit.SECONDS));
        controller.destroy();
    }

    @Test
    public void aRepeatedAutoLoginWithTheSameInfoIsAnsweredFromTheStoredState() throws Exception {
        ServiceController<CoreService> controller = Robolectric.buildService(CoreService.class).create();
        CoreService2 core = CoreService2.CoreServiceStub.asInterface(controller.get().onBind(new Intent()));
        RecordingCallback first = new RecordingCallback();
        core.registerCallback(first);
        core.autoLogin(loginInfo());
        assertTrue(first.loggedIn.await(5, TimeUnit.SECONDS));

        // Same info while logged in: no new login, the stored state is broadcast again.
        RecordingCallback second = new RecordingCallback();
        // Registered after the first login, so anything it hears comes from the second autoLogin.
        core.registerCallback(second);
        core.autoLogin(loginInfo());
        assertTrue(second.loggedIn.await(5, TimeUnit.SECONDS));
        // A single LS_LOGGEDIN state, with no LS_LOGGING before it, shows that no new sign-in ran.
        assertTrue(second.states.size() == 1);
        assertEquals(LocalLoginState.state_enum.LS_LOGGEDIN, second.states.get(0));
        assertEquals("2001", second.loggedInResult.imid);
        core.logout();
        // Logout still reaches the first callback, which was registered before the repeat.
        assertTrue(first.loggedOut.await(5, TimeUnit.SECONDS));
        controller.destroy();
    }

    @Test
    public void aCallbackWhoseClientDiedDoesNotKeepTheLoginStateFromTheOthers() throws Exception {
        ServiceController<CoreService> controller = Robolectric.buildService(CoreService.class).create();
        CoreService2 core = CoreService2.CoreServiceStub.asInterface(controller.get().onBind(new Intent()));
        final CountDownLatch anyLoggedIn = new CountDownLatch(1);
        final CountDownLatch allLoggedOut = new CountDownLatch(2);
        final CountDownLatch allGotTheKey = new CountDownLatch(2);
        // Two clients whose process died: each hears the state or event, then its call fails.
        for (int i = 0; i < 2; i++) {
            // Each subclass counts the event, then throws DeadObjectException as a call into a
            // dead client process would. Both latches open only if the core reaches both
            // callbacks, so a failing client must not stop delivery to the next.
            core.registerCallback(new RecordingCallback() {
                @Override
                public void onMessageReceived(long errid, int keyType, byte[] data, int len) throws RemoteException {
                    // Only keyType 1 (keyC) is counted, so each client adds one.
                    if (errid == 1000020L && keyType == 1) {
                        allGotTheKey.countDown();
                    }
                    throw new DeadObjectException();
                }

                @Override
                public void onLoginStateChanged(LocalLoginState state, long err, LocalLoginResult result)
                        throws RemoteException {
                    if (state.getStateEnum() == LocalLoginState.state_enum.LS_LOGGEDIN) {
                        anyLoggedIn.countDown();
                    } else if (state.getStateEnum() == LocalLoginState.state_enum.LS_UNLOGIN) {
                        allLoggedOut.countDown();
                    }
                    throw new DeadObjectException();
                }
            });
        }
        core.autoLogin(loginInfo());
        assertTrue(anyLoggedIn.await(5, TimeUnit.SECONDS));
        assertTrue(core.sendPacket(keyQuery("2001"), 0, 0, 0));
        // The results are stored rather than asserted at once, so logout and destroy still run
        // when a wait times out; the asserts follow afterwards.
        boolean bothGotTheKey = allGotTheKey.await(5, TimeUnit.SECONDS);
        core.logout();
        boolean bothHeardIt = allLoggedOut.await(5, TimeUnit.SECONDS);
        controller.destroy();
        assertTrue(bothGotTheKey);
        assertTrue(bothHeardIt);
    }
}

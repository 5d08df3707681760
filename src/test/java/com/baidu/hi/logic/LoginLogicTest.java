package com.baidu.hi.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.UsersDbUtil;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.push.hicore.LoginStateHolder;
import com.baidu.hi.push.hicore.local.LocalLoginResult;
import com.baidu.hi.push.hicore.local.LocalLoginState;
import com.baidu.hi.utils.UIEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Exercises LoginLogic against a running core started by CoreHost, and checks what screens learn
 * through UIEvent. A Handler on the main looper is registered as a screen in setUp and removed in
 * tearDown. It copies each delivered Message into events, a copy-on-write list that the
 * CoreHost.runUntil waits can read while messages are still arriving. The tests cover a full login
 * through the core, logout, onLoginStateChanged fed directly with a state, code and result, and
 * how needLogin depends on the current user's id, token and isLogin flag.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginLogicTest {

    /** What LoginLogic tells the screens through UIEvent. */
    private final List<Message> events = new CopyOnWriteArrayList<>();
    private final Handler screen = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message.obtain(msg) keeps a copy because the looper recycles the original after
            // handleMessage returns, and keeping msg itself would let its fields change underneath
            // the test.
            events.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() throws Exception {
        CoreHost.start();
        UIEvent.getInstance().registerHandler(screen);
    }

    @After
    public void tearDown() {
        UIEvent.getInstance().unregisterHandler(screen);
    }

    /**
     * Scans every event received so far and returns true if any has the given what, whatever its
     * order or count.
     */
    private boolean sent(int what) {
        for (Message msg : events) {
            if (msg.what == what) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aLoginThroughTheCoreGetsReadyOnceTheUserDatabaseKeyIsThere() throws Exception {
        UserAccount account = CoreHost.signIn("carol@example.com");

        // The login finishes asynchronously, so runUntil waits until the screens have received
        // event 4100 before any state is checked.
        assertTrue(CoreHost.runUntil(() -> sent(4100)));
        assertFalse(LoginLogic.getInstance().isLoggingIn());
        assertEquals(HiApplication.AppStatus.LOGIN_READLY, HiApplication.getAppStatus2());
        assertTrue(NetManager.getInstance().isConnected());
        assertTrue(account.imid > 0);
        assertFalse(TextUtils.isEmpty(account.getBduss()));
        // The core handed over the key of the user's database; its half kept here opens it next time.
        assertFalse(TextUtils.isEmpty(PreferenceUtil.getGlobalStringOrDefault("DBKC" + account.imid, null)));
        UserAccount saved = UsersDbUtil.getInstance().getUserByImid(String.valueOf(account.imid));
        assertEquals("carol@example.com", saved.account);
        // A finished login leaves the stored account row with isLogin 1; the logout test expects 2
        // after logging out.
        assertEquals(1, saved.isLogin);
        assertEquals(account.imid, AccountUtil.getInstance().getImid());
        // needLogin(true) also checks the login flag, so false here shows the user is fully marked
        // as logged in.
        assertFalse(LoginLogic.getInstance().needLogin(true));
    }

    @Test
    public void loggingOutEndsTheCoreSessionAndTheLogin() throws Exception {
        UserAccount account = CoreHost.signIn("dave@example.com");

        LoginLogic.getInstance().logout();

        // The core ends the session. (The app's own copy of the connection state may miss it:
        // logging out restarts the thread pools that hand the core's reports on.)
        assertTrue(CoreHost.runUntil(() -> LoginStateHolder.getInstance().getLoginState().getStateEnum()
                == LocalLoginState.state_enum.LS_UNLOGIN));
        assertFalse(LoginLogic.getInstance().isLoginFinished());
        // After logout the stored row's isLogin reads 2, which is distinct from the 1 seen after a
        // login.
        assertEquals(2, UsersDbUtil.getInstance().getUserByImid(String.valueOf(account.imid)).isLogin);
    }

    @Test
    public void theCoresLoginStatesDecideWhatTheAppShows() throws Exception {
        LoginLogic logic = LoginLogic.getInstance();

        // Logged in with a code other than 200: not a login, nothing becomes ready.
        logic.onLoginStateChanged(new LocalLoginState(LocalLoginState.state_enum.LS_LOGGEDIN.ordinal()), 500,
                new LocalLoginResult());
        // A LOGGEDIN state with code 500 does not count as a login: isLoginFinished stays false
        // and needLogin(false) still holds.
        assertFalse(logic.isLoginFinished());
        assertTrue(logic.needLogin(false));

        // Refused: the screens get the server's code and hint, the app shows the login failed.
        LocalLoginResult refused = new LocalLoginResult();
        refused.hintFail = "wrong password";
        logic.onLoginStateChanged(new LocalLoginState(LocalLoginState.state_enum.LS_UNLOGIN.ordinal()), 405, refused);
        assertEquals(HiApplication.AppStatus.LOGINFAILD, HiApplication.getAppStatus2());
        assertTrue(CoreHost.runUntil(() -> sent(4097)));
        // The failure message carries the server code in arg1 and the hint text in obj.
        Message failed = events.get(events.size() - 1);
        assertEquals(4097, failed.what);
        assertEquals(405, failed.arg1);
        assertEquals("wrong password", failed.obj);

        // The connection is gone: offline.
        logic.onLoginStateChanged(new LocalLoginState(LocalLoginState.state_enum.LS_OFFLINE.ordinal()), 0, null);
        assertEquals(HiApplication.AppStatus.OFFLINE, HiApplication.getAppStatus2());
        // Going offline must not send event 4100, and none of the earlier steps in this test sent
        // it either.
        assertFalse(sent(4100));
    }

    @Test
    public void aUserNeedsToLogInUntilAnAccountWithIdAndTokenIsMarkedLoggedIn() {
        LoginLogic logic = LoginLogic.getInstance();
        // With no current user set yet, a login is needed.
        assertTrue(logic.needLogin(false));

        UserAccount user = new UserAccount(3003L);
        AccountUtil.getInstance().setNowUser(user);
        // An account with an id but no token still needs a login.
        assertTrue(logic.needLogin(false));

        user.setBduss("token-3003");
        assertFalse(logic.needLogin(false));
        // With a token, needLogin(false) is satisfied, but needLogin(true) also requires isLogin
        // to be 1.
        assertTrue(logic.needLogin(true));
        user.isLogin = 1;
        assertFalse(logic.needLogin(true));
    }
}

package com.baidu.hi.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.MsgRequestCommand2;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.UsersDbUtil;
import com.baidu.hi.db.FileLogic;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.CoreHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class NetManagerTest {

    @Before
    public void bindableCore() throws Exception {
        FileLogic.clearAllCache();
        // Grants the phone state (the device id is part of the database key), makes the core
        // service bindable and lets go of an earlier test's core connection and login.
        CoreHost.start();
    }

    @After
    public void unbind() {
        NetManager.getInstance().logout();
        NetManager.getInstance().unbindCoreService();
    }

    /**
     * A saved account signs in as soon as the core service is bound; the login sends the key query
     * command, and the key the core answers with is kept for the user's database.
     */
    @Test
    public void aBoundCoreSignsTheSavedAccountInAndAnswersTheKeyQuery() throws Exception {
        UserAccount account = new UserAccount("carol", "bduss-3301", "stoken-3301");
        account.setUid("3301");
        AccountUtil.getInstance().setNowUser(account);
        assertFalse(NetManager.getInstance().isConnected());

        NetManager.getInstance().bindCoreService();

        assertTrue(CoreHost.await(() -> NetManager.getInstance().isConnected(), 5));
        assertTrue(CoreHost.await(() -> AccountUtil.getInstance().getImid() == 3301L, 5));
        assertTrue(CoreHost.await(() -> !TextUtils.isEmpty(PreferenceUtil.getGlobalStringOrDefault("DBKC3301", null)), 5));
        assertTrue(CoreHost.await(() -> {
            UserAccount stored = UsersDbUtil.getInstance().getNowLoginUser();
            return stored != null && stored.imid == 3301L;
        }, 5));
    }

    /**
     * A message whose ack the core delivers before the sender starts waiting for it (a fast
     * answer) is done at once, not after the 10 s send timeout.
     */
    @Test
    public void anAckThatComesBeforeTheWaitEndsTheSendAtOnce() throws Exception {
        final RetryControl[] control = new RetryControl[1];
        control[0] = new RetryControl(new SendHost() {
            @Override
            public int sendCommand(ProtocolCommand command) {
                control[0].notifySuccess(7, 200, 1L, 1L, 200);
                return 7;
            }

            @Override
            public void onLoginRequired() {
            }

            @Override
            public void logDebug(String message) {
            }

            @Override
            public void logError(String s, Exception e) {
            }
        });
        final AtomicBoolean sent = new AtomicBoolean();
        ChatInformation message = new ChatInformation();
        message.setMsgType(1);
        message.setChatId(6201L);
        control[0].enqueue(new MsgRequestCommand2("6101", message), new RetryControl.SendCallback() {
            @Override
            public void onSuccess(ProtocolCommand command, int statusCode, long sbasemsgExt, long ack_time, int ack_code) {
                sent.set(true);
            }

            @Override
            public void onFailure(ProtocolCommand command, int statusCode, String errorMsg, String errorDetail) {
            }
        });
        assertTrue(CoreHost.await(sent::get, 5));
    }
}

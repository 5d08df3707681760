package com.baidu.hi.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.utils.HostMappedService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The bind status comes over HTTP from the address the settings name (this machine); a local
 * service stands in for it through the app's host mapping.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceBindLogicTest {

    private HostMappedService server;
    private volatile String bindStatus;

    @Before
    public void setUp() throws Exception {
        server = new HostMappedService(path -> bindStatus);

        UserAccount account = new UserAccount("bind_user", "bduss-3301", "stoken");
        account.buildPassportCookie();
        account.deviceBindFlag = 1;
        AccountUtil.getInstance().setNowUser(account);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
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

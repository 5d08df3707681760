package com.baidu.hi.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.CommonDatabaseHelper;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.UsersDbUtil;
import com.baidu.hi.db.FileLogic;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.push.hicore.CoreService;
import com.baidu.hi.services.LogReporterService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NetManagerTest {

    private ServiceController<CoreService> core;

    @Before
    public void bindableCore() {
        FileLogic.clearAllCache();
        CommonDatabaseHelper.clearAllDBCache();
        Application app = RuntimeEnvironment.getApplication();
        // The device id is part of the database key.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        core = Robolectric.buildService(CoreService.class).create();
        ComponentName coreName = new ComponentName(app, CoreService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, CoreService.class), coreName,
                core.get().onBind(new Intent()));
        // The log reporter's process isn't there under test: its binding fails, so its reports stay queued.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, LogReporterService.class));
    }

    @After
    public void unbind() {
        NetManager.getInstance().logout();
        NetManager.getInstance().unbindCoreService();
        core.destroy();
    }

    private static boolean await(Condition condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    private interface Condition {
        boolean holds();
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

        assertTrue(await(new Condition() {
            @Override
            public boolean holds() {
                return NetManager.getInstance().isConnected();
            }
        }));
        assertTrue(await(new Condition() {
            @Override
            public boolean holds() {
                return AccountUtil.getInstance().getImid() == 3301L;
            }
        }));
        assertTrue(await(new Condition() {
            @Override
            public boolean holds() {
                return !TextUtils.isEmpty(PreferenceUtil.getGlobalStringOrDefault("DBKC3301", null));
            }
        }));
        assertTrue(await(new Condition() {
            @Override
            public boolean holds() {
                UserAccount stored = UsersDbUtil.getInstance().getNowLoginUser();
                return stored != null && stored.imid == 3301L;
            }
        }));
    }
}

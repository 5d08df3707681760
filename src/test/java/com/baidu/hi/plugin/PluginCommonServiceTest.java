/*
 * Starts the real PluginCommonService with Robolectric, binds it by its action as a client would,
 * and reads the signed-in account through the proxy. bind first takes the service's own binder,
 * then registers a forwarding binder with the shadow application so bindService delivers it. It
 * then idles the main looper so the connection callback runs and fills the field.
 */
package com.baidu.hi.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.UserAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's plugin data service answers the cast plugin's client over the one binder interface
 * both sides use, reached across processes (every call parcelled).
 */
@RunWith(RobolectricTestRunner.class)
public class PluginCommonServiceTest {

    /**
     * Set by onServiceConnected during bind, and null until the main looper runs the connection.
     */
    private IPluginCommonService bound;

    /** Binds the data service by its action, as the cast plugin does, to the real service's binder. */
    private IPluginCommonService bind(Application app) {
        Intent intent = new Intent("com.baidu.hi.action.pluginCommon.DATAGET").setPackage(app.getPackageName());
        // The service's own binder, from onBind on an instance that Robolectric creates.
        final IBinder local = Robolectric.buildService(PluginCommonService.class, intent).create().get().onBind(intent);
        // Forwarding through a plain Binder makes asInterface return the proxy, so calls are
        // parcelled as they would be across processes.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
        // Tells the shadow application which component and binder to hand back when bindService is
        // called with this intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, PluginCommonService.class), remote);
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound = IPluginCommonService.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Robolectric posts onServiceConnected to the main looper, so without this idle bind would
        // return null.
        shadowOf(Looper.getMainLooper()).idle();
        return bound;
    }

    /** The plugin reads the signed-in account, no helper and empty agent parameters. */
    @Test
    public void answersThePluginWithTheSignedInAccount() throws RemoteException {
        Application app = RuntimeEnvironment.getApplication();
        IPluginCommonService service = bind(app);
        assertNotNull(service);
        // The service is expected to report this account's first constructor argument as
        // getBaiduId.
        AccountUtil.getInstance().setNowUser(new UserAccount("someone", "bduss", "stoken"));
        HiApplication.setAppStatus(HiApplication.AppStatus.LOGIN_READLY);

        assertEquals("someone", service.getBaiduId());
        // With no helper set, the test expects 0 here, and a parameter object whose agent id is 0
        // rather than a null object.
        assertEquals(0L, service.getItHelp());
        PluginParam param = service.getParm();
        assertNotNull(param);
        assertEquals(0L, param.getAgentId());
    }
}

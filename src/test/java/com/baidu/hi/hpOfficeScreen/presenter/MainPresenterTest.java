/*
 * Tests how MainPresenter reads from the host's plugin data service. serve registers a fake
 * service with Robolectric so that binding for the DATAGET action yields a plain Binder.
 * bindAndWait creates a presenter, binds, and runs the main looper for two seconds so the
 * connection and reads can finish. Because the Binder forwards raw transactions to an
 * IPluginCommonService.Stub, every call and its PluginParam pass through a Parcel. Results land in
 * a RecordingView flag and in the static PluginResultReporter.agentId, which setUp resets to zero.
 */
package com.baidu.hi.hpOfficeScreen.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.baidu.hi.hpOfficeScreen.result.PluginResultReporter;
import com.baidu.hi.plugin.IPluginCommonService;
import com.baidu.hi.plugin.PluginParam;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The wireless-screen plugin binds the host's plugin data service and reads the help id and the
 * agent parameters from it, across the binder (parcelled, as between two processes).
 */
@RunWith(RobolectricTestRunner.class)
public class MainPresenterTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // agentId is static, so a value written by one test would otherwise carry into the next.
        PluginResultReporter.agentId = 0;
    }

    /**
     * Only onHelpAvailable is recorded; the other view calls do nothing here.
     */
    private static class RecordingView implements ScreenView {
        boolean helpShown;

        @Override
        public void setRecording(boolean isRecoding) {
        }

        @Override
        public void updateTime(String text) {
        }

        @Override
        public String getServiceIp() {
            return null;
        }

        @Override
        public void onHelpAvailable() {
            helpShown = true;
        }
    }

    /** Serves the given values through IPluginCommonService, reached only through transact. */
    private void serve(final long itHelp, final PluginParam param) {
        final IPluginCommonService.Stub stub = new IPluginCommonService.Stub() {
            @Override
            public String getBaiduId() {
                return "someone";
            }

            @Override
            public long getItHelp() {
                return itHelp;
            }

            @Override
            public PluginParam getParm() {
                return param;
            }
        };
        // A bare Binder that forwards to the stub has no local interface attached, so a client
        // must call through transact and every argument and result is marshalled through Parcels.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
        // The intent must match what the presenter binds with, both action and package, for
        // Robolectric to hand back this binder.
        Intent intent = new Intent("com.baidu.hi.action.pluginCommon.DATAGET").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app.getPackageName(), "com.baidu.hi.plugin.PluginCommonService"), remote);
    }

    private RecordingView bindAndWait() {
        RecordingView view = new RecordingView();
        MainPresenter presenter = new MainPresenter(app, view);
        presenter.bindPluginService();
        // idleFor advances the main looper's clock by two seconds, running the connection callback
        // and any posts due within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return view;
    }

    @Test
    public void readsHelpIdAndAgentFromTheHostServiceOnceBound() {
        PluginParam param = new PluginParam();
        param.setAgentId(4242L);
        param.setName("desk");
        // Help id 7 is nonzero, and the test expects the view to be told help is available.
        serve(7L, param);

        RecordingView view = bindAndWait();

        assertTrue(view.helpShown);
        // The served param's agent id, 4242, is copied into the static reporter field.
        assertEquals(4242L, PluginResultReporter.agentId);
    }

    @Test
    public void noHelperAndNoParameterLeaveViewAndAgentAlone() {
        // A preset of 5 shows whether the presenter overwrites agentId when the param is null.
        PluginResultReporter.agentId = 5L;
        // A help id of 0 and a null param: the view must stay untouched and agentId must keep 5.
        serve(0L, null);

        RecordingView view = bindAndWait();

        assertFalse(view.helpShown);
        assertEquals(5L, PluginResultReporter.agentId);
    }
}

/*
 * Exercises MainPresenter's start and stop of a cast. setUp creates the plugin application as the
 * container would, serves the host's real PluginCommonService through a forwarding Binder so calls
 * cross Parcels, and starts a local HTTP server that answers every path with 200, pointing
 * CommonUtil.reachabilityUrl at it for the intranet check. Tests set the signed-in user and app
 * status through static singletons, drive the presenter, then either poll for a toast or idle the
 * main looper before checking the view's recording flag. tearDown stops the server.
 */
package com.baidu.hi.hpOfficeScreen.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.hpOfficeScreen.local.R;
import com.baidu.hi.hpOfficeScreen.WirelessScreenApplication;
import com.baidu.hi.hpOfficeScreen.auth.CommonUtil;
import com.baidu.hi.hpOfficeScreen.service.ScreenService;
import com.baidu.hi.hpOfficeScreen.util.RecordingTimer;
import com.baidu.hi.plugin.PluginCommonService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starting and stopping a cast from the cast screen's presenter: the account comes from the host's
 * data service, the intranet check from this machine, then the cast SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenShareTest {

    private Application app;
    private HttpServer intranet;

    /**
     * setRecording keeps the last value, so a test reads whether recording was last turned on or
     * off; getServiceIp returns a fixed value.
     */
    private static class RecordingView implements ScreenView {
        boolean recording;

        @Override
        public void setRecording(boolean isRecoding) {
            recording = isRecoding;
        }

        @Override
        public void updateTime(String text) {
        }

        @Override
        public String getServiceIp() {
            return "123456";
        }

        @Override
        public void onHelpAvailable() {
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the plugin's application, made the way the plugin container makes it
        WirelessScreenApplication plugin = new WirelessScreenApplication();
        plugin.setApplicationProxy(app);
        plugin.setTargetPackageName("com.baidu.hi.hpOfficeScreen");
        plugin.onCreate();
        // the host's data service, reached across processes
        Intent intent = new Intent("com.baidu.hi.action.pluginCommon.DATAGET").setPackage(app.getPackageName());
        // The real service is created and bound once; its binder is captured and every transaction
        // is forwarded to it, so data is parcelled as between two processes.
        final IBinder local = Robolectric.buildService(PluginCommonService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, PluginCommonService.class), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                        return local.transact(code, data, reply, flags);
                    }
                });
        // Port 0 lets the system pick a free port, read back below to build the URL.
        intranet = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        intranet.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // A length of -1 sends the headers with no body; only the 200 status answers the
                // check.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        intranet.start();
        // A static field, so every presenter in the process sends its reachability check to this
        // server.
        CommonUtil.reachabilityUrl = "http://127.0.0.1:" + intranet.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        intranet.stop(0);
    }

    /**
     * Polls up to 200 times at 50 ms, about ten seconds, idling the main looper each round so work
     * posted from background threads reaches the UI. It returns as soon as any toast has text, and
     * also returns without failing when time runs out.
     */
    private void waitForToast() throws InterruptedException {
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A signed-in user starts the cast; with the SDK key unverified the cast SDK refuses, and the
     * user is told why with its code.
     */
    @Test
    public void startCastingReachesTheCastSdkAndShowsItsRefusal() throws Exception {
        AccountUtil.getInstance().setNowUser(new UserAccount("someone", "bduss", "stoken"));
        // LOGIN_READLY is the status that lets the start get past the online check and reach the
        // SDK.
        HiApplication.setAppStatus(HiApplication.AppStatus.LOGIN_READLY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingView view = new RecordingView();
        MainPresenter presenter = new MainPresenter(activity, view);
        presenter.bindPluginService();
        // Idle once so the service connection is delivered before the cast starts.
        shadowOf(Looper.getMainLooper()).idle();

        presenter.startScreenShare();
        waitForToast();

        // The toast is the SDK message string followed by the error code in parentheses, here
        // "(error:4000)".
        assertEquals(app.getString(R.string.plugin_sdk) + "(error:4000)", ShadowToast.getTextOfLatestToast());
        // A refused start never turns recording on.
        assertFalse(view.recording);
        presenter.onDestroy();
    }

    /** The SDK's "prepared" starts the recording; stopping the cast ends it. */
    @Test
    public void castingRecordsUntilStopped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingView view = new RecordingView();
        MainPresenter presenter = new MainPresenter(activity, view);
        presenter.bindPluginService();

        // Called directly, skipping startScreenShare, so no account, status or intranet check is
        // involved.
        presenter.onConnecting();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.recording);
        assertTrue(presenter.isRecording());
        boolean serviceStarted = false;
        // Drains every started service, since others may have been started too; any one naming
        // ScreenService passes.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            serviceStarted |= started.getComponent() != null
                    && ScreenService.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue(serviceStarted);

        presenter.stopScreenShare();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view.recording);
        // RecordingTimer is a singleton, so its stop is checked directly as well as through the
        // view.
        assertFalse(RecordingTimer.getInstance().isRunning());
        presenter.onDestroy();
    }

    /** A user signed in but offline is told so, and no intranet check or cast starts. */
    @Test
    public void anOfflineUserIsToldAndNothingStarts() throws Exception {
        AccountUtil.getInstance().setNowUser(new UserAccount("someone", "bduss", "stoken"));
        // The user is set, so only the CONNECTING status can cause the refusal.
        HiApplication.setAppStatus(HiApplication.AppStatus.CONNECTING);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MainPresenter presenter = new MainPresenter(activity, new RecordingView());
        presenter.bindPluginService();
        shadowOf(Looper.getMainLooper()).idle();

        presenter.startScreenShare();
        waitForToast();

        assertEquals(app.getString(R.string.plugin_not_online), ShadowToast.getTextOfLatestToast());
        presenter.onDestroy();
    }
}

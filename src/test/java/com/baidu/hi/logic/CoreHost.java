package com.baidu.hi.logic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.OwnServiceBinding;
import com.baidu.hi.activities.ProcessManager;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.CommonDatabaseHelper;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.push.hicore.CoreService;
import com.baidu.hi.push.hicore.LoginStateHolder;
import com.baidu.hi.services.LogReporterService;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.permission.PermissionGroups;
import com.baidu.megapp.pm.MAPackageManager;
import com.baidu.searchbox.aps.center.net.manager.PluginNetManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test set-up: what the system does for the app in this one-process host. The storage and
 * phone-state permissions are allowed; binding the core service (which runs in the app's process)
 * hands over its binder, while LogReporterService, which runs in a process of its own (":tools"),
 * can't be bound here. The screens that earlier tests in this JVM left open are closed. What an
 * earlier test left in the app's singletons (the core connection, a message still resent until its
 * ack comes, whose retry thread ends, the core's last login and its
 * state, the notification thread, the work still running in the thread pools, the login and app
 * status, the connection status shown, whose last run may still wait for its end on that test's
 * main looper, the conversation list's adapter, which that test's list still shows, the current
 * user, open databases, the plugin package and plugin list managers) belonged to that test's
 * application and is let go.
 */
public final class CoreHost {

    private CoreHost() {
    }

    /**
     * Ends the retry thread of an earlier test's RetryControl: still resending, it would give its
     * message up minutes later into a later test's user. Its host is swapped for one that ends
     * the thread at its next call (each attempt, wait and give-up first calls it), its wait for an
     * ack is cut short, and its looper quits for when it is idle.
     */
    private static void endRetryThread(Object control) throws Exception {
        Field host = control.getClass().getDeclaredField("host");
        host.setAccessible(true);
        host.set(control, Proxy.newProxyInstance(host.getType().getClassLoader(),
                new Class<?>[] {host.getType()}, (proxy, method, args) -> {
                    throw new ThreadDeath();
                }));
        Looper looper = ((Handler) ReflectionHelpers.getField(control, "handler")).getLooper();
        Thread.UncaughtExceptionHandler crashes = looper.getThread().getUncaughtExceptionHandler();
        looper.getThread().setUncaughtExceptionHandler((thread, e) -> {
            if (!(e instanceof ThreadDeath)) {
                crashes.uncaughtException(thread, e);
            }
        });
        looper.quit();
        Object ackLock = ReflectionHelpers.getField(control, "ackLock");
        while (looper.getThread().isAlive()) {
            synchronized (ackLock) {
                ackLock.notifyAll();
            }
            looper.getThread().join(50);
        }
    }

    public static Application start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // until its core is set up, the sends of earlier tests' screens bind none (OwnServiceBinding):
        // connected, each would sign in the user that it found (the earlier test's) after the set-up
        OwnServiceBinding.starting = app;
        // a new process has no screens: those that earlier tests left open (still hearing the
        // app's events and running their loads on its threads) are closed
        Instrumentation system = ShadowInstrumentation.getInstrumentation();
        for (BaseBridgeActivity earlier : BaseBridgeActivity.activities) {
            try {
                system.callActivityOnPause(earlier);
                system.callActivityOnStop(earlier);
                system.callActivityOnDestroy(earlier);
            } catch (RuntimeException e) {
                // its receivers were registered with an earlier test's application: let go
                BaseBridgeActivity.removeActivity(earlier);
            }
        }
        // first, as earlier tests' threads still report to it: a bind that connected would have
        // ProcessManager resend its queue forever, as no such service runs here; that queue is let go
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, LogReporterService.class));
        Field reports = ProcessManager.class.getDeclaredField("pendingMessages");
        reports.setAccessible(true);
        ((List<?>) reports.get(ProcessManager.getInstance(LogReporterService.class))).clear();
        shadowOf(app).grantPermissions(PermissionGroups.storagePermissions);
        shadowOf(app).grantPermissions(PermissionGroups.phoneStatePermissions);
        connectWifi(app);
        NetManager.getInstance().unbindCoreService();
        endEarlierWork();
        // a new process has no message in flight: what an earlier test left waiting for its ack
        // (the retry thread blocks on one at a time) is let go, and its thread ends
        Field retry = NetManager.class.getDeclaredField("retryControl");
        retry.setAccessible(true);
        Object earlierRetry = retry.get(NetManager.getInstance());
        retry.set(NetManager.getInstance(), null);
        if (earlierRetry != null) {
            endRetryThread(earlierRetry);
        }
        LoginLogic.getInstance().resetLoginState();
        // the earlier test's core was logged in: with the same login, the new core (whose session
        // never logged in) would take that for its own and only report it again
        Field coreLogin = LoginStateHolder.class.getDeclaredField("instance");
        coreLogin.setAccessible(true);
        coreLogin.set(null, null);
        HiApplication.setAppStatus(HiApplication.AppStatus.OFFLINE);
        Field cached = AccountUtil.class.getDeclaredField("instance");
        cached.setAccessible(true);
        cached.set(null, null);
        Field status = ConversationStatusUpdateLogic.class.getDeclaredField("instance");
        status.setAccessible(true);
        status.set(null, null);
        ConversationLogic.getInstance().releaseAdapter();
        // a new process has a notification thread of its own: the earlier one, with what an
        // earlier test's messages still had waiting on it (built 500 ms late, they would meet this
        // test's set-up, and a crash there would end the thread for every later test), ends here
        Field notifier = NotificationLogic.class.getDeclaredField("contactLogic");
        notifier.setAccessible(true);
        Field notifyThread = ChatNotifier.class.getDeclaredField("notifyHandler");
        notifyThread.setAccessible(true);
        ((Handler) notifyThread.get(notifier.get(NotificationLogic.getInstance()))).getLooper().quit();
        notifier.set(NotificationLogic.getInstance(), new ChatNotifier());
        CommonDatabaseHelper.clearAllDBCache();
        Field packages = MAPackageManager.class.getDeclaredField("sInstance");
        packages.setAccessible(true);
        synchronized (MAPackageManager.class) {
            // taken for this app at once: earlier apps' plugin-list threads ask for it with theirs
            packages.set(null, null);
            MAPackageManager.getInstance(app);
        }
        Field pluginList = PluginNetManager.class.getDeclaredField("sInstance");
        pluginList.setAccessible(true);
        synchronized (PluginNetManager.class) {
            pluginList.set(null, null);
            PluginNetManager.getInstance(app);
        }

        CoreService core = Robolectric.buildService(CoreService.class).create().get();
        Intent bind = new Intent(app, CoreService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, CoreService.class), core.onBind(bind));
        OwnServiceBinding.starting = null;
        return app;
    }

    /**
     * Has the system report a connected Wi-Fi network with its type name, as a device does
     * (Robolectric's default network info has none).
     */
    public static void connectWifi(Application app) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(wifi);
    }

    /**
     * Lets go of the work that an earlier test's app left in the app's thread pools (a login still
     * running on would answer to this test's core and open its databases): with the core unbound,
     * the pools are restarted, as the app does when its user logs out, and what still runs in the
     * earlier pools is let finish.
     */
    public static void endEarlierWork() {
        List<ExecutorService> earlier = new ArrayList<>();
        for (Field pool : ThreadPoolManager.class.getDeclaredFields()) {
            if (ExecutorService.class.isAssignableFrom(pool.getType())) {
                try {
                    pool.setAccessible(true);
                    earlier.add((ExecutorService) pool.get(ThreadPoolManager.getInstance()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        ThreadPoolManager.getInstance().restart();
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        try {
            for (ExecutorService pool : earlier) {
                pool.awaitTermination(Math.max(0, end - System.nanoTime()), TimeUnit.NANOSECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Signs the account in with a password through LoginLogic, as the account form does, and
     * waits for the login to be ready.
     */
    public static UserAccount signIn(String name) throws Exception {
        UserAccount account = new UserAccount(name, "secret12", true);
        account.account = name;
        LoginLogic.getInstance().login(account, 15, false);
        if (!runUntil(() -> LoginLogic.getInstance().isLoginFinished())) {
            throw new AssertionError("the login of " + name + " did not get ready");
        }
        return account;
    }

    /**
     * True once no run of the connection status (the main title) is under way.
     */
    public static boolean connectionStatusSettled() {
        return !ConversationStatusUpdateLogic.getInstance().updating.get();
    }

    /**
     * Runs the main looper while the app's threads work, until done holds (true) or about ten
     * seconds have passed (false), on the looper's clock and for the app's threads alike.
     */
    public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Runs what is due on the main looper, without moving its clock on, while the app's threads
     * work, until done holds (true) or the given seconds have passed (false).
     */
    public static boolean await(BooleanSupplier done, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }
}

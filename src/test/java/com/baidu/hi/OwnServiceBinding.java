package com.baidu.hi;

import android.app.ActivityManager;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part (robolectric.properties names it): on a device, binding one of the app's own
 * services creates that service and hands its onBind binder to the connection, and the service is
 * then listed as running. Robolectric does neither on its own, so here the first bind of an own
 * service of the main process creates it, unless a test set a binder for it or declared it
 * unbindable; a service of another process can't run in this one-process host and is refused. A
 * bind made before the test's application exists, or on a thread that ran before this host was
 * made for the test (but the main thread), or while CoreHost starts the test's app, is an earlier
 * test's app's and is refused too.
 * Unbinding calls no onServiceDisconnected, as on a device (only a service's process dying does).
 */
@Implements(Instrumentation.class)
public class OwnServiceBinding extends ShadowInstrumentation {

    /**
     * The application that CoreHost is starting as a new process: what binds meanwhile is an earlier
     * test's app's work (its screens still hear events and send), whose process is gone.
     */
    public static volatile Object starting;

    /** The threads that ran before this test's host was made: earlier tests' apps', and the main one. */
    private final Set<Thread> earlier = Collections.newSetFromMap(new WeakHashMap<>());

    public OwnServiceBinding() {
        earlier.addAll(Thread.getAllStackTraces().keySet());
        // Robolectric's default: CoreHost.start's unbind of an earlier test's core had NetManager
        // report the core offline to the new test's login, on a pool thread while that test ran
        setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @Override
    protected boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        return bind(intent, () -> super.bindService(intent, serviceConnection, flags));
    }

    @Override
    protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection serviceConnection) {
        return bind(intent, () -> super.bindService(intent, flags, executor, serviceConnection));
    }

    private boolean bind(Intent intent, BooleanSupplier robolectricBind) {
        if (RuntimeEnvironment.application == null || starting == RuntimeEnvironment.application
                || Looper.myLooper() != Looper.getMainLooper() && earlier.contains(Thread.currentThread())) {
            // an earlier test's app bound (its threads run on while the next test is set up and
            // runs): that process is gone, and binds nothing here
            return false;
        }
        if (Looper.myLooper() != Looper.getMainLooper() && isOwn(intent.getComponent())) {
            // a service is created on the main thread: the bind goes there, as the system's does
            new Handler(Looper.getMainLooper()).post(() -> {
                if (starting == RuntimeEnvironment.application) {
                    return;
                }
                createOwnService(intent);
                robolectricBind.getAsBoolean();
            });
            return true;
        }
        createOwnService(intent);
        return robolectricBind.getAsBoolean();
    }

    private static boolean isOwn(ComponentName component) {
        Context app = RuntimeEnvironment.getApplication();
        return app != null && component != null && app.getPackageName().equals(component.getPackageName());
    }

    @SuppressWarnings("unchecked")
    private void createOwnService(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        if (!isOwn(component) || unbindable().contains(component)
                || getServiceConnectionDataWrapper(intent) != defaultServiceConnectionData) {
            return;
        }
        try {
            // this host is one process: a service of another process can't be bound here
            String process = app.getPackageManager().getServiceInfo(component, 0).processName;
            String main = app.getApplicationInfo().processName;
            if (process != null && !process.equals(main == null ? app.getPackageName() : main)) {
                shadowOf((android.app.Application) app).declareComponentUnbindable(component);
                return;
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return;
        }
        Class<? extends Service> serviceClass;
        try {
            serviceClass = (Class<? extends Service>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return;
        }
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(component, service.onBind(intent));
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>(am.getRunningServices(Integer.MAX_VALUE));
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = component;
        running.add(info);
        shadowOf(am).setServices(running);
    }

    @SuppressWarnings("unchecked")
    private List<ComponentName> unbindable() {
        try {
            java.lang.reflect.Method method = ShadowInstrumentation.class.getDeclaredMethod("getUnbindableComponents");
            method.setAccessible(true);
            return (List<ComponentName>) method.invoke(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

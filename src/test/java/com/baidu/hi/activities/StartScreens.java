package com.baidu.hi.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.CommonDatabaseHelper;
import com.baidu.hi.db.FileLogic;
import com.baidu.hi.db.MsgDbHelper;
import com.baidu.hi.db.UserDbHelper;
import com.baidu.hi.eapp.logic.AdLogic;
import com.baidu.hi.utils.permission.PermissionGroups;
import com.baidu.hi.utils.permission.PermissionRequester;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Test set-up for the start screens: a fresh process (no user, database helper or permission request
 * left by an earlier test in this JVM), with or without its storage and phone-state permissions
 * allowed, and the wait for the next screen,
 * which the start screens decide on worker threads and open from the main looper.
 */
final class StartScreens {

    private StartScreens() {
    }

    static Application freshProcessWithPermissions() throws Exception {
        Application app = freshProcess();
        allowStartPermissions(app);
        return app;
    }

    static void allowStartPermissions(Application app) {
        shadowOf(app).grantPermissions(PermissionGroups.storagePermissions);
        shadowOf(app).grantPermissions(PermissionGroups.phoneStatePermissions);
    }

    static Application freshProcess() throws Exception {
        endProcess();
        return RuntimeEnvironment.getApplication();
    }

    /**
     * What a process keeps dies with it: no permission request left waiting for its answer, no
     * database helper, cached user or splash ad of this test's application for the next test.
     */
    static void endProcess() throws Exception {
        set(PermissionRequester.class, "requesting", new AtomicBoolean(false));
        set(PermissionRequester.class, "pendingRequests", new LinkedList<>());
        set(PermissionRequester.class, "dialogRef", null);
        FileLogic.clearAllCache();
        UserDbHelper.clearCache();
        MsgDbHelper.clearCache();
        CommonDatabaseHelper.clearAllDBCache();
        set(AccountUtil.class, "instance", null);
        set(AdLogic.class, "instance", null);
    }

    private static void set(Class<?> type, String staticField, Object value) throws Exception {
        Field field = type.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The next activity started, or null when none is started within 30 seconds: the worker
     * thread that decides it runs on the machine's clock, which a loaded machine gives it late.
     */
    static Intent nextStartedActivity(Application app) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                // the system's permission dialog is not a screen of the app
                if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    return next;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }
}

package com.baidu.hi;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * The host's part: on a device each start of the app is a new process, here every test starts
 * HiApplication again in one JVM. The JVM-wide default uncaught-exception handler is what a new
 * process starts with (none), so HiApplication's CrashHandler captures that and not itself.
 */
public class ProcessPerTestListener extends RunListener {

    @Override
    public void testStarted(Description description) {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}

package com.baidu.hi;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * The host's part: on a device each start of the app is a new process, here every test starts
 * HiApplication again in one JVM. A new process starts with the runtime's own default
 * uncaught-exception handler, which HiApplication's CrashHandler captures and hands a crash on to;
 * here that handler reports the crash with its stack trace. The process it would end may be an
 * earlier test's, whose threads live on in this JVM, so it leaves the current test's screens open.
 */
public class ProcessPerTestListener extends RunListener {

    private static final Thread.UncaughtExceptionHandler RUNTIME = (thread, crash) -> {
        System.err.println("FATAL EXCEPTION: " + thread.getName());
        crash.printStackTrace();
    };

    @Override
    public void testStarted(Description description) {
        // the threads that earlier tests left running belong to their processes: a crash there
        // is reported and never reaches this test's app (whose CrashHandler would stop its calls)
        for (Thread earlier : Thread.getAllStackTraces().keySet()) {
            if (earlier.getUncaughtExceptionHandler() == earlier.getThreadGroup()) {
                earlier.setUncaughtExceptionHandler(RUNTIME);
            }
        }
        Thread.setDefaultUncaughtExceptionHandler(RUNTIME);
    }
}

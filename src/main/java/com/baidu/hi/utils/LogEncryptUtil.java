/*
 * Exposes a native string method from the logencrypt library through one lazily created, shared
 * instance.
 */
package com.baidu.hi.utils;

public class LogEncryptUtil {
    static {
        // Runs once at class initialization, so a missing library fails there, before any instance
        // exists.
        System.loadLibrary("logencrypt");
    }

    public native String getLogEncryptString(String src);

    private static volatile LogEncryptUtil instance = null;

    public static LogEncryptUtil getInstance() {
        // Double-checked locking; the volatile field makes the new instance visible to other
        // threads.
        if (instance == null) {
            synchronized (LogEncryptUtil.class) {
                if (instance == null) {
                    instance = new LogEncryptUtil();
                }
            }
        }
        return instance;
    }

    private LogEncryptUtil() {

    }
}

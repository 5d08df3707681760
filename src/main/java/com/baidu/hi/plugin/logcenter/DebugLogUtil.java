/*
 * Static info and error entry points, with or without a throwable, that the log center calls with
 * its own diagnostic messages; getTag formats a tag from the current thread's name.
 */
package com.baidu.hi.plugin.logcenter;

public class DebugLogUtil {
    
    public static void i(String content) {
    }
    
    public static void i(String content, Throwable cause) {
    }
    
    public static void e(String content) {
    }
    
    public static void e(String content, Throwable cause) {
    }
    
    private static String getTag() {
        return "LOGCENTER [" + Thread.currentThread().getName() + "]";
    }
}

/*
 * Writes Android log lines tagged with the calling class and method, found by walking the current
 * stack. Messages go through MessageFormat only when arguments are given. Debug output can be
 * switched off through the public debugEnabled flag.
 */
package com.baidu.eap.lib.util;

import android.util.Log;

import java.text.MessageFormat;

public class Logger {
    /**
     * Public and changeable, on by default; it affects debug only, not info.
     */
    public static boolean debugEnabled = true;

    public static void info(String msg, Object... args) {
        Log.i(getCallerTag(), format(msg, args));
    }

    public static void debug(String msg, Object... args) {
        if (debugEnabled) {
            Log.d(getCallerTag(), format(msg, args));
        }
    }

    private static String format(String msg, Object... args) {
        // With no arguments the message is logged as written, so braces or apostrophes in it are
        // not read as MessageFormat syntax.
        if (args == null || args.length <= 0) {
            return msg;
        }
        return MessageFormat.format(msg, args);
    }

    /**
     * Returns the first stack frame after Logger's own frames, as "SimpleClassName.method()".
     * Returns an empty string when no such frame exists.
     */
    private static String getCallerTag() {
        StackTraceElement[] callStack = Thread.currentThread().getStackTrace();
        boolean callerFoundFlag = false;
        // Frames run from innermost outward. Frames before Logger's own, such as
        // Thread.getStackTrace, are passed over, Logger's frames set the flag, and the next frame
        // is the caller. For example, [Thread.getStackTrace, Logger.getCallerTag, Logger.info,
        // SessionManager.start] gives "SessionManager.start()".
        for (StackTraceElement e : callStack) {
            // 假定调用处是在Logger.info()或Logger.debug()，再往上一层的栈即为目标调用处
            if (e.getClassName().equals(Logger.class.getName())) {
                callerFoundFlag = true;
                continue;
            }
            if (callerFoundFlag) {
                String className = e.getClassName();
                // For a class name with no dot, lastIndexOf gives -1, so start is 0 and the whole
                // name is kept. Nested names such as Outer$Inner keep the $ part.
                int start = className.lastIndexOf('.') + 1;
                if (start >= 0 && start < className.length()) {
                    className = className.substring(start);
                }
                return className + '.' + e.getMethodName() + "()";
            }
        }
        return "";
    }
}

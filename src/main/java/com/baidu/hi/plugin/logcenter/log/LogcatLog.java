/*
 * Prints ILog calls to Android logcat through android.util.Log. Each public level method checks a
 * cached boolean flag and then hands off to printLog. printLog drops output when the console
 * switch is off or the tag is empty, splits long messages into 2800-character chunks with
 * largeStringToList, and picks the matching Log call. The flags compare the stored level against
 * the thresholds 2, 4, 8 and 16, and setLogLevel recomputes them whenever the level changes.
 */
package com.baidu.hi.plugin.logcenter.log;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * LogcatLog is an 'ILog' implementation that prints to logcat.
 */

public final class LogcatLog implements ILog {

    /**
     * Starts at Log.VERBOSE (2), the lowest threshold, so every flag below begins true.
     */
    private int LOGCAT_LOG_LEVEL = Log.VERBOSE;//view all logs
    private boolean consoleLogOpen = true;

    @Deprecated
    private boolean needFormat = false;
    /**
     * Field initializers run in declaration order, so these see the default level set above. Later
     * changes must go through setLogLevel to keep the flags in step.
     */
    private boolean DEBUG = LOGCAT_LOG_LEVEL <= 2;
    private boolean INFO = LOGCAT_LOG_LEVEL <= 4;
    private boolean WARN = LOGCAT_LOG_LEVEL <= 8;
    private boolean ERROR = LOGCAT_LOG_LEVEL <= 16;

    public LogcatLog(boolean needFormat) {
        this.needFormat = needFormat;
    }

    @Override
    public void v(final String tag, final String msg) { v(tag, msg, null); }

    @Override
    public void v(final String tag, final String msg, final Throwable throwable) { if(DEBUG) { printLog('v', tag, msg, throwable); } }

    @Override
    public void d(final String tag, final String msg) {
        d(tag, msg, null);
    }

    @Override
    public void d(final String tag, final String msg, final Throwable throwable) {
        if(DEBUG) {
            printLog('d', tag, msg, throwable);
        }
    }

    @Override
    public void i(final String tag, final String msg) {
        i(tag, msg, null);
    }

    @Override
    public void i(final String tag, final String msg, final Throwable throwable) {
        if(INFO) {
            printLog('i', tag, msg, throwable);
        }
    }

    @Override
    public void w(final String tag, final String msg) {
        w(tag, msg, null);
    }

    @Override
    public void w(final String tag, final String msg, final Throwable throwable) {
        if(WARN) {
            printLog('w', tag, msg, throwable);
        }
    }

    @Override
    public void e(final String tag, final String msg) {
        e(tag, msg, null);
    }

    @Override
    public void e(final String tag, final String msg, final Throwable throwable) {
        if(ERROR) {
            printLog('e', tag, msg, throwable);
        }
    }

    @Override
    public void wtf(final String tag, final String msg) {
        wtf(tag, msg, null);
    }

    @Override
    public void wtf(final String tag, final String msg, final Throwable throwable) {
        // wtf shares the ERROR flag and reaches Log.wtf through the 'f' code.
        if(ERROR) {
            printLog('f', tag, msg, throwable);
        }
    }


    @Override
    public String getStackTraceString(final Throwable throwable) {
        // Any exception from the platform call is swallowed, and an empty string is returned
        // instead.
        String stack = "";
        try{
            stack = Log.getStackTraceString(throwable);
        } catch (Exception ignore) {
        }
        return stack;
    }

    /**
     * Recomputes all four flags. For example, level 8 turns DEBUG and INFO off and leaves WARN and
     * ERROR on, so only w, e and wtf print; any level above 16 silences all of them.
     */
    public void setLogLevel(int level){
        LOGCAT_LOG_LEVEL = level;
        DEBUG = LOGCAT_LOG_LEVEL <= 2;
        INFO = LOGCAT_LOG_LEVEL <= 4;
        WARN = LOGCAT_LOG_LEVEL <= 8;
        ERROR = LOGCAT_LOG_LEVEL <= 16;
    }

    public int getLogLevel(){
        return LOGCAT_LOG_LEVEL;
    }

    /**
     * Turning this off mutes every level in printLog, whatever the flags say.
     */
    public void setConsoleLogOpen(boolean isOpen){
        consoleLogOpen = isOpen;
    }

    // Messages longer than 2800 characters are printed in chunks.
    private void printLog(final char level, @NonNull final String tag, @Nullable final String msg, @Nullable final Throwable throwable) {
        if (!consoleLogOpen) {
            return;
        }
        // An empty or null tag drops the message without calling Log.
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        // A null message is printed as the text NULL.
        String logContent = msg == null ? "NULL" : msg;
        if (logContent.length() > 2800) {
            // Each chunk is at most 2800 characters, so the recursive call prints it directly. The
            // throwable is passed with every chunk, so its stack trace repeats once per chunk.
            List<String> textList = largeStringToList(logContent);
            for (String str : textList) {
                printLog(level, tag, str, throwable);
            }
            return;
        }
        switch (level){
            case 'v':
                if(throwable!=null) {
                    Log.v(tag, logContent, throwable);
                } else {
                    Log.v(tag, logContent);
                }
                break;
            case 'd':
                if(throwable!=null) {
                    Log.d(tag, logContent, throwable);
                } else {
                    Log.d(tag, logContent);
                }
                break;
            case 'i':
                if(throwable!=null) {
                    Log.i(tag, logContent, throwable);
                } else {
                    Log.i(tag, logContent);
                }
                break;
            case 'w':
                if(throwable!=null) {
                    Log.w(tag, logContent, throwable);
                } else {
                    Log.w(tag, logContent);
                }
                break;
            case 'e':
                if(throwable!=null) {
                    Log.e(tag, logContent, throwable);
                } else {
                    Log.e(tag, logContent);
                }
                break;
            case 'f':
                if(throwable!=null) {
                    Log.wtf(tag, logContent, throwable);
                } else {
                    Log.wtf(tag, logContent);
                }
                break;
            // An unknown level code prints nothing.
            default:
                break;
        }
    }

    /**
     * Splits the input into full 2800-character pieces plus the remainder, so a 6000-character
     * string gives pieces of 2800, 2800 and 400. Strings shorter than 2800 come back as a
     * one-element list.
     */
    public static List<String> largeStringToList(String inputString) {
        int subLength = 2800;
        List<String> list = new ArrayList<String>();
        int sublen = inputString.length() / subLength;
        if (sublen > 0) {
            int index = 0;
            for (int i = 0; i < sublen; i++) {
                list.add(inputString.substring(index, index + subLength));
                index += subLength;
            }
            list.add(inputString.substring(index, inputString.length()));
        } else {
            list.add(inputString);
        }
        return list;

    }

}

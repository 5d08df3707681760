/*
 * Routes FileLog output into a native logging library that is loaded in the static block. init
 * opens the native appender once, write forwards each line through logWrite2, and close flushes
 * and marks the log closed. The shared initialized flag ties these together, so a write before any
 * init, or after close, first reopens the appender through init. Levels are translated in two
 * ways: letter types from callers go through LogTypeMapping, and the FileLog level (2, 4, 8, 16)
 * goes through getMappingTypeByLevel to the native 0 to 6 scale.
 */
package com.baidu.hi.plugin.logcenter.log;

import android.os.Environment;

import com.baidu.hi.plugin.logcenter.DebugLogUtil;

import java.io.File;
import java.util.HashMap;

public class HiLog extends FileLog {

    /**
     * Appender modes passed to appenderOpen and setAppenderMode; init always opens the appender in
     * the async mode.
     */
    public static final int AppenderModeAsync = 0;
    public static final int AppenderModeSync = 1;

    public HiLog(String suffixType, String filePath, boolean isInit) {
        super(suffixType, filePath, isInit);
    }

    public HiLog(String suffixType, String filePath, int fileLogLevel, boolean isInit) {
        super(suffixType, filePath, fileLogLevel, isInit);
    }

    public HiLog(String suffixType, String filePath, LogConstant.UPLOAD_TYPE uploadType, int fileLogLevel, boolean isInit) {
        super(suffixType, filePath, uploadType, fileLogLevel, isInit);
    }

    @Override
    public synchronized void close(){
        // Flushes with sync set to false and leaves the native appender open; clearing the flag
        // makes the next write or init call appenderOpen again.
        appenderFlush(false);
        initialized.set(false);
    }

    @Override
    protected void write(String type, String tag, String message, Throwable throwable){
        // Lazy open: a write on a log that was never initialized, or was closed, runs init first.
        if (!initialized.get()){
            init();
        }
        // The thread name travels in the funcname slot, filename is empty, and line, tid and
        // maintid are zero. Any stack trace text is appended straight after the message.
        logWrite2(getMappingTypeByString(type), tag, "", Thread.currentThread().getName(), 0,
                android.os.Process.myPid(), 0, 0, message + getStackTraceString(throwable));
    }
    @Override
    public synchronized void init(){
        // The flag is checked again under the method's lock, so a second caller waiting on the
        // lock does not open the appender twice.
        if (!initialized.get()){
            String type = getSuffixType();
            // The name prefix is the text between the first and last dot of the suffix type, so
            // "a.main.log" gives "main". With one dot or none, the whole suffix type is used
            // unchanged.
            int start = type.indexOf('.');
            if (start >= 0){
                int end = type.lastIndexOf('.');
                if (end != start)
                    type = type.substring(start + 1, end);
            }
            // Uses a fixed app data path when no context is available; otherwise it uses a logs
            // folder under the context's files directory.
            String cacheDir = "/data/data/com.baidu.hi/logs";
            if (null != getContext())
                cacheDir = new File(getContext().getFilesDir(), "logs").getAbsolutePath();
            // getFilePath is treated as relative to the external storage root.
            File logFilepath = new File(Environment.getExternalStorageDirectory().getPath(), getFilePath());
            // The native level comes from the current file log level, so a level set before init
            // is honored.
            appenderOpen(getMappingTypeByLevel(), AppenderModeAsync, cacheDir, logFilepath.getPath(), type, PUBLIC_KEY);
            DebugLogUtil.i("cacheDir=" + cacheDir + ", " + "logFilepath=" + logFilepath.getPath());
            initialized.set(true);
        }
    }

    @Override
    public void setFileLogLevel(int logLevel){
        // The stored FileLog level is updated first because getMappingTypeByLevel reads it back;
        // the mapped value is then pushed to the native side.
        super.setFileLogLevel(logLevel);
        setLogLevel(getMappingTypeByLevel());
    }

    public int getMappingTypeByString(String type){
        // Unknown or null type strings fall back to warning: "E" gives 4, "X" gives 3.
        Integer integer = LogTypeMapping.get(type);
        if (null != integer)
            return integer;
        return LEVEL_WARNING;
    }

    // Maps the file log level to the native xlog level.
    public int getMappingTypeByLevel(){
        // File levels 2, 4, 8 and 16 become 1 to 4; any other value, such as 1 or 32, stays at
        // verbose (0).
        int ret = LEVEL_VERBOSE;
        switch (super.getFileLogLevel()) {
            case 2:
                ret = LEVEL_DEBUG;
                break;
            case 4:
                ret = LEVEL_INFO;
                break;
            case 8:
                ret = LEVEL_WARNING;
                break;
            case 16:
                ret = LEVEL_ERROR;
                break;
        }
        return ret;
    }


    /**
     * Native level scale, rising in severity from 0 to 6; the type map and the level switch
     * produce only 0 through 4.
     */
    private static final int LEVEL_VERBOSE = 0;
    private static final int LEVEL_DEBUG = 1;
    private static final int LEVEL_INFO = 2;
    private static final int LEVEL_WARNING = 3;
    private static final int LEVEL_ERROR = 4;
    private static final int LEVEL_FATAL = 5;
    private static final int LEVEL_NONE = 6;

    /**
     * Passed unchanged to appenderOpen as its pubkey argument.
     */
    private static final String PUBLIC_KEY = "a8f02c4d868c16c4cb76f0d613568831230c4dbf292a8732fad2de84ff0935f76dcb5ec2336916ce5906277dccb176950c621d601ec61f007ee69b611838b322";

    /**
     * Filled once by the static block with the keys V, D, I, W and E, and read by
     * getMappingTypeByString.
     */
    private static final HashMap<String, Integer> LogTypeMapping = new HashMap<String, Integer>();

    static {
        // Runs when the class is initialized, so both libraries are loaded before any native
        // method below can be called. A missing library raises UnsatisfiedLinkError and leaves the
        // class unusable.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("marsxlog");

        LogTypeMapping.put("V", LEVEL_VERBOSE);
        LogTypeMapping.put("D", LEVEL_DEBUG);
        LogTypeMapping.put("I", LEVEL_INFO);
        LogTypeMapping.put("W", LEVEL_WARNING);
        LogTypeMapping.put("E", LEVEL_ERROR);
    }

    public static native void appenderOpen(int level, int mode, String cacheDir, String logFilePath, String nameprefix, String pubkey);

    public native void appenderClose();

    public native void appenderFlush(boolean sync);

    public static native void setLogLevel(int level);

    public native int getLogLevel();

    public static native void setAppenderMode(int mode);

    public static native void logWrite(XLoggerInfo logInfo, String log);

    /**
     * Flat-argument form used by write; logWrite takes the same fields bundled in XLoggerInfo.
     */
    public static native void logWrite2(int level, String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log);

    public static native void setConsoleLogOpen(boolean isOpen);

    public static native void setErrLogOpen(boolean isOpen);

    /**
     * Plain field holder for logWrite that mirrors logWrite2's arguments, apart from the message.
     */
    static class XLoggerInfo {
        public int level;
        public String tag;
        public String filename;
        public String funcname;
        public int line;
        public long pid;
        public long tid;
        public long maintid;
    }

}

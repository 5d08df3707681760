/*
 * Appends log lines to a file under external storage, and the file is opened only when needed:
 * write calls init while not initialized, and init takes the timestamp name (the current time if
 * open never set one), creates the directory and opens the file for appending. open(dateTime)
 * closes the writer so the next write goes to the newly named file; clear deletes the other files
 * with this suffix and remove closes and deletes all of them. The instance lock guards writer and
 * dateTime across these calls, while log checks the level outside the lock.
 */
package com.baidu.hi.plugin.logcenter.log;

import android.content.Context;
import android.os.Environment;

import com.baidu.hi.plugin.logcenter.DebugLogUtil;
import com.baidu.hi.plugin.logcenter.utils.DateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 文件日志：写到外部存储下 filePath 目录里的 "&lt;时间戳&gt;&lt;suffixType&gt;" 文件，时间戳是
 * {@link #open(String)} 给的秒数（10 位），每条一行。级别低于文件日志级别（2 debug、4 info、
 * 8 warn、16 error）的日志不写。
 * Written by the utilities part (LogUtil → HiLogCenter → LogCenter needs it) with only the members
 * the files call; the owner of com.baidu.hi.plugin fills it.
 */
public class FileLog implements ILog {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * True only while writer is open; close resets it so the next write runs init again.
     */
    protected final AtomicBoolean initialized = new AtomicBoolean(false);

    private final String filePath;
    private final String suffixType;
    private final boolean needFormat;
    /**
     * The setters may change these from any thread without the lock; log reads fileLogLevel
     * unlocked.
     */
    private volatile int fileLogLevel;
    private volatile LogConstant.UPLOAD_TYPE uploadType;
    private volatile Context context;
    private volatile String dateTime;
    /**
     * Guarded by this; null before init, after close, or when opening failed.
     */
    private Writer writer;

    public FileLog(String filePath, String suffixType, boolean needFormat) {
        // The default level 16 lets only e, wtf and unknown type letters through.
        this(filePath, suffixType, LogConstant.UPLOAD_TYPE.NORMAL, 16, needFormat);
    }

    public FileLog(String filePath, String suffixType, int fileLogLevel, boolean needFormat) {
        this(filePath, suffixType, LogConstant.UPLOAD_TYPE.NORMAL, fileLogLevel, needFormat);
    }

    public FileLog(String filePath, String suffixType, LogConstant.UPLOAD_TYPE uploadType, int fileLogLevel,
                   boolean needFormat) {
        this.filePath = filePath;
        this.suffixType = suffixType;
        this.uploadType = uploadType;
        this.fileLogLevel = fileLogLevel;
        this.needFormat = needFormat;
    }

    /**
     * 日志目录，外部存储下的相对路径（以 "/" 开头）
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * 文件名后缀，如 ".crash.txt"
     */
    public String getSuffixType() {
        return suffixType;
    }

    /**
     * 当前日志文件名；还没打开过时为 null
     */
    public String getFileName() {
        return dateTime == null ? null : dateTime + suffixType;
    }

    public LogConstant.UPLOAD_TYPE getUploadType() {
        return uploadType;
    }

    public void setUploadType(LogConstant.UPLOAD_TYPE uploadType) {
        this.uploadType = uploadType;
    }

    public int getFileLogLevel() {
        return fileLogLevel;
    }

    public void setFileLogLevel(int fileLogLevel) {
        this.fileLogLevel = fileLogLevel;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private File directory() {
        // A null filePath makes the storage root itself the log directory.
        return new File(Environment.getExternalStorageDirectory().getPath(), filePath == null ? "" : filePath);
    }

    /**
     * 换到时间戳为 dateTime 的新文件（下次写时打开）
     */
    public synchronized void open(String dateTime) {
        // Without closing first, the open writer would keep appending to the old file.
        close();
        this.dateTime = dateTime;
    }

    /**
     * 打开当前文件（追加写）；没有时间戳时用当前时间
     */
    public synchronized void init() {
        if (initialized.get()) {
            return;
        }
        // close does not reset dateTime, so an init after close reopens the same file, and append
        // mode keeps its earlier lines.
        if (dateTime == null) {
            dateTime = DateUtil.getNowDateTime();
        }
        File dir = directory();
        // On failure initialized stays false, so every later write retries init and logs this
        // message again.
        if (!dir.exists() && !dir.mkdirs()) {
            DebugLogUtil.i("FileLog: can't create " + dir);
            return;
        }
        try {
            writer = new OutputStreamWriter(new FileOutputStream(new File(dir, getFileName()), true), UTF8);
            initialized.set(true);
        } catch (IOException e) {
            DebugLogUtil.e("FileLog: open " + getFileName(), e);
        }
    }

    public synchronized void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                DebugLogUtil.e("FileLog: close", e);
            }
            writer = null;
        }
        initialized.set(false);
    }

    /**
     * 删除本日志除当前文件外的旧文件
     */
    public synchronized void clear() {
        File[] files = directory().listFiles();
        if (files == null) {
            return;
        }
        // Before any file name is set, current is null, so every file ending in suffixType is
        // deleted.
        String current = getFileName();
        for (File file : files) {
            // Files are matched by suffix alone, so any file in the directory ending with the same
            // suffix counts as this log's.
            if (file.isFile() && file.getName().endsWith(suffixType) && !file.getName().equals(current)
                    && !file.delete()) {
                DebugLogUtil.i("FileLog: not deleted " + file);
            }
        }
    }

    /**
     * 关闭并删除本日志的所有文件
     */
    public synchronized void remove() {
        close();
        File[] files = directory().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(suffixType) && !file.delete()) {
                DebugLogUtil.i("FileLog: not deleted " + file);
            }
        }
    }

    private static int levelOf(String type) {
        switch (type) {
            case "V":
            case "D":
                return 2;
            case "I":
                return 4;
            case "W":
                return 8;
            default:
                return 16;
        }
    }

    private void log(String type, String tag, String msg, Throwable throwable) {
        if (levelOf(type) >= fileLogLevel) {
            write(type, tag, msg, throwable);
        }
    }

    /**
     * 写一条日志："[时间][级别][tag]内容"，有异常时接上堆栈
     */
    protected void write(String type, String tag, String message, Throwable throwable) {
        synchronized (this) {
            if (!initialized.get()) {
                // If init fails, writer stays null and the line is dropped below.
                init();
            }
            if (writer == null) {
                return;
            }
            StringBuilder line = new StringBuilder();
            if (needFormat) {
                // The formatted form is "[yyyy-MM-dd HH:mm:ss.SSS][type][tag]message"; without
                // formatting it is "tag: message".
                line.append('[').append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()))
                        .append("][").append(type).append("][").append(tag).append(']');
            } else {
                line.append(tag).append(": ");
            }
            line.append(message);
            // A null throwable gives "", so no extra line is added.
            String stack = getStackTraceString(throwable);
            if (!stack.isEmpty()) {
                line.append('\n').append(stack);
            }
            try {
                writer.write(line.append('\n').toString());
                // Flushing each line passes it to the file right away instead of leaving it in the
                // writer's buffer until close.
                writer.flush();
            } catch (IOException e) {
                DebugLogUtil.e("FileLog: write", e);
            }
        }
    }

    @Override
    public String getStackTraceString(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    @Override
    public void v(String tag, String msg) {
        log("V", tag, msg, null);
    }

    @Override
    public void v(String tag, String msg, Throwable throwable) {
        log("V", tag, msg, throwable);
    }

    @Override
    public void d(String tag, String msg) {
        log("D", tag, msg, null);
    }

    @Override
    public void d(String tag, String msg, Throwable throwable) {
        log("D", tag, msg, throwable);
    }

    @Override
    public void i(String tag, String msg) {
        log("I", tag, msg, null);
    }

    @Override
    public void i(String tag, String msg, Throwable throwable) {
        log("I", tag, msg, throwable);
    }

    @Override
    public void w(String tag, String msg) {
        log("W", tag, msg, null);
    }

    @Override
    public void w(String tag, String msg, Throwable throwable) {
        log("W", tag, msg, throwable);
    }

    @Override
    public void e(String tag, String msg) {
        log("E", tag, msg, null);
    }

    @Override
    public void e(String tag, String msg, Throwable throwable) {
        log("E", tag, msg, throwable);
    }

    @Override
    public void wtf(String tag, String msg) {
        // "F" falls to level 16 in levelOf, the same as e.
        log("F", tag, msg, null);
    }

    @Override
    public void wtf(String tag, String msg, Throwable throwable) {
        log("F", tag, msg, throwable);
    }
}

/*
 * Writes debug log lines to logcat and, when log debugging is on, queues them to be appended to a
 * file on external storage by a background thread. LogManager is a singleton that shares its entry
 * list by reference with the LogWriterThread it starts, and both touch that list only while
 * holding the manager's lock. The thread drains the list in batches and exits when it finds the
 * list empty; the next addLog then starts a new thread.
 */
package com.baidu.megapp.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 日志工具类
 */
public final class LogUtils {

    /**
     * 日志记录
     */
    public static void log(String tag, String msg) {
        // An empty tag skips logcat here and is also dropped by addLog; a null message is shown as
        // an empty string.
        if (MegUtils.isDebug() && !TextUtils.isEmpty(tag)) {
            Log.d(tag, msg != null ? msg : "");
        }

        if (MegUtils.isLogDebug()) {
            LogManager.getInstance().addLog(tag, msg);
        }
    }

    public static class LogEntry {
        public String tag;
        public String time;
        public String message;

        @Override
        public String toString() {
            return time + "\t" + tag + "\t" + message;
        }
    }

    public final static class LogManager {
        private static LogManager instance;
        /**
         * Passed by reference to each writer thread, which removes entries from it under this
         * manager's lock.
         */
        private List<LogEntry> entries = new ArrayList<LogEntry>();
        /**
         * SimpleDateFormat holds mutable state, so it is used only inside the synchronized addLog.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        private LogWriterThread writerThread;

        private LogManager() {
        }

        public static LogManager getInstance() {
            synchronized (LogManager.class) {
                if (instance == null) {
                    instance = new LogManager();
                }
                return instance;
            }
        }

        public synchronized void addLog(String tag, String msg) {
            if (TextUtils.isEmpty(tag)) {
                return;
            }

            LogEntry entry = new LogEntry();
            entry.tag = tag;
            entry.message = msg;
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            entry.time = dateFormat.format(c.getTime());

            entries.add(entry);
            // running is cleared under this same lock, so a new entry is either drained by the
            // current thread's next pass or picked up by a newly started thread.
            if (writerThread == null || !writerThread.isRunning()) {
                writerThread = new LogWriterThread(entries);
                writerThread.start();
            }
        }

    }

    public static class LogWriterThread extends Thread {
        private List<LogEntry> entries;
        /**
         * True from construction for a non-null list; run clears it only when it finds the list
         * empty, just before exiting.
         */
        private boolean running;

        public LogWriterThread(List<LogEntry> entries) {
            this.entries = entries;
            if (entries == null) {
                running = false;
            } else {
                running = true;
            }
        }

        public boolean isRunning() {
            return running;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            LogManager manager = LogManager.getInstance();
            do {

                List<LogEntry> temp = new ArrayList<LogEntry>();
                // Entries are moved to a local batch under the lock so file I/O runs outside it
                // and addLog is not blocked while writing.
                synchronized (manager) {

                    if (entries.size() == 0) {
                        running = false;
                        break;
                    }
                    while (entries.size() > 0) {
                        LogEntry entry = entries.get(0);
                        temp.add(entry);
                        entries.remove(0);
                    }
                }
                writeLogs(temp);
            } while (true);
        }

        private void writeLogs(List<LogEntry> entries) {
            if (entries == null || entries.size() == 0) {
                return;
            }

            // The file sits at the root of external storage and is only appended to, never
            // truncated or rotated here.
            File sdDir = Environment.getExternalStorageDirectory();
            File logFile = new File(sdDir, "MegLocalDebug.log");
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new FileWriter(logFile, true));
                for (LogEntry entry : entries) {
                    if (entry != null) {
                        writer.write(entry.toString());
                        writer.newLine();
                    }
                }
                writer.flush();
            } catch (FileNotFoundException e) {
                // Open and write failures are printed only when MegUtils.isDebug is true, while a
                // failed create above is always printed.
                if (MegUtils.isDebug()) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                if (MegUtils.isDebug()) {
                    e.printStackTrace();
                }
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}

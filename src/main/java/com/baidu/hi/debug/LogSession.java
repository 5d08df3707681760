/*
 * Keeps the timestamped messages of one log type in a synchronized list, in the order they were
 * added; entries print as month/day and time with milliseconds, followed by the message.
 */
package com.baidu.hi.debug;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 一类log的条目集合
 *
 */
public class LogSession {

    private final String name;  // 暂时没用

    /**
     * 纪录log的条目类
     */
    public class LogEntry {
        /**
         * SimpleDateFormat is not thread-safe, so each thread that formats an entry gets its own
         * formatter instance.
         */
        private final ThreadLocal<DateFormat> formatter = new ThreadLocal<DateFormat>() {
            @Override
            protected DateFormat initialValue() {
                return createFormatter();
            }

            protected DateFormat createFormatter() {
                return new SimpleDateFormat("MM/dd HH:mm:ss.SSS", Locale.getDefault());
            }
        };
        public final long time;
        public final String message;

        LogEntry(long t, String m) {
            time = t;
            message = m;
        }

        @Override
        public String toString() {
            if (message != null) {
                return formatter.get().format(new Date(time)) + " " + message;
            }
            // A null message prints as the timestamp alone.
            return "" + formatter.get().format(new Date(time));
        }
    }

    /**
     * Each call is synchronized, but code iterating over the list must hold its lock.
     */
    public final List<LogEntry> entries = Collections.synchronizedList(new ArrayList<LogEntry>());

    public LogSession(String n) {
        super();
        name = n;
    }

    /**
     * 添加条目
     */
    public LogSession addEntry(String message) {
        entries.add(new LogEntry(System.currentTimeMillis(), message));
        return this;
    }

    /**
     * 添加独特条目
     */
    public LogSession addUnique(String message, boolean unique) {
        // A unique message that matches an existing entry replaces that entry in place with a
        // fresh timestamp, keeping its position: adding "a" to [a, b] gives [a with the current
        // time, b]. No match, or unique false, appends.
        if (unique) {
            int count = entries.size();
            synchronized (entries) {
                for (int i = 0; i < count; ++i) {
                    LogEntry entry = entries.get(i);
                    if (message.equals(entry.message)) {
                        entries.set(i, new LogEntry(System.currentTimeMillis(), message));
                        return this;
                    }
                }
            }
        }
        return addEntry(message);
    }

    /**
     * 添加时间对应的条目
     */
    public LogSession addWithTime(long time, String message) {
        // Uses the caller's time, so entries are not necessarily in time order.
        entries.add(new LogEntry(time, message));
        return this;
    }

    /**
     * 得到开始的时间
     * @return 开始时间
     */
    public long getBeginTime() {
        // Returns 0 when empty; otherwise the first entry's time, which is the earliest only if
        // entries were added in time order.
        return (entries.size() > 0) ? entries.get(0).time : 0;
    }
}

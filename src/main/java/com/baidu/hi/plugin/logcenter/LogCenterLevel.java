package com.baidu.hi.plugin.logcenter;

/**
 * 日志级别：位值 2、4、8、16，越大越严重（与文件日志的级别取值相同）。
 * Written by the utilities part with only the members its files and this package call; the owner
 * of com.baidu.hi.plugin fills it.
 */
public enum LogCenterLevel {
    DEBUG(2, "debug", "D"),
    INFO(4, "info", "I"),
    WARN(8, "warn", "W"),
    ERROR(16, "error", "E");

    private final int level;
    private final String name;
    private final String tag;

    LogCenterLevel(int level, String name, String tag) {
        this.level = level;
        this.name = name;
        this.tag = tag;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public String getTag() {
        return tag;
    }

    /**
     * 数值对应的级别；小于 DEBUG 的值（包括 0）为 DEBUG，大于 ERROR 的为 ERROR
     */
    public static LogCenterLevel parse(int level) {
        for (LogCenterLevel value : values()) {
            if (value.level == level) {
                return value;
            }
        }
        return level < DEBUG.level ? DEBUG : ERROR;
    }
}

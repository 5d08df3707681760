/*
 * Declares what a log center implementation must provide. That covers level-specific logging calls
 * taking tag, message, content and file tag; separate voip, voip SDK and lm logging paths; and
 * crash logging. It also covers changing the file log level at runtime, uploading a chosen log
 * range, and access to the crash log path, the underlying LogCenter and the logcat log. The nested
 * LogLevel enum mirrors LogCenterLevel and maps a numeric level back to a constant. The string
 * constants are package-private names for tags and file name parts shared within the package.
 */
package com.baidu.hi.utils;

import com.baidu.hi.plugin.logcenter.LogCenter;
import com.baidu.hi.plugin.logcenter.log.ILog;

import com.baidu.hi.plugin.logcenter.LogCenterLevel;

/**
 * 使用Log时候传入的LOG，客户端本地保存的log。
 * 包含log等级的定义、log头部，中部的定义，尾部数据的定义等。
 * 其在传入log 中扮演“车身”的角色，即其仅仅负责将传入的功能卡片（或者消息体）“装载”到其中，
 * 至于具体传入的内容，由其子类来负责。
 *
 */
public abstract class BaseLogCenter {
    /**
     * log的访问标识
     */
    static final String LOG_TAG_STRING = "BaiduHi";

    /**
     * 日志种类
     */
    public enum LogLevel {
        /**
         * Each constant wraps one LogCenterLevel, and parse compares against the numeric level
         * copied from it.
         */
        ERROR(LogCenterLevel.ERROR),
        WARN(LogCenterLevel.WARN),
        INFO(LogCenterLevel.INFO),
        DEBUG(LogCenterLevel.DEBUG);

        private int level;
        private String name;
        private String tag;
        private LogCenterLevel logCenterLevel;

        /**
         * Copies level, name and tag out of the given LogCenterLevel once, when the enum
         * initializes. The getters return these copies, and the source level is kept for
         * getLogCenterLevel.
         */
        LogLevel(LogCenterLevel logLevel) {
            this.level = logLevel.getLevel();
            this.name = logLevel.getName();
            this.tag = logLevel.getTag();
            this.logCenterLevel = logLevel;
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

        public LogCenterLevel getLogCenterLevel() {
            return logCenterLevel;
        }

        /**
         * Scans the constants in order for a matching numeric level, and the first match wins. Any
         * number that matches none of the four levels falls back to ERROR rather than null.
         */
        public static LogLevel parse(int logLevel) {
            LogLevel[] logLevels = LogLevel.values();
            if (logLevels != null) {
                int length = logLevels.length;
                for (int i = 0; i < length; i++) {
                    LogLevel level = logLevels[i];
                    if (level.getLevel() == logLevel) {
                        return level;
                    }
                }
            }
            return LogLevel.ERROR;
        }
    }

    static final String CLASS_NAME = "HiLogCenter";                  // log所属类定义
    static final String PACKAGE_NAME = "com.baidu.hi";               // log所属包头定义
    static final String LOG_RESCHEDULE_BASE_NAME = ".reschedulelog."; // 即时上报log存放文件头
    static final String LOGCAT_RESCHEDULE_BASE_NAME = ".reschedulelogcat.";
    static final String FILELOG_RESCHEDULE_BASE_NAME = ".reschedulefilelog.";
    static final String UPLOAD_LOG_BASE_NAME = ".uploadfile.";

    // The log operations a log center offers; HiLogCenter is the implementation LogUtil uses.

    public abstract void crash(String tag, String msg);

    /**
     * The voip, voipSdk and lm families take an extra tag beside tag and msg, and lm and lme also
     * take a tag name. lme and the four-argument voipError add a Throwable.
     */
    public abstract void voip(String tag, String msg, String voipLogTag);

    public abstract void voipWarning(String tag, String msg, String voipLogTag);

    public abstract void voipSdk(String tag, String msg, String voipSdkLogTag);

    public abstract void voipSdkInfo(String tag, String msg, String voipSdkLogTag);

    public abstract void voipSdkWarning(String tag, String msg, String voipSdkLogTag);

    public abstract void voipSdkError(String tag, String msg, String voipSdkLogTag);

    public abstract void voipError(String tag, String msg, String voipLogTag);

    public abstract void voipError(String tag, String msg, String voipLogTag, Throwable t);

    public abstract void lm(String tag, String msg, String lmLogTag, String lmLogTagName);

    public abstract void lme(String tag, String msg, String lmLogTag, String lmLogTagName, Throwable t);

    public abstract void wtf(String tag, String msg, String content, String fileTag, Throwable tr);

    public abstract void wtf(String tag, String msg, String content, String fileTag);

    /**
     * Each level method from wtf down to v comes as a pair: one with a trailing Throwable and one
     * without. Both take content and fileTag beyond tag and msg.
     */
    public abstract void e(String tag, String msg, String content, String fileTag, Throwable tr);

    public abstract void e(String tag, String msg, String content, String fileTag);

    public abstract void w(String tag, String msg, String content, String fileTag, Throwable tr);

    public abstract void w(String tag, String msg, String content, String fileTag);

    public abstract void i(String tag, String msg, String content, String fileTag, Throwable tr);

    public abstract void i(String tag, String msg, String content, String fileTag);

    public abstract void d(String tag, String msg, String content, String fileTag, Throwable tr);

    public abstract void d(String tag, String msg, String content, String fileTag);

    public abstract void v(String tag, String msg, String content, String fileTag, Throwable tr);

    public abstract void v(String tag, String msg, String content, String fileTag);

    public abstract void setFileLogLevel(LogLevel logLevel);

    public abstract void changeFileLogLevel(LogLevel logLevel, int time, String msg);

    public abstract void uploadSpecificLog(boolean isShow, int start, int end, String key, String logTag);

    public abstract void setUploadLogActionName(String uploadLogActionName);

    public abstract String getCrashLogPath();

    public abstract LogCenter getLogCenter();

    public abstract ILog getLogcatLog();
}

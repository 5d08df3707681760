/*
 * Static logging front that lazily builds one shared HiLogCenter from the AppEnvironment given to
 * initHiLog, and sends every call through it. The level-gated methods check the center's file log
 * level first. They then prefix the tag with the current thread name and, in most variants, prefix
 * the message with the app status, and pass both the decorated and the raw tag/message pairs to
 * HiLogCenter. The voip and lm/lme families build a timestamped entry from LOG_ENTRY_FORMAT and
 * pass it along with an encrypted copy from encryptMsg. initHiLog must run before anything reaches
 * getHiLogCenter, because the center reads the environment once, on creation.
 */
package com.baidu.hi.utils;

import android.support.annotation.NonNull;

import com.baidu.hi.plugin.logcenter.LogCenterLevel;

import java.util.Date;
import java.util.Locale;

public class LogUtil {
    private static final String TAG = "LogUtil";

    /**
     * The same Date is passed twice: once as an ISO date (year-month-day) and once as
     * hour:minute:second. Level tag, tag prefix and message follow, with no separator before the
     * message.
     */
    private static final String LOG_ENTRY_FORMAT = "[%tF %tT][%s][%s]%s";

    /**
     * Set only by initHiLog. A null here makes getAppStatus return an empty string and makes
     * detectUI and printStackTrace do nothing, but it makes the first center creation fail.
     */
    private static AppEnvironment logParams = null;

    /**
     * Volatile so that the double-checked creation in getHiLogCenter publishes a fully built
     * center to other threads.
     */
    private static volatile HiLogCenter logCenter = null;

    public static void initHiLog(@NonNull AppEnvironment appEnvironment) {
        logParams = appEnvironment;
    }

    @NonNull
    private static HiLogCenter getHiLogCenter() {
        // Double-checked locking: the unsynchronized check keeps later calls lock-free, and the
        // second check inside the lock stops two threads from each building a center.
        if (logCenter == null) {
            synchronized (LogUtil.class) {
                if (logCenter == null) {
                    // Dereferenced without a null check, so initHiLog must have been called;
                    // otherwise the first logging call throws NullPointerException.
                    AppEnvironment env = logParams;
                    boolean debug = env.isForeground();
                    BaseLogCenter.LogLevel defaultLevel = debug ?
                            BaseLogCenter.LogLevel.DEBUG : BaseLogCenter.LogLevel.WARN;
                    // In the foreground both levels are DEBUG and the environment's level is
                    // ignored. In the background the environment's level is used, and it falls
                    // back to WARN when that is null.
                    BaseLogCenter.LogLevel level = debug ?
                            defaultLevel : env.getLogLevel();
                    if (level == null) {
                        level = defaultLevel;
                    }
                    // The same level is given for both constructor arguments, so both start equal.
                    // Only setLogLevel changes them later.
                    HiLogCenter center = new HiLogCenter(env.getContext(), level, level);
                    center.getLogCenter().setConsoleLogOpen(logParams.isForeground());
                    center.getLogCenter().w(TAG, "LogCenter::initHiLog > " +
                            "debug=" + debug + ", status=" + env.getAppStatus() + ", level=" + level.getName());
                    // Assigned only after configuration and the startup line are done, so other
                    // threads never see a partly set up center.
                    logCenter = center;
                }
            }
        }
        return logCenter;
    }

    /**
     * 带线程名和应用状态打印到 logcat
     * 主线程调用时以错误级别打印并输出调用栈
     * @param tag String
     * @param msg String
     */
    public static void detectUI(String tag, String msg) {
        // Does nothing unless the environment exists and reports foreground.
        if (logParams != null && logParams.isForeground()) {
            String currentThreadName = Thread.currentThread()
                    .getName();
            StringBuilder sb = new StringBuilder();
            sb.append("[").append(currentThreadName).append("]:[")
                    .append(logParams.getAppStatus())
                    .append("] ").append(msg);
            String logMsg = sb.toString();
            // Matches any thread whose lower-cased name is a prefix of "main", such as "main" or
            // "Main". Those calls log at error and then dump the stack through printStackTrace.
            if ("main".startsWith(currentThreadName.toLowerCase())) {
                getHiLogCenter().getLogcatLog().e(tag, logMsg);
                printStackTrace(tag);
            } else if (!"SQLHelper".endsWith(tag)) {
                getHiLogCenter().getLogcatLog().d(tag, logMsg);
            }
        }
    }

    public static void printStackTrace(String tag) {
        if (logParams != null && logParams.isForeground()) {
            // The dump goes only to the logcat channel at warn level, under a thread-prefixed tag,
            // with one frame per line.
            StackTraceElement[] stE = Thread.currentThread().getStackTrace();
            if (stE != null) {
                StringBuilder sb = new StringBuilder("");
                for (StackTraceElement st : stE) {
                    sb.append(st).append("\n");
                }
                getHiLogCenter().getLogcatLog()
                        .w(Thread.currentThread().getName() + ":" + tag, sb.toString());
            }
        }
    }
    /**
     * 单行打印,不带应用状态前缀
     *
     * @param tag
     * @param msg String
     */
    public static void D(String tag, String msg) {
        if (shouldOutputLog(LogCenterLevel.DEBUG)) {
            // Unlike d, the message goes out without the app-status prefix, so logMsg and msg are
            // identical.
            String workerTag = Thread.currentThread().getName() + ":" + tag;
            String logMsg = msg;
            HiLogCenter logger = getHiLogCenter();
            // HiLogCenter receives two pairs: the thread-prefixed tag with the message, and the
            // caller's raw tag and message.
            logger.d(workerTag, logMsg, tag, msg);
        }
    }

    public static void D(String tag, String msg, Throwable tr) {
        if (shouldOutputLog(LogCenterLevel.DEBUG)) {
            String workerTag = Thread.currentThread().getName() + ":" + tag;
            String logMsg = msg;
            HiLogCenter logger = getHiLogCenter();
            logger.d(workerTag, logMsg, tag, msg, tr);
        }
    }

    /**
     * 单行打印
     *
     * @param tag
     * @param msg String
     */
    public static void d(String tag, String msg) {
        if (shouldOutputLog(LogCenterLevel.DEBUG)) {
            String workerTag = Thread.currentThread().getName() + ":" + tag;
            // Example: status "fg" and msg "ok" give "[fg]: ok". With no environment the prefix is
            // "[]: ".
            String logMsg = "[" + getAppStatus() + "]: " + msg;
            HiLogCenter logger = getHiLogCenter();
            logger.d(workerTag, logMsg, tag, msg);
        }
    }

    /**
     * 单行打印
     *
     * @param tag
     * @param msg String
     * @param tr  Throwable
     */
    public static void d(String tag, String msg, Throwable tr) {
        if (shouldOutputLog(LogCenterLevel.DEBUG)) {
            String workerTag = Thread.currentThread().getName() + ":" + tag;
            String logMsg = "[" + getAppStatus() + "]: " + msg;
            HiLogCenter logger = getHiLogCenter();
            logger.d(workerTag, logMsg, tag, msg, tr);
        }
    }

    /**
     * 单行打印
     * tag:APS_DEV
     * @param tag
     * @param msg String
     */
    public static void APSD(String tag, String msg) {
        // Goes through D, so the DEBUG gate applies and no status prefix is added. The tag gains
        // the ":APS_DEV" suffix.
        LogUtil.D(tag + ":APS_DEV", msg);
    }

    /**
     * 单行打印
     *
     * @param tag
     * @param msg String
     */
    public static void v(String tag, String msg) {
        // Verbose output uses the same DEBUG gate as d; there is no separate verbose threshold.
        if (shouldOutputLog(LogCenterLevel.DEBUG)) {
            String workerTag = Thread.currentThread().getName() + ":" + tag;
            String logMsg = "[" + getAppStatus() + "]: " + msg;
            HiLogCenter logger = getHiLogCenter();
            logger.v(workerTag, logMsg, tag, msg);
        }
    }

    /**
     * 单行打印
     *
     * @param tag
     * @param msg String
     * @param tr  Throwable
     */
    public static void v(String tag, String msg, Throwable tr) {
        if (shouldOutputLog(LogCenterLevel.DEBUG)) {
            String workerTag = Thread.currentThread().getName() + ":" + tag;
            String logMsg = "[" + getAppStatus() + "]: " + msg;
            HiLogCenter logger = getHiLogCenter();
            logger.v(workerTag, logMsg, tag, msg, tr);
        }
    }

    /**
     * 单行打印
     *
     * @param tag
     * @param msg String
     */
    public static void i(String tag, String msg) {
        if (shouldOutputLog(LogCenterLevel.INFO)) {
            String workerTag = Thread.currentThread().getName() + ":" + tag;
            String logMsg = "[" + getAppStatus() + "]: " + msg;
            HiLogCenter logger = getHiLogCenter();
            logger.i(workerTag, logMsg, tag, msg);
        }
    }

    public static void I(String tag, String msg) {
        if (shouldOutputLog(LogCenterLevel.INFO)) {
            String workerTag = Thread.currentThread().getName() + ":" + tag;
            HiLogCenter logger = getHiLogCenter();
            // Same as i but without the app-status prefix; msg is used for both pairs.
            logger.i(workerTag, msg, tag, msg);
        }
    }

    /**
     * 单行打印
     *
     * @param tag
     * @param msg String
     */
    public static void i(String prefix, String tag, String msg) {
        if (shouldOutputLog(LogCenterLevel.INFO)) {
            String logMsg = "[" + getAppStatus() + "]: " + msg;
            HiLogCenter logger = getHiLogCenter();
            // The caller's prefix is used as the decorated tag as it is, with no thread name
            // added.
            logger.i(prefix, logMsg, tag, msg);
        }
    }

    /**
     * 单行打印
     *
     * @param tag
     * @param msg String
     * @param tr  Throwable
     */
    public static void i(String tag, String msg, Throwable tr) {
        if (shouldOutputLog(LogCenterLevel.INFO)) {
            String workerTag = Thread.currentThread().getName() + ":" + tag;
            String logMsg = "[" + getAppStatus() + "]: " + msg;
            HiLogCenter logger = getHiLogCenter();
            logger.i(workerTag, logMsg, tag, msg, tr);
        }
    }

    /**
     * 单行打印
     *
     * @param tag
     * @param msg String
     */
    public static void w(String tag, String msg) {
        if (shouldOutputLog(LogCenterLevel.WARN)) {
            String workerTag = Thread.currentThread().getName() + ":" + tag;
            String logMsg = "[" + getAppStatus() + "]: " + msg;
            HiLogCenter logger = getHiLogCenter();
            logger.w(workerTag, logMsg, tag, msg);
        }
    }

    /**
     * 单行打印
     *
     * @param tag
     * @param msg String
     * @param tr  Throwable
     */
    public static void w(String tag, String msg, Throwable tr) {
        if (shouldOutputLog(LogCenterLevel.WARN)) {
            String workerTag = Thread.currentThread().getName() + ":" + tag;
            String logMsg = "[" + getAppStatus() + "]: " + msg;
            HiLogCenter logger = getHiLogCenter();
            logger.w(workerTag, logMsg, tag, msg, tr);
        }
    }

    /**
     * 单行打印
     *
     * @param tag
     * @param msg String
     */
    public static void e(String tag, String msg) {
        if (shouldOutputLog(LogCenterLevel.ERROR)) {
            String workerTag = Thread.currentThread().getName() + ":" + tag;
            String logMsg = "[" + getAppStatus() + "]: " + msg;
            HiLogCenter logger = getHiLogCenter();
            logger.e(workerTag, logMsg, tag, msg);
        }
    }

    /**
     * 单行打印
     *
     * @param tag
     * @param msg String
     * @param tr  Throwable
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (shouldOutputLog(LogCenterLevel.ERROR)) {
            String workerTag = Thread.currentThread().getName() + ":" + tag;
            String logMsg = "[" + getAppStatus() + "]: " + msg;
            HiLogCenter logger = getHiLogCenter();
            logger.e(workerTag, logMsg, tag, msg, tr);
        }
    }

    /**
     * 单行打印,不带应用状态前缀
     *
     * @param tag
     * @param msg String
     */
    public static void E(String tag, String msg) {
        if (shouldOutputLog(LogCenterLevel.ERROR)) {
            String workerTag = Thread.currentThread().getName() + ":" + tag;
            HiLogCenter logger = getHiLogCenter();
            // This two-argument form has no status prefix, while the Throwable overload below adds
            // it.
            logger.e(workerTag, msg, tag, msg);
        }
    }

    /**
     * 单行打印
     *
     * @param tag
     * @param msg String
     * @param tr  Throwable
     */
    public static void E(String tag, String msg, Throwable tr) {
        if (shouldOutputLog(LogCenterLevel.ERROR)) {
            String workerTag = Thread.currentThread().getName() + ":" + tag;
            String logMsg = "[" + getAppStatus() + "]: " + msg;
            HiLogCenter logger = getHiLogCenter();
            logger.e(workerTag, logMsg, tag, msg, tr);
        }
    }

    /**
     * 单行打印
     * tag:APS_DEV
     * @param tag
     * @param logMessage String
     */
    public static void APSE(String tag, String logMessage) {
        // Goes through E, so the ERROR gate applies and the message carries no status prefix.
        LogUtil.E(tag + ":APS_DEV", logMessage);
    }

    /**
     * 上传指定日志
     *
     * @param operation 操作
     * @param message   内容
     */
    public static void uploadLog(boolean immediately, int filter, int days, String operation, String message) {
        // Not level-gated. The arguments go unchanged to HiLogCenter.uploadSpecificLog.
        HiLogCenter logger = getHiLogCenter();
        logger.uploadSpecificLog(immediately, filter, days, operation, message);
    }

    private static String encryptMsg(String msg) {
        // A null environment also takes the encrypted path. The plain message is returned only
        // when the environment exists and isOnline is false.
        if (logParams == null || logParams.isOnline()) {
            return LogEncryptUtil.getInstance().getLogEncryptString(msg);
        }
        return msg;
    }

    public static void crash(String msg) {
        HiLogCenter logger = getHiLogCenter();
        // Not level-gated. HiLogCenter gets the plain message plus the form chosen by encryptMsg.
        logger.crash(msg, encryptMsg(msg));
    }

    /**
     * 获取崩溃日志路径
     *
     * @return 崩溃日志路径
     */
    public static String getCrashLogPath() {
        HiLogCenter logger = getHiLogCenter();
        return logger.getCrashLogPath();
    }

    public static void voip(String tagPrefix, String msg) {
        // Gated at WARN but stamped with the INFO tag, and written through the voipWarning
        // channel.
        if (shouldOutputLog(LogCenterLevel.WARN)) {
            Date now = new Date();
            String logEntry = String.format(Locale.getDefault(),
                    LOG_ENTRY_FORMAT,
                    now, now, BaseLogCenter.LogLevel.INFO.getTag(),
                    tagPrefix, msg);
            HiLogCenter logger = getHiLogCenter();
            logger.voipWarning(tagPrefix, logEntry, encryptMsg(logEntry));
        }
    }

    public static void voipWarning(String tagPrefix, String msg) {
        if (shouldOutputLog(LogCenterLevel.WARN)) {
            Date now = new Date();
            String logEntry = String.format(Locale.getDefault(),
                    LOG_ENTRY_FORMAT,
                    now, now, BaseLogCenter.LogLevel.WARN.getTag(),
                    tagPrefix, msg);
            HiLogCenter logger = getHiLogCenter();
            logger.voipWarning(tagPrefix, logEntry, encryptMsg(logEntry));
        }
    }

    public static void voipError(String tagPrefix, String msg) {
        if (shouldOutputLog(LogCenterLevel.ERROR)) {
            Date now = new Date();
            String logEntry = String.format(Locale.getDefault(),
                    LOG_ENTRY_FORMAT,
                    now, now, BaseLogCenter.LogLevel.ERROR.getTag(),
                    tagPrefix, msg);
            HiLogCenter logger = getHiLogCenter();
            logger.voipError(tagPrefix, logEntry, encryptMsg(logEntry));
        }
    }

    public static void voipError(String tagPrefix, String msg, Throwable t) {
        if (shouldOutputLog(LogCenterLevel.ERROR)) {
            Date now = new Date();
            String logEntry = String.format(Locale.getDefault(),
                    LOG_ENTRY_FORMAT,
                    now, now, BaseLogCenter.LogLevel.ERROR.getTag(),
                    tagPrefix, msg);
            HiLogCenter logger = getHiLogCenter();
            logger.voipError(tagPrefix, logEntry, encryptMsg(logEntry), t);
        }
    }

    /**
     * Gated at WARN but stamped with the DEBUG tag. voipSdk, voipSdkInfo and voipSdkWarning all
     * write through voipSdkWarning and differ only in the level tag.
     */
    public static void voipSdk(String tagPrefix, String msg) {
        if (shouldOutputLog(LogCenterLevel.WARN)) {
            Date now = new Date();
            String logEntry = String.format(Locale.getDefault(),
                    LOG_ENTRY_FORMAT,
                    now, now, BaseLogCenter.LogLevel.DEBUG.getTag(),
                    tagPrefix, msg);
            HiLogCenter logger = getHiLogCenter();
            logger.voipSdkWarning(tagPrefix, logEntry, encryptMsg(logEntry));
        }
    }

    public static void voipSdkInfo(String tagPrefix, String msg) {
        if (shouldOutputLog(LogCenterLevel.WARN)) {
            Date now = new Date();
            String logEntry = String.format(Locale.getDefault(),
                    LOG_ENTRY_FORMAT,
                    now, now, BaseLogCenter.LogLevel.INFO.getTag(),
                    tagPrefix, msg);
            HiLogCenter logger = getHiLogCenter();
            logger.voipSdkWarning(tagPrefix, logEntry, encryptMsg(logEntry));
        }
    }

    public static void voipSdkWarning(String tagPrefix, String msg) {
        if (shouldOutputLog(LogCenterLevel.WARN)) {
            Date now = new Date();
            String logEntry = String.format(Locale.getDefault(),
                    LOG_ENTRY_FORMAT,
                    now, now, BaseLogCenter.LogLevel.WARN.getTag(),
                    tagPrefix, msg);
            HiLogCenter logger = getHiLogCenter();
            logger.voipSdkWarning(tagPrefix, logEntry, encryptMsg(logEntry));
        }
    }

    public static void voipSdkError(String tagPrefix, String msg) {
        if (shouldOutputLog(LogCenterLevel.ERROR)) {
            Date now = new Date();
            String logEntry = String.format(Locale.getDefault(),
                    LOG_ENTRY_FORMAT,
                    now, now, BaseLogCenter.LogLevel.ERROR.getTag(),
                    tagPrefix, msg);
            HiLogCenter logger = getHiLogCenter();
            logger.voipSdkError(tagPrefix, logEntry, encryptMsg(logEntry));
        }
    }

    /**
     * 通用日志打印接口，不受日志级别限制
     *
     * @param tagPrefix 流程名
     * @param msg       消息
     */
    public static void lm(String tagPrefix, String msg) {
        // No level check: the entry is always built and handed on, whatever the configured level.
        Date now = new Date();
        // The thread-prefixed tag appears both as the console tag and inside the formatted file
        // entry.
        String workerTag = Thread.currentThread().getName() + ":" + tagPrefix;
        String fileLog = String.format(Locale.getDefault(),
                LOG_ENTRY_FORMAT,
                now, now, BaseLogCenter.LogLevel.INFO.getTag(),
                workerTag, msg);
        HiLogCenter logger = getHiLogCenter();
        // The plain msg goes with the tag, and only the full formatted entry goes through
        // encryptMsg.
        logger.lm(workerTag, msg, workerTag, encryptMsg(fileLog));
    }

    /**
     * 通用错误日志打印接口，不受日志级别限制
     *
     * @param tagPrefix 流程名
     * @param msg       消息
     */
    public static void lme(String tagPrefix, String msg) {
        Date now = new Date();
        String workerTag = Thread.currentThread().getName() + ":" + tagPrefix;
        String fileLog = String.format(Locale.getDefault(),
                LOG_ENTRY_FORMAT,
                now, now, BaseLogCenter.LogLevel.ERROR.getTag(),
                workerTag, msg);
        HiLogCenter logger = getHiLogCenter();
        // The null Throwable lets this overload share HiLogCenter.lme with the three-argument
        // form.
        logger.lme(workerTag, msg, workerTag, encryptMsg(fileLog), null);
    }

    /**
     * 通用错误日志打印接口，不受日志级别限制
     *
     * @param tagPrefix 流程名
     * @param msg       消息
     */
    public static void lme(String tagPrefix, String msg, Throwable t) {
        Date now = new Date();
        String workerTag = Thread.currentThread().getName() + ":" + tagPrefix;
        String fileLog = String.format(Locale.getDefault(),
                LOG_ENTRY_FORMAT,
                now, now, BaseLogCenter.LogLevel.ERROR.getTag(),
                workerTag, msg);
        HiLogCenter logger = getHiLogCenter();
        logger.lme(workerTag, msg, workerTag, encryptMsg(fileLog), t);
    }

    private static boolean shouldOutputLog(@NonNull LogCenterLevel level) {
        // Passes when the file level's number is at most the requested level's number. It reads
        // the center's current file level on each call, so a setLogLevel change takes effect at
        // once.
        return getHiLogCenter()
                .getLogCenter()
                .getFileLogLevel()
                .getLevel() <= level.getLevel();
    }

    private static String getAppStatus() {
        // Returns an empty string, not null, before initHiLog, so the status prefixes still build.
        return logParams == null ? "" : logParams.getAppStatus();
    }

    public static int getLogcatLevel() {
        // Reports the logcat level, which can differ from the file level only if HiLogCenter
        // changes them separately.
        return getHiLogCenter().getLogCenter().getLogcatLevel().getLevel();
    }

    public static int getFileLogLevel() {
        LogCenterLevel level = getHiLogCenter().getLogCenter().getFileLogLevel();
        // Caps the reported file level at INFO: any level numbered above INFO is reported as
        // INFO's number, and lower levels are returned as they are.
        return level.getLevel() > LogCenterLevel.INFO.getLevel() ?
                LogCenterLevel.INFO.getLevel() : level.getLevel();
    }

    public static void setLogLevel(int fileLogLevel, int seconds) {
        // Logged through e before the change, so it passes the ERROR gate of the level in force at
        // that moment.
        e(TAG, "setLogLevel: new level: " + fileLogLevel + " duration:" + seconds);
        LogCenterLevel level = LogCenterLevel.parse(fileLogLevel);
        // The parsed level sets both logcat and file levels. The duration in seconds goes to
        // changeLogLevel.
        getHiLogCenter().getLogCenter().changeLogLevel(level, level, seconds);
    }
}

package com.baidu.hi.plugin.logcenter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Configures for log center.
 */
public class LogCenterConfiguration {

    public static final int NETWORK_ONLY_WIFI = 0;
    public static final int NETWORK_NET_AVAILABLE = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface NetLimitation {
    }

    /**
     * Log file path.
     */
    public String logFilePath = "/BaiduHi/logs/";

    public static int networkLimitation = 0;

    /**
     * Log file name.
     */
    public String logName = ".log.txt";

    /**
     * Time to scan and clear log.
     */
    public int logClearTime = 240;

    /**
     * Whether need format log before log.
     */
    public boolean logNeedFormat = false;

    public LogCenterLevel defaultLogcatLevel = LogCenterLevel.WARN;

    public LogCenterLevel defaultFileLogLevel = LogCenterLevel.WARN;

}

/*
 * Fans each log call out to a logcat log and a file log, and routes level changes, uploads and the
 * hourly tick through broadcasts. The constructor wires a LogClient with these logs plus any extra
 * ones from ILogCenter and applies default levels. initialize must follow with a Context, since it
 * sets up preferences, builds the ActionConfiguration, registers the receiver and schedules the
 * first alarm. Until then, every change* and upload method returns without sending anything
 * because the action configuration is still null. If the constructor gets a null argument it
 * leaves all fields null, and most methods then do nothing.
 */
package com.baidu.hi.plugin.logcenter;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.baidu.hi.plugin.logcenter.LogCenterPreference.PreferenceKey;
import com.baidu.hi.plugin.logcenter.log.FileLog;
import com.baidu.hi.plugin.logcenter.log.HiLog;
import com.baidu.hi.plugin.logcenter.log.ILog;
import com.baidu.hi.plugin.logcenter.log.LogClient;
import com.baidu.hi.plugin.logcenter.log.LogConstant.UPLOAD_TYPE;
import com.baidu.hi.plugin.logcenter.log.LogcatLog;
import com.baidu.hi.plugin.logcenter.transaction.TransactionFlow;
import com.baidu.hi.plugin.logcenter.utils.BroadcastSendUtil;
import com.baidu.hi.plugin.logcenter.utils.DateUtil;

public class LogCenter {
    /**
     * Set by setContext, normally as the first step of initialize; while it is null the broadcast
     * methods return without sending.
     */
    private Context                     context;
    
    private LogCenterConfiguration      configuration;
    
    private LogCenterPreference         preference;
    
    /**
     * Null until initialize runs; the change* and upload methods read their action strings from
     * it.
     */
    private ActionConfiguration         actionConfiguration;
    
    /**
     * Owns the logcat and file log lists and the current levels; the level setters and getters
     * below delegate to it.
     */
    private LogClient                   logClient;
    
    /**
     * The center's own logs. Every logging overload writes to these two directly; the extra logs
     * from ILogCenter are not written by those overloads.
     */
    private LogcatLog                   logcatLog;
    
    private FileLog                     fileLog;
    
    private TransactionFlow             transactionFlow;
    
    private LogCenterBroadcastReceiver  receiver;
    
    /**
     * Builds the log pipeline before any Context exists. A null config or logCenter is reported,
     * and the constructor returns with every field left null. ILogCenter contributes extra logcat
     * and file logs, and the extra file logs get the same path, clear time and format flag as the
     * main file log.
     */
    public LogCenter(LogCenterConfiguration config, ILogCenter logCenter) {
        if (config == null) {
            DebugLogUtil.e("new LogCenter", new NullPointerException("LogCenterConfiguration is null."));
            
            return;
        }
        
        if (logCenter == null) {
            DebugLogUtil.e("new LogCenter", new NullPointerException("ILogCenter is null."));
            
            return;
        }
        
        DebugLogUtil.i("LogCenter new a logCenter object. " + logCenter.getClass().getSimpleName() + Process.myPid());
        
        configuration           = config;
        
        // Created without a Context; initialize later calls its initialize with the Context and
        // the implementation class name.
        preference              = new LogCenterPreference();
        
        logClient               = new LogClient();
        logClient.initialize();
        
        logcatLog               = new LogcatLog(config.logNeedFormat);
        logClient.addLogcat(logcatLog);
        logClient.addLogcats(logCenter.addLogcats());
        
        // A null logName falls back to .mainprocess.txt.
        fileLog                 = new HiLog(config.logFilePath, config.logName == null ? ".mainprocess.txt" : config.logName, 
                config.logClearTime, config.logNeedFormat);
        logClient.addFileLog(fileLog);
        logClient.addFileLogs(logCenter.addFileLogs(config.logFilePath, config.logClearTime, config.logNeedFormat));
        
        // Levels come from the configuration's defaults, and any zero or negative value falls back
        // to 16. For example, configured levels of 0 for logcat and 8 for the file give (16, 8).
        int defaultLogcatLevel  = 0;
        int defaultFileLogLevel = 0;
        
        if (getLogConfiguration() != null) {
            defaultLogcatLevel      = getLogConfiguration().defaultLogcatLevel.getLevel();
            defaultFileLogLevel     = getLogConfiguration().defaultFileLogLevel.getLevel();
        }
        
        if (defaultLogcatLevel <= 0) {
            defaultLogcatLevel      = 16;
        }
        
        if (defaultFileLogLevel <= 0) {
            defaultFileLogLevel     = 16;
        }
        
        if (getLogClient() != null) {
            logClient.setLogLevel(defaultLogcatLevel, defaultFileLogLevel);
        }
        
        // Runs after setLogLevel, so the file log is rescheduled with the levels just applied.
        logClient.rescheduleFileLog();
        
        // These two are created last, after every other field is set, so each receives a LogCenter
        // whose client, logs and preference already exist.
        transactionFlow         = new TransactionFlow(this);
        
        receiver                = new LogCenterBroadcastReceiver(this);
    }
    
    public ILog getLogcatLog() {
        return logcatLog;
    }
    
    public ILog getFileLog() {
        return fileLog;
    }
    
    /**
     * Must be called after construction with a non-null Context and class; otherwise it throws
     * NullPointerException. setContext runs before the check, so even a null Context is stored and
     * passed to the file log before the throw.
     */
    public void initialize(Context context, Class<?> implClass) {
        setContext(context);
        
        if (getContext() == null) {
            throw new NullPointerException("Context is null.");
        }
        
        if (implClass == null) {
            throw new NullPointerException("ImplClass is null.");
        }
        
        DebugLogUtil.i("LogCenter start to initialize... " + implClass.getName() + Process.myPid());
        
        // Recomputes the same defaulted levels as the constructor, with the same fallback to 16.
        int defaultLogcatLevel  = 0;
        int defaultFileLogLevel = 0;
        
        if (getLogConfiguration() != null) {
            defaultLogcatLevel      = getLogConfiguration().defaultLogcatLevel.getLevel();
            defaultFileLogLevel     = getLogConfiguration().defaultFileLogLevel.getLevel();
        }
        
        if (defaultLogcatLevel <= 0) {
            defaultLogcatLevel      = 16;
        }
        
        if (defaultFileLogLevel <= 0) {
            defaultFileLogLevel     = 16;
        }
        
        // Preferences are scoped by the implementation class's full name, and the default levels
        // are saved there so they can be read back later.
        if (getLogPreference() != null) {
            getLogPreference().initialize(getContext(), implClass.getName());
            
            getLogPreference().save(PreferenceKey.DEFAULT_LOGCAT_LEVEL, defaultLogcatLevel);
            getLogPreference().save(PreferenceKey.DEFAULT_FILELOG_LEVEL, defaultFileLogLevel);
        }
        
        // Must come before initAlarm, because startRepeatAlarmInterval returns early when the
        // action configuration is null.
        actionConfiguration     = new ActionConfiguration(getContext(), implClass);
        
        if (getLogReceiver() != null) {
            getLogReceiver().registerReceiver(getContext());
        }
        
        // Schedules the first hourly tick at the top of the next hour.
        LogCenterAlarmer.initAlarm(getContext(), getActionConfiguration());
    }
    
    @Override
    protected void finalize() throws Throwable {
        // Unregisters only when both the receiver and the Context exist, which are the same
        // conditions under which initialize registered it.
        if (getLogReceiver() != null && getContext() != null) {
            getLogReceiver().unregisterReceiver(getContext());
        }
        
        super.finalize();
    }

    /**
     * level must be non-null. The change applies at once in this process through the client,
     * unlike changeFileLogLevel, which only broadcasts.
     */
    public void setFileLogLevel(LogCenterLevel level) {
        if (getLogClient() != null) {
            getLogClient().setFileLogLevel(level.getLevel());
        }
    }
    
    /**
     * Returns LogCenterLevel.parse(0) when the constructor returned early and no client exists.
     */
    public LogCenterLevel getFileLogLevel() {
        return getLogClient() != null ? 
                LogCenterLevel.parse(getLogClient().getFileLogLevel()) : LogCenterLevel.parse(0);
    }
    
    public void setLogcatLevel(LogCenterLevel level) {
        if (getLogClient() != null) {
            getLogClient().setLogcatLevel(level.getLevel());
        }
    }
    
    public LogCenterLevel getLogcatLevel() {
        return getLogClient() != null ? 
                LogCenterLevel.parse(getLogClient().getLogcatLevel()) : LogCenterLevel.parse(0);
    }
    
    public void setLogLevel(LogCenterLevel logcatLevel, LogCenterLevel fileLogLevel) {
        if (getLogClient() != null) {
            getLogClient().setLogLevel(logcatLevel.getLevel(), fileLogLevel.getLevel());
        }
    }
    
    /**
     * Does not change the level here. It broadcasts on the file-log reschedule action with the
     * level under fln and dayNum under dn, so the level is applied by whoever handles that action.
     * userId is added under un only when it is non-empty.
     */
    public void changeFileLogLevel(LogCenterLevel level, int dayNum, String userId) {
        if (getContext() == null) {
            return;
        }
        
        if (getActionConfiguration() == null) {
            return;
        }
        
        Intent intent = new Intent(getActionConfiguration().ACTION_FILELOG_RESCHEDULE_LEVEL);
        intent.putExtra("fln", level.getLevel());
        intent.putExtra("dn", dayNum);
        
        if (userId != null && userId.length() > 0) {
            intent.putExtra("un", userId);
        }
        
        BroadcastSendUtil.sendBroadcast(getContext(), intent);
    }
    
    /**
     * Same broadcast pattern for the logcat level, under the key lln; no user id is sent.
     */
    public void changeLogcatLevel(LogCenterLevel level, int dayNum) {
        if (getContext() == null) {
            return;
        }
        
        if (getActionConfiguration() == null) {
            return;
        }
        
        Intent intent = new Intent(getActionConfiguration().ACTION_LOGCAT_RESCHEDULE_LEVEL);
        intent.putExtra("lln", level.getLevel());
        intent.putExtra("dn", dayNum);
        
        BroadcastSendUtil.sendBroadcast(getContext(), intent);
    }
    
    /**
     * Carries both levels in one broadcast on the combined reschedule action, using the same lln,
     * fln and dn keys as the single-level methods.
     */
    public void changeLogLevel(LogCenterLevel logcatLevel, LogCenterLevel fileLogLevel, int dayNum) {
        if (getContext() == null) {
            return;
        }
        
        if (getActionConfiguration() == null) {
            return;
        }
        
        Intent intent = new Intent(getActionConfiguration().ACTION_LOG_RESCHEDULE_LEVEL);
        intent.putExtra("lln", logcatLevel.getLevel());
        intent.putExtra("fln", fileLogLevel.getLevel());
        intent.putExtra("dn", dayNum);
        
        BroadcastSendUtil.sendBroadcast(getContext(), intent);
    }
    
    /**
     * Sends the hourly alarm action at once, with no extras, on the same action the scheduled
     * alarm uses.
     */
    public void changeTime() {
        if (getContext() == null) {
            return;
        }
        
        if (getActionConfiguration() == null) {
            return;
        }
        
        Intent intent = new Intent(getActionConfiguration().ACTION_HOURLY_ALARM);
        
        BroadcastSendUtil.sendBroadcast(getContext(), intent);
    }
    
    /**
     * Both timestamps must be positive, or nothing is sent. The action is per process unless
     * ActionConfiguration.DEFAULT_ACTION_UPLOAD_FILE was set. userId and filePath are added even
     * when they are null.
     */
    public void uploadFileLog(boolean rewrite, int startTimestamp, int endTimestamp, String userId, String filePath) {
        if (getContext() == null) {
            return;
        }
        
        if (getActionConfiguration() == null) {
            return;
        }
        
        if (startTimestamp <= 0 || endTimestamp <= 0) {
            return;
        }
        
        Intent intent = new Intent(getActionConfiguration().ACTION_UPLOAD_FILE);
        intent.putExtra("is_force", rewrite);
        intent.putExtra("sn", startTimestamp);
        intent.putExtra("en", endTimestamp);
        intent.putExtra("un", userId);
        intent.putExtra("kn", filePath);
        
        BroadcastSendUtil.sendBroadcast(getContext(), intent);
    }
    
    /**
     * Records periodic-upload settings in preferences and switches the passed fileLog, which need
     * not be getFileLog(), to the matching upload type. Enabling with duration <= 0 or a null or
     * empty url behaves exactly like disabling: duration, url and start are cleared, and the type
     * goes back to NORMAL.
     */
    public void enablePeriodicUpload(boolean enable, int duration, String url, FileLog fileLog) {
        if (getLogPreference() == null) {
            return;
        }
        
        if (enable) {
            if (duration <= 0 || 
                    url == null || url.length() <= 0) {
                getLogPreference().save(PreferenceKey.FILELOG_PERIODIC_UPLOAD_DURATION, 0);
                getLogPreference().save(PreferenceKey.FILELOG_PERIODIC_UPLOAD_URL, null);
                getLogPreference().save(PreferenceKey.FILELOG_PERIODIC_UPLOAD_START, 0);
                
                if (fileLog != null) {
                    fileLog.setUploadType(UPLOAD_TYPE.NORMAL);
                }
                return;
            }
            
            getLogPreference().save(PreferenceKey.FILELOG_PERIODIC_UPLOAD_DURATION, duration);
            getLogPreference().save(PreferenceKey.FILELOG_PERIODIC_UPLOAD_URL, url);
            // The start time is written only when the stored start reads back as an empty string,
            // so re-enabling with a new duration or url keeps a start that was already recorded.
            if ("".equals(getLogPreference().getString(PreferenceKey.FILELOG_PERIODIC_UPLOAD_START))) {
                getLogPreference().save(PreferenceKey.FILELOG_PERIODIC_UPLOAD_START, DateUtil.getNowDateTime());
            }
            
            if (fileLog != null) {
                fileLog.setUploadType(UPLOAD_TYPE.PERIODIC);
            }
        } else {
            getLogPreference().save(PreferenceKey.FILELOG_PERIODIC_UPLOAD_DURATION, 0);
            getLogPreference().save(PreferenceKey.FILELOG_PERIODIC_UPLOAD_URL, null);
            getLogPreference().save(PreferenceKey.FILELOG_PERIODIC_UPLOAD_START, 0);
            
            if (fileLog != null) {
                fileLog.setUploadType(UPLOAD_TYPE.NORMAL);
            }
        }
    }
    
    /**
     * Enabling with a null or empty url changes nothing and keeps any stored url; disabling stores
     * null.
     */
    public void enableSpecificUpload(boolean enable, String url) {
        if (getLogPreference() == null) {
            return;
        }
        
        if (enable) {
            if (url != null && url.length() > 0) {
                getLogPreference().save(PreferenceKey.FILELOG_SPECIFIC_UPLOAD_URL, url);
            }
        } else {
            getLogPreference().save(PreferenceKey.FILELOG_SPECIFIC_UPLOAD_URL, null);
        }
    }
    
    public LogCenterPreference getLogPreference() {
        return preference;
    }
    
    public LogClient getLogClient() {
        return logClient;
    }
    
    public TransactionFlow getTransactionFlow() {
        return transactionFlow;
    }
    
    public LogCenterBroadcastReceiver getLogReceiver() {
        return receiver;
    }
    
    /**
     * Also hands the Context to the main file log; the extra file logs from ILogCenter do not
     * receive it here.
     */
    public void setContext(Context context) {
        this.context    = context;
        
        if (fileLog != null) {
            fileLog.setContext(context);
        }
    }
    
    public Context getContext() {
        return this.context;
    }
    
    public LogCenterConfiguration getLogConfiguration() {
        return configuration;
    }
    
    public ActionConfiguration getActionConfiguration() {
        return actionConfiguration;
    }
    
    /**
     * Each logging overload sends the same call to the logcat log first and then to the file log,
     * skipping any that is null, as happens when the constructor returned early.
     */
    public void wtf(String tag, String text, Throwable tr) {
        if (getLogcatLog() != null) {
            getLogcatLog().wtf(tag, text, tr);
        }
        
        if (getFileLog() != null) {
            getFileLog().wtf(tag, text, tr);
        }
    }
    
    /**
     * The four-string overloads let logcat and the file receive different tags and texts for one
     * event. For example, a short text can go to the console and a detailed one to the file.
     */
    public void wtf(String logcatTag, String logcatText, String fileLogTag, String fileLogText, Throwable tr) {
        if (getLogcatLog() != null) {
            getLogcatLog().wtf(logcatTag, logcatText, tr);
        }
        
        if (getFileLog() != null) {
            getFileLog().wtf(fileLogTag, fileLogText, tr);
        }
    }
    
    /**
     * Variants without a Throwable follow the same order: logcat first, then file.
     */
    public void wtf(String tag, String text) {
        if (getLogcatLog() != null) {
            getLogcatLog().wtf(tag, text);
        }
        
        if (getFileLog() != null) {
            getFileLog().wtf(tag, text);
        }
    }
    
    public void wtf(String logcatTag, String logcatText, String fileLogTag, String fileLogText) {
        if (getLogcatLog() != null) {
            getLogcatLog().wtf(logcatTag, logcatText);
        }
        
        if (getFileLog() != null) {
            getFileLog().wtf(fileLogTag, fileLogText);
        }
    }
    
    public void e(String tag, String text, Throwable tr) {
        if (getLogcatLog() != null) {
            getLogcatLog().e(tag, text, tr);
        }
        
        if (getFileLog() != null) {
            getFileLog().e(tag, text, tr);
        }
    }
    
    public void e(String logcatTag, String logcatText, String fileLogTag, String fileLogText, Throwable tr) {
        if (getLogcatLog() != null) {
            getLogcatLog().e(logcatTag, logcatText, tr);
        }
        
        if (getFileLog() != null) {
            getFileLog().e(fileLogTag, fileLogText, tr);
        }
    }
    
    public void e(String tag, String text) {
        if (getLogcatLog() != null) {
            getLogcatLog().e(tag, text);
        }
        
        if (getFileLog() != null) {
            getFileLog().e(tag, text);
        }
    }
    
    public void e(String logcatTag, String logcatText, String fileLogTag, String fileLogText) {
        if (getLogcatLog() != null) {
            getLogcatLog().e(logcatTag, logcatText);
        }
        
        if (getFileLog() != null) {
            getFileLog().e(fileLogTag, fileLogText);
        }
    }
    
    public void w(String tag, String text, Throwable tr) {
        if (getLogcatLog() != null) {
            getLogcatLog().w(tag, text, tr);
        }
        
        if (getFileLog() != null) {
            getFileLog().w(tag, text, tr);
        }
    }
    
    public void w(String logcatTag, String logcatText, String fileLogTag, String fileLogText, Throwable tr) {
        if (getLogcatLog() != null) {
            getLogcatLog().w(logcatTag, logcatText, tr);
        }
        
        if (getFileLog() != null) {
            getFileLog().w(fileLogTag, fileLogText, tr);
        }
    }
    
    public void w(String tag, String text) {
        if (getLogcatLog() != null) {
            getLogcatLog().w(tag, text);
        }
        
        if (getFileLog() != null) {
            getFileLog().w(tag, text);
        }
    }
    
    public void w(String logcatTag, String logcatText, String fileLogTag, String fileLogText) {
        if (getLogcatLog() != null) {
            getLogcatLog().w(logcatTag, logcatText);
        }
        
        if (getFileLog() != null) {
            getFileLog().w(fileLogTag, fileLogText);
        }
    }
    
    public void i(String tag, String text, Throwable tr) {
        if (getLogcatLog() != null) {
            getLogcatLog().i(tag, text, tr);
        }
        
        if (getFileLog() != null) {
            getFileLog().i(tag, text, tr);
        }
    }
    
    public void i(String logcatTag, String logcatText, String fileLogTag, String fileLogText, Throwable tr) {
        if (getLogcatLog() != null) {
            getLogcatLog().i(logcatTag, logcatText, tr);
        }
        
        if (getFileLog() != null) {
            getFileLog().i(fileLogTag, fileLogText, tr);
        }
    }
    
    public void i(String tag, String text) {
        if (getLogcatLog() != null) {
            getLogcatLog().i(tag, text);
        }
        
        if (getFileLog() != null) {
            getFileLog().i(tag, text);
        }
    }
    
    public void i(String logcatTag, String logcatText, String fileLogTag, String fileLogText) {
        if (getLogcatLog() != null) {
            getLogcatLog().i(logcatTag, logcatText);
        }
        
        if (getFileLog() != null) {
            getFileLog().i(fileLogTag, fileLogText);
        }
    }
    
    public void d(String tag, String text, Throwable tr) {
        if (getLogcatLog() != null) {
            getLogcatLog().d(tag, text, tr);
        }
        
        if (getFileLog() != null) {
            getFileLog().d(tag, text, tr);
        }
    }
    
    public void d(String logcatTag, String logcatText, String fileLogTag, String fileLogText, Throwable tr) {
        if (getLogcatLog() != null) {
            getLogcatLog().d(logcatTag, logcatText, tr);
        }
        
        if (getFileLog() != null) {
            getFileLog().d(fileLogTag, fileLogText, tr);
        }
    }
    
    public void d(String tag, String text) {
        if (getLogcatLog() != null) {
            getLogcatLog().d(tag, text);
        }
        
        if (getFileLog() != null) {
            getFileLog().d(tag, text);
        }
    }
    
    public void d(String logcatTag, String logcatText, String fileLogTag, String fileLogText) {
        if (getLogcatLog() != null) {
            getLogcatLog().d(logcatTag, logcatText);
        }
        
        if (getFileLog() != null) {
            getFileLog().d(fileLogTag, fileLogText);
        }
    }
    
    public void v(String tag, String text, Throwable tr) {
        if (getLogcatLog() != null) {
            getLogcatLog().v(tag, text, tr);
        }
        
        if (getFileLog() != null) {
            getFileLog().v(tag, text, tr);
        }
    }
    
    public void v(String logcatTag, String logcatText, String fileLogTag, String fileLogText, Throwable tr) {
        if (getLogcatLog() != null) {
            getLogcatLog().v(logcatTag, logcatText, tr);
        }
        
        if (getFileLog() != null) {
            getFileLog().v(fileLogTag, fileLogText, tr);
        }
    }
    
    public void v(String tag, String text) {
        if (getLogcatLog() != null) {
            getLogcatLog().v(tag, text);
        }
        
        if (getFileLog() != null) {
            getFileLog().v(tag, text);
        }
    }
    
    public void v(String logcatTag, String logcatText, String fileLogTag, String fileLogText) {
        if (getLogcatLog() != null) {
            getLogcatLog().v(logcatTag, logcatText);
        }
        
        if (getFileLog() != null) {
            getFileLog().v(fileLogTag, fileLogText);
        }
    }
    
    /**
     * Flushes only when the file log is a HiLog, which is what the constructor creates unless it
     * returned early; the true argument is passed through unchanged.
     */
    public void appenderFlush() {
        if (getFileLog() == null) {
            return;
        }
        
        if (getFileLog() instanceof HiLog) {
            ((HiLog) getFileLog()).appenderFlush(true);
        }
    }
    
    /**
     * Applies to every entry in the client's logcatLogList. The constructor handed both its own
     * logcat log and the ones from ILogCenter to the client, through addLogcat and addLogcats.
     */
    public void setConsoleLogOpen(boolean isOpen) {
        if (getLogClient() == null) {
            return;
        }
        
        for (LogcatLog singleLogcatLog : logClient.logcatLogList) {
            singleLogcatLog.setConsoleLogOpen(isOpen);
        }
    }
}

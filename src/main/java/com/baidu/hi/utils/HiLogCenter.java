/*
 * Routes the app's logging calls to a LogCenter plugin instance. The constructor picks a log file
 * name from the current process, builds the configuration and, given a context, initializes the
 * plugin. The generic v, d, i, w, e and wtf calls pass straight to LogCenter. The crash, VoIP,
 * VoIP SDK and lm calls each write one line to logcat and one to a dedicated FileLog. Those four
 * FileLog fields are assigned only by the inner MainProcessLogCenter, and only when the log name
 * marks the main process; otherwise they stay null and these calls reach logcat only.
 */
package com.baidu.hi.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.baidu.hi.plugin.logcenter.ActionConfiguration;
import com.baidu.hi.plugin.logcenter.ILogCenter;
import com.baidu.hi.plugin.logcenter.LogCenter;
import com.baidu.hi.plugin.logcenter.LogCenterConfiguration;
import com.baidu.hi.plugin.logcenter.log.FileLog;
import com.baidu.hi.plugin.logcenter.log.ILog;
import com.baidu.hi.plugin.logcenter.log.LogcatLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class HiLogCenter extends BaseLogCenter {
    /**
     * Created once in the constructor and never reassigned; every level, upload and logcat call
     * goes through it.
     */
    private LogCenter logCenter;
    public static final String UPLOAD_LOG = "com.baidu.hi.uploadfile.HiLogCenter";

    private FileLog crashLog;
    private FileLog voipLog;
    private FileLog voipSdkLog;
    private FileLog lmLog;

    private String packageName;

    /**
     * These are the log names getLogNameByProcess gives a main process: the plain hilog/delog
     * names, and their .beta forms for package ids ending in .debug. Only a log name in this list
     * gets the crash, VoIP, VoIP SDK and lm file logs.
     */
    private static final List<String> MAIN_PROCESS = Arrays.asList(".hilog.txt", ".hilog.beta.txt", ".delog.txt", ".delog.beta.txt");

    /**
     * A null context is tolerated. The package name becomes empty, the log name falls back to a
     * random one (never one of MAIN_PROCESS), and initialize is skipped, so LogCenter is built but
     * not initialized.
     */
    public HiLogCenter(@Nullable Context context, LogLevel iGuiLogLevel, LogLevel fileLogLevel) {

        LogCenterConfiguration configuration = new LogCenterConfiguration();
        configuration.logFilePath = "/BaiduHi/logs/";
        // Must be set before getLogNameByProcess runs, because that method strips and switches on
        // packageName.
        packageName = context != null ? context.getPackageName() : "";
        configuration.logName = getLogNameByProcess(context);
        MainProcessLogCenter mainProcessLogCenter = new MainProcessLogCenter(MAIN_PROCESS.contains(configuration.logName));

        configuration.logClearTime = 4 * 60;
        configuration.logNeedFormat = false;
        configuration.defaultLogcatLevel = iGuiLogLevel.getLogCenterLevel();
        configuration.defaultFileLogLevel = fileLogLevel.getLogCenterLevel();

        logCenter = new LogCenter(configuration, mainProcessLogCenter);
        // This writes a static field on ActionConfiguration, so the action name applies
        // process-wide, not just to this LogCenter.
        setUploadLogActionName(UPLOAD_LOG);
        if (context != null) {
            initialize(context);
        }
    }

    /**
     * The constructor calls this only with a non-null context, so the null check guards other
     * callers; after binding, specific uploads are enabled with an empty string argument.
     */
    private void initialize(Context applicationContext) {
        if (applicationContext == null) {
            throw new RuntimeException("HiLogCenter Context is null.");
        }
        logCenter.initialize(applicationContext, HiLogCenter.class);
        logCenter.enableSpecificUpload(true, "");
    }

    @Override
    public void crash(String tag, String msg) {
        if (logCenter.getLogcatLog() != null) {
            logCenter.getLogcatLog().e("CrashHandler", tag);
        }
        if (crashLog != null) {
            crashLog.e("CrashHandler", msg);
        }
    }

    @Override
    public void voip(String tag, String msg, String voipLogTag) {
        if (logCenter.getLogcatLog() != null) {
            logCenter.getLogcatLog().i(tag, msg);
        }
        if (voipLog != null) {
            voipLog.i(tag, voipLogTag);
        }
    }

    @Override
    public void voipWarning(String tag, String msg, String voipLogTag) {
        if (logCenter.getLogcatLog() != null) {
            logCenter.getLogcatLog().w(tag, msg);
        }
        if (voipLog != null) {
            voipLog.w(tag, voipLogTag);
        }
    }

    @Override
    public void voipSdk(String tag, String msg, String voipSdkLogTag) {
        if (logCenter.getLogcatLog() != null) {
            logCenter.getLogcatLog().d(tag, msg);
        }
        if (voipSdkLog != null) {
            voipSdkLog.d(tag, voipSdkLogTag);
        }
    }

    @Override
    public void voipSdkInfo(String tag, String msg, String voipSdkLogTag) {
        if (logCenter.getLogcatLog() != null) {
            logCenter.getLogcatLog().i(tag, msg);
        }
        if (voipSdkLog != null) {
            voipSdkLog.i(tag, voipSdkLogTag);
        }
    }

    @Override
    public void voipSdkWarning(String tag, String msg, String voipSdkLogTag) {
        if (logCenter.getLogcatLog() != null) {
            logCenter.getLogcatLog().w(tag, msg);
        }
        if (voipSdkLog != null) {
            voipSdkLog.w(tag, voipSdkLogTag);
        }
    }

    @Override
    public void voipSdkError(String tag, String msg, String voipSdkLogTag) {
        if (logCenter.getLogcatLog() != null) {
            logCenter.getLogcatLog().e(tag, msg);
        }
        if (voipSdkLog != null) {
            voipSdkLog.e(tag, voipSdkLogTag);
        }
    }

    @Override
    public void voipError(String tag, String msg, String voipLogTag) {
        if (logCenter.getLogcatLog() != null) {
            logCenter.getLogcatLog().e(tag, msg);
        }
        if (voipLog != null) {
            voipLog.e(tag, voipLogTag);
        }
    }

    @Override
    public void voipError(String tag, String msg, String voipLogTag, Throwable t) {
        if (logCenter.getLogcatLog() != null) {
            logCenter.getLogcatLog().e(tag, msg, t);
        }
        if (voipLog != null) {
            voipLog.e(tag, voipLogTag, t);
        }
    }

    @Override
    public void lm(String tag, String msg, String lmLogTag, String lmLogTagName) {
        if (logCenter.getLogcatLog() != null) {
            logCenter.getLogcatLog().i(tag, msg);
        }
        if (lmLog != null) {
            lmLog.i(lmLogTag, lmLogTagName);
        }
    }

    @Override
    public void lme(String tag, String msg, String lmLogTag, String lmLogTagName, Throwable t) {
        if (logCenter.getLogcatLog() != null) {
            logCenter.getLogcatLog().i(tag, msg, t);
        }
        if (lmLog != null) {
            lmLog.e(lmLogTag, lmLogTagName, t);
        }
    }

    @Override
    public void wtf(String tag, String msg, String content, String fileTag, Throwable tr) {
        logCenter.wtf(tag, msg, content, fileTag, tr);
    }

    @Override
    public void wtf(String tag, String msg, String content, String fileTag) {
        logCenter.wtf(tag, msg, content, fileTag);
    }

    @Override
    public void e(String tag, String msg, String content, String fileTag, Throwable tr) {
        logCenter.e(tag, msg, content, fileTag, tr);
    }

    @Override
    public void e(String tag, String msg, String content, String fileTag) {
        logCenter.e(tag, msg, content, fileTag);
    }

    @Override
    public void w(String tag, String msg, String content, String fileTag, Throwable tr) {
        logCenter.w(tag, msg, content, fileTag, tr);
    }

    @Override
    public void w(String tag, String msg, String content, String fileTag) {
        logCenter.w(tag, msg, content, fileTag);
    }

    @Override
    public void i(String tag, String msg, String content, String fileTag, Throwable tr) {
        logCenter.i(tag, msg, content, fileTag, tr);
    }

    @Override
    public void i(String tag, String msg, String content, String fileTag) {
        logCenter.i(tag, msg, content, fileTag);
    }

    @Override
    public void d(String tag, String msg, String content, String fileTag, Throwable tr) {
        logCenter.d(tag, msg, content, fileTag, tr);
    }

    @Override
    public void d(String tag, String msg, String content, String fileTag) {
        logCenter.d(tag, msg, content, fileTag);
    }

    @Override
    public void v(String tag, String msg, String content, String fileTag, Throwable tr) {
        logCenter.v(tag, msg, content, fileTag, tr);
    }

    @Override
    public void v(String tag, String msg, String content, String fileTag) {
        logCenter.v(tag, msg, content, fileTag);
    }

    @Override
    public void setFileLogLevel(LogLevel logLevel) {
        logCenter.setFileLogLevel(logLevel.getLogCenterLevel());
    }

    @Override
    public void changeFileLogLevel(LogLevel logLevel, int time, String msg) {
        logCenter.changeFileLogLevel(logLevel.getLogCenterLevel(), time, msg);
    }

    @Override
    public void uploadSpecificLog(boolean isShow, int start, int end, String key, String logTag) {
        logCenter.uploadFileLog(isShow, start, end, key, logTag);
    }

    @Override
    public void setUploadLogActionName(String uploadLogActionName) {
        ActionConfiguration.DEFAULT_ACTION_UPLOAD_FILE  = uploadLogActionName;
    }

    @Override
    public String getCrashLogPath() {
        if (crashLog != null && crashLog.getFilePath() != null && crashLog.getFileName() != null) {
            return crashLog.getFilePath() + crashLog.getFileName();
        }
        return null;
    }

    /**
     * Looks up the running process whose pid is this one, strips the package name and colons from
     * its name, and formats it as .%s.txt. In com.baidu.hi, process com.baidu.hi gives .hilog.txt
     * and com.baidu.hi:voip gives .voip.txt. In com.baidu.hi.duenergy, :push gives .de.push.txt.
     */
    private String getLogNameByProcess(@Nullable Context context) {
        String processName = null;
        if (context != null) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            if (procInfos != null && !procInfos.isEmpty()) {
                for (ActivityManager.RunningAppProcessInfo appProcess : procInfos) {
                    if (appProcess.pid == android.os.Process.myPid()) {
                        if (appProcess.processName != null) {
                            processName = appProcess.processName;
                            break;
                        }
                    }
                }
            }
        }

        // With no context, no process list, or no entry for this pid, the name is random, which
        // keeps that process out of MAIN_PROCESS.
        if (TextUtils.isEmpty(processName)) {
            return getRandomProcessName();
        } else {
            // replace removes every occurrence of the package name, not only a leading one, and
            // every colon.
            processName = processName.replace(packageName, "").replace(":", "");
            switch (packageName) {
                case "com.baidu.hi.debug":
                    if (TextUtils.isEmpty(processName)) {
                        processName = "hilog";
                    }
                    // Debug builds append .beta even to a sub-process name, so :voip becomes
                    // .voip.beta.txt.
                    processName += ".beta";
                    break;
                case "com.baidu.hi":
                    if (TextUtils.isEmpty(processName)) {
                        processName = "hilog";
                    }
                    break;
                case "com.baidu.hi.duenergy":
                    if (TextUtils.isEmpty(processName)) {
                        processName = "delog";
                    } else {
                        processName = "de." + processName;
                    }
                    break;
                case "com.baidu.hi.duenergy.debug":
                    if (TextUtils.isEmpty(processName)) {
                        processName = "delog.beta";
                    } else {
                        processName = "de." + processName + ".beta";
                    }
                    break;
                // Other packages keep the stripped name with no prefix or suffix, so only their
                // main process maps to .hilog.txt.
                default:
                    if (TextUtils.isEmpty(processName)) {
                        processName = "hilog";
                    }
                    break;
            }
            return String.format(Locale.getDefault(), ".%s.txt", processName);
        }
    }

    private String getRandomProcessName() {
        // nextInt(100) yields 0 to 99, for example .hilog-42.txt; two such processes can draw the
        // same number and share a file name.
        return ".hilog-" + new Random().nextInt(100) + ".txt";
    }

    @Override
    @NonNull
    public LogCenter getLogCenter() {
        return logCenter;
    }

    @Override
    @NonNull
    public ILog getLogcatLog() {
        return logCenter.getLogcatLog();
    }

    /**
     * This is the callback handed to LogCenter for extra file logs. It assigns the outer class's
     * four FileLog fields as a side effect, so the crash, VoIP and lm methods write files only
     * after addFileLogs has run here.
     */
    private class MainProcessLogCenter implements ILogCenter {

        private boolean mainProcess;

        public MainProcessLogCenter(boolean mainProcess) {
            this.mainProcess = mainProcess;
        }

        @Override
        public List<FileLog> addFileLogs(String path, int maxFileSize, boolean innerInfo) {
            // Returning null adds no file logs and leaves the four outer fields null.
            if (!mainProcess) {
                return null;
            }

            String mainPackageNameExtra = "";
            String fileNameTag = "";
            // The package decides the file names: a .de prefix for duenergy variants and a .beta
            // suffix for debug variants. com.baidu.hi and any unlisted package get neither, so
            // com.baidu.hi.duenergy.debug gives .de.crash.beta.txt while com.baidu.hi gives
            // .crash.txt.
            switch (packageName) {
                case "com.baidu.hi.debug": {
                    fileNameTag = ".beta";
                    break;
                }
                case "com.baidu.hi.duenergy": {
                    mainPackageNameExtra = ".de";
                    break;
                }
                case "com.baidu.hi.duenergy.debug": {
                    mainPackageNameExtra = ".de";
                    fileNameTag = ".beta";
                    break;
                }
            }

            // Each call replaces the outer fields with new FileLog objects, and the logging
            // methods then write to the new ones.
            crashLog = new FileLog(path, mainPackageNameExtra + ".crash" + fileNameTag + ".txt", maxFileSize, false);
            voipLog = new FileLog(path, mainPackageNameExtra + ".voip" + fileNameTag + ".txt", maxFileSize, false);
            voipSdkLog = new FileLog(path, mainPackageNameExtra + ".voipSdk" + fileNameTag + ".txt", maxFileSize, false);
            lmLog = new FileLog(path, mainPackageNameExtra + ".lm" + fileNameTag + ".txt", maxFileSize, false);
            List<FileLog> list = new ArrayList<>();
            list.add(crashLog);
            list.add(voipLog);
            list.add(voipSdkLog);
            list.add(lmLog);
            return list;
        }

        @Override
        public List<LogcatLog> addLogcats() {
            return null;
        }
    }
}

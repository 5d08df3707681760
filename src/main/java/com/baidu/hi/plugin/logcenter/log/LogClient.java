/*
 * Holds the app's logcat and file loggers and fans operations out to them. Callers register
 * loggers with the add methods. They can then rotate, clear or delete every file log, filter file
 * logs by upload type, or set levels on all loggers at once. Both lists are created in the
 * constructor and exposed as public fields, and the file-log methods still check them for null.
 * The level getters report the first registered logger's level, or 16 when the list is empty.
 */
package com.baidu.hi.plugin.logcenter.log;

import com.baidu.hi.plugin.logcenter.DebugLogUtil;
import com.baidu.hi.plugin.logcenter.utils.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class LogClient {
    public List<LogcatLog> logcatLogList;
    public List<FileLog> fileLogList;

    public LogClient(){
        logcatLogList = new ArrayList<LogcatLog>();
        fileLogList = new ArrayList<FileLog>();
    }
    /**
     * Only writes a debug line; no state is set up here.
     */
    public void initialize(){
        DebugLogUtil.i("LogClient: initialing.");
    }

    public void addFileLog(FileLog fileLog){
        // A null logger is ignored. The same logger added twice is kept twice and receives every
        // fan-out call twice.
        if (fileLog != null) {
            DebugLogUtil.i("LogClient: add a fileLog " + fileLog.getSuffixType());
            fileLogList.add(fileLog);
        }
    }

    public void addFileLogs(List<FileLog> fileLogs){
        // A null list is ignored; elements are appended in order without any per-element check.
        if (fileLogs != null) {
            DebugLogUtil.i("LogClient: add fileLogs. Size: " + fileLogs.size());
            fileLogList.addAll(fileLogs);
        }
    }

    public void addLogcat(LogcatLog logcatLog){
        if (logcatLog != null) {
            DebugLogUtil.i("LogClient: add a logcatLog.");
            logcatLogList.add(logcatLog);
        }
    }

    public void addLogcats(List<LogcatLog> logcatLogs){
        if (logcatLogs != null) {
            DebugLogUtil.i("LogClient: add logcatLogs. Size: " + logcatLogs.size());
            logcatLogList.addAll(logcatLogs);
        }
    }

    public void rescheduleFileLog(){
        // Does nothing when no file logs are registered or when the current date-time string is
        // null.
        if (fileLogList != null && fileLogList.size()>0){
            String dataTime = DateUtil.getNowDateTime();
            DebugLogUtil.i("LogClient: start to reschedule file logs. DateTime: " + dataTime);
            if (dataTime != null){
                for (FileLog fileLog : fileLogList) {
                    // Each log is closed before it is reopened with the new date-time, and every
                    // log receives the same dataTime string.
                    fileLog.close();
                    fileLog.open(dataTime);
                }
            }
        }
    }

    public void clearFileLog(){
        DebugLogUtil.i("LogClient: start to clear file logs.");
        if (fileLogList != null && fileLogList.size()>0){
            for (FileLog fileLog : fileLogList){
                fileLog.clear();
            }
        }
    }

    public void removeFileLogs(){
        DebugLogUtil.i("LogClient: start to remove file logs.");
        if (fileLogList != null && fileLogList.size()>0){
            for (FileLog fileLog : fileLogList){
                fileLog.remove();
            }
        }
    }

    /**
     * Returns null, not an empty list, when no file logs are registered. It returns an empty list
     * when some are registered but none are periodic.
     */
    public List<FileLog> getPeriodicFileLogs(){
        List<FileLog> periodicFileLogs = null;
        if (fileLogList != null && fileLogList.size()>0){
            periodicFileLogs = new ArrayList<FileLog>();
            for (FileLog fileLog: fileLogList){
                if (fileLog.getUploadType() == LogConstant.UPLOAD_TYPE.PERIODIC){
                    periodicFileLogs.add(fileLog);
                    DebugLogUtil.i("LogClient: get periodic file log: " + fileLog.getSuffixType());
                }
            }
        }
        return periodicFileLogs;
    }

    /**
     * Same null-versus-empty rule as getPeriodicFileLogs, but filtering on NORMAL.
     */
    public List<FileLog> getNormalFileLogs(){
        List<FileLog> normalFileLogs = null;
        if (fileLogList != null && fileLogList.size()>0){
            normalFileLogs = new ArrayList<FileLog>();
            for (FileLog fileLog: fileLogList){
                if (fileLog.getUploadType() == LogConstant.UPLOAD_TYPE.NORMAL){
                    normalFileLogs.add(fileLog);
                    DebugLogUtil.i("LogClient: get normal file log: " + fileLog.getSuffixType());
                }
            }
        }
        return normalFileLogs;
    }

    public void setLogLevel(int logcatLevel, int fileloglevel){
        // Logcat loggers are updated before file logs; each setter logs the value and applies it
        // to every logger in its list.
        setLogcatLevel(logcatLevel);
        setFileLogLevel(fileloglevel);
    }

    public void setLogcatLevel(int logcatLevel){
        DebugLogUtil.i("LogClient: set logcatLevel as " + logcatLevel);
        for (LogcatLog logcat : logcatLogList){
            logcat.setLogLevel(logcatLevel);
        }
    }

    public int getLogcatLevel(){
        // Returns on the first iteration, so the first registered logger's level stands for all of
        // them; an empty list gives 16.
        for (LogcatLog logcat : logcatLogList){
            return logcat.getLogLevel();
        }
        return 16;
    }

    public void setFileLogLevel(int fileloglevel){
        DebugLogUtil.i("LogClient: set fileLogLevel as " + fileloglevel);
        for (FileLog fileLog : fileLogList){
            fileLog.setFileLogLevel(fileloglevel);
        }
    }

    public int getFileLogLevel(){
        // Same rule as getLogcatLevel: the first file log's level, or 16 when none is registered.
        for (FileLog fileLog : fileLogList){
            return fileLog.getFileLogLevel();
        }
        return 16;
    }

}

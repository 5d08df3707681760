/*
 * Forwards log records and upload requests to LogReporterService by packing them into a Bundle and
 * handing it, with a numeric message code, to the ProcessManager instance for that service. One
 * lazily created instance is shared, and the reporting methods are synchronized on it except
 * reportUserAndDatabase. Each method uses its own message code.
 */
package com.baidu.hi.utils;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.baidu.hi.activities.ProcessManager;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.LocalLog;
import com.baidu.hi.logic.CipherDbLogic;
import com.baidu.hi.services.LogReporterService;

import java.util.ArrayList;

/**
 * 提供给外部只需要关注什么时候需要进行日志信息的上报/错误信息上报
 */
public class LogReporter {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile LogReporter instance;

    private LogReporter() {

    }

    public static LogReporter getInstance() {
        if (instance == null) {
            synchronized (LogReporter.class) {
                if (instance == null) {
                    instance = new LogReporter();
                }
            }
        }
        return instance;
    }

    /**
     * 上报日志信息。例如：打点信息。
     * @param localLog
     */
    public synchronized void reportLog(@NonNull final LocalLog localLog) {
        final Bundle dataToReport = new Bundle();
        // Only the result of prepare4Report is sent; the record itself is printed locally after
        // the send.
        dataToReport.putParcelable("KEY_LOCAL_LOG", localLog.prepare4Report());
        //往Server端发送消息
        ProcessManager.getInstance(LogReporterService.class).sendMessage(2, dataToReport);
        localLog.printLog();
    }

    /**
     * 直接上报日志信息
     * @param localLog
     */
    public synchronized void reportLogDirect(@NonNull final LocalLog localLog) {
        final Bundle dataToReport = new Bundle();
        // Same payload and key as reportLog; only the message code differs, 3 instead of 2.
        dataToReport.putParcelable("KEY_LOCAL_LOG", localLog.prepare4Report());
        //往Server端发送消息
        ProcessManager.getInstance(LogReporterService.class).sendMessage(3, dataToReport);
        localLog.printLog();
    }

    /**
     * 上报日志列表
     */
    public synchronized void reportLogList(@Nullable final ArrayList<LocalLog> logs) {
        Bundle dataToReport = null;
        // A null or empty list still sends message 4, with a null Bundle rather than an empty
        // list.
        if (logs != null && !logs.isEmpty()) {
            dataToReport = new Bundle();
            dataToReport.putParcelableArrayList("KEY_LOCAL_LOG", logs);
        }
        //往Server端发送消息
        ProcessManager.getInstance(LogReporterService.class).sendMessage(4, dataToReport);
    }

    /**
     * 请求立即上传日志信息
     */
    public synchronized void requestLogUpload() {
        //往Server端发送消息
        ProcessManager.getInstance(LogReporterService.class).sendMessage(5, null);
    }


    /**
     * 上报当前的使用者的数据库信息。
     * 此方法的调用会让 Server 更新 数据库信息
     */
    public void reportUserAndDatabase() {
        final Bundle dataToReport = new Bundle();
        // Sends the current account's imid and the user database key string from CipherDbLogic
        // under fixed keys; unlike the methods above, this one is not synchronized.
        dataToReport.putLong("KEY_USER_IMID", AccountUtil.getInstance().getImid());
        dataToReport.putString("KEY_DATABASE_ENCRYPTED", CipherDbLogic.getUserDbKey());

        ProcessManager.getInstance(LogReporterService.class).sendMessage(1, dataToReport);
    }
}

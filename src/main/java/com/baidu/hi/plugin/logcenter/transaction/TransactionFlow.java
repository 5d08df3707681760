/*
 * Entry point that turns each log-center request into a transaction built from the LogCenter's
 * preference and client, then queues it on TransactionThreadPool. Each call returns at once and
 * the work runs on a pool thread. The clear, specific and periodic methods do nothing when no
 * LogCenter was given; the rescheduled method checks the context instead.
 */
package com.baidu.hi.plugin.logcenter.transaction;

import android.content.Context;

import com.baidu.hi.plugin.logcenter.DebugLogUtil;
import com.baidu.hi.plugin.logcenter.LogCenter;

public class TransactionFlow {

    private LogCenter logCenter;

    public TransactionFlow(LogCenter logCenter){
        this.logCenter = logCenter;
        DebugLogUtil.i("TransactionFlow initializing.");
    }

    public void clearLog(){
        if(logCenter != null) {
            DebugLogUtil.i("TransactionFlow start to clear overdue logs.");
            // ClearLogTransaction needs no Context, so this method takes none.
            TransactionThreadPool.execute(new ClearLogTransaction(logCenter.getLogPreference(), logCenter.getLogClient()));
        }
    }

    public void specificLogUpload(Context context){
        if(logCenter != null) {
            DebugLogUtil.i("TransactionFlow start to upload specific logs.");
            TransactionThreadPool.execute(new SpecificLogUploadTransaction(context, logCenter.getLogPreference(), logCenter.getLogClient()));
        }
    }

    public void periodicLogUpload(Context context){
        if(logCenter != null) {
            DebugLogUtil.i("TransactionFlow start to upload periodic logs.");
            TransactionThreadPool.execute(new PeriodicLogUploadTransaction(context, logCenter.getLogPreference(), logCenter.getLogClient()));
        }
    }

    public void rescheduledLogUpload(Context context){
        if(context != null) {
            DebugLogUtil.i("TransactionFlow start to upload rescheduled logs.");
            TransactionThreadPool.execute(new RescheduledLogUploadTransaction(context, logCenter.getLogPreference(), logCenter.getLogClient()));
        }
    }
}

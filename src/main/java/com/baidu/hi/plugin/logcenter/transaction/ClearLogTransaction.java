/*
 * Background task that asks the log client to clear file logs and then resets the clear-alarm
 * counter to 0 in the preferences. Each step is skipped on its own when its dependency is null.
 */
package com.baidu.hi.plugin.logcenter.transaction;

import com.baidu.hi.plugin.logcenter.LogCenterPreference;
import com.baidu.hi.plugin.logcenter.log.LogClient;

public class ClearLogTransaction implements Runnable {

    private LogCenterPreference logPreference;
    private LogClient logClient;

    public ClearLogTransaction(LogCenterPreference logPreference, LogClient logClient){
        this.logPreference = logPreference;
        this.logClient = logClient;
    }

    @Override
    public void run() {
        if(logClient != null) {
            logClient.clearFileLog();
        }

        if(logPreference != null) {
            logPreference.save(LogCenterPreference.PreferenceKey.FILELOG_CLEAR_ALARM_COUNT, 0);
        }
    }
}

/*
 * Returns the current process's name by finding its pid among the running app processes reported
 * by ActivityManager, and keeps the name in a static field for later calls.
 */
package com.baidu.megapp.util;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.util.List;

public class ProcessUtils {
    private static String processName = null;

    public static String getProcessName(Context context) {
        // A null or empty result is not cached, so the next call queries ActivityManager again.
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }

        processName = findProcessName(context);
        return processName;
    }

    private static String findProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> apps = am
                .getRunningAppProcesses();
        if (apps != null) {
            for (ActivityManager.RunningAppProcessInfo procInfo : apps) {
                if (procInfo.pid == pid) {
                    return procInfo.processName;
                }
            }
        }

        // Null when the list is unavailable or holds no entry for this pid.
        return null;
    }

}

/*
 * Reports whether this app is in the background, in the foreground, owns the top task, or is
 * visible on screen, by asking the ActivityManager (and, for visibility, the PowerManager) through
 * the context held by HiApplication. The process-list methods read the list afresh on each call
 * and look for the entry whose process name equals the package name, so a process running under a
 * different name is never matched. The methods share no state and can be called in any order.
 */
package com.baidu.hi.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.PowerManager;

import com.baidu.hi.HiApplication;

import java.util.Iterator;
import java.util.List;

public class AppStateUtil {

    public static long lastCheckTime = 0;
    public static int maxRetry = 2;

    /**
     * if the app is in the background
     *
     * @return true if app is in the background, ortherwise return false.
     */
    public static boolean isAppBackground() {
        Context context =
                HiApplication.context;
        // With no application context yet, the app is reported as background, while a missing
        // manager or process list below gives false, so each kind of missing input gives its own
        // answer.
        if (context == null) {
            return true;
        }
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (actManager == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> procList = actManager.getRunningAppProcesses();
        if (procList == null) {
            return false;
        }
        // Only the first entry whose name equals the package name decides the result; if none
        // matches, the method falls through to false.
        for (Iterator<ActivityManager.RunningAppProcessInfo> iter = procList.iterator(); iter.hasNext(); ) {
            ActivityManager.RunningAppProcessInfo procInfo = iter.next();
            if (procInfo.processName.equals(context.getPackageName())) {
                // Importance values grow as a process becomes less important, so
                // IMPORTANCE_BACKGROUND and every larger value count as background, while
                // foreground, visible and service levels give false.
                return (procInfo.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
            }
        }
        return false;
    }

    /**
     * if the app is in the foreground
     *
     * @return true if app is in the foreground, ortherwise return false.
     */
    public static boolean isAppForeground() {
        Context context =
                HiApplication.context;
        if (context == null) {
            return false;
        }
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (actManager == null) {
            return false;
        }
        // Any IllegalArgumentException raised while reading or scanning the process list is logged
        // and ends in false.
        try {
            List<ActivityManager.RunningAppProcessInfo> procList = actManager.getRunningAppProcesses();
            if (procList == null) {
                return false;
            }
            for (Iterator<ActivityManager.RunningAppProcessInfo> iter = procList.iterator(); iter.hasNext(); ) {
                ActivityManager.RunningAppProcessInfo procInfo = iter.next();
                if (procInfo.processName.equals(context.getPackageName())) {
                    // Only exactly IMPORTANCE_FOREGROUND counts, so a process that is visible but
                    // not in the foreground gives false.
                    return (procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
                }
            }
        } catch (IllegalArgumentException e) {
            LogUtil.e("", "", e);
        }
        return false;
    }

    /**
     * if the top activity belongs to com.baidu.hi.duenergy
     *
     * @return true if the top task belongs to com.baidu.hi.duenergy, ortherwise return false.
     */
    @SuppressWarnings("deprecation")
    public static boolean isTopActivityOwnApp() {
        // Unlike the two methods above, HiApplication.context is used without a null check, so it
        // must be set before this is called.
        ActivityManager actManager = (ActivityManager) HiApplication.context.getSystemService(Context.ACTIVITY_SERVICE);
        if (actManager == null) {
            return false;
        }

        // Asks for one task only, the top of the stack, and compares its top activity's package
        // with the fixed string below rather than with context.getPackageName().
        List<ActivityManager.RunningTaskInfo> procList = actManager.getRunningTasks(1);
        return (procList.size() > 0)
                && "com.baidu.hi.duenergy".equals(procList.get(0).topActivity.getPackageName());
    }

    /**
     * check the screen is visible
     * @return true:show screen
     */
    public static boolean isVisible() {
        boolean isVisible = false;
        ActivityManager actManager = (ActivityManager) HiApplication.getInstance().getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = HiApplication.getInstance().getApplicationContext().getApplicationContext()
                .getPackageName();
        if (actManager == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> procList = actManager.getRunningAppProcesses();
        PowerManager mPowerManager =
                (PowerManager) HiApplication.getInstance().getSystemService(Context.POWER_SERVICE);
        // 屏幕熄灭时视为不可见
        if (mPowerManager == null || !mPowerManager.isScreenOn()) {
            return false;
        }

        // The screen is on at this point, and a null process list leaves isVisible false. The loop
        // returns at the first foreground match and otherwise keeps scanning, so a later entry
        // with the same name can still make the result true.
        if (procList != null) {
            for (Iterator<ActivityManager.RunningAppProcessInfo> iter = procList.iterator(); iter.hasNext(); ) {
                ActivityManager.RunningAppProcessInfo procInfo = iter.next();
                if (procInfo.processName.equals(packageName)) {
                    isVisible = procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                    if (isVisible) {
                        return isVisible;
                    }
                }
            }
        }
        return isVisible;
    }

}

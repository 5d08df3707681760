/*
 * Reports the system's currently available memory in whole megabytes, read from the activity
 * manager.
 */
package com.baidu.hi.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.baidu.hi.HiApplication;

public class MemoryUtil {

    /**
     *
     * @return 当前可用的内存，单位是MB
     */
    public static int getAvailableMemoryMb() {
        ActivityManager am = (ActivityManager) HiApplication.context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // 99 is returned as a fallback when no activity manager is available.
        int minRequiredMB = 99;
        if (am == null) {
            return minRequiredMB;
        }
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memInfo);
        // Bytes divided by 1,048,576 and truncated, so 1,610,612,736 bytes gives 1536.
        return (int) (memInfo.availMem / (1024 * 1024));
    }
}

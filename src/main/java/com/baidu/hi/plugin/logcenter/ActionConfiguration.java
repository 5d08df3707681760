/*
 * Derives the broadcast action names the log center sends and listens on for level rescheduling,
 * the hourly alarm and file upload. The field initializers set fixed defaults. Given a non-null
 * context and class, the constructor rebuilds each name as package + "." + segment + "." + simple
 * class name, so each host package and class gets its own actions.
 */
package com.baidu.hi.plugin.logcenter;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

public class ActionConfiguration {
    
    /**
     * Read only by the constructor, so it must be assigned before an instance is built. When it is
     * non-empty, every process uses this one upload action instead of a per-process one.
     */
    public static String DEFAULT_ACTION_UPLOAD_FILE ;
    
    public String ACTION_FILELOG_RESCHEDULE_LEVEL;
    
    public String ACTION_LOGCAT_RESCHEDULE_LEVEL;
    
    public String ACTION_LOG_RESCHEDULE_LEVEL;
    
    public String ACTION_HOURLY_ALARM;
    
    public String ACTION_UPLOAD_FILE;
    
    public String packageName       = "com.baidu.hi";
    
    public String className         = "HiLogCenter";
    
    {
        ACTION_FILELOG_RESCHEDULE_LEVEL     = "com.baidu.hi.reschedulefilelog.HiLogCenter";
        
        ACTION_LOGCAT_RESCHEDULE_LEVEL      = "com.baidu.hi.reschedulelogcat.HiLogCenter";
        
        ACTION_LOG_RESCHEDULE_LEVEL         = "com.baidu.hi.reschedulelog.HiLogCenter";
        
        ACTION_HOURLY_ALARM                 = "com.baidu.hi.hourlyalarm.HiLogCenter";
        
        ACTION_UPLOAD_FILE                  = "com.baidu.hi.uploadfile.HiLogCenter";
    }
    
    public ActionConfiguration(Context context, Class<?> implClass) {
        if (context == null || implClass == null) {
            return;
        }
        
        packageName     = context.getPackageName();
        className       = implClass.getSimpleName();
        
        ACTION_FILELOG_RESCHEDULE_LEVEL     = packageName + ".reschedulefilelog." + className;
        ACTION_LOGCAT_RESCHEDULE_LEVEL      = packageName + ".reschedulelogcat." + className;
        ACTION_LOG_RESCHEDULE_LEVEL         = packageName + ".reschedulelog." + className;
        ACTION_HOURLY_ALARM                 = packageName + ".hourlyalarm." + className;
        
        if (TextUtils.isEmpty(DEFAULT_ACTION_UPLOAD_FILE)) {
            // No dot separates the package and the pid. For example, package pkg, pid 1234 and
            // class HiLogCenter give pkg1234.uploadfile.HiLogCenter.
            ACTION_UPLOAD_FILE          = packageName + Process.myPid() + ".uploadfile." + className;
        } else {
            ACTION_UPLOAD_FILE          = DEFAULT_ACTION_UPLOAD_FILE;
        }
    }
}

/*
 * Schedules the one-shot wake-up alarm that broadcasts the hourly action to this package.
 * initAlarm aims at the top of the next hour, and startNextAlarm aims at exactly one hour from the
 * call. Both reuse the same PendingIntent (same action, package and request code 0), so each call
 * replaces any alarm still pending instead of adding another. An alarm fires once, so the next
 * hour needs another startNextAlarm call.
 */
package com.baidu.hi.plugin.logcenter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public class LogCenterAlarmer {
    
    public static void initAlarm(Context context, ActionConfiguration actionConfiguration) {
        startRepeatAlarmInterval(context, actionConfiguration, getTriggerAtTime());
    }
    
    public static void startNextAlarm(Context context, ActionConfiguration actionConfiguration) {
        long triggerAtTime = Calendar.getInstance().getTimeInMillis() + 60*60*1000;
        
        startRepeatAlarmInterval(context, actionConfiguration, triggerAtTime);
    }

    /**
     * Rounds up to the next full hour: 14:37:25 becomes 15:00:00 today, and 23:10 becomes 00:00
     * tomorrow because the lenient Calendar rolls hour 24 over. Milliseconds keep their current
     * value.
     */
    private static long getTriggerAtTime() {
        long currentTime    = System.currentTimeMillis();
        Calendar calendar   = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        
        calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY)+1);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        
        return calendar.getTimeInMillis();
    }
    
    private static void startRepeatAlarmInterval(Context context, ActionConfiguration actionConfiguration, long triggerAtTime) {
        // Without a Context or actions, nothing is scheduled and only a diagnostic is emitted.
        if (context == null) {
            DebugLogUtil.e("Can not schedule hourly alarm because context is null");
            
            return;
        }
        
        if (actionConfiguration == null) {
            DebugLogUtil.e("Can not schedule hourly alarm because actionConfiguration is null");
            
            return;
        }
        
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setAction(actionConfiguration.ACTION_HOURLY_ALARM);
        // Limits delivery of the broadcast to the configured package.
        intent.setPackage(actionConfiguration.packageName);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // From KitKat on, set is inexact and may be deferred, so setExact keeps the tick on the
        // hour; on older releases set is already exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
        } else {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
        }
        
        DebugLogUtil.i("Alarmer: Start to repeat alarm. Action " + actionConfiguration.ACTION_HOURLY_ALARM);
    }
}

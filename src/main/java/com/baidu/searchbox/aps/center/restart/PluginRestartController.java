package com.baidu.searchbox.aps.center.restart;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.baidu.searchbox.aps.base.PluginManager;
import com.baidu.searchbox.aps.base.callback.ProcessCallback;
import com.baidu.searchbox.plugin.api.PluginInvoker;

/**
 * Restarts the app after a plugin update needs it.
 */
public class PluginRestartController {

    /** Delay before the app starts again, so this process is gone by then. */
    private static final long RESTART_DELAY_MS = 500L;

    /**
     * Tells the host the app is about to restart (with the reason, here the plugin's package),
     * schedules the host's restart intent (else the app's launch intent), and ends this process.
     */
    public static void restart(String reason) {
        Context context = PluginManager.getAppContext();
        ProcessCallback processCallback = PluginInvoker.getProcessCallback();
        Intent intent = null;
        if (processCallback != null) {
            processCallback.onRestartAppBefore(reason);
            intent = processCallback.getRestartAppIntent(reason);
        }
        if (intent == null) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + RESTART_DELAY_MS,
                        pendingIntent);
            }
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}

/*
 * Turns log-center broadcasts into log-level changes, stored countdowns, and upload or clear
 * requests on the shared LogCenter. registerReceiver subscribes to the five actions named by the
 * action configuration. onReceive then dispatches on the intent action. The alarm action advances
 * counters kept in LogCenterPreference and, once a counter reaches its stored duration, restores a
 * default level or asks the transaction flow to upload. The level actions store a new duration and
 * restart its counter, and the upload action stores a specific upload request and starts it. Most
 * level changes take effect in whichever process receives the broadcast, while every preference
 * write, alarm rearm and upload happens only when Utils.isMainProcess reports true.
 */
package com.baidu.hi.plugin.logcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Process;

import com.baidu.hi.plugin.logcenter.utils.DateUtil;
import com.baidu.hi.plugin.logcenter.utils.Utils;
import com.baidu.megapp.pm.MAPackageManager;

/**
 * Receives broadcasts and handles various alarms.
 */
public class LogCenterBroadcastReceiver extends BroadcastReceiver {

    /**
     * Source of the action names, log client, preferences and transaction flow. It may be null, so
     * every method checks it before use.
     */
    private LogCenter logCenter;

    /**
     * Only stores the reference; nothing is registered until registerReceiver is called.
     */
    public LogCenterBroadcastReceiver(LogCenter logCenter) {
        this.logCenter = logCenter;
    }

    /**
     * Subscribes this receiver to the configuration's five actions. With a null context, or a
     * missing LogCenter or configuration, it only logs an error and registers nothing.
     */
    public void registerReceiver(Context context) {
        if (context != null) {
            DebugLogUtil.e("LogCenterBroadcastReceiver::registerReceiver" + ", pid=" + Process.myPid());

            if (logCenter != null && logCenter.getActionConfiguration() != null) {
                DebugLogUtil
                        .i("Receiver: Start to register receiver. Package Name " + logCenter
                                .getActionConfiguration()
                                .packageName);

                IntentFilter filter = new IntentFilter();
                filter.addAction(logCenter.getActionConfiguration().ACTION_FILELOG_RESCHEDULE_LEVEL);
                filter.addAction(logCenter.getActionConfiguration().ACTION_LOGCAT_RESCHEDULE_LEVEL);
                filter.addAction(logCenter.getActionConfiguration().ACTION_LOG_RESCHEDULE_LEVEL);
                filter.addAction(logCenter.getActionConfiguration().ACTION_HOURLY_ALARM);
                filter.addAction(logCenter.getActionConfiguration().ACTION_UPLOAD_FILE);

                // From API 33 the RECEIVER_NOT_EXPORTED flag limits the registration to broadcasts
                // sent from this app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    // below API 33 a registered receiver is exported: the app's signature permission
                    // keeps out other apps' broadcasts
                    context.registerReceiver(this, filter, MAPackageManager.getBroadcastPermission(context), null);
                }
                DebugLogUtil.i(
                        "Receiver: Register receiver. Action " + logCenter.getActionConfiguration()
                                .ACTION_FILELOG_RESCHEDULE_LEVEL
                );
                DebugLogUtil.i(
                        "Receiver: Register receiver. Action " + logCenter.getActionConfiguration()
                                .ACTION_LOGCAT_RESCHEDULE_LEVEL
                );
                DebugLogUtil.i(
                        "Receiver: Register receiver. Action " + logCenter.getActionConfiguration()
                                .ACTION_LOG_RESCHEDULE_LEVEL
                );
                DebugLogUtil.i(
                        "Receiver: Rregister receiver. Action " + logCenter.getActionConfiguration().ACTION_HOURLY_ALARM
                );
                DebugLogUtil.i(
                        "Receiver: Register receiver. Action " + logCenter.getActionConfiguration().ACTION_UPLOAD_FILE
                );
            } else {
                DebugLogUtil.e("Can not schedule hourly alarm because actionConfiguration is null.");
            }
        } else {
            DebugLogUtil.e("Can not schedule hourly alarm because Context is null.");
        }
    }

    /**
     * Meant to pair with a successful registerReceiver on the same receiver; a null context is
     * ignored.
     */
    public void unregisterReceiver(Context context) {
        if (context != null) {
            DebugLogUtil.i("Receiver: Start to unregister receiver.");
            // Android throws IllegalArgumentException here if this receiver is not currently
            // registered with that context. That is the case, for instance, after registerReceiver
            // returned early on a null configuration.
            context.unregisterReceiver(this);
        }
    }

    /**
     * Dispatches on the intent's action by comparing it with the configuration's strings. A null
     * intent, LogCenter or configuration turns the broadcast into a no-op.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Computed once per broadcast and used as the gate for every preference write and upload
        // below. Non-main processes therefore leave stored state and uploads to the main process.
        boolean isMainProcess = Utils.isMainProcess(context);

        if (intent != null && logCenter != null && logCenter.getActionConfiguration() != null) {
            DebugLogUtil.i(
                    "Receiver receive intent:" + intent.getAction() + " className:" + logCenter
                            .getActionConfiguration().className
                            + ", pid=" + Process.myPid()
            );

            // The alarm branch runs several independent tasks in order: rearm the alarm,
            // reschedule file logs, count down the logcat override, then the upload and clear
            // tasks. Each task guards its own dependencies, so a missing preference store skips
            // the countdowns but not rescheduleFileLog.
            if (logCenter.getActionConfiguration().ACTION_HOURLY_ALARM.equals(intent.getAction())) {
                if (isMainProcess) {
                    // The next alarm is requested only from the main process, so receivers in
                    // other processes do not arm it again.
                    LogCenterAlarmer.startNextAlarm(context, logCenter.getActionConfiguration());
                }

                if (logCenter.getLogClient() != null) {
                    DebugLogUtil.i(
                            "Receiver: Receive alarm to reschedule FileLogs ------- " + logCenter.getActionConfiguration()
                                    .className
                    );
                    logCenter.getLogClient().rescheduleFileLog();
                }

                if (logCenter.getLogPreference() != null) {
                    DebugLogUtil.i(
                            "Receiver: Receive alarm to try to reschedule Logcat Level ------- " + logCenter
                                    .getActionConfiguration()
                                    .className
                    );
                    // A duration of zero, or none stored, means no logcat-level override is
                    // running, and the countdown is skipped.
                    int duration = logCenter.getLogPreference()
                            .getInt(LogCenterPreference.PreferenceKey.LOGCAT_LEVEL_RESCHEDULE_ALARM_DURATION, 0);
                    if (duration > 0) {
                        // A missing count reads as 0, so the first alarm after a new override
                        // yields 1. Example: with duration 3, the first two alarms save counts 1
                        // and 2, and the third reaches 3 and restores the default level.
                        int count = logCenter.getLogPreference()
                                .getInt(LogCenterPreference.PreferenceKey.LOGCAT_LEVEL_RESCHEDULE_ALARM_COUNT) + 1;
                        if (count >= duration) {
                            DebugLogUtil.i("Receiver: Receive alarm to reset logcatLevel.");
                            // Falls back to level 16 when no default logcat level has been stored.
                            int logcatLevel = logCenter.getLogPreference().getInt(
                                    LogCenterPreference.PreferenceKey.DEFAULT_LOGCAT_LEVEL,
                                    16
                            );
                            logCenter.getLogClient().setLogcatLevel(logcatLevel);
                            // Removing both keys ends the override, so later alarms read duration
                            // 0 and stop counting. Other processes only reset their own level and
                            // leave this cleanup to the main process.
                            if (isMainProcess) {
                                logCenter.getLogPreference().remove(
                                        LogCenterPreference.PreferenceKey.LOGCAT_LEVEL_RESCHEDULE_ALARM_COUNT
                                );
                                logCenter.getLogPreference().remove(
                                        LogCenterPreference.PreferenceKey.LOGCAT_LEVEL_RESCHEDULE_ALARM_DURATION
                                );
                            }
                        } else {
                            DebugLogUtil.i("Receiver: Count alarm for current logcatLevel.");
                            // Only the main process stores the count. Other processes re-read the
                            // stored value on the next alarm, so their countdown follows the main
                            // process's progress.
                            if (isMainProcess) {
                                logCenter.getLogPreference().save(
                                        LogCenterPreference.PreferenceKey.LOGCAT_LEVEL_RESCHEDULE_ALARM_COUNT,
                                        count
                                );
                            }
                        }
                    }
                }

                // Both upload countdowns, the specific upload and the clear task need the
                // transaction flow as well as preferences, so all of them are skipped when either
                // is null.
                if (logCenter.getLogPreference() != null && logCenter.getTransactionFlow() != null) {
                    DebugLogUtil.i(
                            "Receiver: Receive alarm to try to upload periodic FileLogs ------- " + logCenter
                                    .getActionConfiguration()
                                    .className
                    );
                    // Periodic uploads use the same counter scheme as the logcat override. On
                    // reaching the duration, though, this branch only calls periodicLogUpload and
                    // neither saves nor removes the count itself.
                    int duration = logCenter.getLogPreference()
                            .getInt(LogCenterPreference.PreferenceKey.FILELOG_PERIODIC_UPLOAD_DURATION, 0);
                    if (duration > 0) {
                        int count = logCenter.getLogPreference()
                                .getInt(LogCenterPreference.PreferenceKey.FILELOG_PERIODIC_UPLOAD_ALARM_COUNT) + 1;
                        if (count >= duration) {
                            if (isMainProcess) {
                                DebugLogUtil.i("Receiver: Receive alarm to upload periodic FileLogs.");
                                logCenter.getTransactionFlow().periodicLogUpload(context);
                            }
                        } else {
                            DebugLogUtil.i("Receiver: Count alarm for peroidic FileLogs.");
                            if (isMainProcess) {
                                logCenter.getLogPreference().save(
                                        LogCenterPreference.PreferenceKey.FILELOG_PERIODIC_UPLOAD_ALARM_COUNT,
                                        count
                                );
                            }
                        }
                    }

                    DebugLogUtil.i(
                            "Receiver: Receive alarm to try to upload rescheduled FileLogs ------- " + logCenter
                                    .getActionConfiguration()
                                    .className
                    );
                    // Reuses duration for the file-log override countdown. It works like the
                    // logcat one but also records when the override ended.
                    duration = logCenter.getLogPreference()
                            .getInt(LogCenterPreference.PreferenceKey.FILELOG_LEVEL_RESCHEDULE_ALARM_DURATION, 0);
                    if (duration > 0) {
                        int count = logCenter.getLogPreference()
                                .getInt(LogCenterPreference.PreferenceKey.FILELOG_LEVEL_RESCHEDULE_ALARM_COUNT) + 1;
                        if (count >= duration) {
                            DebugLogUtil.i(
                                    "Receiver: Receive alarm to reset fileLogLevel and upload rescheduled FileLogs."
                            );
                            // Falls back to level 16 when no default file-log level has been
                            // stored.
                            int fileLogLevel = logCenter.getLogPreference().getInt(
                                    LogCenterPreference.PreferenceKey.DEFAULT_FILELOG_LEVEL,
                                    16
                            );
                            logCenter.getLogClient().setFileLogLevel(fileLogLevel);
                            // The end time is saved before rescheduledLogUpload runs. Because
                            // apply updates the in-memory preferences at once, anything reading
                            // FILELOG_LEVEL_RESCHEDULE_ALARM_END during the upload already sees
                            // the new value.
                            if (isMainProcess) {
                                logCenter.getLogPreference().save(
                                        LogCenterPreference.PreferenceKey.FILELOG_LEVEL_RESCHEDULE_ALARM_END,
                                        DateUtil.getNowDateTime()
                                );
                                logCenter.getTransactionFlow().rescheduledLogUpload(context);
                            }
                        } else if (isMainProcess) {
                            DebugLogUtil.i("Receiver: Count alarm for rescheduled FileLogs.");
                            logCenter.getLogPreference()
                                    .save(LogCenterPreference.PreferenceKey.FILELOG_LEVEL_RESCHEDULE_ALARM_COUNT, count);
                        }
                    }

                    // The specific upload and the clear counter are handled only in the main
                    // process.
                    if (isMainProcess) {
                        DebugLogUtil.i(
                                "Receiver: Receive alarm to try to upload specific FileLogs ------- " + logCenter
                                        .getActionConfiguration().className
                        );
                        int start = logCenter.getLogPreference()
                                .getInt(LogCenterPreference.PreferenceKey.FILELOG_SPECIFIC_UPLOAD_START, 0);
                        int end = logCenter.getLogPreference()
                                .getInt(LogCenterPreference.PreferenceKey.FILELOG_SPECIFIC_UPLOAD_END, 0);
                        // A specific upload request is stored by the upload-file action further
                        // down. While both stored bounds are positive, each alarm calls
                        // specificLogUpload again.
                        if (start > 0 && end > 0) {
                            DebugLogUtil.i("Receiver: Receive alarm to upload specific FileLogs.");
                            logCenter.getTransactionFlow().specificLogUpload(context);
                        }

                        DebugLogUtil
                                .i("Receiver: Receive alarm to try to clear FileLogs ------- " + logCenter
                                        .getActionConfiguration()
                                        .className);

                        // Clear counter example: a stored 24 becomes 25, which passes the > 24
                        // test and calls clearLog. Stored values up to 23 are incremented and
                        // saved instead. This branch does not save the count when it clears.
                        int count = logCenter.getLogPreference()
                                .getInt(LogCenterPreference.PreferenceKey.FILELOG_CLEAR_ALARM_COUNT) + 1;
                        if (count > 24) {
                            DebugLogUtil.i("Receiver: Receive alarm to clear FileLogs.");
                            logCenter.getTransactionFlow().clearLog();
                        } else {
                            DebugLogUtil.i("Receiver: Count alarm for clearLog");
                            logCenter.getLogPreference()
                                    .save(LogCenterPreference.PreferenceKey.FILELOG_CLEAR_ALARM_COUNT, count);
                        }
                    }
                }
            } else if (logCenter.getActionConfiguration().ACTION_FILELOG_RESCHEDULE_LEVEL
                    .equals(intent.getAction())) {
                // The level actions carry the override length in extra "dn". A value of 0, or a
                // missing extra, drops the broadcast without touching levels or preferences.
                int duration = intent.getIntExtra("dn", 0);
                if (duration > 0) {
                    // A missing "fln" extra falls back to level 16.
                    int fileLogLevel = intent.getIntExtra(
                            "fln",
                            16
                    );
                    String uploadUrl = intent.getStringExtra("un");
                    if (logCenter.getLogClient() != null && logCenter.getLogPreference() != null) {
                        // The new file-log level takes effect in every receiving process. Only the
                        // main process stores the duration, upload URL and start time.
                        logCenter.getLogClient().setFileLogLevel(fileLogLevel);
                        if (isMainProcess) {
                            DebugLogUtil.i("Receiver: Receive broadcast to reschedule fileLogLevel.");
                            logCenter.getLogPreference()
                                    .save(
                                            LogCenterPreference.PreferenceKey.FILELOG_LEVEL_RESCHEDULE_ALARM_DURATION,
                                            duration
                                    );
                            logCenter.getLogPreference()
                                    .save(LogCenterPreference.PreferenceKey.FILELOG_LEVEL_RESCHEDULE_ALARM_URL, uploadUrl);
                            logCenter.getLogPreference().save(
                                    LogCenterPreference.PreferenceKey.FILELOG_LEVEL_RESCHEDULE_ALARM_START,
                                    DateUtil.getNowDateTime()
                            );
                            // Removing the count restarts the countdown, so a new broadcast during
                            // a running override measures its duration from this moment.
                            logCenter.getLogPreference().remove(
                                    LogCenterPreference.PreferenceKey.FILELOG_LEVEL_RESCHEDULE_ALARM_COUNT
                            );
                        }
                    }
                }
            } else if (logCenter.getActionConfiguration().ACTION_LOGCAT_RESCHEDULE_LEVEL
                    .equals(intent.getAction())) {
                int duration = intent.getIntExtra("dn", 0);
                if (duration > 0) {
                    int logcatLevel = intent.getIntExtra(
                            "lln",
                            16
                    );
                    if (logCenter.getLogClient() != null && logCenter.getLogPreference() != null) {
                        // Same pattern for the logcat level alone: applied in every process, while
                        // the duration is stored and the countdown reset only in the main process.
                        logCenter.getLogClient().setLogcatLevel(logcatLevel);
                        if (isMainProcess) {
                            DebugLogUtil.i("Receiver: Receive broadcast to reschedule logcatLevel.");
                            logCenter.getLogPreference()
                                    .save(
                                            LogCenterPreference.PreferenceKey.LOGCAT_LEVEL_RESCHEDULE_ALARM_DURATION,
                                            duration
                                    );
                            logCenter.getLogPreference()
                                    .remove(LogCenterPreference.PreferenceKey.LOGCAT_LEVEL_RESCHEDULE_ALARM_COUNT);
                        }
                    }
                }
            } else if (logCenter.getActionConfiguration().ACTION_LOG_RESCHEDULE_LEVEL.endsWith(intent.getAction())) {
                // The combined action sets both overrides to the same duration, read from "dn".
                int duration = intent.getIntExtra("dn", 0);
                if (duration > 0) {
                    int logcatLevel = intent.getIntExtra(
                            "lln",
                            16
                    );
                    int fileLogLevel = intent.getIntExtra(
                            "fln",
                            16
                    );
                    String uploadUrl = intent.getStringExtra("un");
                    if (logCenter.getLogClient() != null && logCenter.getLogPreference() != null) {
                        // Only the file-log level is applied in every process here; the logcat
                        // level change below happens in the main process only.
                        logCenter.getLogClient().setFileLogLevel(fileLogLevel);
                        if (isMainProcess) {
                            DebugLogUtil.i("Receiver: Receive broadcast to reschedule logLevel.");
                            logCenter.getLogClient().setLogcatLevel(logcatLevel);
                            logCenter.getLogPreference()
                                    .save(
                                            LogCenterPreference.PreferenceKey.LOGCAT_LEVEL_RESCHEDULE_ALARM_DURATION,
                                            duration
                                    );
                            logCenter.getLogPreference()
                                    .remove(LogCenterPreference.PreferenceKey.LOGCAT_LEVEL_RESCHEDULE_ALARM_COUNT);
                            logCenter.getLogPreference()
                                    .save(
                                            LogCenterPreference.PreferenceKey.FILELOG_LEVEL_RESCHEDULE_ALARM_DURATION,
                                            duration
                                    );
                            logCenter.getLogPreference()
                                    .save(LogCenterPreference.PreferenceKey.FILELOG_LEVEL_RESCHEDULE_ALARM_URL, uploadUrl);
                            logCenter.getLogPreference().save(
                                    LogCenterPreference.PreferenceKey.FILELOG_LEVEL_RESCHEDULE_ALARM_START,
                                    DateUtil.getNowDateTime()
                            );
                            logCenter.getLogPreference().remove(
                                    LogCenterPreference.PreferenceKey.FILELOG_LEVEL_RESCHEDULE_ALARM_COUNT
                            );
                        }
                    }
                }
            } else if (logCenter.getActionConfiguration().ACTION_UPLOAD_FILE.equals(intent.getAction())) {
                // Every receiving process calls appenderFlush, even though only the main process
                // goes on to handle the upload request.
                logCenter.appenderFlush();
                if (isMainProcess) {
                    boolean isForce = intent
                            .getBooleanExtra("is_force", false);
                    int start = intent.getIntExtra("sn", 0);
                    int end = intent.getIntExtra("en", 0);
                    // A request lacking either "sn" or "en" (read as 0) is dropped before anything
                    // is stored. This matches the start > 0 && end > 0 test the alarm branch uses.
                    if (start == 0 || end == 0) {
                        return;
                    }
                    String uploadUrl = intent.getStringExtra("un");
                    String uploadKey = intent.getStringExtra("kn");
                    if (logCenter.getLogPreference() != null && logCenter.getTransactionFlow() != null) {
                        DebugLogUtil.i("Receiver: Receive broadcast to upload specific FileLogs.");
                        // The request is stored before specificLogUpload runs, and apply makes the
                        // values visible in memory at once. The stored start and end also let
                        // later alarms call specificLogUpload again.
                        logCenter.getLogPreference()
                                .save(LogCenterPreference.PreferenceKey.FILELOG_SPECIFIC_UPLOAD_IS_FORCE, isForce);
                        logCenter.getLogPreference().save(LogCenterPreference.PreferenceKey.FILELOG_SPECIFIC_UPLOAD_START, start);
                        logCenter.getLogPreference().save(LogCenterPreference.PreferenceKey.FILELOG_SPECIFIC_UPLOAD_END, end);
                        logCenter.getLogPreference().save(LogCenterPreference.PreferenceKey.FILELOG_SPECIFIC_UPLOAD_URL, uploadUrl);
                        logCenter.getLogPreference().save(LogCenterPreference.PreferenceKey.FILELOG_SPECIFIC_UPLOAD_KEY, uploadKey);
                        logCenter.getTransactionFlow().specificLogUpload(context);
                    }

                }
            } else {
                DebugLogUtil.i("unexpected intent:" + intent.getAction());
            }
        }
    }
}

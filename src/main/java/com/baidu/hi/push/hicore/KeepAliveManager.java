/*
 * Runs a heartbeat loop for the hicore connection using alarms. startKeepAlive registers
 * WakeupReceiver and posts a wakeup alarm. Each wakeup while logged in posts the next wakeup, a
 * five-second timeout alarm and a keep-alive send, and an ack cancels the timeout. A missed ack,
 * or a wakeup while not logged in, reports failure to DynamicHeartBeat and reconnects the channel;
 * a counted ack reports success, and the next interval comes from that tuner. The timeout window
 * holds a partial wake lock, and every alarm carries a per-instance token so that only this
 * instance's alarms are acted on.
 */
package com.baidu.hi.push.hicore;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.baidu.hi.hicore.LoginState_T;
import com.baidu.hi.utils.LogUtil;

import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class KeepAliveManager {

    private Context context = null;
    private HiCoreManager channel = null;
    private WakeupReceiver wakeupReceiver;
    private AlarmManager alarmManager;
    /**
     * Interval in milliseconds carried by the last wakeup broadcast. Zero means that wakeup was an
     * immediate one, and then neither the ack nor the timeout is reported to dynamicHeartBeat.
     */
    private long heartbeatInterval;
    /**
     * When true, onKeepAliveAck returns early, so the timeout alarm stays armed and its reconnect
     * path runs.
     */
    boolean forceTimeout = false;
    private DynamicHeartBeat dynamicHeartBeat;
    private LoginState_T loginState;
    /**
     * Random per instance and put into every alarm intent; WakeupReceiver drops broadcasts whose
     * Token extra differs.
     */
    private final String wakeupToken = UUID.randomUUID().toString();

    KeepAliveManager(Context context, HiCoreManager channel) {
        this.context = context;
        this.channel = channel;
        this.wakeupReceiver = new WakeupReceiver();
        this.dynamicHeartBeat = new DynamicHeartBeat(context);
    }

    /**
     * Releases a wake lock still held from an open timeout window; alarms and the receiver are
     * left as they are.
     */
    void onDestroy() {
        releaseWakeLock();
    }

    public void startKeepAlive() {
        synchronized ("KeepAliveManager") {
            // Tearing down first means a repeated call replaces the receiver and alarms rather
            // than stacking them.
            tearDown("StartKeepAlive");
            scheduleWakeup("StartKeepAlive");
        }
    }

    void restartKeepAlive(String reason) {
        synchronized ("KeepAliveManager") {
            tearDown("RestartKeepAlive");
            // A null reason or one of the two listed reasons posts an immediate wakeup; any other
            // reason reconnects the channel and posts no alarm. For example, "CONNECTION_OK" gives
            // needReconnect false.
            restartWithState("RestartKeepAlive", reason != null && !reason.equals("LOGIN_READLY") && !reason.equals("CONNECTION_OK"));
        }
    }

    /**
     * Only an ack that follows a timed wakeup feeds dynamicHeartBeat. Cancelling the timeout also
     * releases the wake lock.
     */
    public void onKeepAliveAck() {
        if (this.forceTimeout) {
            LogUtil.d("KeepAliveManager", "ForceTimeout, heartbeat ack was ignored");
            return;
        }
        if (heartbeatInterval != 0) {
            dynamicHeartBeat.onHeartSuccess();
        }
        cancelTimeoutAlarm("GotKeepAliveAck");
    }

    public void stopKeepAlive() {
        tearDown("StopKeepAlive");
    }

    private void registerWakeupReceiver(String reason) {
        try {
            LogUtil.d("KeepAliveManager", "register WakeupEventReceiver, cause: " + reason);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.baidu.hi.intent.WAKEUP_EVENT");
            intentFilter.addAction("com.baidu.hi.intent.WAKEUP_TIMEOUT");
            this.context.registerReceiver(this.wakeupReceiver, intentFilter);
        } catch (Exception ex) {
            LogUtil.e("KeepAliveManager", "registerReceiver, cause: " + reason, ex);
        }
    }

    private void unregisterWakeupReceiver(String reason) {
        try {
            LogUtil.d("KeepAliveManager", "unregister WakeupEventReceiver, cause: " + reason);
            // Android throws when the receiver is not registered, as on a first start, so the
            // catch turns that into a log line.
            this.context.unregisterReceiver(this.wakeupReceiver);
        } catch (Exception ex) {
            LogUtil.e("KeepAliveManager", "unregisterReceiver, cause: " + reason, ex);
        }
    }

    private void scheduleWakeup(String reason) {
        registerWakeupReceiver(reason);
        postWakeupAlarm(reason, false);
    }

    private void restartWithState(String reason, boolean needReconnect) {
        registerWakeupReceiver(reason);
        if (needReconnect) {
            reconnectChannel(reason);
        } else {
            postWakeupAlarm(reason, true);
        }
    }

    private void tearDown(String reason) {
        unregisterWakeupReceiver(reason);
        cancelWakeupAlarm(reason);
        cancelTimeoutAlarm(reason);
    }

    /**
     * Looks the service up once and caches it for every later alarm call.
     */
    private AlarmManager getAlarmManager() {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        return alarmManager;
    }

    private void cancelWakeupAlarm(String reason) {
        try {
            LogUtil.d("KeepAliveManager", "cancel wakeup alarm, cause: " + reason);
            // PendingIntent matching ignores extras, so this intent with interval 0 matches the
            // posted wakeup alarm whatever its interval and cause.
            getAlarmManager().cancel(createWakeupIntent(0, reason));
        } catch (Exception e) {
            LogUtil.e("KeepAliveManager", "cancel wakeup alarm failed, cause: " + reason, e);
        }
    }

    private void cancelTimeoutAlarm(String reason) {
        try {
            // Released first so that the wake lock is dropped even if cancelling the alarm throws.
            releaseWakeLock();
            LogUtil.d("KeepAliveManager", "cancel alarm timeout, cause: " + reason);
            getAlarmManager().cancel(createTimeoutIntent(reason));
        } catch (Exception e) {
            LogUtil.e("KeepAliveManager", "cancel alarm timeout failed, cause: " + reason, e);
        }
    }

    private PendingIntent createWakeupIntent(long interval, String reason) {
        Intent intent = new Intent("com.baidu.hi.intent.WAKEUP_EVENT");
        intent.putExtra("Interval", interval);
        intent.putExtra("Cause", reason);
        intent.putExtra("Token", wakeupToken);
        // Both intents use request code 0 and FLAG_UPDATE_CURRENT and differ only by action. Each
        // action therefore has one alarm slot, and posting again replaces the pending alarm and
        // its extras.
        return PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createTimeoutIntent(String reason) {
        Intent intent = new Intent("com.baidu.hi.intent.WAKEUP_TIMEOUT");
        intent.putExtra("Cause", reason);
        intent.putExtra("Token", wakeupToken);
        return PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void postWakeupAlarm(String reason, boolean immediately) {
        // Heart values are in seconds: a current heart of 60 gives 60000 ms. Immediate posts use
        // 0, so the alarm fires at once and carries Interval 0.
        int interval = immediately ? 0 : dynamicHeartBeat.getCurrentHeart() * 1000;

        LogUtil.d("KeepAliveManager",
                "post wakeup alarm, cause: " + reason + ", next interval is " + interval + " Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
        long elapsedMillis = SystemClock.elapsedRealtime() + interval;
        if (Build.VERSION.SDK_INT >= 23) {
            // In SDK 23 and above, use an exact alarm that is allowed to run while idle.
            setExactAlarmAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedMillis,
                    createWakeupIntent(interval, reason));
        } else {
            // From API 19 a plain set may be deferred and batched, so setExact keeps the heartbeat
            // on time; older releases treat set as exact.
            if (Build.VERSION.SDK_INT >= 19) {
                setExactAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedMillis,
                        createWakeupIntent(interval, reason));
            } else {
                getAlarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedMillis,
                        createWakeupIntent(interval, reason));
            }
        }
    }

    @TargetApi(23)
    private void setExactAlarmAllowWhileIdle(int alarmType, long durationToMillis, PendingIntent pendingIntent) {
        getAlarmManager().setExactAndAllowWhileIdle(alarmType, durationToMillis, pendingIntent);
    }

    @TargetApi(19)
    private void setExactAlarm(int alarmType, long durationToMillis, PendingIntent operation) {
        getAlarmManager().setExact(alarmType, durationToMillis, operation);
    }

    private void postTimeoutAlarm(String reason) {
        // Keeps the CPU awake until the ack or timeout arrives. It is released by
        // cancelTimeoutAlarm, the timeout handler and onDestroy.
        acquireWakeLock();
        // The ack must arrive within 5000 ms of the wakeup, or else the timeout broadcast
        // reconnects the channel.
        LogUtil.d("KeepAliveManager", "post timeout alarm, cause: " + reason + ", next interval is "
                + 5000);
        long elapsedMillis = SystemClock.elapsedRealtime()
                + 5000;
        if (Build.VERSION.SDK_INT >= 23) {
            // In SDK 23 and above, use an exact alarm that is allowed to run while idle.
            setExactAlarmAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedMillis,
                    createTimeoutIntent(reason));
        } else {
            if (Build.VERSION.SDK_INT >= 19) {
                setExactAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedMillis,
                        createTimeoutIntent(reason));
            } else {
                getAlarmManager()
                        .set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                elapsedMillis,
                                createTimeoutIntent(reason));
            }
        }
    }

    void onConnectivityChanged() {
        // Starts a heartbeat round at once. Because the wakeup PendingIntent is shared, this
        // replaces any pending wakeup without touching the receiver.
        postWakeupAlarm("ReceiveConnectivity", true);
    }

    private void sendHeartbeat(String reason) {
        LogUtil.d("KeepAliveManager", "sendHeartbeat, cause: " + reason);
        this.channel.sendKeepAlive();
    }

    private void reconnectChannel(String reason) {
        LogUtil.d("KeepAliveManager", "reconnectChannel, cause: " + reason);

        // The channel is told networkChanged(1) and then networkChanged(0), in that order; this
        // pair is how this class triggers a reconnect.
        channel.networkChanged(1);
        channel.networkChanged(0);
    }

    public void setLoginState(LoginState_T ls) {
        // Read by WakeupReceiver on its worker thread to choose between sending a heartbeat and
        // reconnecting.
        loginState = ls;
    }

    class WakeupReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Alarms from another instance, or ones carrying no token, are dropped before any work
            // is done.
            if (intent == null || !wakeupToken.equals(intent.getStringExtra("Token"))) {
                LogUtil.w("KeepAliveManager", "ignore wakeup broadcast not posted by this manager");
                return;
            }
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if ("com.baidu.hi.intent.WAKEUP_EVENT".equals(intent.getAction())) {
                        heartbeatInterval = intent.getLongExtra("Interval", 0);
                        String reason = intent.getStringExtra("Cause");
                        LogUtil.d("KeepAliveManager", "receive ACTION_WAKEUP_EVENT, currentHeartIntevalTime:" + heartbeatInterval + " cause:" + reason + " loginState:" + loginState, null);
                        if (loginState != null && loginState == LoginState_T.LS_LOGGEDIN) {
                            // The next wakeup is posted before sending, so the loop continues even
                            // if no ack comes. The timeout alarm holds the wake lock until the ack
                            // or the timeout arrives.
                            postWakeupAlarm("ReceiveWakeupAlarm", false);
                            postTimeoutAlarm("ReceiveWakeupAlarm WaitKeepAliveAck");
                            sendHeartbeat("ReceiveWakeupAlarm");
                        } else {
                            // A wakeup while not logged in counts as a failed heartbeat and forces
                            // a reconnect; no further wakeup is posted on this path.
                            dynamicHeartBeat.onHeartFailure();
                            reconnectChannel("ReceiveWakeupAlarm");
                        }

                    } else if ("com.baidu.hi.intent.WAKEUP_TIMEOUT".equals(intent.getAction())) {
                        String reason = intent.getStringExtra("Cause");
                        LogUtil.e("KeepAliveManager", "receive ACTION_WAKEUP_TIMEOUT cause:" + reason, null);
                        if (heartbeatInterval != 0) {
                            dynamicHeartBeat.onHeartFailure();
                        }
                        reconnectChannel("ReceiveTimeoutAlarm");
                        // The timeout has fired, so the wake lock taken in postTimeoutAlarm is
                        // dropped after the reconnect call.
                        releaseWakeLock();
                    }
                }
            };
            // Each broadcast gets its own thread, so the heartbeat send and the reconnect calls
            // run off the thread that delivers onReceive.
            new Thread(runnable).start();
        }

    }

    /**
     * Fair lock guarding wakeLock between the receiver threads, the ack caller and onDestroy.
     */
    private final Lock wakeLockMutex = new ReentrantLock(true);
    private PowerManager.WakeLock wakeLock = null;

    private void acquireWakeLock() {
        wakeLockMutex.lock();
        // At most one lock is held: a second timeout window opened while one is already open
        // reuses it, and a single release ends it.
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                    "PostLocationService");
            if (null != wakeLock) {
                wakeLock.acquire();
            }
        }
        wakeLockMutex.unlock();
    }

    private void releaseWakeLock() {
        wakeLockMutex.lock();
        if (null != wakeLock) {
            wakeLock.release();
            wakeLock = null;
        }
        wakeLockMutex.unlock();
    }
}

/*
 * Keeps device-state broadcast receivers registered while it runs and fans their events out to
 * listener sets. onCreate registers five receivers (connectivity, wired headset, bluetooth, phone
 * call state and screen off), and onDestroy unregisters them and clears every listener set. The
 * sets are static, so callers add or remove listeners through static methods whether or not the
 * service exists. A listener only hears events while the service runs and must register again
 * after it is destroyed. getCallState answers the current call state directly, with the same codes
 * the phone receiver sends: 0 idle, 1 ringing, 3 off-hook.
 */
package com.baidu.hi.voice.utils;

import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.baidu.hi.HiApplication;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.presenter.DeviceListeners;

import java.util.HashSet;
import java.util.Set;

public class VoiceDaemonService extends Service {
    /**
     * Each receiver is kept so onDestroy can unregister the same instance that onCreate
     * registered.
     */
    private NetworkStateReceiver networkStateReceiver;
    private HeadsetIntentReceiver headsetReceiver;
    private BluetoothIntentReceiver bluetoothReceiver;
    private PhoneStateReceiver phoneStateReceiver;
    private ScreenOffReceiver screenOffReceiver;

    /**
     * Shared by the receivers; a HashSet keeps one entry per listener and gives no notification
     * order.
     */
    static final Set<DeviceListeners.HeadsetPlugListener> headsetListeners
            = new HashSet<>();
    /**
     * Starts the service, so that its device listeners (network, headset, ...) are told; a start
     * refused by the system is logged.
     */
    public static void start(Context context) {
        try {
            // Starting a service that is already running does not create it again, so receivers
            // are registered once per service life.
            context.startService(new Intent(context, VoiceDaemonService.class));
        } catch (SecurityException | IllegalStateException e) {
            LogUtil.e("VoiceDaemonService", "start refused", e);
        }
    }

    public static void stop(Context context) {
        // Stopping leads to onDestroy, which also empties every listener set.
        context.stopService(new Intent(context, VoiceDaemonService.class));
    }

    public static void addHeadsetPlugListener(final DeviceListeners.HeadsetPlugListener listener) {
        LogUtil.voip("VoiceDaemonService", "addHeadsetPlugListener");
        // Adding before start is allowed; the listener simply gets nothing until the receivers are
        // registered.
        headsetListeners.add(listener);
    }
    public static void removeHeadsetPlugListener(final DeviceListeners.HeadsetPlugListener listener) {
        LogUtil.voip("VoiceDaemonService", "removeHeadsetPlugListener");
        headsetListeners.remove(listener);
    }

    /**
     * Told true on a headset or A2DP connection, and false on a disconnection or when the adapter
     * turns off.
     */
    static final Set<DeviceListeners.BluetoothPlugListener> bluetoothListeners
            = new HashSet<>();
    public static void addBluetoothListener(final DeviceListeners.BluetoothPlugListener listener) {
        LogUtil.voip("VoiceDaemonService", "addBluetoothListener");
        bluetoothListeners.add(listener);
    }
    public static void removeBluetoothListener(final DeviceListeners.BluetoothPlugListener listener) {
        LogUtil.voip("VoiceDaemonService", "removeBluetoothListener");
        bluetoothListeners.remove(listener);
    }

    /**
     * Receives the active network's type, or -100 when no network is available.
     */
    static final Set<DeviceListeners.NetworkTypeListener> networkListeners
            = new HashSet<>();
    public static void addNetworkStateListener(final DeviceListeners.NetworkTypeListener listener) {
        LogUtil.voip("VoiceDaemonService", "addNetworkStateListener");
        networkListeners.add(listener);
    }
    public static void removeNetworkStateListener(final DeviceListeners.NetworkTypeListener listener) {
        LogUtil.voip("VoiceDaemonService", "removeNetworkStateListener");
        networkListeners.remove(listener);
    }

    /**
     * Receives the call state as 0, 1 or 3 from PhoneStateReceiver.
     */
    static final Set<DeviceListeners.RingerModeListener> pstnListeners
            = new HashSet<>();
    public static void addPstnStateListener(final DeviceListeners.RingerModeListener listener){
        LogUtil.voip("VoiceDaemonService", "addPstnStateListener");
        pstnListeners.add(listener);
    }
    public static void removePstnStateListener(final DeviceListeners.RingerModeListener listener){
        LogUtil.voip("VoiceDaemonService", "removePstnStateListener");
        pstnListeners.remove(listener);
    }

    /**
     * Notified on each screen-off broadcast.
     */
    static final Set<DeviceListeners.AudioRouteListener> screenOffListeners
            = new HashSet<>();
    public static void addScreenOffListener(final DeviceListeners.AudioRouteListener listener){
        LogUtil.voip("VoiceDaemonService", "addPstnStateListener");
        screenOffListeners.add(listener);
    }
    public static void removeScreenOffListener(final DeviceListeners.AudioRouteListener listener){
        LogUtil.voip("VoiceDaemonService", "removePstnStateListener");
        screenOffListeners.remove(listener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.voip("VoiceDaemonService", "onBind");
        return null;
    }

    @Override
    public void onCreate() {
        LogUtil.voip("VoiceDaemonService", "onCreate");

        IntentFilter networkfilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkStateReceiver = new NetworkStateReceiver();
        registerReceiver(networkStateReceiver, networkfilter);

        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        headsetReceiver = new HeadsetIntentReceiver();
        registerReceiver(headsetReceiver, headsetFilter);

        // One receiver takes both adapter on/off changes and connection changes of the adapter,
        // headset and A2DP profiles.
        IntentFilter bluetoothFilter = new IntentFilter();
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        bluetoothFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        bluetoothFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        bluetoothReceiver = new BluetoothIntentReceiver();
        registerReceiver(bluetoothReceiver, bluetoothFilter);

        IntentFilter pstnFilter = new IntentFilter();
        pstnFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        phoneStateReceiver = new PhoneStateReceiver();
        registerReceiver(phoneStateReceiver, pstnFilter);

        IntentFilter screenOffFilter = new IntentFilter();
        screenOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenOffReceiver = new ScreenOffReceiver();
        registerReceiver(screenOffReceiver, screenOffFilter);

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.voip("VoiceDaemonService", "onStartCommand");
        // Start intents carry nothing this service reads; it only logs them and keeps the base
        // class's return value.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        LogUtil.voip("VoiceDaemonService", "onDestroy");

        // Each receiver is unregistered and then its listener set is emptied, so listeners from
        // this run get no events from a later start.
        unregisterReceiver(networkStateReceiver);
        networkListeners.clear();
        unregisterReceiver(headsetReceiver);
        headsetListeners.clear();
        unregisterReceiver(bluetoothReceiver);
        bluetoothListeners.clear();
        unregisterReceiver(phoneStateReceiver);
        pstnListeners.clear();
        unregisterReceiver(screenOffReceiver);
        screenOffListeners.clear();

        super.onDestroy();
    }

    public class NetworkStateReceiver extends BroadcastReceiver {
        public NetworkStateReceiver() {
            LogUtil.voip("VoiceDaemonService", "NetworkStateReceiver");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                LogUtil.voip("VoiceDaemonService", "network changed");
                ConnectivityManager connectivityManager = (ConnectivityManager)
                        VoiceDaemonService.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    // A network that exists but is not available counts as no network and takes
                    // the -100 branch.
                    if (networkInfo != null && networkInfo.isAvailable()) {
                        for (DeviceListeners.NetworkTypeListener listener : networkListeners) {
                            listener.onNetworkTypeChanged(networkInfo.getType());
                        }
                        LogUtil.voip("VoiceDaemonService", "current network: " + networkInfo.getTypeName());
                    } else {
                        for (DeviceListeners.NetworkTypeListener listener : networkListeners) {
                            listener.onNetworkTypeChanged(-100);// send -100 for network not available.
                        }
                        LogUtil.voip("VoiceDaemonService", "no network");
                    }
                } else {
                    LogUtil.voip("VoiceDaemonService", "no network cm is null");
                }
            }
        }
    }

    public class HeadsetIntentReceiver extends BroadcastReceiver {
        public HeadsetIntentReceiver() {
            LogUtil.voip("VoiceDaemonService", "HeadsetIntentReceiver");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // 1 means plugged and 0 unplugged; a missing extra reads as -1 and falls to
                // default, which is ignored.
                switch (intent.getIntExtra("state", -1)) {
                    case 0:
                        LogUtil.voip("VoiceDaemonService", "Headset unplugged");
                        for (DeviceListeners.HeadsetPlugListener listener : headsetListeners) {
                            listener.onHeadsetPlug(false);
                        }
                        break;
                    case 1:
                        LogUtil.voip("VoiceDaemonService", "Headset plugged");
                        for (DeviceListeners.HeadsetPlugListener listener : headsetListeners) {
                            listener.onHeadsetPlug(true);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public class BluetoothIntentReceiver extends BroadcastReceiver {
        public BluetoothIntentReceiver() {
            LogUtil.voip("VoiceDaemonService", "BluetoothIntentReceiver");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int state;
            String action = intent.getAction();
            // A broadcast with no action is ignored; the switch below is this if's only body.
            if(action != null)
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (state) {
                        // Only the adapter turning off notifies listeners; the other adapter
                        // states are just logged, so a true value comes only from a profile
                        // connection.
                        case BluetoothAdapter.STATE_OFF:
                            for (DeviceListeners.BluetoothPlugListener listener : bluetoothListeners) {
                                listener.onBluetoothPlug(false);
                            }
                            LogUtil.voip("VoiceDaemonService", "bluetooth closed");
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            LogUtil.voip("VoiceDaemonService", "bluetooth openning");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            LogUtil.voip("VoiceDaemonService", "bluetooth opened");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            LogUtil.voip("VoiceDaemonService", "bluetooth closing");
                            break;
                    }
                    break;

                case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                // Headset and A2DP broadcasts share one path, so a device using both profiles can
                // cause two notifications for one connection.
                case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                    state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    switch (state) {
                        case BluetoothProfile.STATE_CONNECTED:
                            LogUtil.voip("VoiceDaemonService", "bluetooth headset connected");
                            for (DeviceListeners.BluetoothPlugListener listener : bluetoothListeners) {
                                listener.onBluetoothPlug(true);
                            }
                            break;
                        // Transitional states are logged only.
                        case BluetoothProfile.STATE_CONNECTING:
                            LogUtil.voip("VoiceDaemonService", "bluetooth headset connecting");
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            LogUtil.voip("VoiceDaemonService", "bluetooth headset disconnected");
                            for (DeviceListeners.BluetoothPlugListener listener : bluetoothListeners) {
                                listener.onBluetoothPlug(false);
                            }
                            break;
                        case BluetoothProfile.STATE_DISCONNECTING:
                            LogUtil.voip("VoiceDaemonService", "bluetooth headset disconnecting");
                            break;
                    }
                    break;
                // Logged only; listeners are not told.
                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                    LogUtil.voip("VoiceDaemonService", "bluetooth connection state changed");
                    break;
            }
        }
    }

    public static int getCallState() {
        // Stays 0 when the telephony service is missing, and the default branch also maps unknown
        // states to 0.
        int call_state = 0;
        // Reads through HiApplication.context, so it works whether or not the service is running.
        TelephonyManager telephonyManager = (TelephonyManager) HiApplication.context.getSystemService(Service.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            switch (telephonyManager.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    LogUtil.voip("VoiceDaemonService", "CALL_STATE_RINGING");
                    call_state = 1;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    LogUtil.voip("VoiceDaemonService", "CALL_STATE_OFFHOOK");
                    call_state = 3;
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    LogUtil.voip("VoiceDaemonService", "CALL_STATE_IDLE");
                    call_state = 0;
                    break;
                default:
                    LogUtil.voip("VoiceDaemonService", "go default");
                    call_state = 0;
                    break;
            }
        }
        LogUtil.voip("VoiceDaemonService", "call_state: " + call_state);
        return call_state;
    }

    public class PhoneStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps 0 when the telephony service is missing or the state is not one of the three
            // handled.
            int pstCallState = 0;
            // The state is read from TelephonyManager when the broadcast arrives, not from the
            // broadcast's extras.
            TelephonyManager tm = (TelephonyManager) VoiceDaemonService.this.getSystemService(Service.TELEPHONY_SERVICE);
            if (tm != null) {
                    switch (tm.getCallState()) {
                        case TelephonyManager.CALL_STATE_RINGING:
                            LogUtil.voip("VoiceDaemonService", "CALL_STATE_RINGING");
                            pstCallState = 1;
                            break;
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            LogUtil.voip("VoiceDaemonService", "CALL_STATE_OFFHOOK");
                            pstCallState = 3;
                            break;
                        case TelephonyManager.CALL_STATE_IDLE:
                            LogUtil.voip("VoiceDaemonService", "CALL_STATE_IDLE");
                            pstCallState = 0;
                            break;
                        default:
                            break;
                    }
            }
            // Listeners are told on every phone-state broadcast, even when the state has not
            // changed since the last one.
            for (DeviceListeners.RingerModeListener listener : pstnListeners) {
                listener.onRingerModeChanged(pstCallState);
            }
        }
    }

    class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onCreate only carries screen-off, and this check keeps any
            // other action from reaching listeners.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                for (DeviceListeners.AudioRouteListener listener : screenOffListeners) {
                    listener.onScreenOff();
                }
            }
        }
    }
}

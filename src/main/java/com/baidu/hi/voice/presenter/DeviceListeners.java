/*
 * Groups callback interfaces for device events: headset and Bluetooth plug changes, ringer mode,
 * screen-off and network type. Each passes the new value, except onScreenOff.
 */
package com.baidu.hi.voice.presenter;

public interface DeviceListeners {
    interface HeadsetPlugListener {
        void onHeadsetPlug(boolean isPlugged);
    }

    interface BluetoothPlugListener {
        void onBluetoothPlug(boolean isPlugged);
    }

    interface RingerModeListener {
        void onRingerModeChanged(int ringerMode);
    }

    interface AudioRouteListener {
        void onScreenOff();
    }

    interface NetworkTypeListener{
        void onNetworkTypeChanged(int type);
    }
}

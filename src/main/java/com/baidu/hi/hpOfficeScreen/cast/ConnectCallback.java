/*
 * Callbacks reporting device list updates and each stage of a connection attempt.
 */
package com.baidu.hi.hpOfficeScreen.cast;

public interface ConnectCallback {
    void onDeviceUpdated(ConnectResult result);

    void onConnecting();

    void onConnected();

    void onConnectFailed();
}

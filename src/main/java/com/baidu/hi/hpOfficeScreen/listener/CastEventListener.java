/*
 * Implements the HappyCast SDK event listener purely as a logger: every callback writes its
 * arguments at warning level under one shared tag. Nothing is stored, acted on or forwarded to
 * other code. The device-state, control and three stage callbacks log their values directly. The
 * remote device list callback first builds a multi-line summary of the devices.
 */
package com.baidu.hi.hpOfficeScreen.listener;

import com.baidu.hi.utils.LogUtil;
import com.hpplay.hpcastsdk.controler.mirror.IHappyCastEventListener;
import com.hpplay.hpcastsdk.module.mirror.HappyCastDevice;
import com.hpplay.hpcastsdk.module.mirror.HappyCastEventUtils;

import java.util.List;

public class CastEventListener implements IHappyCastEventListener {
    private final static String TAG = "HappyCast|wireless";

    @Override
    public void onDeviceStateUpdateCallBack(int deviceType, String deviceName, String deviceIp, String devicePin
            , String deviceId, HappyCastEventUtils.HappyCastDeviceStateCode stateCode, HappyCastEventUtils.HappyCastDeviceStateReasonCode stateReasonCode) {
        // Each argument is joined with commas in declaration order, so a null name, IP, pin or id
        // appears as the text "null".
        LogUtil.w(TAG, "onDeviceStateUpdateCallBack=> " + deviceType + "," + deviceName + "," + deviceIp + "," + devicePin + "," + deviceId + "," + stateCode + "," + stateReasonCode);
    }

    @Override
    public void onLelinkControlCallBack(HappyCastEventUtils.HappyCastLelinkEventCode lelinkEventCode) {
        LogUtil.w(TAG, "onLelinkControlCallBack=>" + lelinkEventCode);
    }

    @Override
    public void onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode mapEventCode) {
        LogUtil.w(TAG, "onStage1MAPServerEventCallBack=" + mapEventCode);
    }

    @Override
    public void onStage2ProtocolEventCallBack(HappyCastEventUtils.HappyCastProtocolEventCode protocolEventCode) {
        LogUtil.w(TAG, "onStage2ProtocolEventCallBack=" + protocolEventCode);
    }

    @Override
    public void onStage3MirrorEventCallBack(HappyCastEventUtils.HappyCastMirrorEventCode mirrorEventCode) {
        LogUtil.w(TAG, "onStage3MirrorEventCallBack=" + mirrorEventCode);
    }

    @Override
    public void onUpdateRemoteDeviceList(List<HappyCastDevice> list) {
        StringBuilder stringBuilder = new StringBuilder();
        // A null list and an empty list both produce the same "list Empty" message.
        if (list != null && !list.isEmpty()) {
            for (HappyCastDevice happyCastDevice : list) {
                // Null entries are skipped, so a list holding only nulls logs nothing after the
                // prefix rather than "list Empty".
                if (happyCastDevice != null) {
                    // Each device becomes one line of the form "name, pin, state", with a trailing
                    // newline after the last one too.
                    stringBuilder.append(happyCastDevice.getDeviceName());
                    stringBuilder.append(", ");
                    stringBuilder.append(happyCastDevice.getPinCode());
                    stringBuilder.append(", ");
                    stringBuilder.append(happyCastDevice.getState());
                    stringBuilder.append("\n");
                }
            }
        } else {
            stringBuilder.append("list Empty");
        }

        LogUtil.w(TAG, "onUpdateRemoteDeviceList=> " + stringBuilder.toString());
    }
}

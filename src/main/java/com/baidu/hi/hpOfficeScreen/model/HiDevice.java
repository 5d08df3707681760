/*
 * Wraps a cast SDK device together with per-device retry and success flags. The wrapped device's
 * pin code serves as the device's identity for equals, hashCode and lookups. The wrapped device's
 * integer state is mapped to and from the STATUS enum.
 */
package com.baidu.hi.hpOfficeScreen.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.hpplay.hpcastsdk.module.mirror.HappyCastDevice;

import java.util.ArrayList;
import java.util.List;

public class HiDevice {
    private HappyCastDevice device;
    /**
     * Both flags start true, and reset() restores them to true.
     */
    private boolean retry = true;
    private boolean success = true;

    public HiDevice(@NonNull HappyCastDevice device) {
        this.device = device;
    }

    /**
     * Only 1 and 2 have meanings here. Any other value, including 0, reads as OFFLINE.
     */
    public static STATUS statusOf(int state) {
        switch (state) {
            case 1:
                return STATUS.READY;
            case 2:
                return STATUS.BUSY;
            default:
                return STATUS.OFFLINE;
        }
    }

    public static List<HiDevice> fromHappyCastDevices(@NonNull List<HappyCastDevice> hpdevices) {
        List<HiDevice> hidevices = new ArrayList<>(hpdevices.size());
        for (HappyCastDevice hpDevice : hpdevices) {
            hidevices.add(new HiDevice(hpDevice));
        }
        return hidevices;
    }

    public void setStatus(STATUS status) {
        // OFFLINE matches no case and keeps 0. statusOf(0) then gives OFFLINE back, so the round
        // trip holds.
        int state = 0;
        switch (status) {
            case READY:
                state = 1;
                break;
            case BUSY:
                state = 2;
                break;
        }
        this.getHappyCastDevice().setState(state);
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public void setDevice(HappyCastDevice device) {
        this.device = device;
    }

    /**
     * Devices with an empty code equal only themselves.
     */
    @Override
    public boolean equals(Object object) {
        if (null != object && object instanceof HiDevice) {
            HiDevice temp = (HiDevice) object;
            // When the other object has no wrapped device, equals is false even if it is the same
            // object.
            if (temp.getHappyCastDevice() == null) {
                return false;
            }
            if (TextUtils.isEmpty(this.getCode())) {
                // An empty code falls back to identity, because "" would otherwise make every
                // code-less device equal.
                return this == temp;
            }
            return this.getCode().equals(temp.getCode());
        }
        return false;
    }

    public String getLocation() {
        HappyCastDevice device = getHappyCastDevice();
        return String.format("%s-%s", device.getCityName(), device.getAreaName());
    }

    @NonNull
    public String getName() {
        HappyCastDevice device = getHappyCastDevice();
        if (device == null) {
            return "";
        }
        String name = device.getDeviceName();
        return name == null ? "" : name;
    }

    @Override
    public int hashCode() {
        if (TextUtils.isEmpty(this.getCode())) {
            // Matches equals: code-less devices use the identity hash, and coded ones hash by
            // code, so equal devices share a hash.
            return super.hashCode();
        }
        return this.getCode().hashCode();
    }

    @NonNull
    public String getCode() {
        // Never returns null, so callers can compare codes without null checks.
        if (getHappyCastDevice() == null) {
            return "";
        }
        String code = getHappyCastDevice().getPinCode();
        return code == null ? "" : code;
    }

    public STATUS getStatus() {
        HappyCastDevice device = this.getHappyCastDevice();
        return statusOf(device.getState());
    }

    public HappyCastDevice getHappyCastDevice() {
        return device;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isRetry() {
        return retry;
    }

    public void reset() {
        this.setSuccess(true);
        this.setRetry(true);
    }

    @Override
    public String toString() {
        return "name=" + getName() +
                ", code=" + getCode() +
                ", status=" + getStatus() +
                ", retry=" + retry +
                ", success=" + success;
    }

    public boolean matchesCode(String code) {
        // An empty code never matches, not even against a device whose own code is empty.
        return !TextUtils.isEmpty(code) && code.equals(this.getCode());
    }

    public enum STATUS {
        READY, OFFLINE, BUSY
    }
}

/*
 * Keeps one process-wide table of HiDevice objects keyed by their pin code, safe for concurrent
 * reads and writes.
 */
package com.baidu.hi.hpOfficeScreen.auth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.baidu.hi.hpOfficeScreen.model.HiDevice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 维护一个已注册设备表。采用单例的做法。
 */
public class DeviceRegistry {

    private static DeviceRegistry instance;

    private DeviceRegistry(){

    }

    public static DeviceRegistry getInstance() {
        if (null == instance) {
            synchronized (DeviceRegistry.class) {
                if (null == instance) {
                    instance = new DeviceRegistry();
                }
            }
        }
        return instance;
    }

    /**
     * Because getCode never returns null, every device without a code shares the "" key, and each
     * one added replaces the last.
     */
    private final Map<String, HiDevice> devices = new ConcurrentHashMap<>();

    @Nullable
    public HiDevice getDevice(String code) {
        // Returns null for an unknown code. ConcurrentHashMap throws NullPointerException for a
        // null code.
        return devices.get(code);
    }

    public String addDevice(@NonNull HiDevice hiDevice) {
        // A device with the same code replaces the earlier entry.
        devices.put(hiDevice.getCode(), hiDevice);
        return hiDevice.getCode();
    }
}

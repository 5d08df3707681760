/*
 * Decides whether a click takes effect by comparing the monotonic elapsed-realtime clock with the
 * time of the last accepted click. The throttle is kept either per instance or as one shared
 * instance per owner class in a static map.
 */
package com.baidu.hi.utils;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * 点击节流：两次点击的间隔小于 intervalMillis 时后一次不生效。
 */
public class ClickThrottle {

    /**
     * {@link #of(Class)} 的默认间隔
     */
    static final long DEFAULT_INTERVAL = 500L;

    private static final Map<Class<?>, ClickThrottle> THROTTLES = new HashMap<>();

    private final long intervalMillis;
    /**
     * -1 means no click has been accepted yet, so the first call always passes.
     */
    private long lastClickTime = -1;

    public ClickThrottle(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    /**
     * 每个类共用一个节流器
     */
    public static synchronized ClickThrottle of(Class<?> owner) {
        ClickThrottle throttle = THROTTLES.get(owner);
        if (throttle == null) {
            throttle = new ClickThrottle(DEFAULT_INTERVAL);
            THROTTLES.put(owner, throttle);
        }
        return throttle;
    }

    /**
     * 本次点击是否生效；生效时记下点击时间
     */
    public synchronized boolean canClick() {
        long now = SystemClock.elapsedRealtime();
        // With a 500 ms interval, a click at 1000 is accepted, 1300 is rejected and 1500 is
        // accepted, since 500 is not below 500; rejected clicks leave lastClickTime unchanged.
        if (lastClickTime >= 0 && now - lastClickTime < intervalMillis) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    /**
     * 本次点击是否因为太快而应被忽略
     */
    public boolean isThrottled() {
        // This goes through canClick, so a result of false also records this click's time.
        return !canClick();
    }
}

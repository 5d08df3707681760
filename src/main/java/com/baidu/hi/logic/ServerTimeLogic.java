/*
 * Keeps an estimate of server time from one sampled round trip and advances it with the device's
 * monotonic clock, so later readings do not follow changes to the wall clock. updateServerTime
 * stores the estimate and its reference point under a lock, and getServerTime extrapolates from
 * them.
 */
package com.baidu.hi.logic;

import android.os.SystemClock;

import com.baidu.hi.utils.LogUtil;

/**
 * 获取服务器时间
 */
public class ServerTimeLogic {
    //服务端时间
    private long serverTime = 0;

    private volatile static ServerTimeLogic instance;
    private final Object lock = new Object();

    private long startTime;
    private long elapsedBase;

    public static ServerTimeLogic getInstance() {
        if (instance == null) {
            synchronized (ServerTimeLogic.class) {
                if (instance == null) {
                    instance = new ServerTimeLogic();
                }
            }
        }
        return instance;
    }

    private ServerTimeLogic() {

    }

    /**
     * 计算当前时间
     *
     * @param start      开始
     * @param end        结束
     * @param serverTime 服务端时间
     */
    void updateServerTime(long start, long end, long serverTime) {
        synchronized (lock) {
            startTime = start;
            elapsedBase = end;
            // Adds half the round trip. For example, start 1000, end 1400 and server value T give
            // T + 200 at elapsed time 1400. end is later subtracted from
            // SystemClock.elapsedRealtime(), so start and end must come from that clock.
            this.serverTime = serverTime + (elapsedBase - startTime) / 2;
        }
        LogUtil.i("ServerTime", "server time start = " + start);
        LogUtil.i("ServerTime", "server time end = "+ end);
        LogUtil.i("ServerTime", "server time serverT = "+ serverTime);
        LogUtil.i("ServerTime", "server time serverTime = "+ this.serverTime);
    }

    public long getServerTime() {
        synchronized (lock) {
            // 0 means no sample yet, so the device's wall-clock time is returned instead.
            if (serverTime == 0) {
                return System.currentTimeMillis();
            }
            long elapsedNow = SystemClock.elapsedRealtime();
            return serverTime + (elapsedNow - elapsedBase);
        }
    }
}

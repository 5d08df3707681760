/*
 * Adjusts the keep-alive heartbeat interval separately for each network type reported by
 * DeviceInfo.NetworkType. The interval, the state (COUNTING or STABLE) and a call count are stored
 * through PreferenceStorageUtil under the network type. The failure and success counters live only
 * in this object and are shared across all network types. getCurrentHeart reads the interval and
 * clamps it. onHeartSuccess and onHeartFailure move it by one step or drop it to the minimum, and
 * they switch the state when a count threshold is reached.
 */
package com.baidu.hi.push.hicore;

import android.content.Context;

import com.baidu.hi.push.util.PreferenceStorageUtil;
import com.baidu.hi.utils.DeviceInfo;
import com.baidu.hi.utils.LogUtil;

class DynamicHeartBeat {

    /**
     * Used only to look up the current network type at the start of each public method.
     */
    private Context context;
    /**
     * Counts are held in memory only, so they restart at zero with each new instance, while the
     * preference values persist.
     */
    private HeartbeatCounter counter;

    DynamicHeartBeat(Context context) {
        this.context = context;
        counter = new HeartbeatCounter();
    }

    /**
     * The constant's name() is what gets persisted under "heart_status", so renaming a constant
     * makes stored values unreadable by getHeartStatus.
     */
    enum HEART_STATUS {
        COUNTING(3, 2),
        STABLE(3, Integer.MAX_VALUE);

        int maxFailureTimes;
        int maxSuccessTimes;

        HEART_STATUS(int f, int s) {
            maxFailureTimes = f;
            maxSuccessTimes = s;
        }
    }

    /**
     * A success resets both failure counts, so the failure counts measure consecutive failures
     * only.
     */
    private class HeartbeatCounter { // dynamic keep alive
        private int countingFailureTimes = 0; // 计数状态下的失败次数
        private int stableFailureTimes = 0; // 稳定状态下的失败次数
        private int countingSuccessTimes = 0; // 计数状态下的成功次数

        /**
         * countingSuccessTimes is deliberately left alone; onHeartFailure clears it itself in the
         * COUNTING branch.
         */
        private void resetFailures() {
            countingFailureTimes = 0;
            stableFailureTimes = 0;
        }

        @Override
        public String toString() {
            return "Heartbeat{" +
                    "countingFailureTimes=" + countingFailureTimes +
                    ", stableFailureTimes=" + stableFailureTimes +
                    ", countingSuccessTimes=" + countingSuccessTimes +
                    '}';
        }
    }

    /**
     * Once a network type's stored call count reaches this value, getCurrentHeart clears all of
     * its stored heartbeat state.
     */
    int getHeartTimesLimit() {
        return 0x7E0; // 2016
    }

    /**
     * With min 75, max 300 and a step of 15, climbing from the minimum to the maximum takes (300 -
     * 75) / 15 = 15 increases.
     */
    int getMinHeart() {
        return 75;
    }

    int getMaxHeart() {
        return 300;
    }

    int getHeartStep() {
        return 15;
    }

    private int getCountingMaxFailureTimes() {
        return HEART_STATUS.COUNTING.maxFailureTimes;
    }

    private int getStableMaxFailureTimes() {
        return HEART_STATUS.STABLE.maxFailureTimes;
    }

    private int getCountingMaxSuccessTimes() {
        return HEART_STATUS.COUNTING.maxSuccessTimes;
    }

    /**
     * When nothing is stored the maximum is returned, so a new or just-reset network type starts
     * at 300.
     */
    private int getSuccessHeart(String networkType) {
        return PreferenceStorageUtil.getIntValue("success_heart", networkType, getMaxHeart());
    }

    private void setSuccessHeart(String networkType, int heartTime) {
        PreferenceStorageUtil.saveIntValue("success_heart", networkType, heartTime);
    }

    private void clearSuccessHeart(String networkType) {
        PreferenceStorageUtil.clearValue("success_heart", networkType);
    }

    private void setHeartStatus(String networkType, HEART_STATUS status) {
        PreferenceStorageUtil.saveStringValue("heart_status", networkType, status.name());
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not exactly a constant name;
     * when nothing is stored, it falls back to COUNTING.
     */
    private HEART_STATUS getHeartStatus(String networkType) {
        return HEART_STATUS.valueOf(PreferenceStorageUtil
                .getStringValue("heart_status", networkType, HEART_STATUS.COUNTING.name()));
    }

    private void clearHeartStatus(String networkType) {
        PreferenceStorageUtil.clearValue("heart_status", networkType);
    }

    private void setHeartTimes(String networkType, int ms) {
        PreferenceStorageUtil.saveIntValue("heart_times", networkType, ms);
    }

    private int getHeartTimes(String networkType) {
        return PreferenceStorageUtil.getIntValue("heart_times", networkType, 0);
    }

    private void clearHeartTimes(String netWorkType) {
        PreferenceStorageUtil.clearValue("heart_times", netWorkType);
    }

    /**
     * Only the persisted keys are cleared; the in-memory counter keeps its values.
     */
    private void resetHeartbreak(String netWorkType) {
        LogUtil.d("KeepAliveManager:Dynamic", "resetHeartbreak:networkType:" + netWorkType);
        clearSuccessHeart(netWorkType);
        clearHeartStatus(netWorkType);
        clearHeartTimes(netWorkType);
    }

    /**
     * 取当前网络类型下的心跳值, 超出上下限时取边界值并转为稳定状态.
     *
     * @return 返回预期的心跳值.
     */
    int getCurrentHeart() {
        int successHeart;
        int maxHeart = getMaxHeart();
        int minHeart = getMinHeart();
        String networkType = DeviceInfo.NetworkType.getNetworkType(context);
        int heartTimes = getHeartTimes(networkType);
        // At the limit the count is cleared rather than incremented, so the next call stores 1
        // again.
        if (heartTimes >= getHeartTimesLimit()) {
            resetHeartbreak(networkType);
        } else {
            heartTimes++;
            setHeartTimes(networkType, heartTimes);
        }
        // Read after a possible reset, so right after a reset this yields the default maximum of
        // 300.
        successHeart = getSuccessHeart(networkType);
        LogUtil.d("KeepAliveManager:Dynamic", "getCurrentHeart:" + counter.toString() +
                " networkType:" + networkType + " successHeart:" + successHeart);

        // Example: in COUNTING at 300, a third success stores 315; the next call returns 300,
        // stores it, and switches to STABLE, so the interval stops climbing.
        if (successHeart > maxHeart) {
            successHeart = maxHeart;
            setSuccessHeart(networkType, successHeart);
            counter.resetFailures();
            setHeartStatus(networkType, HEART_STATUS.STABLE);
            LogUtil.e("KeepAliveManager:Dynamic", "getCurrentHeart change to stable sinceOf maxHeart:" + counter.toString() +
                    " networkType:" + networkType);
        } else if (successHeart < minHeart) {
            successHeart = minHeart;
            setSuccessHeart(networkType, successHeart);
            counter.resetFailures();
            setHeartStatus(networkType, HEART_STATUS.STABLE);
            LogUtil.e("KeepAliveManager:Dynamic", "getCurrentHeart change to stable sinceOf minHeart:" + counter.toString() +
                    " networkType:" + networkType);
        }

        return successHeart;
    }

    /**
     * 心跳成功时调用.
     * 计数状态下成功次数达到上限后增加心跳值.
     */
    void onHeartSuccess() {
        String networkType = DeviceInfo.NetworkType.getNetworkType(context);
        int successHeart = getSuccessHeart(networkType);
        HEART_STATUS status = getHeartStatus(networkType);

        // Each success in COUNTING clears both failure counts. The third success in a row adds one
        // step: the count goes 0→1→2, then on the third call it resets to 0 and adds 15.
        if (status == HEART_STATUS.COUNTING) {
            counter.resetFailures();
            if (counter.countingSuccessTimes >= getCountingMaxSuccessTimes()) {
                counter.countingSuccessTimes = 0;
                successHeart += getHeartStep();
            } else {
                counter.countingSuccessTimes++;
            }
            // This is written even when the value did not change, and any value above the maximum
            // is left for getCurrentHeart to clamp.
            setSuccessHeart(networkType, successHeart);
            LogUtil.d("KeepAliveManager:Dynamic", "onHeartSuccess, " + counter.toString() +
                    " heartStatus:" + status + " successHeart:" + successHeart +
                    " networkType:" + networkType);
        } else if (status == HEART_STATUS.STABLE) {
            counter.resetFailures();
            LogUtil.d("KeepAliveManager:Dynamic", "onHeartSuccess, " + counter.toString() +
                    " heartStatus:" + status + " successHeart:" + successHeart +
                    " networkType:" + networkType);
        }
    }

    /**
     * 心跳失败时调用.
     * <p>
     * 失败次数达到上限后降低心跳值并切换状态.
     */
    void onHeartFailure() {
        String networkType = DeviceInfo.NetworkType.getNetworkType(context);
        int successHeart = getSuccessHeart(networkType);
        HEART_STATUS status = getHeartStatus(networkType);

        if (status == HEART_STATUS.COUNTING) {
            // A failure breaks the run of successes, so three new successes are needed before the
            // next increase.
            counter.countingSuccessTimes = 0;
            counter.countingFailureTimes++;
            // Three consecutive failures lower the interval by one step, for example 180 to 165,
            // and lock it in STABLE.
            if (counter.countingFailureTimes >= getCountingMaxFailureTimes()) {
                successHeart -= getHeartStep();
                setSuccessHeart(networkType, successHeart);
                counter.countingFailureTimes = 0;
                status = HEART_STATUS.STABLE;
                setHeartStatus(networkType, HEART_STATUS.STABLE);
            }
            LogUtil.e("KeepAliveManager:Dynamic", "onHeartFailure, " + counter.toString() +
                    " heartStatus:" + status + " successHeart:" + successHeart +
                    " networkType:" + networkType);
        } else if (status == HEART_STATUS.STABLE) {
            counter.stableFailureTimes++;
            if (counter.stableFailureTimes >= getStableMaxFailureTimes()) {
                successHeart = getMinHeart(); // 若干次失败后直接重置为最小值
                setSuccessHeart(networkType, successHeart);
                counter.stableFailureTimes = 0;
                status = HEART_STATUS.COUNTING;
                setHeartStatus(networkType, HEART_STATUS.COUNTING);
            }
            LogUtil.e("KeepAliveManager:Dynamic", "onHeartFailure, " + counter.toString() +
                    " heartStatus:" + status + " successHeart:" + successHeart +
                    " networkType:" + networkType);
        }
    }

}

/*
 * At start, records this app uid's sent and received byte counters and the wall-clock time under
 * keys built from a name. At stop, it adds the end values and then clears that name's entries.
 */
package com.baidu.hi.utils;

import android.net.TrafficStats;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TrafficMonitor {
    private static final Map<String, Long> trafficRecords = new ConcurrentHashMap<>();
    private static final int uid = android.os.Process.myUid();

    public static void start(String name) {
        trafficRecords.put(name + "-tx-start", getTxBytes());
        trafficRecords.put(name + "-rx-start", getRxBytes());
        trafficRecords.put(name + "-timestamp-start", System.currentTimeMillis());
    }

    public static void stop(String name) {
        trafficRecords.put(name + "-tx-end", getTxBytes());
        trafficRecords.put(name + "-rx-end", getRxBytes());
        trafficRecords.put(name + "-timestamp-end", System.currentTimeMillis());

        // Runs while both the start and end entries for name are still in the map.
        onRecordEnd(name);

        for (Iterator<Map.Entry<String, Long>> iterator = trafficRecords.entrySet().iterator(); iterator.hasNext(); ) {
            // Matches by substring, so stopping "a" also drops the entries of any other name
            // containing "a", such as "chat".
            if (iterator.next().getKey().contains(name)) {
                iterator.remove();
            }
        }
    }

    private static long getTxBytes() {
        return TrafficStats.getUidTxBytes(uid);
    }

    private static long getRxBytes() {
        return TrafficStats.getUidRxBytes(uid);
    }

    private static void onRecordEnd(String name) {

    }
}

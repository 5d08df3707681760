// Stand-in for com.baidu.apollon.statistics.PayStatisticsUtil, the maker's payment SDK statistics. Nothing is sent; events go to the log.
package com.baidu.apollon.statistics;

import android.util.Log;

public class PayStatisticsUtil {
    public static void onEventWithValue(String eventId, String value) {
        Log.d("PayStatisticsUtil", eventId + " " + value);
    }
}

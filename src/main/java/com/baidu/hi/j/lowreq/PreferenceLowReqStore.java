/*
 * Keeps the last successful request time for each URL in preferences. A URL is within its window
 * whenever that stored time falls on the same day as the queried time.
 */
package com.baidu.hi.j.lowreq;

import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.widget.showcase.ShowcaseDateUtils;

/**
 * 默认的限频记录存储
 */
public class PreferenceLowReqStore implements LowReqStore {

    @Override
    public boolean isWithinWindow(final String url, final long time) {
        long record = PreferenceUtil.getLowRequestSuccessTime(url);
        return ShowcaseDateUtils.isSameDay(record, time);
    }

    @Override
    public void saveTimestamp(final String url, final long time) {
        PreferenceUtil.putLowRequestSuccessTime(url, time);
    }
}

/*
 * A per-URL request limit made of two parts: a failure counter that refills daily once used up,
 * and a store that records the time of the last success. The Builder fills in url and maxCount and
 * a default PreferenceLowReqStore, and the success codes decide whether a JSON response counts as
 * a success.
 */
package com.baidu.hi.j.lowreq;

import android.support.annotation.NonNull;

import com.baidu.hi.widget.showcase.ShowcaseDateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LowReqConfig implements LowReqPolicy {

    LowReqStore store;
    @NonNull
    String url = "";
    long createTime;
    int maxCount;
    int remaining;
    @NonNull
    final List<Integer> successCodes = new ArrayList<>();

    LowReqConfig() {
    }

    @Override
    public boolean isCountExhausted(long createTime) {
        // 次数用完后，跨天则重置次数
        if (remaining <= 0 && !ShowcaseDateUtils.isSameDay(this.createTime, createTime)) {
            remaining = maxCount;
            this.createTime = createTime;
        }
        return remaining <= 0;
    }

    @Override
    public boolean isStoreLimited(final long time) {
        return store.isWithinWindow(url, time);
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void recordResult(boolean success, long createTime) {
        if (success) {
            store.saveTimestamp(url, createTime);
        } else {
            // Only failures consume the count; a success is written to the store instead, which
            // isStoreLimited consults.
            remaining--;
        }
    }

    @Override
    public void handleResponse(String data, long createTime) {
        try {
            JSONObject jObj = new JSONObject(data);
            // A missing code reads as 0, which counts as a success only if 0 was added. Unparsable
            // data counts as a failure.
            int code = jObj.optInt("code", 0);
            recordResult(isSuccessCode(code), createTime);
        } catch (JSONException e) {
            recordResult(false, createTime);
        }
    }

    public boolean isSuccessCode(int code) {
        return successCodes.contains(code);
    }

    public static class Builder {
        private final LowReqConfig config;

        public Builder(int maxCount, @NonNull String url) {
            config = new LowReqConfig();
            config.url = url;
            config.maxCount = maxCount;
            config.remaining = maxCount;
            config.createTime = System.currentTimeMillis();
            config.store = new PreferenceLowReqStore();
        }

        public Builder addSuccessCode(int code) {
            config.successCodes.add(code);
            return this;
        }

        public LowReqConfig build() {
            return config;
        }
    }
}

/*
 * Singleton registry of LowReqPolicy objects, keyed by URL, that gates GET requests. request looks
 * up the URL's policy and refuses with code -1 when its count is exhausted, or -2 when the store
 * reports a recent success. Otherwise it sends the request and, after the caller's callback runs,
 * reports the outcome back to the policy. ignoreLimit skips both the checks and the recording.
 */
package com.baidu.hi.j.lowreq;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 限频配置管理，客户端通过request去发起一个真实的请求
 */
public class LowReqManager {
    private static volatile LowReqManager instance;
    private final HashMap<String, LowReqPolicy> configs = new HashMap<>();

    private LowReqManager() {

    }

    public static LowReqManager getInstance() {
        if (instance == null) {
            synchronized (CorpLogic.class) {
                if (instance == null) {
                    instance = new LowReqManager();
                }
            }
        }
        return instance;
    }

    /**
     * 添加一个限频配置
     *
     * @param config 配置文件
     */
    public void addConfig(@NonNull LowReqPolicy config) {
        // The first policy registered for a URL is kept; later ones are only logged.
        if (!configs.containsKey(config.getUrl())) {
            configs.put(config.getUrl(), config);
        } else {
            LogUtil.w("AsyncHttpLowReq", "duplicate config ...");
        }
    }

    /**
     * 根据配置去判断是否需要发起请求
     *
     * @param ignoreLimit 是否忽略限频
     * @param url      请求url
     * @param param    参数
     * @param headers  头信息
     * @param callback 回调
     */
    public void request(final boolean ignoreLimit, final String url, final Map<String, String> param, final HttpHeader[] headers, final HttpCallback callback) {
        final LowReqPolicy policy = findConfig(url);
        // The same timestamp is used for the checks and later for recording the result, so the
        // outcome is dated to when the request was made, not when it answered.
        final long now = System.currentTimeMillis();
        // An unregistered URL sends nothing, and the callback is never called.
        if (policy == null) {
            LogUtil.e("AsyncHttpLowReq", "duplicate config ...");
            return;
        }
        if (!ignoreLimit) {
            // The count check runs first, so an exhausted count reports -1 even if the store would
            // also refuse.
            if (policy.isCountExhausted(now)) {
                callback.fail(-1, url);
                return;
            }
            if (policy.isStoreLimited(now)) {
                callback.fail(-2, url);
                return;
            }
        }
        HttpClientManager.getInstance().getAsync(url, param, headers, new HttpCallback() {
            @Override
            public void receive(String data) {
                callback.receive(data);
                if (!ignoreLimit) {
                    policy.handleResponse(data, now);
                }
            }

            @Override
            public void fail(int statusCode, String data) {
                callback.fail(statusCode, data);
                if (!ignoreLimit) {
                    policy.recordResult(false, now);
                }
            }
        });
    }

    @Nullable
    private LowReqPolicy findConfig(String url) {
        return configs.get(url);
    }
}

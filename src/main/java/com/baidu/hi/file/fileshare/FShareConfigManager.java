/*
 * Keeps the BOS host used by EndpointConfig in step with the server, through one shared instance.
 * The first syncConfig call on an instance applies any host saved in global preferences. Each call
 * then checks the saved server-time stamp and, when there is none or a day has passed, posts a
 * query for the host. A successful reply is stored with the current server time and applied, and
 * applyBosHost changes EndpointConfig only when the host differs ignoring case. The restored flag
 * and the two preference keys are the state that links these steps.
 */
package com.baidu.hi.file.fileshare;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.file.bos.EndpointConfig;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.mail.utils.LogUtils;

public class FShareConfigManager {

    /**
     * The holder class is initialized on the first getInstance call, so the JVM's class
     * initialization rules build the instance lazily and only once.
     */
    private static class InstanceHolder {
        static final FShareConfigManager INSTANCE = new FShareConfigManager();
    }

    public static FShareConfigManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static final String TAG = "FShareConfigManager";

    private static final String baseHost = Constant.BASE_URL;
    private static final String PRE_KEY_BOS_HOST = "bospub";

    private static final String PRE_KEY_BOS_HOST_TIMESTAMP = "BoshostTimestamp";

    /**
     * 86,400,000 ms; needSync compares the server-time difference since the last save against this
     * value.
     */
    private static final long ONE_DAY_INTERVAL = 24 * 60 * 60 * 1000;

    // 为true时表示尚未从本地恢复配置
    private boolean restored = true;

    /**
     * constructor
     */
    FShareConfigManager() {
    }

    /**
     * 同步bos相关的配置
     */
    public void syncConfig() {
        // Restoring before needSync means a saved host is applied even when the network query is
        // skipped.
        if (restored) {
            restoreConfig();
            restored = false;
        }

        if (!needSync()) {
            LogUtils.e(TAG, "No need to sync");
            return;
        }

        JSONObject jsonObj = new JSONObject();
        try {
            // The request asks for the "bospub" key, and the reply carries the host under that
            // same key, PRE_KEY_BOS_HOST.
            jsonObj.put("what", "bospub");
        } catch (JSONException e) {
            LogUtils.e(TAG, "synchronizeConfig creating param fail", e);
            return;
        }

        // Results come back through the callback. A failure is only logged, so no timestamp is
        // written and the next call queries again.
        HttpClientManager.getInstance().postFastJson(baseHost + "/user/get/query",
                jsonObj, null, new HttpCallback() {
                    @Override
                    public void fail(int statCode, String errMsg) {
                        LogUtil.e(TAG, "post::onFailure:" + statCode);
                    }

                    @Override
                    public void receive(String response) {
                        if (TextUtils.isEmpty(response)) {
                            LogUtil.e(TAG, "post::onSuccess empty response");
                            return;
                        } else {
                            LogUtil.d(TAG, "FShareConfigManager::onSuccess response:" + response);
                        }
                        try {
                            JSONObject responseJson = JSON.parseObject(response);
                            int code = responseJson.getInteger("code");
                            // Only code 0 saves the host. Any other code is logged and leaves the
                            // stored host and timestamp unchanged, so needSync stays true.
                            if (code == 0) {
                                saveConfig(responseJson.getString(PRE_KEY_BOS_HOST));
                            } else {
                                LogUtil.e(TAG, "post::onSuccess code:" + code);
                            }
                        } catch (JSONException e) {
                            LogUtil.e(TAG, "post::onSuccess parse reponse exception:", e);
                        }

                    }
                });
    }

    /**
     * An empty or null host returns before anything is written, so the old timestamp stays and
     * later calls keep querying. Otherwise the host is written first, then the timestamp, then the
     * host is applied.
     */
    void saveConfig(final String bosHost) {
        // 保存配置，并应用
        if (TextUtils.isEmpty(bosHost)) {
            LogUtil.e(TAG, "saveConfig empty bosHost");
            return;
        }

        PreferenceUtil.putGlobalString(PRE_KEY_BOS_HOST, bosHost);
        // The stamp uses server time, the same clock needSync reads, so the next day-long window
        // starts here.
        PreferenceUtil.putGlobalLong(PRE_KEY_BOS_HOST_TIMESTAMP, ServerTimeLogic.getInstance().getServerTime());
        // 应用
        applyBosHost(bosHost);
    }

    private void restoreConfig() {
        String host = PreferenceUtil.getGlobalStringOrDefault(PRE_KEY_BOS_HOST, "");
        if (!TextUtils.isEmpty(host)) {
            applyBosHost(host);
        } else {
            LogUtil.e(TAG, "restoreConfig empty bosHost, using defaulst " + EndpointConfig.getHost());
        }
    }

    /**
     * A stored stamp of 0 means nothing has been saved yet. Example: saved at T, a call at T +
     * 86,399,999 skips the query and a call at T + 86,400,000 runs it.
     */
    private boolean needSync() {
        long timestamp = PreferenceUtil.getGlobalLongOrDefault(PRE_KEY_BOS_HOST_TIMESTAMP, 0L);
        return timestamp == 0
                || ((ServerTimeLogic.getInstance().getServerTime() - timestamp) >= ONE_DAY_INTERVAL);
    }

    private void applyBosHost(final String bosHost) {
        if (!bosHost.equalsIgnoreCase(EndpointConfig.getHost())) {
            EndpointConfig.setEndpoint("https://" + bosHost);
            EndpointConfig.setHost(bosHost);
        } else {
            LogUtil.e(TAG, "bosHost host not changed:" + bosHost);
        }
    }


}

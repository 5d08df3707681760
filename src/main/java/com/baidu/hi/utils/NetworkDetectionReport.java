/*
 * Runs a network detection command and reports its result through LogReporter. startDetection
 * registers a listener on NetManager and starts the command, and each result reaches reportResult.
 * reportResult queues a task that stores the result in pendingResult, clears the cached content
 * and sends this singleton. getContent wraps the stored result as the body under a cmd action
 * head, then clears it, so each stored result is sent once.
 */
package com.baidu.hi.utils;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.HiApplication;
import com.baidu.hi.entity.LocalLog;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.net.NetManager;

/**
 * 上报网络检测结果.
 */

public class NetworkDetectionReport extends LocalLog {

    private static final String TAG = NetworkDetectionReport.class.getSimpleName();

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile NetworkDetectionReport instance = null;
    /**
     * Holds one result between the queued task and getContent, which clears it. Each queued task
     * sets its own result under the instance lock just before sending.
     */
    private String pendingResult = null;

    private NetworkDetectionReport() {
    }

    /**
     * 获得 {@link NetworkDetectionReport} 对象的方法。
     *
     * @return NetworkDetectionReport
     */
    public static NetworkDetectionReport getInstance() {
        if (instance == null) {
            synchronized (NetworkDetectionReport.class) {
                if (instance == null) {
                    instance = new NetworkDetectionReport();
                }
            }
        }
        return instance;
    }

    /**
     * Only the cmd field is read; when it is present, netDetect results reach reportResult through
     * the listener registered just before, and without it nothing starts.
     */
    public void startDetection(JSONObject jsonObject) {
        String nCmd = jsonObject.getString("cmd");
        if (nCmd != null) {
            NetManager.getInstance().setNetStatusListener(new NetManager.NetStatusListener() {
                @Override
                public void reportNetStatus(String nResult) {
                    reportResult(nResult);
                }
            });
            NetManager.getInstance().netDetect(nCmd);
        } else {
            LogUtil.d(TAG, "getNetworkDetectionJsonData: no cmd");
        }
    }

    /**
     * Null or empty results are dropped; others are sent later on a ThreadPoolManager thread, not
     * on the caller's thread.
     */
    void reportResult(String result) {
        LogUtil.d(TAG, "reportNetworkDetectionResult:" + result);
        if (TextUtils.isEmpty(result)) {
            return;
        }
        final String queuedResult = result;
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                synchronized (NetworkDetectionReport.this) {
                    pendingResult = queuedResult;
                    // The content kept from an earlier report is cleared, so getContent runs again.
                    content = null;
                    LogReporter.getInstance().reportLogDirect(getInstance());
                }
            }
        });
    }

    @Override
    public String getContent() {
        if (HiApplication.context == null) {
            return null;
        }
        JSONObject head = new JSONObject();
        head.put("action", "cmd");
        head.put("client_version", ver);
        head.put("client_platform_id", platform);
        head.put("action_time", System.currentTimeMillis());

        UserAccount logonUser = AccountUtil.getInstance().getNowUser();
        // With no logged-in user the id is sent as an empty string.
        head.put("user_id", logonUser != null ? logonUser.imid : "");
        head.put("apn", apn);
        head.put("corp_id", corpId);
        head.put("network_type", networkType);
        if (2 == networkType) {
            head.put("network_name", networkName);
        }
        head.put("app_status", appStatus);
        head.put("visible_ip", getVisibleIp());
        head.put("device", device);
        head.put("inner", getInner());
        head.put("device_imei", getImei());

        JSONObject root = new JSONObject();
        root.put("head", head);

        // The result string becomes the body as is and is cleared right after, so a second
        // getContent with no new result sends a null body.
        root.put("body", pendingResult);
        pendingResult = null;

        return root.toJSONString();
    }
}

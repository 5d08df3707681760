package com.baidu.hi.logic;

import android.app.Activity;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Device linking by NFC tag or QR code: the device's verification data goes to the web app that
 * owns the device, which is opened to check it. The app reads the data with takeVerifyData.
 */
public class NfcQrManager {

    private static volatile NfcQrManager instance;

    private final Map<Long, JSONObject> pendingVerify = new ConcurrentHashMap<>();

    private NfcQrManager() {
    }

    public static NfcQrManager getInstance() {
        if (instance == null) {
            synchronized (NfcQrManager.class) {
                if (instance == null) {
                    instance = new NfcQrManager();
                }
            }
        }
        return instance;
    }

    /**
     * Hands data to the web app agentId (named appName) and opens it. Without an open screen or
     * a known app, the data waits for the app.
     */
    public void sendVerifyRequest(long agentId, String appName, JSONObject data) {
        LogUtil.d("NfcQrManager", "verify request for " + appName);
        pendingVerify.put(agentId, data);
        EappEntity eapp = EappLogic.getInstance().getEappCached(agentId, AccountUtil.getInstance().getCorpId());
        Activity top = BaseBridgeActivity.getTopActivity();
        if (eapp != null && top != null) {
            EappLogic.getInstance().startEapp(top, eapp);
        }
    }

    /**
     * The verification data waiting for the web app agentId, once; null when there is none.
     */
    public JSONObject takeVerifyData(long agentId) {
        return pendingVerify.remove(agentId);
    }
}

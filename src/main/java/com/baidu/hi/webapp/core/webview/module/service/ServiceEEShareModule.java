/*
 * Takes a JSON array of file entities from the page, hands them to EnterpriseCloudLogic to build
 * messages, and replies with a fixed success text.
 */
package com.baidu.hi.webapp.core.webview.module.service;

import com.alibaba.fastjson.JSONArray;
import com.baidu.hi.eapp.entity.json.EEShareFileEntity;
import com.baidu.hi.eapp.logic.EnterpriseCloudLogic;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.HiModule;

import java.util.List;

public class ServiceEEShareModule extends HiModule {
    private static final String TAG = "ServiceEEShareModule";
    @Override
    public String[] getMultiModule() {
        return new String[]{"service", "ee.share"};
    }

    /**
     * 分享文件，数据为文件实体的json数组
     */
    @JSBridgeMethod
    public void files(JBMap map) {
        JsCallbackHelper result = new JsCallbackHelper(map);
        List<EEShareFileEntity> dataBean;
        try {
            // Any exception from parsing or from createMessageArray is logged and returned as a
            // failure carrying its message. Success is sent only after createMessageArray returns.
            dataBean = JSONArray.parseArray(result.getDataString(), EEShareFileEntity.class);
            EnterpriseCloudLogic.getInstance().createMessageArray(dataBean);
            result.callSuccess("share files success");
        } catch (Exception e) {
            LogUtil.E(TAG, "--ee_share_files---" + e.getMessage());
            result.callFail("ee share files exception: " + e.getMessage());
        }
    }
}

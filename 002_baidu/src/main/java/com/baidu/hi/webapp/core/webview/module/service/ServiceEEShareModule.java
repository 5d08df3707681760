package com.baidu.hi.webapp.core.webview.module.service;

import com.alibaba.fastjson.JSONArray;
import com.baidu.hi.eapp.entity.json.EEShareFileEntity;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.webapp.utils.HiBridgeMap;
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
        HiBridgeMap result = new HiBridgeMap(map);
        List<EEShareFileEntity> dataBean;
        try {
            dataBean = JSONArray.parseArray(result.getDataString(), EEShareFileEntity.class);
            EappLogic.getInstance().shareFiles(dataBean);
            result.success("share files success");
        } catch (Exception e) {
            LogUtil.E(TAG, "--ee_share_files---" + e.getMessage());
            result.fail("ee share files exception: " + e.getMessage());
        }
    }
}

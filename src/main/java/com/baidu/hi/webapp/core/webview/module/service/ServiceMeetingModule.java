/*
 * Forwards video meeting creation requests from the page to the web support object. The two
 * parameterized methods parse the data string into MeetingCreateEntityFastJson, then pass on the
 * topic id and conference id, plus the box id and check code in the second method. Any exception,
 * including reading from a null entity when the data is empty, makes the page get "data fail".
 */
package com.baidu.hi.webapp.core.webview.module.service;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.webapp.core.webview.presenters.MeetingCreateEntityFastJson;
import com.baidu.hi.webapp.utils.HiModule;
import com.baidu.hi.webapp.utils.JsCallbackHelper;

/**
 * 视频会议
 *
 */
public class ServiceMeetingModule extends HiModule {

    @Override
    public String[] getMultiModule() {
        return new String[]{"service", "meeting"};
    }

    /**
     * 通过话题ID和会议号创建会议
     *
     * @param params 参数
     */
    @JSBridgeMethod
    public void createByTopicIdAndConfId(JBMap params) {
        JsCallbackHelper hiJBMap = new JsCallbackHelper(params);
        try {
            MeetingCreateEntityFastJson entity =
                    JSON.parseObject(hiJBMap.getDataString(), MeetingCreateEntityFastJson.class);
            // Success is notified as soon as this call returns without throwing. It reflects only
            // that the request was handed over.
            getWebSupport().createMeetingByTopicIdAndConfId(entity.getTopicId(), entity.getCid());
            hiJBMap.notifySuccess();
        } catch (Exception e) {
            hiJBMap.callFail("data fail");
        }
    }

    /**
     * 通过话题ID、会议号和箱子号创建会议
     *
     * @param params 参数
     */
    @JSBridgeMethod
    public void createByTopicIdConfIdAndBoxId(JBMap params) {
        JsCallbackHelper hiJBMap = new JsCallbackHelper(params);
        try {
            MeetingCreateEntityFastJson entity =
                    JSON.parseObject(hiJBMap.getDataString(), MeetingCreateEntityFastJson.class);
            // Same as the topic and conference variant, with box id and check code added. The same
            // catch turns any parse or read failure into "data fail".
            getWebSupport().createMeetingByTopicIdConfIdAndBoxId(entity.getTopicId(),
                    entity.getCid(), entity.getBoxId(), entity.getCheckCode());
            hiJBMap.notifySuccess();
        } catch (Exception e) {
            hiJBMap.callFail("data fail");
        }
    }

    /**
     *  发起会议
     *
     * @param params 参数
     */
    @JSBridgeMethod
    public void create(JBMap params) {
        JsCallbackHelper hiJBMap = new JsCallbackHelper(params);
        // Needs no data and has no failure path. params are used only to send the success reply.
        getWebSupport().createMeeting();
        hiJBMap.notifySuccess();
    }
}

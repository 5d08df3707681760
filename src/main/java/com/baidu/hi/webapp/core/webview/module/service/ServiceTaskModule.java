/*
 * Lets H5 pages add, remove and update tasks under the service and task names. Each method parses
 * the JSON payload into a TaskJsonEntityFastJson and hands it, or for removal just its task id, to
 * the web support layer, then notifies success. Any exception along the way is reported to the
 * page as "data fail".
 */
package com.baidu.hi.webapp.core.webview.module.service;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.webapp.core.webview.presenters.TaskJsonEntityFastJson;
import com.baidu.hi.webapp.utils.HiModule;
import com.baidu.hi.webapp.utils.JsCallbackHelper;

/**
 * ServiceTaskModule
 * 任务相关的H5接口
 */
public class ServiceTaskModule extends HiModule {

    @Override
    public String[] getMultiModule() {
        return new String[]{"service", "task"};
    }

    @JSBridgeMethod
    public void add(JBMap jbMap) {
        JsCallbackHelper jsMap = new JsCallbackHelper(jbMap);
        try {
            String data = jsMap.getDataString();
            TaskJsonEntityFastJson taskJsonEntityJsonFastJson = JSON.parseObject(data, TaskJsonEntityFastJson.class);
            // The whole parsed entity is passed on; no field is checked here before the web
            // support layer gets it.
            getWebSupport().addTask(taskJsonEntityJsonFastJson);
            jsMap.notifySuccess();
        } catch (Exception e) {
            jsMap.callFail("data fail");
        }


    }

    @JSBridgeMethod
    public void remove(JBMap jbMap) {
        JsCallbackHelper jsMap = new JsCallbackHelper(jbMap);
        try {
            String data = jsMap.getDataString();
            TaskJsonEntityFastJson taskJsonEntityJsonFastJson = JSON.parseObject(data, TaskJsonEntityFastJson.class);
            // Only the task id of the parsed entity is used; any other fields in the payload are
            // ignored.
            getWebSupport().removeTask(taskJsonEntityJsonFastJson.getTaskid());
            jsMap.notifySuccess();
        } catch (Exception e) {
            jsMap.callFail("data fail");
        }
    }

    @JSBridgeMethod
    public void update(JBMap jbMap) {
        JsCallbackHelper jsMap = new JsCallbackHelper(jbMap);
        try {
            String data = jsMap.getDataString();
            TaskJsonEntityFastJson taskJsonEntityJsonFastJson = JSON.parseObject(data, TaskJsonEntityFastJson.class);
            // Like add, the complete entity goes to the web support layer, which decides what to
            // change.
            getWebSupport().updateTask(taskJsonEntityJsonFastJson);
            jsMap.notifySuccess();
        } catch (Exception e) {
            jsMap.callFail("data fail");
        }
    }
}

/*
 * Connects web pages to the IM message channel under the names "service" and "channel". It reports
 * whether the user is online, routes app messages, forwards pushed messages, queries a task's
 * status and reports unread counts. Routing, pushing and status queries answer later: each call
 * registers a ResultCallback under a fixed key and then starts the work. That callback turns the
 * map or string it receives into JSON for the page's own callback. Task ids tie a routed message
 * to its ready, completion and status results.
 */
package com.baidu.hi.webapp.core.webview.module.service;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.group.notify.GroupNotifyManager;
import com.baidu.hi.jsbridge.module.JBCallback;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.webapp.core.webview.presenters.WebViewPresenter2;
import com.baidu.hi.webapp.utils.HiModule;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.ResultCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 应用框架->通道(app与im连接的通道)
 */
public class ServiceChannelModule  extends HiModule {
    private static final String TAG = "ServiceChannelModule";

    /**
     * Fixed keys for delayed results; each call to the matching method registers a new callback
     * under the same key.
     */
    public static final String LISTENER_PUSH_APP_MSG = "LISTENER_PUSH_APP_MSG";
    public static final String APP_MSG_STATUS_COMPLETE_CALLBACK = "APP_MSG_STATUS_COMPLETE_CALLBACK";
    public static final String ROUTE_APP_MSG_READY_CALLBACK = "ROUTE_APP_MSG_READY_CALLBACK";
    public static final String ROUTE_APP_MSG_COMPLETE_CALLBACK = "ROUTE_APP_MSG_COMPLETE_CALLBACK";

    // 应用消息状态码
    /**成功*/
    public static final int SUCCESS = 200;
    /**发送进行中*/
    public static final int PREGRESSING = 201;
    /**被撤销*/
    public static final int CANCLE = 203;
    /**失败*/
    public static final int ERROR = 400;
    /**不存在*/
    public static final int NOEXISTS = 404;
    /**发送失败*/
    public static final int FAILED = 401;


    public ServiceChannelModule() {
    }

    @Override
    public String[] getMultiModule() {
        return new String[]{"service", "channel"};
    }

    @JSBridgeMethod
    public void connect(JBMap map) {

        //取出连接状态
        com.baidu.hi.entity.UserAccount userInfo = AccountUtil.getInstance().getNowUser();
        // A status of 5 takes the offline branch; every other value counts as connected.
        int status = userInfo.userStatus;
        LogUtil.I(TAG, "service_channel:: connect status->" + status);
        if (status == 5) {//不在线
            // The page callbacks are optional: a page that passes no ondisconnect or onconnect
            // callback gets no reply at all.
            JBCallback offline = map.getCallback("ondisconnect");
            if (offline != null) {
                offline.apply();
            }
            LogUtil.I(TAG, "handle:: 不在线");
        } else {
            //取出用户信息
            long corpId = userInfo.getCorpId();
            String userId = userInfo.getUid();

            // corpId and userId are both sent as strings, e.g. {"corpId":"123","userId":"u1"}.
            JSONObject data = new JSONObject();
            data.put("corpId", String.valueOf(corpId));
            data.put("userId", String.valueOf(userId));

            JBCallback onconnect = map.getCallback("onconnect");
            if (onconnect != null) {
                onconnect.apply(data.toString());
            }
            LogUtil.I(TAG, "handle:: 在线");
        }
    }

    @JSBridgeMethod
    public void routeAppMsg(JBMap map) {
        JsCallbackHelper hiBridgeMap = new JsCallbackHelper(map);
        String dataStr = hiBridgeMap.getDataString();
        LogUtil.I(TAG, "service_channel:: routeAppMsg data->" + dataStr);

        // 解析json
        JSONObject jsonObj = JSON.parseObject(dataStr);
        // Data that does not parse to a JSON object ends the call with no callback and no routing.
        if (jsonObj != null) {
            // needGuarantee 默认为 false
            boolean needGuarantee = false;
            if (jsonObj.containsKey("needGuarantee")) {
                needGuarantee = jsonObj.getBooleanValue("needGuarantee");
            }

            // 依赖 taskIds 不存在则为 null
            List<String> dependencies = null;
            JSONArray jsonArray = null;
            if (jsonObj.containsKey("dependencies")) {
                jsonArray = jsonObj.getJSONArray("dependencies");
            }

            // 容器appID -> containerAgentId
            String containerAgentId = "";
            if (jsonObj.containsKey("containerAgentId")) {
                containerAgentId = jsonObj.getString("containerAgentId");
            }
            // An empty dependencies array is treated like a missing one and leaves dependencies
            // null; otherwise each entry is read as a string, so [1,"b"] becomes ["1","b"].
            if (jsonArray != null && jsonArray.size() > 0) {
                dependencies = new ArrayList<>();
                for (int i = 0; i < jsonArray.size(); i++) {
                    dependencies.add(jsonArray.getString(i));
                }
            }
            // data is read as a string; a JSON object value comes back as its JSON text.
            String data = jsonObj.getString("data");


            final JBCallback readyCallBack = map.getCallback("onReady");
            // Both callbacks are registered before the message is routed, so they are in place
            // when results come back. The ready reply holds taskID when one is given and is an
            // empty object otherwise.
            registerJsFunction(ROUTE_APP_MSG_READY_CALLBACK, new ResultCallback<String>(){
                @Override
                public void call(String taskId) {
                    JSONObject result = new JSONObject();
                    if (taskId != null) {
                        result.put("taskID", taskId);
                    }
                    if (readyCallBack != null) {
                        readyCallBack.apply(result);
                    }
                }
            });
            final JBCallback completeCallBack = map.getCallback("onComplete");
            registerJsFunction(ROUTE_APP_MSG_COMPLETE_CALLBACK, new ResultCallback<Map<String,Object>>(){
                @Override
                public void call(Map<String,Object> notifyMap) {
                    JSONObject result = new JSONObject();
                    // A null or empty map sends nothing to the page and leaves the task in
                    // GroupNotifyManager.
                    if (notifyMap != null && notifyMap.size() > 0) {
                        String taskId = (String) notifyMap.get("taskID");
                        String respData = (String) notifyMap.get("data");
                        int errorCode = (int) notifyMap.get("code");
                        String errorMessage = (String) notifyMap.get("error");
                        result.put("taskID", taskId);
                        result.put("data", respData);
                        result.put("code", errorCode);
                        result.put("error", errorMessage);

                        if (completeCallBack != null) {
                            completeCallBack.apply(result);
                        }
                        // The completed task is removed from GroupNotifyManager only after the
                        // page's callback has run.
                        GroupNotifyManager.getInstance().removeTask(taskId);
                    }
                }
            });

            // This listener feeds the same onComplete callback, but its reply carries only the
            // data string, with no taskID, code or error.
            getWebSupport().setAppMsgRouteListener(new WebViewPresenter2.StringSuccessCallback() {
                @Override
                public void onSuccess(String s) {
                    LogUtil.I(TAG, "service_channel:: routeAppMsg onSuccess");
                    JSONObject result = new JSONObject();
                    result.put("data", s);
                    Log.w(TAG, "onSuccess: "+result);
                    if (completeCallBack != null){
                        completeCallBack.apply(result);
                    }
                }
            });


            getWebSupport().routeAppMsg(needGuarantee, dependencies, data, containerAgentId);
        }
    }

    @JSBridgeMethod
    public void pushAppMsg(JBMap map) {
        //接收数据
        // 网页收推送消息
        final JBCallback callback = map.getCallback("onreceiveMsg");
        registerJsFunction(LISTENER_PUSH_APP_MSG, new ResultCallback<String>(){
            @Override
            public void call(String receiveMsgResult) {
                if (callback != null) {
                    callback.apply(receiveMsgResult);
                }
            }
        });
    }

    @JSBridgeMethod
    public void appMsgStatus(JBMap map) {
        JsCallbackHelper hiBridgeMap = new JsCallbackHelper(map);
        String dataStr = hiBridgeMap.getDataString();
        // Empty data fails with "data error" and a null parse result with "no data"; only a parsed
        // object goes on to the query.
        if (dataStr != null && dataStr.length() > 0) {
            JSONObject jsonObj = JSON.parseObject(dataStr);
            if (jsonObj != null) {
                // Success is reported before the status is known; the status itself reaches
                // onComplete later.
                hiBridgeMap.notifySuccess();
                String taskId = jsonObj.getString("taskID");
                final JBCallback completeCallback = map.getCallback("onComplete");
                // The reply takes taskID from the status map, not from the request; a null or
                // empty map still calls onComplete, with an empty object.
                registerJsFunction(APP_MSG_STATUS_COMPLETE_CALLBACK, new ResultCallback<Map<String,Object>>(){
                    @Override
                    public void call(Map<String,Object> statusMap) {
                        JSONObject result = new JSONObject();
                        if (statusMap != null && statusMap.size() > 0) {
                            String taskId = (String) statusMap.get("taskID");
                            int errorCode = (int) statusMap.get("code");
                            String errorMessage = (String) statusMap.get("error");
                            result.put("taskID", taskId);
                            result.put("code", errorCode);
                            result.put("error", errorMessage);
                        }
                        if (completeCallback != null) {
                            completeCallback.apply(result);
                        }
                    }
                });
                // The query is sent only after the callback is registered, so an answer that
                // arrives at once finds it.
                GroupNotifyManager.getInstance().queryTaskStatus(taskId);
            } else {
                hiBridgeMap.callFail("no data");
            }
        } else {
            hiBridgeMap.callFail("data error");
        }
    }

    @JSBridgeMethod
    public void appMsgUnreadCount(JBMap map) {
        LogUtil.d(TAG, "appMsgUnreadCount");
        JsCallbackHelper hiBridgeMap = new JsCallbackHelper(map);
        String dataStr = hiBridgeMap.getDataString();
        if (dataStr != null && dataStr.length() > 0) {
            hiBridgeMap.notifySuccess();
            LogUtil.d(TAG, "appMsgUnreadCount: " + dataStr);
            JSONObject jsonObj = JSON.parseObject(dataStr);
            if (jsonObj != null) {
                // Missing keys read as 0, so a missing groupId fails the groupId > 0 check;
                // isRouteServer defaults to true. For example {"groupId":10,"unReadCount":0}
                // reports 0 unread for group 10 with isRouteServer true.
                long groupId = jsonObj.getLongValue("groupId");
                int unReadCount = jsonObj.getIntValue("unReadCount");
                boolean isRouteServer = true;
                if (jsonObj.containsKey("isRouteServer")) {
                    isRouteServer = jsonObj.getBooleanValue("isRouteServer");
                }

                // Negative counts and non-positive group ids are rejected with a data error.
                if (unReadCount >= 0 && groupId > 0) {
                    getWebSupport().reportAppUnread(groupId, unReadCount, isRouteServer);
                    hiBridgeMap.notifySuccess();
                } else {
                    hiBridgeMap.callDataError();
                }
            } else {
                hiBridgeMap.callDataError();
            }
        } else {
            hiBridgeMap.callDataError();
        }
    }
}

/*
 * Lets web pages control their web view container: opening new containers, toggling the swipe-back
 * gesture, subscribing to and sending message keys, listening for visibility changes and
 * confirming asynchronous tasks. Most methods wrap the bridge map in a JsCallbackHelper, read its
 * data string, and forward it to the object from getWebSupport() or to a manager singleton. They
 * then answer with success or "data fail". Messages leave through msgSend and come back into pages
 * through the static msgRcvListener, which calls a script function whose path is built from
 * CALL_PATH.
 */
package com.baidu.hi.webapp.core.webview.module.appnative;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.group.notify.GroupNotifyManager;
import com.baidu.hi.jsbridge.common.IWebView;
import com.baidu.hi.jsbridge.module.JBCallback;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.ui.swipe.SwipeBackActivity;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.webapp.core.webview.presenters.PageMsgFastJson;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.ResultCallback;
import com.baidu.hi.webapp.utils.HiListenerModule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：webview相关接口
 */

public class NativeWebViewModule extends HiListenerModule {

    private static final String TAG                     = "NativeWebViewModule";
    /**
     * Module path returned by getModuleName, and also the middle part of the script function name
     * built in msgRcvListener.
     */
    private static final String CALL_PATH               = "appnative.webview";

    /**
     * Key under which visibilityChange registers its ResultCallback; the data later delivered
     * under this key is passed on to the page's onchange callback.
     */
    public static final String LISTENER_VISIBILITY_CHANGE = "LISTENER_VISIBILITY_CHANGE";

    /**
     * web拉起新的webview容器
     * @param json
     */
    @JSBridgeMethod
    public void load(String json) {
        // load passes the raw JSON to checkUrlAndStartNewWebview, while openURL uses
        // startNewCommonWebview instead; neither sends a reply to the page.
        getWebSupport().checkUrlAndStartNewWebview(json);
    }

    // WebApp接口：打开url
    @JSBridgeMethod
    public void openURL(String json) {
        getWebSupport().startNewCommonWebview(json);
    }

    /**
     * web添加消息监听
     * @param map
     */
    @JSBridgeMethod
    public void addMsgKey(JBMap map) {
        final JsCallbackHelper hiMap = new JsCallbackHelper(map);
        // Empty or missing data fails early with "data fail" and leaves the message keys
        // untouched.
        if (TextUtils.isEmpty(hiMap.getDataString())) {
            hiMap.callFail("data fail");
            return;
        }
        getWebSupport().addMsgKey(hiMap.getDataString());
        hiMap.callSuccess("success");
    }

    /**
     * 禁用左滑返回
     * @param map
     */
    @JSBridgeMethod
    public void disablePopGesture(JBMap map) {
        final JsCallbackHelper hiMap = new JsCallbackHelper(map);
        final String json = hiMap.getDataString();
        // Empty data returns with no reply at all, unlike the message-key methods, which report
        // "data fail".
        if(TextUtils.isEmpty(json)){
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            // A missing disable field defaults to false, which enables swipe-back. For example,
            // {"disable":true} leads to setSwipeBackEnable(false).
            final boolean disable = jsonObject.optBoolean("disable", false);
            final Context pContext = getContext();
            // Only a SwipeBackActivity host is changed, but a host of any other type still gets a
            // success reply.
            if (pContext instanceof SwipeBackActivity){
                final SwipeBackActivity swipeBackActivity = (SwipeBackActivity)pContext;
                swipeBackActivity.setSwipeBackEnable(!disable);
            }
            hiMap.notifySuccess();
        } catch (JSONException e){
            LogUtil.e(TAG, "", e);
            hiMap.callFail("data fail");
        }
    }

    /**
     * web消息发送
     * @param map
     */
    @JSBridgeMethod
    public void msgSend(JBMap map) {
        final JsCallbackHelper hiMap = new JsCallbackHelper(map);
        if (TextUtils.isEmpty(hiMap.getDataString())) {
            hiMap.callFail("data fail");
            return;
        }
        try {
            // fastjson maps the data onto PageMsgFastJson. A parse that yields null skips sending
            // but still reports success, while a parse exception reports "data fail".
            final PageMsgFastJson pageMsgFastJson = JSON.parseObject(hiMap.getDataString(), PageMsgFastJson.class);
            if (pageMsgFastJson != null) {
                getWebSupport().msgSend(pageMsgFastJson.getKey(), pageMsgFastJson.getMsg());
            }
            hiMap.callSuccess("success");
        } catch (Exception e) {
            hiMap.callFail("data fail");
            return;
        }
    }

    /**
     * web移除消息监听
     * @param jBMap
     */
    @JSBridgeMethod
    public void removeMsgKey(JBMap jBMap) {
        final JsCallbackHelper hiMap = new JsCallbackHelper(jBMap);
        if (TextUtils.isEmpty(hiMap.getDataString())) {
            hiMap.callFail("data fail");
            return;
        }
        getWebSupport().removeMsgKey(hiMap.getDataString());
        hiMap.callSuccess("success");
    }

    @JSBridgeMethod
    public void visibilityChange(final JBMap jbMap) {
        // Each call registers a callback under the same key. The captured jbMap supplies the
        // onchange callback, and data is forwarded only if the page provided one.
        registerJsFunction(LISTENER_VISIBILITY_CHANGE, new ResultCallback() {
            @Override
            public void call(Object data) {
                LogUtil.I(TAG, "service_channel:: visibilitiChange ->" + data);
                final JBCallback callback = jbMap.getCallback("onchange");
                if (callback != null) {
                    callback.apply(data);
                }
            }
        });

    }

//============================消息总线订阅开始===========================
    @Override
    public String getModuleName() {
        return CALL_PATH;
    }

    /**
     * 前端调用Web
     * @param webview
     * @param params
     */
    public static void msgRcvListener(IWebView webview, Object... params) {
        // Builds the function name "BdHiJs.appnative.webview.msgRcvListener" and passes it to
        // callJsListener with the given web view and parameters.
        callJsListener("BdHiJs." + CALL_PATH + ".msgRcvListener", webview, params);
    }
    //异步任务确认
    @JSBridgeMethod
    public void taskCallbackConfirm(JBMap map) {
        final JsCallbackHelper hiMap = new JsCallbackHelper(map);
        String param = hiMap.getDataString();
        // Non-empty data must parse as JSON with a taskID string. For example, {"taskID":"42"}
        // reports success and then confirms task "42" with GroupNotifyManager.
        if(param != null && param.length() > 0) {
            String taskId = null;
            try {
                taskId = JSON.parseObject(param).getString("taskID");
            } catch (Exception e) {
                LogUtil.e(TAG, "", e);
            }
            if(taskId != null) {
                // The page is notified before confirmTask runs, so the reply does not reflect how
                // the confirmation turns out.
                hiMap.notifySuccess();
                GroupNotifyManager.getInstance().confirmTask(taskId);
            } else {
                hiMap.callFail();
            }
        } else {
            hiMap.callFail();
        }
    }
//============================消息总线订阅结束==========================
}

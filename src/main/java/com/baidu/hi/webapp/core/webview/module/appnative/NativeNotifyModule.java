/*
 * Sends a notification on a page's behalf under appnative and notify. The group notify manager
 * turns the data string into a payload. If the payload is null the page gets a failure. Otherwise
 * the page's callback named "callback" is registered as the send listener, and the payload goes to
 * the web support object.
 */
package com.baidu.hi.webapp.core.webview.module.appnative;

import com.baidu.hi.group.app.push.AppNotifyPayload;
import com.baidu.hi.group.notify.GroupNotifyManager;
import com.baidu.hi.jsbridge.module.JBCallback;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.ResultCallback;
import com.baidu.hi.webapp.utils.HiModule;

public class NativeNotifyModule extends HiModule {
    private static final String TAG = "NativeNotifyModule";

    public static final String LISTENER_NOTIFY_SEND        = "LISTENER_NOTIFY_SEND";

    @Override
    public String[] getMultiModule() {
        return new String[]{"appnative", "notify"};
    }

    @JSBridgeMethod
    public void send(JBMap jbMap) {
        final JsCallbackHelper hiMap = new JsCallbackHelper(jbMap);
        try {
            String data = hiMap.getDataString();
            LogUtil.I(TAG,"appnative_notify:: send data->" + data);
            // A null payload ends the call with a failure and registers no listener.
            AppNotifyPayload notifyMessage = GroupNotifyManager.getInstance().getNotifyMessage(data);

            if (notifyMessage == null) {
                hiMap.callFail();
                return;
            } else {
                // Looked up from the raw bridge map, not the helper. It may be null, in which case
                // the listener drops every send result.
                final JBCallback callback = jbMap.getCallback("callback");
                registerJsFunction(LISTENER_NOTIFY_SEND, new ResultCallback<String>() {
                    @Override
                    public void call(String param) {
                        if (callback != null) {
                            callback.apply(param);
                        }
                    }
                });
                // The web support object is passed as its own first argument.
                getWebSupport().notifySend(getWebSupport(), notifyMessage);
            }
            // Reported right after notifySend returns; later results reach the page through the
            // registered listener.
            hiMap.notifySuccess();
        } catch (Exception e) {
            // Any exception, including one from building the payload, becomes a failure carrying
            // its message.
            hiMap.callFail(e.getMessage());
        }
    }
}

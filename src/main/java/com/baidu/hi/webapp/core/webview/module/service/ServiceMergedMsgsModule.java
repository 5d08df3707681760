/*
 * Web view side of merged forwarded chat records. Each bridge method reads mid and chatId as
 * numeric strings and chatType as an integer from the data. Non-positive ids or a negative
 * chatType are rejected. The MergedMessageLogic work is then handed to ThreadUtil.execute, and
 * success is notified immediately, before that work has run. loadMergedMsgs first registers two
 * relay functions, so later calls under onReceiveBody and onReceiveFile are passed on to the
 * page's callbacks of the same names. Any parse failure ends in the catch with "MergedMsgs::data
 * fail".
 */
package com.baidu.hi.webapp.core.webview.module.service;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.activities.SelectActivity;
import com.baidu.hi.jsbridge.module.JBCallback;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.message.mergedmessage.MergedMessageLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadUtil;
import com.baidu.hi.webapp.utils.HiModule;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.ResultCallback;

/**
 * 聊天记录合并转发部分的webview处理
 *
 */
public class ServiceMergedMsgsModule extends HiModule {
    /**
     * 传参回调键值
     */
    public static final String ON_RECEIVE_BODY  = "onReceiveBody";
    /**
     * Each key is used twice: to fetch the page's callback from params and as the name under which
     * the relay function is registered.
     */
    public static final String ON_RECEIVE_FILE  = "onReceiveFile";

    private static final String TAG = "ServiceMergedMsgsModule";

    @Override
    public String[] getMultiModule() {
        return new String[]{"service", "mergedMsgs"};
    }

    /**
     * 加载合并转发的聊天记录
     *
     * @param params 参数
     */
    @JSBridgeMethod
    public void loadMergedMsgs(JBMap params) {
        LogUtil.d(TAG, "MergedMsgs::loadMergedMsgs");
        final JsCallbackHelper hiJBMap = new JsCallbackHelper(params);
        // Either callback may be null if the page did not supply it. The relay then drops the
        // value without reporting anything.
        final JBCallback onReceiveBody = params.getCallback(ON_RECEIVE_BODY);
        final JBCallback onReceiveFile = params.getCallback(ON_RECEIVE_FILE);

        // Registration happens before the fetch is started, so the relays are in place by the time
        // the fetch is handed off.
        registerJsFunction(ON_RECEIVE_BODY, new ResultCallback<String>() {
            @Override
            public void call(String arg1) {
                if (onReceiveBody != null) {
                    LogUtil.d(TAG, "MergedMsgs::onReceiveBody:" + arg1);
                    onReceiveBody.apply(arg1);
                }
            }
        });

        registerJsFunction(ON_RECEIVE_FILE, new ResultCallback<String>() {
            @Override
            public void call(String arg1) {
                if (onReceiveFile != null) {
                    LogUtil.d(TAG, "MergedMsgs::onReceiveFile:" + arg1);
                    onReceiveFile.apply(arg1);
                }
            }
        });

        try {
            JSONObject jsonObject = JSONObject.parseObject(hiJBMap.getDataString());
            // A missing or non-numeric mid or chatId makes Long.parseLong throw. A missing
            // chatType fails when getInteger's null is unboxed. Both cases end in the catch.
            final long mid = Long.parseLong(jsonObject.getString("mid"));
            final long chatId = Long.parseLong(jsonObject.getString("chatId"));
            final int  chatType    = jsonObject.getInteger("chatType");
            // For example, mid 0 with chatId 42 and chatType 1 is rejected here, and no fetch is
            // started.
            if (mid <= 0 || chatId <= 0 || chatType < 0) {
                hiJBMap.callFail("MergedMsgs::invlaid params");
                return;
            }
            ThreadUtil.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    MergedMessageLogic.getInstance().fetchMergedMessages(chatType, chatId, mid, 0);
                }
            });
            // Reports only that the fetch was queued. Message bodies and files reach the page
            // later through the relays.
            hiJBMap.notifySuccess();
        } catch (Exception e) {
            LogUtil.e(TAG, "Exception" + e);
            hiJBMap.callFail("MergedMsgs::data fail");
        }
    }

    /**
     * 转发聊天记录
     *
     * @param params 参数
     */
    @JSBridgeMethod
    public void transferMergedMsgs(JBMap params) {
        final JsCallbackHelper hiJBMap = new JsCallbackHelper(params);
        try {
            JSONObject jsonObject = JSONObject.parseObject(hiJBMap.getDataString());
            final long mid = Long.parseLong(jsonObject.getString("mid"));
            final long chatId = Long.parseLong(jsonObject.getString("chatId"));
            // Same parsing and failure paths as in loadMergedMsgs.
            final int  chatType    = jsonObject.getInteger("chatType");
            if (mid <= 0 || chatId <= 0 || chatType < 0) {
                hiJBMap.callFail("MergedMsgs::localNoteId is empty");
                return;
            }
            ThreadUtil.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // The cast to SelectActivity runs inside the Runnable, so it happens after
                    // notifySuccess and outside this method's catch.
                    MergedMessageLogic.getInstance().selectAndForwardSingle(
                            (SelectActivity)getContext(), chatType, chatId, mid);
                }
            });
            hiJBMap.notifySuccess();
        } catch (Exception e) {
            LogUtil.e(TAG, "Exception" + e);
            hiJBMap.callFail("MergedMsgs::data fail");
        }
    }

    /**
     * 打开合并转发的聊天记录
     *
     * @param params 参数
     */
    @JSBridgeMethod
    public void openMergedMsgs(JBMap params) {
        final JsCallbackHelper hiJBMap = new JsCallbackHelper(params);
        try {
            JSONObject jsonObject = JSONObject.parseObject(hiJBMap.getDataString());
            final long mid = Long.parseLong(jsonObject.getString("mid"));
            final long chatId = Long.parseLong(jsonObject.getString("chatId"));
            final int  chatType    = jsonObject.getInteger("chatType");
            // title is optional and may be null. It is passed on unchanged.
            final String title     = jsonObject.getString("title");
            if (mid <= 0 || chatId <= 0 || chatType < 0) {
                hiJBMap.callFail("MergedMsgs::localNoteId is empty");
                return;
            }
            ThreadUtil.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // The nested record is opened with the current context and title. The page's
                    // success reply does not wait for this call.
                    MergedMessageLogic.getInstance().enterNestedMergedMessage(
                            getContext(), title, chatType, chatId, mid, 0);
                }
            });
            hiJBMap.notifySuccess();
        } catch (Exception e) {
            LogUtil.e(TAG, "Exception" + e);
            hiJBMap.callFail("MergedMsgs::data fail");
        }
    }
}

/*
 * Turns JSON requests from a page into native checkbox, list and yes/no dialogs shown by the web
 * support. Each method reads the call's data string and parses it with fastjson into
 * DialogItemFastJson entries. It then registers the same JsCallbackHelper under a listener key so
 * the dialog can report choices back, and replies with notifySuccess. An empty string fails with
 * no data, and any exception fails with no message.
 */
package com.baidu.hi.webapp.core.webview.module.appnative;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.webapp.core.DialogItemFastJson;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.HiModule;

import java.util.List;

/**
 * 各种各样的dialog
 */
public class NativeDialogModule extends HiModule {



    //dialog回调事件类型 选择checkbox
    public static final String LISTENER_SHOW_CHECKBOX = "LISTENER_SHOW_CHECKBOX";
    //dialog回调事件类型 列表点击
    public static final String LISTENER_DIALOG_CLICK = "LISTENER_DIALOG_CLICK";

    @Override
    public String[] getMultiModule() {
        return new String[]{AppnativePlatform.APPNATIVE, AppnativePlatform.MODULE_DIALOG};
    }

    @JSBridgeMethod
    public void showCheckbox(JBMap callback) {
        final JsCallbackHelper hiCallback = new JsCallbackHelper(callback);
        try {
            String dialogInfo = hiCallback.getDataString();
            // count only gates display: it must be above zero, but the items shown come from list.
            if (dialogInfo != null && dialogInfo.length() > 0) {
                JSONObject params = JSON.parseObject(dialogInfo);
                if (params != null) {
                    int count = params.getIntValue("count");
                    if (count > 0) {
                        // cancelable equal to 1 is passed as true; any other value, including a
                        // missing key read as 0, passes false.
                        int cancel = params.getIntValue("cancelable");
                        String title = params.getString("title");
                        JSONArray list = params.getJSONArray("list");
                        JSONObject yesMap = params.getJSONObject("yes");
                        JSONObject noMap = params.getJSONObject("no");
                        DialogItemFastJson yes = null;
                        DialogItemFastJson no = null;
                        if(yesMap != null || noMap != null){
                            if(yesMap != null){
                                // yes and no are optional button descriptions; an absent one stays
                                // null and is passed on as null.
                                yes = JSON.parseObject(yesMap.toJSONString(), DialogItemFastJson.class);
                            }
                            if(noMap != null){
                                no = JSON.parseObject(noMap.toJSONString(), DialogItemFastJson.class);
                            }
                        }
                        if (list != null) {
                            // The array is serialized again and parsed as typed items, so each
                            // entry's fields map onto DialogItemFastJson by name; a malformed
                            // entry throws and the call fails.
                            List<DialogItemFastJson> items = JSON.parseArray(list.toJSONString(), DialogItemFastJson.class);
                            // Registering first puts the listener in place before the dialog can
                            // report any checkbox choice.
                            registerJsFunction(LISTENER_SHOW_CHECKBOX, hiCallback);
                            getWebSupport().showCheckBoxDialog(title, cancel == 1, items, yes, no);
                        }
                    }
                }
                // Success is sent whenever the data string is non-empty and nothing throws, even
                // if params is null, count is 0 or list is missing and no dialog appears.
                hiCallback.notifySuccess();
            } else {
                hiCallback.callFail("no data");
            }
        } catch (Exception e) {
            // This failure carries no message, unlike the no data case.
            hiCallback.callFail();
        }
    }

    @JSBridgeMethod
    public void showList(JBMap callback) {
        final JsCallbackHelper hiCallback = new JsCallbackHelper(callback);
        try {
            String dialogInfo = hiCallback.getDataString();
            if (dialogInfo != null && dialogInfo.length() > 0) {
                JSONObject params = JSON.parseObject(dialogInfo);
                if (params != null) {
                    int count = params.getIntValue("count");
                    if (count > 0) {
                        int cancel = params.getIntValue("cancelable");
                        String title = params.getString("title");
                        String cancelName = params.getString("cancelname");
                        JSONArray list = params.getJSONArray("list");
                        if (list != null) {
                            List<DialogItemFastJson> items = JSON.parseArray(list.toJSONString(), DialogItemFastJson.class);
                            // Unlike showCheckbox, an empty item array also skips the dialog.
                            if (items != null && items.size() > 0) {
                                // Shares LISTENER_DIALOG_CLICK with showYesno, so both report
                                // clicks under one key.
                                registerJsFunction(LISTENER_DIALOG_CLICK, hiCallback);
                                getWebSupport().showListDialog(title, cancel == 1, cancelName, items);
                            }
                        }
                    }
                }
                hiCallback.notifySuccess();
            } else {
                hiCallback.callFail("no data");
            }
        } catch (Exception e) {
            hiCallback.callFail();
        }
    }

    @JSBridgeMethod
    public void showYesno(JBMap callback) {
        final JsCallbackHelper hiCallback = new JsCallbackHelper(callback);
        try {
            String dialogInfo = hiCallback.getDataString();
            if (dialogInfo != null && dialogInfo.length() > 0) {
                // Same gating as the other two methods: a non-empty string, a JSON object and
                // count above zero.
                JSONObject params = JSON.parseObject(dialogInfo);
                if (params != null) {
                    int count = params.getIntValue("count");
                    if (count > 0) {
                        int cancel = params.getIntValue("cancelable");
                        String title = params.getString("title");
                        String desc = params.getString("desc");
                        JSONObject yesMap = params.getJSONObject("yes");
                        JSONObject noMap = params.getJSONObject("no");
                        // At least one of yes or no must be present; with neither, no dialog is
                        // shown but success is still sent.
                        if(yesMap != null || noMap != null){
                            DialogItemFastJson yes = null;
                            DialogItemFastJson no = null;
                            if(yesMap != null){
                                yes = JSON.parseObject(yesMap.toJSONString(), DialogItemFastJson.class);
                            }
                            if(noMap != null){
                                no = JSON.parseObject(noMap.toJSONString(), DialogItemFastJson.class);
                            }
                            registerJsFunction(LISTENER_DIALOG_CLICK, hiCallback);
                            getWebSupport().showYesnoDialog(title, cancel == 1, desc, yes, no);
                        }
                    }
                }
                hiCallback.notifySuccess();
            } else {
                hiCallback.callFail("no data");
            }
        } catch (Exception e) {
            hiCallback.callFail();
        }
    }
}

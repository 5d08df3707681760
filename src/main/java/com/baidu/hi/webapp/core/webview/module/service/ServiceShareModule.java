/*
 * Exposes web-page sharing to JavaScript under the service and share names. prepareWeb and sendWeb
 * parse a JSON payload into a share entity and pass its title, description, picture URL and link
 * to the web support layer. toMoments and canShareToMoments first ask SharePermissionLogic whether
 * the current URL is allowed. toMoments then shares, and canShareToMoments reports the answer.
 * Each method replies through a JsCallbackHelper built from the incoming JBMap.
 */
package com.baidu.hi.webapp.core.webview.module.service;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.logic.SharePermissionLogic;
import com.baidu.hi.mail.eas.lib.base.StringUtil;
import com.baidu.hi.utils.ShareToOtherPlatformUtil;
import com.baidu.hi.webapp.core.webview.presenters.ShareEntityFastJson;
import com.baidu.hi.webapp.utils.HiModule;
import com.baidu.hi.webapp.utils.JsCallbackHelper;

public class ServiceShareModule extends HiModule {

    @Override
    public String[] getMultiModule() {
        // Names the module group this class's bridge methods belong to, as the pair service and
        // share.
        return new String[]{"service", "share"};
    }

    @JSBridgeMethod
    public void prepareWeb(JBMap jbMap) {
        JsCallbackHelper jsMap = new JsCallbackHelper(jbMap);
        try {
            // Any exception from reading or parsing the payload, or from the web support call, is
            // caught below. The failure message carries the exception's own text.
            String data = jsMap.getDataString();
            ShareEntityFastJson shareEntityFastJson = JSON.parseObject(data, ShareEntityFastJson.class);
            getWebSupport().jsPrepareWebShare(shareEntityFastJson.getTitle(), shareEntityFastJson.getDesc(), shareEntityFastJson.getPicUrl(),shareEntityFastJson.getUrl());
            jsMap.notifySuccess();
        } catch (Exception e) {
            jsMap.callFail("data fail => " + e.getMessage());
        }
    }

    @JSBridgeMethod
    public void sendWeb(JBMap jbMap) {
        JsCallbackHelper jsMap = new JsCallbackHelper(jbMap);
        try {
            String data = jsMap.getDataString();
            ShareEntityFastJson shareEntityFastJson = JSON.parseObject(data, ShareEntityFastJson.class);
            getWebSupport().jsSendWebShare(shareEntityFastJson.getTitle(), shareEntityFastJson.getDesc(), shareEntityFastJson.getPicUrl(),shareEntityFastJson.getUrl());
            jsMap.notifySuccess();
        } catch (Exception e) {
            // Unlike prepareWeb, only the fixed "data fail" text is sent back, with no exception
            // detail.
            jsMap.callFail("data fail");
        }
    }

    @JSBridgeMethod
    public void toMoments(JBMap jbMap){
        JsCallbackHelper jsMap = new JsCallbackHelper(jbMap);
        // The permission check runs before any payload is read. A disallowed URL gets "No
        // Permission" whatever data was sent.
        String curl = SharePermissionLogic.getInstance().getCcurl();
        if(!SharePermissionLogic.getInstance().isAgentAllowed(curl)) {
            jsMap.callFail("No Permission");
            return;
        }

        try {
            String title = jsMap.getDataMap().getString("title");
            String picUrl = jsMap.getDataMap().getString("picUrl");
            String url = jsMap.getDataMap().getString("url");
            // Fields are checked in the order title, picUrl, url, and only the first missing one
            // is reported. For example, a payload lacking both picUrl and url fails with "picUrl
            // is null".
            if(StringUtil.isNullOrEmpty(title)){
                jsMap.callFail("title is null");
                return;
            }else if(StringUtil.isNullOrEmpty(picUrl)){
                jsMap.callFail("picUrl is null");
                return;
            }else if(StringUtil.isNullOrEmpty(url)){
                jsMap.callFail("url is null");
                return;
            }
            // Reached only when all three strings are non-empty.
            ShareToOtherPlatformUtil.shareWebPage(getContext(),title,picUrl,url);
            jsMap.notifySuccess();
        } catch (Exception e) {
            jsMap.callFail("data fail");
        }

    }

    @JSBridgeMethod
    public void canShareToMoments(JBMap jbMap){
        JsCallbackHelper jsMap = new JsCallbackHelper(jbMap);
        // Uses the same permission check as toMoments, so a page can probe before calling it. The
        // answer always comes back as a success carrying true or false, never as a failure.
        if(SharePermissionLogic.getInstance().isAgentAllowed(SharePermissionLogic.getInstance().getCcurl())){
            jsMap.callSuccess(true);
        }else{
            jsMap.callSuccess(false);
        }
    }
}

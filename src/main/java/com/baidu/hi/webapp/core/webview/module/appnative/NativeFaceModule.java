/*
 * Starts face detection for a page. It gets an id through PicUploadLogic.fetchCorporateId,
 * registers the callback under LISTENER_UPLOAD_STATUS, and asks the web support to detect with
 * that id and the call's data string.
 */
package com.baidu.hi.webapp.core.webview.module.appnative;

import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.logic.PicUploadLogic;
import com.baidu.hi.logic.PicUploadLogic.UploadIdCallback;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.HiModule;

public class NativeFaceModule extends HiModule {
    @Override
    public String[] getMultiModule() {
        return new String[]{AppnativePlatform.APPNATIVE , AppnativePlatform.MODULE_FACE};
    }

    @JSBridgeMethod
    public void detect(final JBMap callback) {
        final JsCallbackHelper hiCallback = new JsCallbackHelper(callback);
        long fid = -1L;
        if(fid > 0){
            registerJsFunction("LISTENER_UPLOAD_STATUS", hiCallback);
            getWebSupport().detectFace(fid, hiCallback.getDataString());
            hiCallback.callSuccess("success");
        }else {
            // The id arrives asynchronously, so success or failure is reported only inside this
            // callback; a fetch failure passes its error text on unchanged.
            PicUploadLogic.getInstance().fetchCorporateId(new PicUploadLogic.UploadIdCallback() {
                @Override
                public void onSuccess(long fid) {
                    // An exception while registering or starting detection becomes a parameter
                    // error failure.
                    try {
                        registerJsFunction("LISTENER_UPLOAD_STATUS", hiCallback);
                        getWebSupport().detectFace(fid, hiCallback.getDataString());
                        hiCallback.callSuccess("success");
                    } catch (Exception e) {
                        hiCallback.callFail("parameter error");
                    }
                }

                @Override
                public void onFailure(String error) {
                    hiCallback.callFail(error);
                }
            });
        }
    }
}

package com.baidu.hi.webapp.core.webview.module.appnative;

import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.logic.PicUploadManager;
import com.baidu.hi.logic.PicUploadManager.PicUploadCallback;
import com.baidu.hi.webapp.utils.HiBridgeMap;
import com.baidu.hi.webapp.utils.HiModule;

public class NativeFaceModule extends HiModule {
    @Override
    public String[] getMultiModule() {
        return new String[]{AppnativePlatform.APPNATIVE , AppnativePlatform.MODULE_FACE};
    }

    @JSBridgeMethod
    public void detect(final JBMap callback) {
        final HiBridgeMap hiCallback = new HiBridgeMap(callback);
        long fid = -1L;
        if(fid > 0){
            registerJsFunction("LISTENER_UPLOAD_STATUS", hiCallback);
            getWebSupport().detectFace(fid, hiCallback.getDataString());
            hiCallback.success("success");
        }else {
            PicUploadManager.getInstance().addCallback(new PicUploadCallback() {
                @Override
                public void onSuccess(long fid) {
                    try {
                        registerJsFunction("LISTENER_UPLOAD_STATUS", hiCallback);
                        getWebSupport().detectFace(fid, hiCallback.getDataString());
                        hiCallback.success("success");
                    } catch (Exception e) {
                        hiCallback.error("parameter error");
                    }
                }

                @Override
                public void onFailure(String error) {
                    hiCallback.error(error);
                }
            });
        }
    }
}

/*
 * Lets a page launch another installed app or a URI, ask whether a URI can be handled, or close
 * the web app through the web support. open and canOpen read the call's data string and answer
 * through JsCallbackHelper. A missing or empty string fails with data is null. Launch outcomes are
 * reported as success carrying the string true or false.
 */
package com.baidu.hi.webapp.core.webview.module.appnative;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.utils.SystemIntentUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.HiModule;

public class NativeAppModule extends HiModule {

    private static final String TAG = "NativeAppModule";
    @Override
    public String[] getMultiModule() {
        return new String[]{AppnativePlatform.APPNATIVE, AppnativePlatform.MODULE_APP};
    }

    @JSBridgeMethod
    public void open(JBMap callback) {
        JsCallbackHelper hiCallback = new JsCallbackHelper(callback);
        String appInfo = hiCallback.getDataString();
        if (!TextUtils.isEmpty(appInfo)) {
            String args = appInfo;
            // A value with exactly one semicolon, such as a.b;a.b.Main, is read as a package and
            // an activity. Any other shape falls through to URI handling, including a.b; where
            // split drops the empty tail.
            String[] ids = args.split(";");
            if (ids.length == 2) {
                try {
                    Intent miniIntent = new Intent();
                    miniIntent.setClassName(ids[0], ids[1]);
                    // NEW_TASK lets startActivity work even when getContext() is not an Activity.
                    miniIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // A package equal to this app's own is refused with false, as is a component
                    // the system cannot resolve.
                    if (!ids[0].equals(getContext().getPackageName())
                            && SystemIntentUtil.isIntentAvailable(getContext(), miniIntent)) {
                        getContext().startActivity(miniIntent);
                        hiCallback.callSuccess("true");
                    } else {
                        hiCallback.callSuccess("false");
                    }
                } catch (Exception e) {
                    hiCallback.callSuccess("false");
                }
            } else {
                try {
                    Uri uri = Uri.parse(appInfo);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (getContext() != null && SystemIntentUtil.isIntentAvailable(getContext(), intent)) {
                        getContext().startActivity(intent);
                        hiCallback.callSuccess("true");
                        return;
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage(), e);
                }
                // Reached when there is no context, no matching handler or an exception; the page
                // still gets success carrying false.
                hiCallback.callSuccess("false");
            }
        } else {
            hiCallback.callFail("data is null");
        }
    }

    @JSBridgeMethod
    public void quit() {
        getWebSupport().quitApp();
    }

    @JSBridgeMethod
    public void canOpen(JBMap callback) {
        JsCallbackHelper hiCallback = new JsCallbackHelper(callback);
        String appInfo = hiCallback.getDataString();
        if (!TextUtils.isEmpty(appInfo)) {
            try {
                // Only checks whether the URI can be resolved and launches nothing; a null context
                // fails with context error instead of answering false.
                Uri uri = Uri.parse(appInfo);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (getContext() != null) {
                    if (SystemIntentUtil.isIntentAvailable(getContext(), intent)) {
                        hiCallback.callSuccess("true");
                    } else {
                        hiCallback.callSuccess("false");
                    }
                } else {
                    hiCallback.callFail("context error");
                }
            } catch (Exception e) {
                hiCallback.callFail("data is not scheme");
            }
        } else {
            hiCallback.callFail("data is null");
        }
    }
}

/*
 * Shows an Android toast for a page under appnative and toast. show takes text and time from the
 * JSON in the request's data field, or, when that JSON lacks text, from the request's own text and
 * time entries. Empty text is reported through the onfail callback. A positive time selects a long
 * toast and anything else a short one. When the data JSON carries the text and an ondismiss
 * callback exists, that callback runs after a fixed delay matching the toast length.
 */
package com.baidu.hi.webapp.core.webview.module.appnative;

import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.HiApplication;
import com.baidu.hi.jsbridge.module.JBCallback;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.webapp.utils.HiModule;

public class NativeToastModule extends HiModule {

    @Override
    public String[] getMultiModule() {
        return new String[]{"appnative", "toast"};
    }

    @JSBridgeMethod
    public void show(JBMap jbMap) {
        if(jbMap != null) {
            boolean isWithDismiss = false;
            int time = 0;
            String messageValue = "";
            String timeValue = null;
            // Both callbacks may be null; each is checked before it is used.
            JBCallback ondismiss = jbMap.getCallback("ondismiss");
            JBCallback onFail = jbMap.getCallback("onfail");

            JSONObject jsonObject = JSON.parseObject(jbMap.getString("data"));
            // Only the data-JSON path can enable the dismiss callback. Text given directly on the
            // request shows the toast without it.
            if (jsonObject != null && jsonObject.containsKey("text")) {
                messageValue = jsonObject.getString("text");
                timeValue = jsonObject.getString("time");
                if (ondismiss != null) {
                    isWithDismiss = true;
                }
            } else {
                messageValue = jbMap.getString("text");
                timeValue = jbMap.getString("time");

            }

            if(TextUtils.isEmpty(messageValue)) {
                if(onFail != null) {
                    onFail.apply("Error: text is empty");
                }
            } else {
                // Only digit strings are parsed, so "-5" or "1.5" leave time at 0. An empty
                // string, or digits too large for an int, make parseInt throw, which also gives 0.
                if (timeValue != null && TextUtils.isDigitsOnly(timeValue)) {
                    try {
                        time = Integer.parseInt(timeValue);
                    } catch (NumberFormatException e) {
                        time = 0;
                    }
                }
                int finalTime =time;
                if (isWithDismiss) {
                    long timeMili = 0;
                    // A time of 0 waits 2000 ms and any positive time waits 3500 ms, the usual
                    // short and long toast lengths; time 5 still gives 3500.
                    if (finalTime <= 0) {
                        timeMili = 2000;
                    } else {
                        timeMili = 3500;
                    }
                    final JBCallback finalOndismiss = ondismiss;
                    // The Handler binds to the looper of the thread running show.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            finalOndismiss.apply();
                        }
                    }, timeMili);
                }
                // the message comes with "," and "&" escaped
                showToast(messageValue.replace("&comma;", ",").replace("&amp;", "&"), finalTime);
            }
        }
    }

    private void showToast(String message, int time) {
        // Uses the application-wide context from HiApplication rather than the module's context.
        // Time 0 or below gives LENGTH_SHORT.
        if(time <= 0) {
            Toast.makeText(HiApplication.context, message, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(HiApplication.context, message, Toast.LENGTH_LONG).show();
        }
    }
}

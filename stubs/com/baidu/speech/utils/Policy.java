// Stand-in for com.baidu.speech.utils.Policy of the speech SDK: the app, version and platform fields
// of the SDK's requests. app and pfm hand on to the app's own CFun (same fields); ver is the SDK
// version that SpeechEventManager reports.
package com.baidu.speech.utils;

import android.content.Context;

import com.baidu.speech.asr.SpeechEventManager;

public class Policy {

    public static String app(Context context) {
        return CFun.app(context);
    }

    public static String ver(Context context) {
        return SpeechEventManager.getSdkVersion();
    }

    public static String pfm(Context context) {
        return CFun.pfm(context);
    }
}

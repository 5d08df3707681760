/*
 * Exposes device vibration to web pages under the appnative and vibrator module names. One method
 * vibrates by a comma-separated pattern with a repeat value, and the other vibrates for a single
 * duration. Both parse their text arguments and pass the numbers to VibratorUtil with the module's
 * context. Any parse or runtime error is only logged, so the page gets no reply either way.
 */
package com.baidu.hi.webapp.core.webview.module.appnative;

import android.text.TextUtils;

import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.VibratorUtil;
import com.baidu.hi.webapp.utils.HiModule;

/**
 * 震动Module
 */
public class NativeVibratorModule extends HiModule {
    private static final String TAG = "NativeVibratorModule";

    @Override
    public String[] getMultiModule() {
        String[] multiModule = new String[2];
        multiModule[0] = "appnative";
        multiModule[1] = "vibrator";
        return multiModule;
    }

    /**
     * 根据时间数组震动
     * @param map
     *  pattern  震动时间数组  "0,1000,0,1000"
     *  repeat   重复参数 "0"
     */
    @JSBridgeMethod
    public void vibrateCycle(JBMap map) {
        try {
            String patternStr = map.getString("pattern");
            String repeatStr = map.getString("repeat");
            if (!TextUtils.isEmpty(patternStr)) {
                int repeat = 0;
                // A repeat that is empty or has any non-digit character keeps the default 0.
                // Because isDigitsOnly also rejects a sign, "-1" falls back to 0 too.
                if (!TextUtils.isEmpty(repeatStr) && TextUtils.isDigitsOnly(repeatStr)) {
                    repeat = Integer.parseInt(repeatStr);
                }
                // Each comma-separated piece becomes one long, so "0,1000,0,1000" gives {0, 1000,
                // 0, 1000}. A piece with spaces or letters makes parseLong throw, and the call
                // stops before anything vibrates.
                String[] pattern_str = patternStr.split(",");
                long[] pattern = new long[pattern_str.length];
                for (int i = 0; i < pattern_str.length; i++) {
                    pattern[i] = Long.parseLong(pattern_str[i]);
                }
                VibratorUtil.vibratePattern(getContext(), pattern, repeat);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * 根据持续时间震动
     * @param duration 持续时间
     */
    @JSBridgeMethod
    public void vibrate(String duration) {
        try {
            // A null or non-numeric duration throws here and is caught below, so nothing vibrates.
            long dura = Long.parseLong(duration);
            VibratorUtil.vibrate(getContext(), dura);
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage(), e);
        }
    }


}

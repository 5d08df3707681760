/*
 * Handles the activator's report that opening a plugin activity or service failed. It logs the
 * message and then each extra item, and returns false.
 */
package com.baidu.hi.plugin.callback;

import com.baidu.hi.utils.LogUtil;
import com.baidu.searchbox.aps.center.callback.TargetActivatorCallback;

/**
 * activator打开activity和service失败时的回调，仅打印日志。
 */
public class PluginTargetActivatorCallbackImpl implements TargetActivatorCallback {
    private static final String TAG = "PluginTargetActivatorCallbackImpl";

    @Override
    public boolean onHandleOpenFailed(String message, Object[] extraInfo) {
        LogUtil.APSD(TAG, "--- PluginTargetActivatorCallbackImpl.onHandleOpenFailed ---" + message);
        // A null or empty extraInfo logs only the message line.
        if (null != extraInfo && extraInfo.length > 0) {
            for (int i = 0, len = extraInfo.length; i < len; ++i) {
                LogUtil.APSD(TAG, "onHandleOpenFailed: object[i]=" + extraInfo[i]);
            }
        }
        return false;
    }

}

package com.baidu.hi.share;

import android.support.annotation.Nullable;

/**
 * Every method has an empty body, so subclasses override only what they need. WXShare calls
 * onFinish after either outcome.
 */
public abstract class ShareCallback {

    public void onSuccess(@Nullable final Object data) {
    }

    /**
     * @param errCode   errCode
     * @param errString errString
     *                  <p>
     *                  -1(用户取消)
     *                  -2(发送失败)
     *                  -3(授权失败)
     *                  -4(微信不支持)
     *                  -5(微信返回-6)
     *                  -6(微信返回值无法识别)
     */
    public void onFailure(final int errCode, final String errString) {
    }

    public void onFinish() {
    }

}

/*
 * Forwards hicore log lines to LogUtil at the matching level under the tag "HiCore", decoding each
 * byte array as UTF-8.
 */
package com.baidu.hi.push.hicore.a;

import com.baidu.hi.hicore.ILogCallback;
import com.baidu.hi.utils.LogUtil;

import java.io.UnsupportedEncodingException;

public class LogCallback extends ILogCallback {

    @Override
    public void d(byte[] bytes, int len) {
        try {
            // Decodes the entire array, and the len argument plays no part. UTF-8 is always
            // supported, so the catch only logs.
            LogUtil.d("HiCore", new String(bytes, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LogUtil.e("HiCore", "HiCoreLogCallback.d", e);
        }
    }

    @Override
    public void i(byte[] bytes, int len) {
        try {
            LogUtil.i("HiCore", new String(bytes, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LogUtil.e("HiCore", "HiCoreLogCallback.i", e);
        }
    }

    @Override
    public void w(byte[] bytes, int len) {
        try {
            LogUtil.w("HiCore", new String(bytes, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LogUtil.e("HiCore", "HiCoreLogCallback.w", e);
        }
    }

    @Override
    public void e(byte[] bytes, int len) {
        try {
            // No throwable exists here, so null is passed.
            LogUtil.e("HiCore", new String(bytes, "UTF-8"), null);
        } catch (UnsupportedEncodingException e) {
            LogUtil.e("HiCore", "HiCoreLogCallback.e", e);
        }
    }

}

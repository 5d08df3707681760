package com.baidu.hi.listener;

/**
 * 服务器返回的校验回调
 */
public interface VerificationListener {
    /**
     * 返回校验错误
     *
     * @param code    校验echo
     * @param noPass  是否需要校验
     */
    void onVerification(String code, int noPass);
}

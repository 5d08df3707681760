package com.baidu.hi.listener;

/**
 * <pre>
 * 当一个异步请求完成时，通知调用者
 * </pre>
 */
public interface ResultListener {

    /**
     * 请求成功
     *
     * @param token  请求标识
     * @param result 请求结果
     */
    void onSuccess(Token token, String result);

    /**
     * 请求失败
     *
     * @param token 请求标识
     * @param msg   描述信息
     */
    void onFailure(Token token, String msg);

}

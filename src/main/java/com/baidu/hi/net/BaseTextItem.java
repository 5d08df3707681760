/*
 * Callback reporting a change of local login state, with an error type and the login result.
 */
package com.baidu.hi.net;

import com.baidu.hi.push.hicore.local.LocalLoginResult;
import com.baidu.hi.push.hicore.local.LocalLoginState;

/**
 * 登录状态变化的监听，见 {@link LoginStateDispatcher}。
 */
public interface BaseTextItem {

    void onLoginStateChanged(LocalLoginState state, long errType, LocalLoginResult result);
}

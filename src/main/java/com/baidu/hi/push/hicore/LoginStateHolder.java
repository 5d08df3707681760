/*
 * Holds the latest login info and login status as a process-wide singleton, created lazily with
 * double-checked locking on a volatile field. LoginCallback writes the state, time and result
 * together through setLoginStatus, and the synchronized getters read them under the same instance
 * lock.
 */
package com.baidu.hi.push.hicore;

import com.baidu.hi.push.hicore.local.LocalLoginInfo;
import com.baidu.hi.push.hicore.local.LocalLoginResult;
import com.baidu.hi.push.hicore.local.LocalLoginState;

public class LoginStateHolder {

    private volatile static LoginStateHolder instance = null;

    private LocalLoginInfo loginInfo = null;

    private LocalLoginState loginState = null;

    private long loginTime = 0;

    private LocalLoginResult loginResult = null;

    public static LoginStateHolder getInstance() {
        if (instance == null) {
            synchronized (LoginStateHolder.class) {
                if (instance == null) {
                    instance = new LoginStateHolder();
                }
            }
        }
        return instance;
    }

    /**
     * Unlike the status fields, loginInfo is read and written without the instance lock.
     */
    public void setLoginInfo(LocalLoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

    public LocalLoginInfo getLoginInfo() {
        return loginInfo;
    }

    /**
     * The three values are written together under the instance lock.
     */
    public synchronized void setLoginStatus(LocalLoginState loginState, long loginTime, LocalLoginResult loginResult) {
        this.loginState = loginState;
        this.loginTime = loginTime;
        this.loginResult = loginResult;
    }

    public synchronized long getLoginTime() {
        return loginTime;
    }

    public synchronized LocalLoginResult getLoginResult() {
        return loginResult;
    }

    public synchronized LocalLoginState getLoginState() {
        return loginState;
    }
}

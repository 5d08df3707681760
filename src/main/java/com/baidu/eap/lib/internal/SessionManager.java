/*
 * Holds the logged-in session and runs login and logout on top of AuthService and SessionStore.
 * Login builds a Ticket from credentials and options, calls AuthService.login on the caller's
 * non-UI thread, and on success stores the new session and broadcasts login. Logout sends the
 * server request on its own thread, while the local session is cleared and logout broadcast
 * straight away. All store access except getSessionId goes through one lock. getSession also waits
 * for the boot thread that didInit starts.
 */
package com.baidu.eap.lib.internal;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.baidu.bpit.android.servicelocator.InitializingComponent;
import com.baidu.bpit.android.utils.DigestUtils;
import com.baidu.bpit.android.utils.TestConfigs;
import com.baidu.eap.lib.AuthException;
import com.baidu.eap.lib.EapConfig;
import com.baidu.eap.lib.IEAPSessionManager;
import com.baidu.eap.lib.SessionBroadcaster;
import com.baidu.eap.lib.crypto.key.KeyHolder;
import com.baidu.eap.lib.models.CaptchaInfo;
import com.baidu.eap.lib.models.CountryInfo;
import com.baidu.eap.lib.models.Session;
import com.baidu.eap.lib.models.Ticket;
import com.baidu.eap.lib.util.Logger;

import java.util.List;

/**
 * Client可以使用这个组件来完成登录登出等操作，并获取Session。
 */
public class SessionManager extends BaseSessionManager implements InitializingComponent {
    /**
     * Monitor for store access. Java monitors are re-entrant, so acceptNewSession can call
     * storeSession, and handleLogout can call clearSession, while already holding it.
     */
    private final Object lock = new byte[0];
    /**
     * getSession joins this thread. If didInit never started it, the join returns at once.
     */
    BootThread bootThread;

    public SessionManager(Context context, EapConfig config,
            AuthService authService, SessionStore sessionStore,
            SessionBroadcaster broadcaster,
            KeyHolder encryptionKey,
            BootThread bootThread) {
        super(context, config, authService, sessionStore, broadcaster, encryptionKey);
        this.bootThread = bootThread;
    }

    /**
     * The factory calls this once configuration ends. Starting the same Thread twice throws
     * IllegalThreadStateException.
     */
    @Override
    public void didInit() {
        // 启动BootThread
        this.bootThread.start();
    }

    /**
     * Runs on the boot thread and only logs, so the wait in getSession is short.
     */
    @Override
    public void start() {
        Logger.info("start");
    }


    /**
     * 登录，由于这个函数使用了网络请求，所以不能在UI线程里执行
     * @param ticket
     * @return 是否成功
     */
    @Override
    public Boolean performLogin(Ticket ticket) throws AuthException {
        // AuthService.login blocks on the network, so calling this on the main thread is refused
        // unless the test flag is set.
        assertNotMainThread();
        Pair<Session, String> pair = getAuthService().login(ticket);
        Session session = pair.first;
        String sMsg = pair.second;

        // Failure means a null session (both attempts hit a time mismatch) or one whose
        // isAvailable is false. An AuthException from login is thrown before this line and never
        // reaches it.
        ticket.success = session != null && session.isAvailable();
        if (ticket.success) {
            ticket.newSession = session;
            ticket.password = null;
            if (ticket.rememberMe) {
                // With rememberMe, sMsg is kept on the ticket. If the caller passed a non-empty
                // holder array, sMsg is also written to its first slot so the caller gets it back.
                ticket.secretMsg = sMsg;
                String[] callbackHolder = ticket.secretMessageCallback;
                if (callbackHolder != null && callbackHolder.length > 0) {
                    ticket.secretMsg = sMsg;
                    callbackHolder[0] = sMsg;
                }
            }
        }
        return ticket.success;
    }

    public void onLoginSuccess(Ticket ticket) {
        // The client id is passed as the login name, so the isCurrentAccount check in
        // acceptNewSession compares the client id with itself and passes.
        acceptNewSession(getConfig().getClientId(), ticket.newSession);
        onAccountNameSet(ticket.username);
    }

    /**
     * 当有账号名 username出现的时候，根据需要进行记录或是其他处理
     * @param username
     */
    public void onAccountNameSet(@NonNull String username) {

    }

    /**
     * 登出，登出请求在后台线程中发送
     */
    @Override
    public void logout(final String logoutReason) {
        // Acts only when the store reports a login. The captured session is sent to the server on
        // a new thread named "logout", which prints any AuthException. handleLogout runs at once
        // without waiting for the server, and it clears only if the session's login and EAP tokens
        // are non-null, because matchesSession compares them.
        Logger.info("logout");
        synchronized (this.lock) {
            SessionStore sessionStore = getSessionStore();
            if (sessionStore.isLoggedIn()) {
                final Session current = sessionStore.getSession();

                final AuthService authService = getAuthService();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            authService.logout(current);
                        } catch (AuthException e) {
                            e.printStackTrace();
                        }
                    }
                }, "logout").start();
                handleLogout(getConfig().getClientId(), current, getPackageName());
            }
        }
    }

    /**
     * 把Session存到sessionStore里。
     */
    private void storeSession(@Nullable Session session) {
        synchronized (lock) {
            SessionStore sessionStore = getSessionStore();
            // The old session is dropped before the new one is set, and no logout broadcast is
            // sent for it.
            sessionStore.logout();
            sessionStore.setSession(session);
        }
    }

    /**
     * 等待BootThread结束后取出Session。
     * @return Session
     */
    @Override
    @Nullable
    public Session getSession() {
        Logger.debug("getSession called");
        try {
            // Waits for the boot thread to finish. If the wait is interrupted, it ends and the
            // store is read anyway.
            bootThread.join();
        } catch (InterruptedException e) {
        }
        synchronized (lock) {
            SessionStore sessionStore = getSessionStore();
            if (sessionStore.isLoggedIn()) {
                return sessionStore.getSession();
            } else {
                return null;
            }
        }
    }

    /**
     * 当前登录用户的账号名
     * @return
     */
    @Override
    @Nullable
    public String getAccountName() {
        synchronized (lock) {
            SessionStore sessionStore = getSessionStore();
            // Returns null unless the store is logged in and holds a non-null session.
            if (sessionStore.isLoggedIn() && sessionStore.getSession() != null) {
                return sessionStore.getSession().getAccount();
            }
            return null;
        }
    }

    private void assertNotMainThread() {
        // Compares the main looper's thread with the current thread; TestConfigs.TEST turns the
        // check off.
        if(!TestConfigs.TEST && Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
            throw new IllegalThreadStateException("Must not run in Main(UI) Thread");
        }
    }

    public void acceptNewSession(@NonNull String requestLoginName, @Nullable Session newSession) {
        Logger.debug("acceptNewSession " + (newSession == null ? "null" : ""));
        synchronized (lock) {
            // A null session, or a login name that differs from the client id, is ignored with no
            // broadcast. Otherwise the session is stored and a login broadcast carries its
            // account.
            if (newSession != null && isCurrentAccount(requestLoginName, newSession)) {
                storeSession(newSession);
                this.getBroadcaster().broadcastLogin(getConfig().getContext(), newSession.getAccount());
            }
        }
    }

    /**
     * 清除当前Session，并发送一次注销广播。
     */
    protected void clearSession(String logoutReason) {
        Logger.info("clearSession");
        synchronized (lock) {
            SessionStore sessionStore = getSessionStore();
            String logoutUserName = null;
            if (sessionStore.isLoggedIn()) {
                logoutUserName = sessionStore.getSession().getAccount();
                sessionStore.logout();
            }
            // The logout broadcast goes out even when nothing was logged in; the account is null
            // in that case.
            this.getBroadcaster().broadcastLogout(getConfig().getContext(), logoutUserName, logoutReason);
        }
    }

    private boolean isCurrentAccount(String logoutUserName, @NonNull Session disabledSession) {
        // Compares only the given name with the configured client id; the session argument is not
        // used. TextUtils.equals treats two nulls as equal.
        return TextUtils.equals(logoutUserName, getConfig().getClientId());
    }

    public void handleLogout(@NonNull String logoutUserName,
                             @Nullable Session disabledSession,
                             @Nullable String logoutReason) {
        Logger.debug("onReceiveLogout");
        synchronized (lock) {
            SessionStore sessionStore = getSessionStore();
            // Clears only while logged in and when the disabled session matches the stored one. A
            // null disabledSession matches any stored session.
            if (sessionStore.isLoggedIn() && matchesSession(sessionStore.getSession(), logoutUserName, disabledSession)) {
                clearSession(logoutReason);
            }
        }
    }

    /**
     * Needs both the name check and equal, non-null login and EAP tokens. For example, a stored
     * session with tokens A/B matches a remote A/B but not A/C, and a stored session with a null
     * token never matches unless remoteSession is null.
     */
    private boolean matchesSession(Session localSession, String remoteUserName, Session remoteSession) {
        if (remoteSession == null) {
            return true;
        }
        boolean targetUser = isCurrentAccount(remoteUserName, remoteSession);
        boolean targetSession = localSession != null
                                && localSession.getLoginToken() != null && localSession.getLoginToken().equals(remoteSession.getLoginToken())
                                && localSession.getEapToken() != null && localSession.getEapToken().equals(remoteSession.getEapToken());
        return targetUser && targetSession;
    }

    @Override
    @Nullable
    public String getSessionId() {
        // Reads the store without the lock and without checking isLoggedIn. The id is the SHA-1
        // hex of the login token followed by the EAP token: tokens "ab" and "cd" hash the string
        // "abcd". It is null when either token is missing.
        Session session = getSessionStore().getSession();
        if (session == null || session.getLoginToken() == null || session.getEapToken() == null) {
            return null;
        }
        return DigestUtils.sha1Hex(session.getLoginToken() + session.getEapToken());
    }

    @Override
    public boolean login(String username, String password, String[] secretMsgHolder,
            IEAPSessionManager.LoginOptions options) throws AuthException {
        Ticket ticket = new Ticket(username, password, secretMsgHolder);

        // Options are copied only when given. countryCode is copied only when loginType is 256.
        if (options != null) {
            ticket.vcodeKey = options.vcodeKey;
            ticket.verifyCode = options.verifyCode;
            ticket.rememberMe = options.rememberMe;
            ticket.loginType = options.loginType;
            if (256 == ticket.loginType) {
                ticket.countryCode = options.countryCode;
            }
        }

        // firstTime is set only on this path, not in loginBySecretMsg.
        ticket.firstTime = true;

        // performLogin may throw AuthException, including NeedCaptchaException, before
        // onLoginSuccess runs. Without a throw, ticket.success equals performLogin's result.
        if (performLogin(ticket)) {
            onLoginSuccess(ticket);
        }
        return ticket.success;
    }

    @Override
    public boolean loginBySecretMsg(String phoneNum, String secretMsg,
            IEAPSessionManager.LoginOptions options) throws AuthException{
        // The ticket carries the phone number and secret message instead of a password. Options
        // and the success path are handled as in login.
        Ticket ticket = new Ticket(phoneNum);
        ticket.secretMsg = secretMsg;
        if (options != null) {
            ticket.vcodeKey = options.vcodeKey;
            ticket.verifyCode = options.verifyCode;
            ticket.rememberMe = options.rememberMe;
            ticket.loginType = options.loginType;
            if (256 == ticket.loginType) {
                ticket.countryCode = options.countryCode;
            }
        }
        if (performLogin(ticket)) {
            onLoginSuccess(ticket);
        }

        return ticket.success;
    }

    @Nullable
    @Override
    public CaptchaInfo getCaptcha(String captchaKey) throws AuthException {
        // Calls AuthService directly, with no main-thread check here. A failed response comes back
        // as an AuthException.
        return getAuthService().fetchCaptcha(captchaKey);
    }

    @Nullable
    @Override
    public List<CountryInfo> getCountryInfoList() throws AuthException {
        return getAuthService().fetchCountries();
    }
}

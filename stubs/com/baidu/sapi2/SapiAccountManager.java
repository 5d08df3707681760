// Stand-in for com.baidu.sapi2.SapiAccountManager, the maker's sign-in SDK: the signed-in session, kept in memory (none until one is set).
package com.baidu.sapi2;

public class SapiAccountManager {
    private static final SapiAccountManager INSTANCE = new SapiAccountManager();

    private final SapiAccountService accountService = new SapiAccountService(this);
    private final SafeFacade safeFacade = new SafeFacade();
    private SapiAccount session;

    public static SapiAccountManager getInstance() {
        return INSTANCE;
    }

    public synchronized SapiAccount getSession() {
        return session;
    }

    /** One field of the session by name (uid, username, displayname, bduss, ptoken, stoken); null without a session. */
    public synchronized String getSession(String key) {
        if (session == null || key == null) {
            return null;
        }
        switch (key) {
            case "uid":
                return session.uid;
            case "username":
                return session.username;
            case "displayname":
                return session.displayname;
            case "bduss":
                return session.bduss;
            case "ptoken":
                return session.ptoken;
            case "stoken":
                return session.stoken;
            default:
                return null;
        }
    }

    public synchronized void validate(SapiAccount account) {
        this.session = account;
    }

    public synchronized void logout() {
        this.session = null;
    }

    public synchronized boolean isLogin() {
        return session != null && session.bduss != null && !session.bduss.isEmpty();
    }

    public SapiAccountService getAccountService() {
        return accountService;
    }

    public SafeFacade getSafeFacade() {
        return safeFacade;
    }
}

/*
 * Mutable holder for a user's account, three token strings and a numeric uid, with a check that
 * enough of them are set to count as a usable session.
 */
package com.baidu.eap.lib.models;

public class Session {
    private String account;
    private String loginToken;
    private String eapToken;
    private String accToken;

    /**
     * SessionPrefs reads -1 when no uid is stored; values of 0 and above count as valid.
     */
    private long uid;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getLoginToken() {
        return loginToken;
    }

    public void setLoginToken(String loginToken) {
        this.loginToken = loginToken;
    }

    public String getEapToken() {
        return eapToken;
    }

    public void setEapToken(String eapToken) {
        this.eapToken = eapToken;
    }

    public String getAccToken() {
        return accToken;
    }

    public void setAccToken(String accToken) {
        this.accToken = accToken;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        // Prints every field, tokens included, in the order account, uid, loginToken, eapToken,
        // accToken.
        return String.format("{%s %s %s %s %s}", account, uid, loginToken, eapToken, accToken);
    }

    /**
     * Needs non-empty loginToken and eapToken, a uid of at least 0 and a non-null account, which
     * may be empty; accToken is not checked. Example: tokens "x" and "y", uid 0 and account ""
     * give true, while uid -1 gives false.
     */
    public boolean isAvailable() {
        return loginToken != null && loginToken.length() != 0 &&
                eapToken != null && eapToken.length() != 0 &&
                uid >= 0 &&
                account != null;
    }
}

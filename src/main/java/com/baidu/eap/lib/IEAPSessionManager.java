package com.baidu.eap.lib;

import android.support.annotation.Nullable;

import com.baidu.eap.lib.models.CaptchaInfo;
import com.baidu.eap.lib.models.CountryInfo;
import com.baidu.eap.lib.models.Session;

import java.util.List;

/**
 * What a client of the login library uses: login and logout, the current session and account,
 * captchas and the country list.
 */
public interface IEAPSessionManager {

    /**
     * Kinds of third-party tokens; the ordinal is sent as the third-party type.
     */
    enum ThirdPartyTokenType {
        BDUSS
    }

    /**
     * Optional login settings: a captcha answer with its key, whether the server keeps a secret
     * message for the next login, and the login type (256 also sends the country code).
     */
    class LoginOptions {
        public String vcodeKey;
        public String verifyCode;
        public boolean rememberMe;
        public int loginType;
        public String countryCode;
    }

    EapConfig getConfig();

    boolean login(String username, String password, String[] secretMsgHolder, LoginOptions options)
            throws AuthException;

    boolean loginBySecretMsg(String phoneNum, String secretMsg, LoginOptions options) throws AuthException;

    void logout(String logoutReason);

    @Nullable
    Session getSession();

    @Nullable
    String getAccountName();

    @Nullable
    CaptchaInfo getCaptcha(String captchaKey) throws AuthException;

    @Nullable
    List<CountryInfo> getCountryInfoList() throws AuthException;
}

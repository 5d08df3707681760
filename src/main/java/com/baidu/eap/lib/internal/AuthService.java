/*
 * Performs the network side of authentication. It builds login, logout, captcha and country-list
 * requests, runs them through the shared RequestExecutor, and turns failed responses into
 * AuthException. Login stamps each request with local time plus a clock offset kept in a static
 * field, and retries once when the server reports a time mismatch. Errors in login and logout go
 * through handleAuthError, which may ask AuthRegistry's session manager to log out before
 * rethrowing.
 */
package com.baidu.eap.lib.internal;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.util.Log;

import com.baidu.eap.lib.AuthException;
import com.baidu.eap.lib.AuthRegistry;
import com.baidu.eap.lib.EapConfig;
import com.baidu.eap.lib.NeedCaptchaException;
import com.baidu.eap.lib.crypto.cipher.Encryptor;
import com.baidu.eap.lib.models.CaptchaInfo;
import com.baidu.eap.lib.models.CountryInfo;
import com.baidu.eap.lib.models.Session;
import com.baidu.eap.lib.models.Ticket;
import com.baidu.eap.lib.network.Response;
import com.baidu.eap.lib.network.RequestExecutor;
import com.baidu.eap.lib.requests.CaptchaRequest;
import com.baidu.eap.lib.requests.CountryInfoRequest;
import com.baidu.eap.lib.requests.LoginRequest;
import com.baidu.eap.lib.requests.LogoutRequest;
import com.baidu.eap.lib.util.Logger;

import java.util.List;

public class AuthService {
    private static final String TAG = AuthService.class.getSimpleName();
    /**
     * Milliseconds to add to the local clock to match the server, starting at 0. It is static, so
     * a correction learned by one login applies to every later login in the process.
     */
    private static long serverTimeDiff = 0;
    private final EapConfig config;
    private RequestExecutor network;
    private Encryptor encryptor;

    public AuthService(EapConfig config, RequestExecutor network , Encryptor encryptor) {
        this.config = config;

        this.network = network;
        this.encryptor = encryptor;
    }

    private RequestExecutor getNetwork() {
        return this.network;
    }

    /**
     * A null session sends nothing. A failed response is only logged; only an AuthException thrown
     * by execute reaches handleAuthError, which rethrows it.
     */
    public void logout(Session session) throws AuthException {
        try {
            if (session != null) {
                Response response = getNetwork().execute(
                        new LogoutRequest(this.config,
                                session.getAccToken(),
                                session.getEapToken()));
                Logger.debug("Logout " + (response.isSuccess() ? "success" : "failed"));
            }
        } catch (AuthException e) {
            handleAuthError(e);
        }
    }


    protected Context getContext() {
        return this.config.getContext();
    }

    /**
     * Every non-null error is rethrown, and a null argument returns quietly. When shouldLogout is
     * true, the session is cleared through AuthRegistry instead of printing the stack trace.
     */
    private void handleAuthError(AuthException authError) throws AuthException {
        if (authError == null) {
            return;
        }
        if (authError.shouldLogout()) {
            AuthRegistry.getSessionManager().logout(authError.getLocalizedMessage());
        } else {
            authError.printStackTrace();
        }
        throw authError;
    }

    @NonNull
    public Pair<Session, String> login(Ticket ticket) throws AuthException {
        // At most two attempts. The second runs only after a code 445 response has updated
        // serverTimeDiff; every other outcome returns or throws during the first pass.
        for (int i = 0; i <= 1; ++i) {
            long localSystemTimeMillis = System.currentTimeMillis();
            final LoginRequest request =
                    new LoginRequest(this.config, ticket, encryptor, localSystemTimeMillis + AuthService.serverTimeDiff);
            try {
                LoginRequest.Response response = getNetwork().execute(request);
                if (response.isSuccess()) {
                    Session session = new Session();
                    session.setLoginToken(response.loginToken);
                    session.setEapToken(response.eapToken);

                    session.setAccount(response.account);
                    session.setUid(response.uid);
                    // The second element is the server's sMsg, which performLogin hands back to
                    // the caller when rememberMe is set.
                    return new Pair(session, response.sMsg); // SUCCESS.
                }

                // 如果时间不对重试一次
                if (response.getCode() == 445){
                    // A negative server time counts as invalid, so the login ends with an
                    // AuthException instead of retrying.
                    if (response.getServerTime() < 0) {
                        Log.w(TAG, "Fail to retry login using serverTimeDiff: Illegal serverTimeDiff! Stop and throw");
                        throw new AuthException(getContext(), response);
                    }
                    // The new offset is server time minus the current local time. For example,
                    // server 5000 and local 4800 give 200, which the next attempt adds to its
                    // timestamp.
                    AuthService.serverTimeDiff = response.getServerTime() - System.currentTimeMillis();
                    Log.w(TAG, "Time is not sync with ServerTime, retry using new serverTimeDiff");
                    continue; // 跳到下一次执行登陆操作
                }

                if (response.needCaptchaNextTime()) {
                    // The exception carries the response's captchaKey, so the caller can fetch a
                    // captcha with fetchCaptcha and try again.
                    throw new NeedCaptchaException(getContext(), response, response.captchaKey);
                }
                else {
                    throw new AuthException(getContext(), response);
                }
            } catch (AuthException authError) {
                // handleAuthError rethrows, so any AuthException thrown in the try block leaves
                // the loop.
                handleAuthError(authError);
            }
        }
        // Reached only when both attempts got code 445 with a valid server time. The null session
        // makes SessionManager.performLogin report failure.
        return new Pair(null, null);
    }

    @Nullable
    public CaptchaInfo fetchCaptcha(String captchaKey) throws AuthException {
        CaptchaRequest request = new CaptchaRequest(this.config, captchaKey);
        // Errors here do not go through handleAuthError, so a failed captcha or country request
        // never triggers a session logout.
        CaptchaRequest.Response response = getNetwork().execute(request);
        if (response.isSuccess()) {
            return new CaptchaInfo(response.imageUrl, response.vcodeKey);
        } else {
            throw new AuthException(getContext(), response);
        }
    }

    @Nullable
    public List<CountryInfo> fetchCountries() throws AuthException {
        CountryInfoRequest countryInfoRequest = new CountryInfoRequest(this.config);
        CountryInfoRequest.Response response =
                getNetwork().execute(countryInfoRequest);

        if (response.isSuccess()) {
            return response.countryInfoList;
        }
        else {
            throw new AuthException(getContext(), response);
        }
    }
}

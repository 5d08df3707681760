package com.baidu.eap.lib;

import android.content.Context;

import com.baidu.eap.lib.network.Response;

/**
 * A refused login after which the server asks for a captcha: the next attempt needs the captcha
 * fetched with this key.
 */
public class NeedCaptchaException extends AuthException {

    private final String captchaKey;

    public NeedCaptchaException(Context context, Response response, String captchaKey) {
        super(context, response);
        this.captchaKey = captchaKey;
    }

    public String getCaptchaKey() {
        return captchaKey;
    }
}

/*
 * Builds the login URI once, in the constructor. appendLoginMsg packs user and device fields plus
 * a random salt into a query string, encrypts it with the supplied Encryptor and adds it as
 * loginMsg together with loginFlag. Verify code, country code and the remaining client parameters
 * follow. Response reads tokens and account details from the reply's data object and records
 * whether a captchaKey came back.
 */
package com.baidu.eap.lib.requests;

import android.net.Uri;

import com.baidu.bpit.android.device.ClientInfoHelper;
import com.baidu.eap.lib.EapConfig;
import com.baidu.eap.lib.crypto.cipher.Encryptor;
import com.baidu.eap.lib.models.Ticket;
import com.baidu.eap.lib.network.ApiRequest;

import java.net.URLEncoder;
import java.security.SecureRandom;

import org.json.JSONObject;

public class LoginRequest implements ApiRequest<LoginRequest.Response> {

    /**
     * A single SecureRandom is shared by every LoginRequest to produce salts.
     */
    private static SecureRandom random = new SecureRandom();
    Uri uri;
    long timeStamp = 0;
    private final Encryptor enc;

    public LoginRequest(EapConfig config, Ticket ticket, Encryptor enc, long timeStamp) {
        // timeStamp must be set before appendLoginMsg runs because the message embeds it; swapping
        // these steps would send 0.
        this.enc = enc;
        this.timeStamp = timeStamp;

        Uri.Builder builder = Uri.parse("/eap-cas-person/user/login").buildUpon();

        // Parameters appear in call order: loginMsg and loginFlag first, then the verify pair,
        // then countryCode, then the client fields.
        appendLoginMsg(builder, config, ticket);
        appendVerifyInfo(builder, ticket);
        // this login type is sent together with a country code
        if (ticket.loginType == 256) {
            builder.appendQueryParameter("countryCode", ticket.countryCode);
        }

        Uri uri = builder.appendQueryParameter("appKey", config.getAppKey())
                .appendQueryParameter("isRememberMe", ticket.rememberMe ? "true" : "false")
                .appendQueryParameter("clientIp", ClientInfoHelper.getDeviceIp())
                .appendQueryParameter("resolution", ClientInfoHelper.getResolution(config.getContext()))
                .appendQueryParameter("deviceId", ClientInfoHelper.getBaiduDeviceId(config.getContext()))
                .appendQueryParameter("deviceIdType", ClientInfoHelper.getDeviceType())
                .appendQueryParameter("clientVersion", ClientInfoHelper.getClientVersion())
                .appendQueryParameter("clientOs", ClientInfoHelper.getClientOs())
                .appendQueryParameter("info", "")
                .build();
        this.uri = uri;
    }

    private void appendVerifyInfo(Uri.Builder builder, Ticket ticket) {
        // verifyCode and vcodeKey are sent only as a pair; with no verify code neither appears.
        if (ticket.hasVerifyCode()) {
            builder
                    .appendQueryParameter("verifyCode", ticket.verifyCode)
                    .appendQueryParameter("vcodeKey", ticket.vcodeKey);
        }
    }

    private void appendLoginMsg(Uri.Builder builder, EapConfig config, Ticket ticket) {
        String username = ticket.username;
        boolean isFirstTime = ticket.firstTime;
        // Uri.EMPTY only collects the pairs; only the encoded query is read from it later.
        Uri.Builder msgBuilder = Uri.EMPTY.buildUpon();
        msgBuilder
                .appendQueryParameter("username", username)
                .appendQueryParameter("timestamp", Long.toString(timeStamp))
                .appendQueryParameter("deviceIdType", ClientInfoHelper.getDeviceType())
                .appendQueryParameter("deviceId", ClientInfoHelper.getBaiduDeviceId(config.getContext()))
                .appendQueryParameter("resolution", ClientInfoHelper.getResolution(config.getContext()))
                .appendQueryParameter("salt", makeSalt());

        // A first login puts the password in the message, while later logins send the stored
        // secretMsg and client details instead. The password is URL-encoded here and encoded again
        // by appendQueryParameter, so a space becomes "+" and then "%2B" inside the encrypted
        // text.
        if (isFirstTime) {
            msgBuilder.appendQueryParameter("password", URLEncoder.encode(ticket.password));
        } else {
            msgBuilder
                    .appendQueryParameter("sMsg", ticket.secretMsg)
                    .appendQueryParameter("clientVersion", ClientInfoHelper.getClientVersion())
                    .appendQueryParameter("clientOs", ClientInfoHelper.getClientOs())
                    .appendQueryParameter("info", "");
        }
        // This yields the pairs in append order, for example
        // "username=a&timestamp=1700000000000&...&salt=-42&sMsg=...".
        String msg = msgBuilder.build().getEncodedQuery();
        builder.appendQueryParameter("loginMsg", enc.encrypt(msg));
        // loginFlag mirrors the branch taken above: "true" for the password form, "false" for the
        // sMsg form.
        builder.appendQueryParameter("loginFlag", Boolean.toString(isFirstTime));
    }

    private String makeSalt() {
        // The salt is a fresh signed 64-bit value written in decimal, anywhere from Long.MIN_VALUE
        // to Long.MAX_VALUE.
        return Long.toString(random.nextLong());
    }

    @Override
    public Uri uri() {
        return this.uri;
    }

    @Override
    public Class<Response> responseClass() {
        return LoginRequest.Response.class;
    }

    public static class Response extends com.baidu.eap.lib.network.Response {

        public long uid;
        public String eapToken;
        public String loginToken;
        public String tid;
        public String taccount;
        public String sMsg;
        public String account;
        public String captchaKey;
        /**
         * Set from the top level of the reply, not from data, and true whenever the key exists,
         * even if its value is empty.
         */
        boolean hasCaptchaKey = false;
        /**
         * Stays -1 only when the reply has no data object; with data but no serverTime key,
         * optLong gives 0.
         */
        long serverTime = -1;

        public Response(JSONObject obj) throws Exception {
            super(obj);
            JSONObject data = obj.optJSONObject("data");
            hasCaptchaKey = obj.has("captchaKey");
            captchaKey = obj.optString("captchaKey");
            if (data != null) {
                uid = data.optLong("uid");
                eapToken = data.optString("eapToken");
                loginToken = data.optString("loginToken");
                tid = data.optString("tid");
                taccount = data.optString("taccount");
                sMsg = data.optString("sMsg");
                account = data.optString("account");
                serverTime = data.optLong("serverTime");
            }

        }

        /**
         * True whenever the login reply carried a captchaKey field at all.
         */
        public boolean needCaptchaNextTime() {
            return hasCaptchaKey;
        }

        public long getServerTime() {
            return serverTime;
        }

    }
}

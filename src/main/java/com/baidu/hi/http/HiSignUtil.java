/*
 * Builds the signature and device headers attached to HTTP requests. getHiSign joins the URL,
 * device id, auth token and server time, encrypts them through DataEncryptor and Base64-encodes
 * the result. getHiPam packs device details as JSON, optionally encrypted, then Base64-encoded.
 * buildHeaders combines both, adding hipam and hiencoding only for URLs with the configured
 * prefix. Both values need a current user and fall back to an empty string without one or on any
 * exception.
 */
package com.baidu.hi.http;

import android.text.TextUtils;
import android.util.Base64;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UuidUtil;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 统一加密类。
 * 
 */

public class HiSignUtil {

    /**
     * 生成url的签名。
     *
     * @param url 需要签名的url。
     * @return 返回签名，失败时返回空字符串。
     */
    public static String getHiSign(String url) {
        if (TextUtils.isEmpty(url)) {
            url = "";
        }

        String hiSign = "";
        if (AccountUtil.getInstance().getNowUser() != null) {
            String deviceId = PreferenceUtil.getDeviceId();
            String baiduAuth = AccountUtil.getInstance().getAuthToken();

            try {
                // Server time is divided by 1000 before signing, so 5000 becomes 5.
                long time = ServerTimeLogic.getInstance().getServerTime() / 1000;
                // Fields are joined with '#' and end with the fixed v2 marker; for example URL a,
                // device d, token t and time 5 give a#d#t#5#v2.
                String signString = url
                        + "#" + deviceId
                        + "#" + baiduAuth
                        + "#" + time
                        + "#v2";

                byte[] encrypted = DataEncryptor.encryptString(signString);
                String signed = Base64.encodeToString(encrypted, Base64.NO_WRAP);
                // If encryption yields an empty array, the Base64 text is empty and the header is
                // just the android# prefix.
                hiSign = "android#" + signed;
            } catch (Exception e) {
                LogUtil.e("HttpUrlEncrypt", "getHiSign fail url: " + url);
                LogUtil.e("HttpUrlEncrypt", "", e);
            }
        } else {
            LogUtil.e("HttpUrlEncrypt", "getHiSign null user");
        }
        return hiSign;
    }

    private static String getHiPam(boolean encrypt) {
        String hipam = "";
        if (AccountUtil.getInstance().getNowUser() != null) {
            String deviceId = PreferenceUtil.getDeviceId();
            String info = UuidUtil.getDeviceName();

            try {
                JSONObject json = new JSONObject();
                json.put("device_id", deviceId);
                json.put("device_info", info);
                json.put("client_ability", "1");

                String jsonString = json.toString();

                // Both branches encode the same JSON as UTF-8; only this branch passes it through
                // DataEncryptor before Base64, and buildHeaders sets hiencoding to 1 or 0 to
                // match.
                if (encrypt) {
                    byte[] bytes = jsonString.getBytes(Charset.forName("utf-8"));
                    byte[] encrypted = DataEncryptor.encryptBytes(bytes);
                    hipam = Base64.encodeToString(encrypted, Base64.NO_WRAP);
                } else {
                    byte[] bytes = jsonString.getBytes(Charset.forName("utf-8"));
                    hipam = Base64.encodeToString(bytes, Base64.NO_WRAP);
                }
            } catch (Exception e) {
                LogUtil.e("HttpUrlEncrypt", "getHipam", e);
            }
        }
        return hipam;
    }

    /**
     * 组合请求的Header。
     *
     * 包括hisign, hipam, hiencoding.
     * @param url url
     * @param enableEncryption 是否使用数据加密.
     * @return 返回组合后的map数据.
     */
    public static Map<String, String> buildHeaders(String url, boolean enableEncryption) {
        Map<String, String> headerMap = new HashMap<>();

        // A null or non-prefixed URL gets only hisign, so the map holds either one or three
        // entries.
        if (!TextUtils.isEmpty(url) && url.startsWith(Constant.HI_URL_PREFIX)) {
            headerMap.put("hipam", getHiPam(enableEncryption));

            if (enableEncryption) {
                headerMap.put("hiencoding", "1");
            } else {
                headerMap.put("hiencoding", "0");
            }
        }
        headerMap.put("hisign", getHiSign(url));
        return headerMap;
    }
}

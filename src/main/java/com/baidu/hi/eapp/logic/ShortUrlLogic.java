/*
 * Converts long URLs to short links and short links back to long URLs through signed JSON POSTs to
 * a short-link server, reporting results through callbacks. Shortening first tries an in-memory
 * cache keyed by the long URL's hash, and on success the server's answer is stored there.
 * Expanding calls resolveLong repeatedly while the answer is still a different short link, up to a
 * fixed count. On failure, each path returns the caller's original URL with a failure flag or
 * Result.
 */
package com.baidu.hi.eapp.logic;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.baidu.hi.R;
import com.baidu.hi.common.Constant;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>desc: 短链转换逻辑类。</p>
 */
public class ShortUrlLogic {
    private static final String URL = Constant.SHORT_URL_SERVER;
    private static final String shortUrlApi = URL + "convertShort";
    private static final String longUrlApi = URL + "lookupLong";

    /**
     * Keyed by longUrl.hashCode(). Since different URLs can share a hash, a hit is accepted only
     * if longUrlCache holds the same long URL under that key.
     */
    static final SparseArray<String> shortUrlCache = new SparseArray<>();

    /**
     * The long URL that each shortUrlCache entry was stored for, under the same key.
     */
    private static final SparseArray<String> longUrlCache = new SparseArray<>();

    /**
     * 获取短链接回调
     */
    public interface ShortUrlCallback {
        /**
         * @param success 转换短链是否成功
         * @param url 成功：短链 失败：长链，保持原样
         */
        void onShortUrl(boolean success, String url);
    }

    /**
     * Checks run in order: input that is already short succeeds at once, then a cache hit, then a
     * missing network, which fails with the original URL. Only after all three is a request sent.
     */
    public static void shortenUrl(@NonNull final String longUrl, final ShortUrlCallback callback) {
        if (StringUtil.isShortLink(longUrl)) {
            callback.onShortUrl(true, longUrl);
            return;
        }

        boolean hasCache = getCachedShortUrl(longUrl, callback);
        if (hasCache) {
            return;
        }

        if (!NetworkUtil.isNetworkStateConnected()) {
            LogUtil.w("ShortUrlLogic", "no network");
            callback.onShortUrl(false, longUrl);
            return;
        }

        final long timestamp = System.currentTimeMillis();

        JSONObject postClass = new JSONObject();
        try {
            // The URL is encoded before signing, and the signature covers the encoded URL, the "0"
            // sent as t, the timestamp, and a fixed secret, so the server can recompute it from
            // the same fields.
            final String encoded = URLEncoder.encode(longUrl, "UTF-8");
            postClass.put("longUrl", encoded);
            postClass.put("timestamp", String.valueOf(timestamp));
            postClass.put("t", "0");
            String sig = StringUtil.md5Hex(encoded + "0" + timestamp + "YOUR_SIGN_SECRET");
            postClass.put("sig", sig);
        } catch (Exception e) {
            LogUtil.e("ShortUrlLogic", "toShort params", e);
            callback.onShortUrl(false, longUrl);
        }

        HttpClientManager.getInstance().postJsonObject(shortUrlApi, postClass, null, new HttpCallback() {
            @Override
            public void receive(String response) {
                if (response != null && response.length() > 0) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // A missing code reads as 0 and falls to the default branch, which ends in
                        // a failure callback.
                        int code = json.optInt("code", 0);
                        switch (code) {
                            case 200:
                                // 转换成功
                                try {
                                    JSONObject short_url = json.getJSONObject("data");
                                    String shortUrl = URLDecoder.decode(short_url.getString("shortUrl"), "UTF-8");
                                    // The callback runs before the cache write, so a new
                                    // shortenUrl for the same URL made inside the callback still
                                    // misses the cache.
                                    callback.onShortUrl(true, shortUrl);
                                    shortUrlCache.put(longUrl.hashCode(), shortUrl);
                                    longUrlCache.put(longUrl.hashCode(), longUrl);
                                    // The return skips the failure callback at the end of receive;
                                    // the break paths fall through to it.
                                    return;
                                } catch (Exception e) {
                                    LogUtil.e("ShortUrlLogic", "return short url decode error:" + response, e);
                                    break;
                                }
                            case 407:
                                LogUtil.w("ShortUrlLogic", "This version unsupported SHORT URL service:" + response);
                                break;
                            default:
                                LogUtil.w("ShortUrlLogic", "Not as expected:" + response);
                        }
                    } catch (JSONException e) {
                        LogUtil.e("ShortUrlLogic", "toShort receive", e);
                    }
                }

                // Reached by every non-success path, including an empty response, a JSON error,
                // and code 407, so the caller always gets the original long URL back.
                callback.onShortUrl(false, longUrl);
            }

            @Override
            public void fail(int httpCode, String errorMsg) {
                LogUtil.e("ShortUrlLogic", "error code:" + httpCode + ", url:" + errorMsg);

                callback.onShortUrl(false, longUrl);
            }
        });
    }


    /**
     * 短链展开的状态
     */
    public enum Result {
        /**
         * SUCCESS has no message resource and uses 0. The others carry a string resource for the
         * error shown to the user.
         */
        SUCCESS(200, 0),
        NET_ERROR(400, R.string.chat_net_fail),
        FAILED_SYSTEM(500, R.string.short_error_system),
        FAILED_QR(408, R.string.short_error_qr),
        FAILED_PERMISSION(409, R.string.short_error_permission);

        private final int code;
        private final int messageResId;

        Result(int code, int messageResId) {
            this.code = code;
            this.messageResId = messageResId;
        }

        public int getCode() {
            return code;
        }

        public int getMessage() {
            return messageResId;
        }

        /**
         * Unknown codes, including the 0 used for a missing code, map to FAILED_SYSTEM, as does
         * 500. For example, 407 gives FAILED_SYSTEM.
         */
        static Result codeOf(final int code) {
            Result res;
            switch (code) {
                case 200:
                    res = SUCCESS;
                    break;
                case 400:
                    res = NET_ERROR;
                    break;
                case 409:
                    res = FAILED_PERMISSION;
                    break;
                case 408:
                    res = FAILED_QR;
                    break;
                default:
                    res = FAILED_SYSTEM;
                    break;
            }
            return res;
        }
    }

    /**
     * 反查长链接回调
     */
    public interface LongUrlCallback {
        /**
         * 转换结果，相对于服务端返回的错误码
         * @param result 返回码
         * @param url 原始长链或者展开后的新链接
         */
        void onLongUrl(Result result, String url);
    }

    /**
     * 展开长链（最多取3次短链，长链结果）
     */
    public static void expandUrl(@NonNull final String shortUrl, LongUrlCallback callback) {
        // The counter is held in a one-element array so the anonymous callback can increment it.
        int count = 0;
        final ShortUrlLogic.LongUrlCallback finalCallback = callback;
        final Integer[] i = {count};
        resolveLong(shortUrl, new LongUrlCallback() {
            @Override
            public void onLongUrl(Result result, String url) {
                // Another lookup follows when the result is still a short link that differs from
                // the starting one. Tracing i from 0 to 3 allows up to four resolveLong calls
                // before the last answer is delivered as is. A failure on a later hop returns that
                // hop's short link, which also passes this test, so it is looked up again until
                // the counter runs out.
                if (StringUtil.isShortLink(url) && !shortUrl.equalsIgnoreCase(url)) {
                    if (i[0] >= 3) {
                        finalCallback.onLongUrl(result, url);
                    } else {
                        ++i[0];
                        // Reuses this callback, so every hop shares the same counter and
                        // finalCallback.
                        resolveLong(url, this);
                    }
                } else {
                    finalCallback.onLongUrl(result, url);
                }
            }
        });
    }

    /**
     * 查询短链对应的长链
     */
    static void resolveLong(@NonNull final String shortUrl, final LongUrlCallback callback) {
        // Input that is not a short link is returned unchanged as SUCCESS, which also ends the
        // loop in expandUrl.
        if (!StringUtil.isShortLink(shortUrl)) {
            callback.onLongUrl(Result.SUCCESS, shortUrl);
            return;
        }
        boolean networkConnected = NetworkUtil.checkConnectedWithToast();
        if (!networkConnected) {
            callback.onLongUrl(Result.NET_ERROR, shortUrl);
            return;
        }
        // Only the code extracted from the link is sent and signed, not the full URL.
        final String link = StringUtil.extractShortLinkCode(shortUrl);
        // 时间戳获取
        final long timestamp = System.currentTimeMillis();

        // 参数组装
        JSONObject postClass = new JSONObject();
        try {
            postClass.put("p", link);
            postClass.put("timestamp", String.valueOf(timestamp));
            // Unlike shortenUrl, no t field is sent and none is included in the signature: it
            // covers only the code, the timestamp and the secret.
            String sig = StringUtil.md5Hex(link + timestamp + "YOUR_SIGN_SECRET");
            postClass.put("sig", sig);
        } catch (Exception e) {
            LogUtil.e("ShortUrlLogic", "toLong params", e);

            callback.onLongUrl(Result.FAILED_SYSTEM, shortUrl);
            return;
        }

        HttpClientManager.getInstance().postJsonObject(longUrlApi, postClass, null, new HttpCallback() {
            @Override
            public void receive(String response) {
                // FAILED_SYSTEM is the default, so an empty response or a JSON parse error reports
                // a system failure.
                Result result = Result.FAILED_SYSTEM;
                if (response != null && response.length() > 0) {
                    try {
                        JSONObject json = new JSONObject(response);
                        result = Result.codeOf(json.optInt("code", 0));
                        switch (result) {
                            case SUCCESS:
                                try {
                                    JSONObject data = json.getJSONObject("data");
                                    String longUrl = URLDecoder.decode(data.getString("longUrl"), "UTF-8");

                                    callback.onLongUrl(Result.SUCCESS, longUrl);
                                    return;
                                } catch (Exception e) {
                                    LogUtil.w("ShortUrlLogic", "UnsupportedEncodingException:" + response);
                                    // A SUCCESS response whose data cannot be read or decoded is
                                    // downgraded to FAILED_SYSTEM before falling through.
                                    result = Result.FAILED_SYSTEM;
                                    break;
                                }
                            default:
                                LogUtil.w("ShortUrlLogic", "Not as expected:" + response);
                        }
                    } catch (JSONException e) {
                        LogUtil.e("ShortUrlLogic", "toLong receive", e);
                    }
                }

                // Every non-success outcome returns the short URL that was queried, with the
                // mapped Result, for example FAILED_PERMISSION for 409.
                callback.onLongUrl(result, shortUrl);
            }

            @Override
            public void fail(int httpCode, String errorMsg) {
                LogUtil.e("ShortUrlLogic", "error code:" + httpCode + ", url:" + errorMsg);

                callback.onLongUrl(Result.FAILED_SYSTEM, shortUrl);
            }
        });
    }

    /**
     * Calls the callback synchronously on a hit and returns true, so shortenUrl must stop and not
     * send a request.
     */
    private static boolean getCachedShortUrl(String longUrl, ShortUrlCallback callback) {
        String url = shortUrlCache.get(longUrl.hashCode(), null);
        boolean exist = false;
        if (url != null && url.length() > 0 && longUrl.equals(longUrlCache.get(longUrl.hashCode()))) {
            callback.onShortUrl(true, url);
            exist = true;
        }

        return exist;
    }
}

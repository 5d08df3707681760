/*
 * Sends search requests through HttpClientManager and turns each response into calls on a
 * SearchCallback. searchByUrl sends the parameters as a GET with the search headers,
 * searchByUrlWithBody posts a JSON body with the same headers, and search is searchByUrl with the
 * default search URL. Both paths handle the response the same way. Empty text or a null parse
 * gives code 444, a code of 0 with a data block calls onDataEntity and then onSuccess, and known
 * server codes become onFailure with a matching message. Callers that read results in onSuccess
 * therefore also need that data block to be present.
 */
package com.baidu.hi.search.highlight;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.baidu.hi.R;
import com.baidu.hi.common.Constant;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.search.entity.json.SearchResultJsonEntity;
import com.baidu.hi.utils.LogUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 *  * <p>
 *     搜索http
 * </p>
 *
 */
public class SearchHttpClient {

    /**
     * Lazily built with double-checked locking; volatile makes the fully built instance visible to
     * other threads.
     */
    private static volatile SearchHttpClient instance;

    public static SearchHttpClient getInstance() {
        if (null == instance) {
            synchronized (SearchHttpClient.class) {
                if (null == instance) {
                    instance = new SearchHttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * 搜索
     */
    public void search(final Map<String, String> params, final SearchCallback callback) {
        // Uses Constant.SEARCH_URL; the corpuser and group searches come through here.
        searchByUrl(Constant.SEARCH_URL, params, callback);
    }

    /**
     * url请求搜索
     */
    public void searchByUrl(final String url,
                            final Map<String, String> params,
                            final SearchCallback callback) {
        // Each response path below ends in at most one onFailure, or in onDataEntity followed by
        // onSuccess.
        HttpCallback httpCallback = new HttpCallback() {

            @Override
            public void receive(String responseString) {
                // Empty or null text counts as no result, code 444.
                if (TextUtils.isEmpty(responseString)) {
                    if (null != callback) {
                        callback.onFailure(444,
                                R.string.search_no_result_fail);
                    }
                    return;
                }

                LogUtil.d("HttpSearch", "search response: " + responseString);
                try {
                    // A fastjson parse error here, or one thrown inside a callback such as a
                    // caller's own parse in onSuccess, is caught below and reported as 180100 with
                    // the unknown-error message.
                    SearchResultJsonEntity entity = JSON.parseObject(responseString,
                            SearchResultJsonEntity.class);
                    if (null != callback) {
                        if (null == entity) {
                            callback.onFailure(444, R.string.search_no_result_fail);
                            return;
                        }
                        switch (entity.getCode()) {
                            // Code 0 is a success only when a data block is present. onDataEntity
                            // runs before onSuccess, which gets the raw data string, and a missing
                            // block becomes 444.
                            case 0:
                                if (null != entity.getDataEntity()) {
                                    callback.onDataEntity(entity.getQuery(),
                                            entity.getDataEntity());
                                    callback.onSuccess(entity.getQuery(), entity.getData());
                                } else {
                                    callback.onFailure(444,
                                            R.string.search_no_result_fail);
                                }
                                break;
                            // Each listed server code is passed through as the failure code with
                            // its own message; for example, 18011 gives the auth-failure text.
                            case 18050:
                                callback.onFailure(18050,
                                        R.string.search_server_fail);
                                break;
                            case 18001:
                                callback.onFailure(18001,
                                        R.string.search_power_fail);
                                break;
                            case 18000:
                                callback.onFailure(18000,
                                        R.string.search_bduss_fail);
                                break;
                            case 18011:
                                callback.onFailure(18011,
                                        R.string.search_auth_fail);
                                break;
                            case 18010:
                                callback.onFailure(18010,
                                        R.string.search_corp_fail);
                                break;
                            case 18002:
                                callback.onFailure(18002,
                                        R.string.search_param_fail);
                                break;
                            case 180100:
                                callback.onFailure(180100,
                                        R.string.search_unkown_fail);
                                break;
                            // An unlisted code calls nothing on the callback, so the caller hears
                            // nothing for that request.
                            default:
                                break;
                        }
                    }
                } catch (JSONException e) {
                    callback.onFailure(180100,
                            R.string.search_unkown_fail);
                }

            }

            @Override
            public void fail(int code, String url) {
                // Transport failures keep the HTTP layer's code and use the network-failure
                // message.
                LogUtil.e("HttpSearch", "code: " + code + " url: " + url);
                if (null != callback) {
                    callback.onFailure(code, R.string.search_net_fail);
                }
            }
        };
        // Sends params as a GET with a fresh copy of the search headers.
        HttpClientManager.getInstance().getAsync(url, params,
                SearchParams.getHeaders(), httpCallback);
    }

    /**
     * url请求搜索
     */
    public void searchByUrlWithBody(final String url,
                            final JSONObject params,
                            final SearchCallback callback) {
        HttpCallback httpCallback = new HttpCallback() {

            @Override
            public void receive(String responseString) {
                // Handles the response exactly as searchByUrl does, except that parse errors are
                // also logged.
                if (TextUtils.isEmpty(responseString)) {
                    if (null != callback) {
                        callback.onFailure(444,
                                R.string.search_no_result_fail);
                    }
                    return;
                }

                LogUtil.d("HttpSearch", "search response: " + responseString);
                try {
                    SearchResultJsonEntity entity = JSON.parseObject(responseString,
                            SearchResultJsonEntity.class);
                    if (null != callback) {
                        if (null == entity) {
                            callback.onFailure(444, R.string.search_no_result_fail);
                            return;
                        }
                        switch (entity.getCode()) {
                            case 0:
                                if (null != entity.getDataEntity()) {
                                    callback.onDataEntity(entity.getQuery(),
                                            entity.getDataEntity());
                                    callback.onSuccess(entity.getQuery(), entity.getData());
                                } else {
                                    callback.onFailure(444,
                                            R.string.search_no_result_fail);
                                }
                                break;
                            case 18050:
                                callback.onFailure(18050,
                                        R.string.search_server_fail);
                                break;
                            case 18001:
                                callback.onFailure(18001,
                                        R.string.search_power_fail);
                                break;
                            case 18000:
                                callback.onFailure(18000,
                                        R.string.search_bduss_fail);
                                break;
                            case 18011:
                                callback.onFailure(18011,
                                        R.string.search_auth_fail);
                                break;
                            case 18010:
                                callback.onFailure(18010,
                                        R.string.search_corp_fail);
                                break;
                            case 18002:
                                callback.onFailure(18002,
                                        R.string.search_param_fail);
                                break;
                            case 180100:
                                callback.onFailure(180100,
                                        R.string.search_unkown_fail);
                                break;
                            default:
                                break;
                        }
                    }
                } catch (JSONException e) {
                    LogUtil.e("HttpSearch", "", e);
                    callback.onFailure(180100,
                            R.string.search_unkown_fail);
                }

            }

            @Override
            public void fail(int code, String url) {
                LogUtil.e("HttpSearch", "code: " + code + " url: " + url);
                if (null != callback) {
                    callback.onFailure(code, R.string.search_net_fail);
                }
            }
        };
        // Posts the org.json body with the same headers that the GET path uses.
        HttpClientManager.getInstance().postJsonObject(url, params,
                SearchParams.getHeaders(), httpCallback);
    }
}

/*
 * Holds the host whitelist fetched from the server and answers whether a URL should go through the
 * enterprise proxy. requestWhiteList fetches the list asynchronously in the official corp
 * environment, replaces it on a 200 response, empties it on failure and retries through failCount.
 * isInWhiteList matches a URL's host and port against each entry; ProxyManager calls it, and it in
 * turn reads ProxyManager's usable flag.
 */
package com.baidu.hi.proxy.manager;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.proxy.entity.WhiteListResponse;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 白名单管理
 *
 */
public class WhiteListManager {
    private static volatile WhiteListManager instance;
    /**
     * Never null: it starts empty and setWhiteList swaps a null argument for an empty list.
     */
    private List<String> whiteList = new ArrayList<String>();
    /**
     * Counts attempts in the current request chain; reset to 0 after a parsed response or when
     * retries run out.
     */
    int failCount;

    private WhiteListManager() {
    }

    public static WhiteListManager getInstance() {
        if (instance == null) {
            synchronized (WhiteListManager.class) {
                if (instance == null) {
                    WhiteListManager temp = new WhiteListManager();
                    instance = temp;
                }
            }
        }
        return instance;
    }

    /**
     * 向服务器请求白名单
     */
    public void requestWhiteList() {
        // 仅在正式企业环境下请求
        if (CorpLogic.getInstance().isOfficialCorp()) {
            // Incremented before each request, so a chain of failures makes at most four requests:
            // counts 1 to 4, and the retry is skipped once the count reaches 4.
            failCount ++;
            HttpClientManager.getInstance().getAsync(Constant.WHITE_LIST_URL
                    , null, null, new HttpCallback() {
                        @Override
                        public void receive(String jsonString) {
                            try {
                                WhiteListResponse response = JSON.parseObject(jsonString, WhiteListResponse.class);
                                if (null != response) {
                                    if (response.getCode() == 200) {
                                        // A 200 replaces the list; any other code keeps the
                                        // current list yet still ends the retry chain below.
                                        WhiteListManager.getInstance().setWhiteList(response.getData().getWhitelist());
                                    }
                                }
                                failCount = 0;
                            } catch (Exception e) {
                                // Parse errors, including a null data section, are handled like a
                                // network failure with code -1.
                                fail(-1, null);
                            }
                        }

                        @Override
                        public void fail(int responseCode, String errorString) {
                            LogUtil.e("WhiteListManager", "---requestWhiteList--failure--" + responseCode);
                            // A failure empties the list, so isInWhiteList answers false until a
                            // later fetch succeeds.
                            WhiteListManager.getInstance().setWhiteList(null);
                            // 如果失败重试3次
                            if (failCount <= 3) {
                                requestWhiteList();
                            } else {
                                failCount = 0;
                            }
                        }
            });
        }
    }

    public void setWhiteList(List<String> whiteList) {
        // Stores the given list itself, not a copy.
        this.whiteList = whiteList == null ? new ArrayList<String>() : whiteList;
    }

    public List<String> getWhiteList() {
        return whiteList;
    }

    /**
     * 判断在白名单里
     * @param requestUrl : 地址
     * @return : true or false
     */
    public boolean isInWhiteList(String requestUrl) {
        // 条件1 : 已二次认证
        // 条件2 : 代理可用
        // 条件3 : 白名单不为空
        boolean isInWhiteList = false;
        if (AccountUtil.getInstance().getNowUser() != null && AccountUtil.getInstance().getNowUser().isCorpAuthed()
                    && ProxyManager.getInstance().isUsable() && whiteList != null && requestUrl != null) {
            Uri url = Uri.parse(requestUrl);
            String reqHost = url.getHost();
            // 请求的端口，未指定时按协议取80或443
            int selfRequestPort = url.getPort() != -1 ? url.getPort() : (requestUrl.startsWith("http://") ? 80 : 443);
            // 匹配 host 是否等于白名单中的host或为其子域名
            // 匹配端口号：白名单中指定了端口时需相同，未指定时只匹配80和443
            for (String white : whiteList) {
                white = "https://" + white;
                Uri whiteUri = Uri.parse(white);
                String whiteHost = whiteUri.getHost();
                int whitePort = whiteUri.getPort();
                // A URL or entry without a parseable host never matches.
                if (!TextUtils.isEmpty(reqHost) && !TextUtils.isEmpty(whiteHost)) {
                    if (matchesHost(reqHost, whiteHost)) {
                        if (whitePort != -1 && selfRequestPort == whitePort) {
                            isInWhiteList = true;
                            break;
                            // 没有指定端口时，只放行80和443端口
                        } else if (whitePort == -1 && (selfRequestPort == 80 || selfRequestPort == 443)) {
                            isInWhiteList = true;
                            break;
                        }
                    }
                }
            }
        }
        return isInWhiteList;
    }

    private static boolean matchesHost(String reqHost, String whiteHost) {
        if (reqHost.equals(whiteHost)) {
            return true;
        }
        // The leading dot keeps "notexample.com" from matching "example.com". An entry written as
        // ".example.com" matches only subdomains, since the exact check above compares the bare
        // host against the dotted form.
        String suffix = whiteHost.startsWith(".") ? whiteHost : "." + whiteHost;
        return reqHost.endsWith(suffix);
    }

}

/*
 * Decides whether a web link may be shared to social platforms, and builds WeChat share objects.
 * For an account whose corp id is 1, a link is allowed only if its host matches a whitelist. That
 * whitelist is read once from a user preference holding a JSON array, or taken from a built-in
 * list when the preference is empty. Any other account, and the case of no logged-in user, is
 * always allowed.
 */
package com.baidu.hi.share;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSONArray;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.utils.LogUtil;

public class SocialShareFactory {

    /**
     * Cached list shared by all calls. Once filled, it is not reloaded from preferences while it
     * stays non-empty.
     */
    public static String[] whiteList = null;

    private static final String[] defaultWhiteList = {
            "m.weibo.cn",
            "mbd.baidu.com",
            "mp.weixin.qq.com",
            "t.cn",
            "weibo.com",
            "baijiahao.baidu.com",
            "iqiyi.com",
            "baijia.baidu.com"
    };

    /**
     * 其他类型分享到社交平台的消息权限控制。
     *
     * @param url webUrl
     * @return result
     */
    public static boolean isWXShareEnabled(@NonNull final String url) {
        boolean result = true;
        UserAccount user = AccountUtil.getInstance().getNowUser();
        if (user != null) {
            long corpId = user.getCorpId();
            try {
                if (corpId != 1L) {
                    return result;
                }
                result = false;
                String host = Uri.parse(url).getHost();
                if (whiteList == null || whiteList.length == 0) {
                    String localConfig = PreferenceUtil.getUserStringNullable("KEY_SHARE_WHITE_LIST");
                    LogUtil.w("SocialShareFactory", "checkShareWXEnable, local config=" + localConfig);
                    // If parsing throws, the catch leaves result false and whiteList still null,
                    // so the next call reads the preference again.
                    JSONArray array = JSONArray.parseArray(localConfig);
                    if (array == null || array.isEmpty()) {
                        whiteList = defaultWhiteList;
                    } else {
                        whiteList = array.toArray(new String[array.size()]);
                    }
                }
                for (String whiteItem : whiteList) {
                    // The host must equal an entry or end with a dot followed by it. So
                    // "m.weibo.com" matches "weibo.com" but "notweibo.com" does not, and a URL
                    // without a host never matches.
                    if (host != null && (host.equals(whiteItem) || host.endsWith("." + whiteItem))) {
                        result = true;
                        break;
                    }
                }
                if (!result) {
                    LogUtil.d("SocialShareFactory", "checkShareWXEnable false:" + url);
                }
            } catch (Exception e) {
                LogUtil.e("SocialShareFactory", "shareWXEnable", e);
            }
        }
        return result;
    }

    public static ShareBuilder createWXShare(final int shareType, String appId) {
        return new WXShare(shareType, appId);
    }

}

/*
 * Builds sharing URLs for the in-app web container and starts HiAppActivity_ with them.
 * openHiAppShare uses buildShareUrl, which signs fid, gid, sender and a timestamp with HMAC-SHA256
 * keyed by the timestamp plus the current user's imid, then appends the parameters to the base URL
 * from SharePermissionLogic. shareWebPage builds its URL the same way from a second base URL. Both
 * rely on buildQueryString. buildChooseList turns selected conversation targets into id, name and
 * type maps.
 */
package com.baidu.hi.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseArray;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.logic.ConversationLogic;
import com.baidu.hi.logic.SharePermissionLogic;
import com.baidu.hi.security.CryptoUtil;
import com.baidu.hi.utils.report.ShareReport;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ShareToOtherPlatformUtil {

    public static void openHiAppShare(Context context, String fid, String gid, String sender) {
        // 调用web
        Intent intent = new Intent(context, HiAppActivity_.class);
        // The current time is both the t parameter and part of the HMAC key, so the signature is
        // tied to this call's timestamp.
        intent.putExtra("hi_app_url", buildShareUrl(fid, gid, System.currentTimeMillis() + "", sender));
        intent.putExtra("type", 0);
        context.startActivity(intent);
    }

    /**
     * 分享web页面
     * @param context 当前上下文
     * @param title 页面标题
     * @param imgUrl 图片地址
     * @param url 协议中的url地址
     */
    public static void shareWebPage(Context context, String title, String imgUrl, String url) {
        // The share is logged before the base URL is checked, so a null ccurl still logs it but
        // opens nothing and sends no BusinessReport.
        LogReporter.getInstance().reportLogDirect(new ShareReport(ShareReport.TYPE.WEB, url));
        Intent intent = new Intent(context, HiAppActivity_.class);
        Map<String, String> params = new HashMap<>();
        params.put("title", title);
        params.put("imgUrl", imgUrl);
        params.put("url", url);

        String ccurl = SharePermissionLogic.getInstance().getCcurl();
        if (ccurl == null) {
            return;
        }
        // The base URL's query is cut off below, so corpId is copied from it into the new
        // parameters first.
        String corpId = Uri.parse(ccurl).getQueryParameter("corpId");
        if (corpId != null) {
            params.put("corpId", corpId);
        }
        int qsIndex = ccurl.indexOf("?");
        // A check of > 0 keeps everything before the first '?': base X?a=1 becomes X, while a '?'
        // at position 0 is left in place.
        if (qsIndex > 0) {
            ccurl = ccurl.substring(0, qsIndex);
        }
        intent.putExtra("hi_app_url", ccurl + buildQueryString(params));
        intent.putExtra("type", 0);
        context.startActivity(intent);
        BusinessReport.reportShareTo(2, url);
    }

    public static String buildShareUrl(String fid, String gid, String t, String sender) {
        Map<String, String> params = new HashMap<>();
        String hmacKey = t + AccountUtil.getInstance().getNowUser().imid;
        String src = "";
        try {
            if (sender != null) {
                // The signed string has a fixed field order, whereas the query built from the
                // HashMap below has an unspecified order.
                src = String.format("fid=%s&gid=%s&sender=%s&t=%s", fid, gid, sender, t);
            } else {
                src = String.format("fid=%s&gid=%s&t=%s", fid, gid, t);
            }
            src = CryptoUtil.hmacSha256Hex(src, hmacKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        params.put("t", t);
        params.put("fid", fid);
        params.put("gid", gid);
        params.put("s", src);
        if (sender != null) {
            params.put("sender", sender);
        }

        String urlStr = SharePermissionLogic.getInstance().getSdurl();

        if (null != urlStr) {
            final int questionMarkIndex = urlStr.indexOf("?");
            if (questionMarkIndex > 0) {
                urlStr = urlStr.substring(0, questionMarkIndex);
            }
        }

        final String url = urlStr + buildQueryString(params);
        LogUtil.d("com.baidu.hi.utils.ShareToOtherPlatformUtil", "请求链接:" + url);
        return url;
    }

    public static String buildQueryString(Map<String, String> params) {
        StringBuilder sb = new StringBuilder("?");
        Iterator<String> keys = params.keySet().iterator();
        while (keys.hasNext()) {
            String name = keys.next();
            String value = params.get(name);
            if (value != null) {
                // The one-argument URLEncoder.encode uses the platform default charset and turns
                // spaces into '+'.
                name = URLEncoder.encode(name);
                sb.append(name).append("=");
                value = URLEncoder.encode(params.get(name));
                sb.append(value).append("&");
            }
        }
        // The builder always holds at least '?', and each pair ends with '&', so dropping the last
        // character removes the trailing '&'. With no non-null values, the lone '?' is removed and
        // the result is empty. Example: {t=5} gives ?t=5.
        if (sb.length() > 0) {
            sb = new StringBuilder(sb.substring(0, sb.length() - 1));
        }
        return sb.toString();
    }

    public static void finishActivities(Activity[] activitys) {
        // Finishes activities from the last array element to the first; an empty array does
        // nothing.
        for (int i = activitys.length - 1; i >= 0; i--) {
            activitys[i].finish();
        }
    }

    /**
     * 将选择的数据转换成map集合
     */
    public static List<Map<String, Object>> buildChooseList(final SparseArray<List<Long>> targets) {
        List<Map<String, Object>> chosenDataList = null;
        // A null map gives null, an empty map gives an empty list, and a key whose list is null is
        // skipped.
        if (null != targets) {
            chosenDataList = new ArrayList();
            for (int index = 0; index < targets.size(); index++) {
                if (targets.valueAt(index) != null) {
                    for (Long target : targets.valueAt(index)) {
                        String type;
                        final int conversationType = targets.keyAt(index);
                        // The type is resolved per target, so a key outside 1, 2, 6 and 7 makes
                        // the method return null at its first target, dropping items already
                        // built. An unknown key with an empty list has no effect.
                        switch (conversationType) {
                            case 1:
                                type = "person";
                                break;
                            case 2:
                                type = "group";
                                break;
                            case 6:
                                type = "topic";
                                break;
                            case 7:
                                type = "service";
                                break;
                            default:
                                return null;
                        }
                        final Map<String, Object> item = new HashMap<>();
                        item.put("chooseId", target);
                        item.put("chooseName", ConversationLogic.getInstance().getConversationName(targets.keyAt(index), target));
                        item.put("chooseType", type);
                        chosenDataList.add(item);
                    }
                }
            }
        }

        return chosenDataList;
    }
}

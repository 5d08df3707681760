/*
 * Static helpers for web apps: deriving base paths and file names from urls, renaming a file in
 * place, recording a per-app timestamp in global preferences, opening a url in the app's web
 * activity, and rewriting query parameters, which appendLangParam builds on to add the client
 * language. isTrustedUrl checks a url against a fixed prefix list.
 */
package com.baidu.hi.webapp.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;

import java.io.File;
import java.util.Locale;

public class WebAppUtils {
    /**
     * Resolved once at class load from the external storage root; tempDir below is built from it.
     */
    private final static String baseDir =
            Environment.getExternalStorageDirectory().getPath() + "/BaiduHi/WebApp/";

    public final static String tempDir = baseDir + "temp/";

    public final static long defaultTimeout = Constant.DEFAULT_TIMEOUT;

    public static String getAppSubUrl(String url, String add) {
        String subUrl = "";
        try {
            int index = url.lastIndexOf("/");
            if (index != -1) {
                subUrl = url.substring(0, index);
                if (!url.toLowerCase(Locale.US).startsWith("file:")) {
                    return subUrl;
                }
            }

            int addLen = !TextUtils.isEmpty(add) ? add.length() : 0;
            if (addLen != 0) {
                subUrl = subUrl.substring(addLen);
            }
        } catch (Exception e) {
            LogUtil.e("WebApp", "WebApp::getAppSubUrl has been exception."
                    + e.getMessage());
        }

        return subUrl;
    }

    /**
     * Each appKey gets its own preference key, and a later call overwrites the earlier time.
     */
    public static void setTimeStamp(String appKey) {
        long timeStamp = System.currentTimeMillis();
        PreferenceUtil.putGlobalLong("hi_app_timestamp" + appKey, timeStamp);
    }

    /**
     * a/b/c.png gives c.png, a url ending in a slash gives an empty string, and a url with no
     * slash gives its hashCode in decimal.
     */
    public static String getUrlFileName(String url) {
        int index = url.lastIndexOf("/");
        if (index != -1) {
            return url.substring(index + 1);
        } else {
            return String.valueOf(url.hashCode());
        }
    }

    /**
     * 更改文件名字
     *
     * @param sourceFile  原文件绝对路径
     * @param newFileName 新文件名
     * @return boolean
     */
    public static boolean renameFile(String sourceFile, String newFileName) {
        // False when the source is missing or is a directory, or when renameTo fails; the new file
        // stays in the same parent directory.
        boolean rst = false;
        File orig = new File(sourceFile);
        if (orig.exists() && orig.isFile()) {
            String parent = orig.getParent();
            File newFile = new File(parent + File.separator + newFileName);
            rst = orig.renameTo(newFile);
        }
        return rst;

    }

    public static void openAppUrl(Context ctx, String url) {
        if (ctx == null || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(ctx, HiAppActivity_.class);
        intent.putExtra("hi_app_url", url);
        intent.putExtra("hiAppKey", "-1");
        intent.putExtra("is_root", true);
        intent.putExtra("type", 0);
        ctx.startActivity(intent);

    }

    /**
     * 修改url中的参数
     */
    public static String replaceQueryParam(String strUrl, String qKey, String qValue) {
        if (strUrl == null) {
            return strUrl;
        }
        String originStrUrl = strUrl;
        // If the key is absent it is appended; otherwise the first key=value pair in the query is
        // swapped by String.replace on the whole original url, e.g. a=1&b=2 with key b and value 3
        // gives a=1&b=3.
        Uri uri = Uri.parse(strUrl);
        String qkey = uri.getQueryParameter(qKey);
        if (qkey == null) {
            strUrl = Uri.parse(strUrl).buildUpon().appendQueryParameter(qKey, qValue).build().toString();
        } else {
            String queryString = uri.getQuery();
            if (!TextUtils.isEmpty(queryString)) {
                String[] kvs = queryString.split("&");
                for (String kvStr : kvs) {
                    String keyKey = qKey + "=";
                    if (kvStr.startsWith(keyKey)) {
                        String origKvStr = kvStr;
                        kvStr = keyKey + qValue;
                        strUrl = originStrUrl.replace(origKvStr, kvStr);
                        break;
                    }
                }

            }
        }

        return strUrl;
    }


    /**
     * 添加使用语言属性
     */
    public static String appendLangParam(Context context, String strUrl) {
        // Any language other than en, e.g. fr, maps to zh-Hans.
        boolean isEnglish = "en".equals(context.getResources().getConfiguration().locale.getLanguage());
        String lang = isEnglish ? "en" : "zh-Hans";
        strUrl = replaceQueryParam(strUrl, "hi_client_lang", lang);
        return strUrl;
    }

    private final static String[] trustedHosts = {"https://zhifu.baidu.com"};

    public static boolean isTrustedUrl(String url) {
        boolean trusted = false;
        // For example, the prefix followed by /pay passes, while the prefix followed by .other.net
        // fails because a dot is not a boundary character; a null url throws.
        for (String host : trustedHosts) {
            // the prefix must end at the host boundary, not inside a longer host name
            if (url.indexOf(host) == 0
                    && (url.length() == host.length() || "/?#:".indexOf(url.charAt(host.length())) >= 0)) {
                trusted = true;
                break;
            }
        }

        return trusted;
    }
}

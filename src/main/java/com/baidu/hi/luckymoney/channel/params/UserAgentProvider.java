/*
 * Builds the user-agent string once per process and caches it in a static field. Later calls
 * return the cached string and never read their Context. A double-checked lock keeps concurrent
 * first callers from building it twice.
 */
package com.baidu.hi.luckymoney.channel.params;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.baidu.hi.utils.ApplicationInfoUtil;
import com.baidu.hi.utils.ImageLoader2;

class UserAgentProvider {
    private static String userAgent;

    /**
     * Get user-agent string.
     * @param context application context.
     * @return user-agent string.
     */
    static String getUserAgent(Context context) {
        if (userAgent == null) {
            synchronized (UserAgentProvider.class) {
                if (userAgent == null) {
                    // A null context or an empty version name falls back to a fixed default
                    // version.
                    String version = (context == null) ? null : ApplicationInfoUtil.getVersionName(context);
                    if (TextUtils.isEmpty(version)) {
                        version = "5.0.0.0";
                    }
                    final int position = version.lastIndexOf('.');
                    String simpleVersion = (position < 0) ? version : version.substring(0, position);
                    // Screen size, device model, SDK level and OS release are read only here, so
                    // later changes to them are not reflected in the cached string.
                    userAgent = "Baidu" +
                            " Hi-" +
                            "5.0.3.0" +
                            "-Android" +
                            "-hi_" +
                            ImageLoader2.getInstance().getScreenWidth() + "_" +
                            ImageLoader2.getInstance().getScreenHeight() + "_" +
                            Build.MODEL + "_" +
                            Build.VERSION.SDK_INT + "_" +
                            Build.VERSION.RELEASE + "_" +
                            simpleVersion + "_" +
                            version;
                }
            }
        }

        return userAgent;
    }
}

// Stand-in for com.baidu.apollon.utils.BussinessUtils, the maker's payment SDK: the user agent it sends, made from the app's package and version.
package com.baidu.apollon.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class BussinessUtils {
    public static String getUA(Context context) {
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        return context.getPackageName() + "_" + version + "_android_" + Build.VERSION.RELEASE;
    }
}

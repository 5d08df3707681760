/*
 * Builds a comma-separated version string from the installed package's version name, with its last
 * component replaced by 0.
 */
package com.baidu.hi.push.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.baidu.hi.utils.LogUtil;

/**
 * @Description ： APK工具类
 */
public class PackageUtil {

    /**
     * 获取当前程序的版本号，格式如“7,6,2,0”，最后一位固定为0
     * @param context 上下文
     * @return 当前程序的版本号
     */
    public static String getIMVersion(Context context) {

        // Returned unchanged when the package lookup fails or the version name contains no dot.
        String versionName = "7,6,2,0";
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            name = name.replace('.', ',');
            int index = name.lastIndexOf(',');
            if (index != -1) {
                // e.g. "5.2.8" becomes "5,2,8", then everything from the last comma is cut and
                // ",0" appended, giving "5,2,0".
                versionName = name.substring(0, index) + ",0";
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("PackageUtil", "getIMVersion PackageManager.NameNotFoundException",e);
        }
        return versionName;
    }
}

/*
 * Sets the app's launcher badge count in two independent ways. One is a BADGE_COUNT_UPDATE
 * broadcast naming the count, the package and, when one exists, the launch activity's class. The
 * other, for a notification about to be posted, uses reflection on its extraNotification field to
 * call setMessageCount. Negative counts become 0 in both, and errors from sending or reflection
 * are logged, not thrown.
 */
package com.baidu.hi.utils;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 桌面图标角标（未读数）。
 */
public class AppBadgeHelper {

    private static final String TAG = "HiBadge";
    static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    /**
     * Created eagerly and holds no state, so getInstance needs no locking.
     */
    private static final AppBadgeHelper INSTANCE = new AppBadgeHelper();

    private AppBadgeHelper() {
    }

    public static AppBadgeHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 以广播通知桌面更新角标；num 小于 0 时按 0 处理
     */
    public void setBadgeNum(Context context, int num) {
        if (context == null) {
            return;
        }
        // For example, -3 is sent as 0.
        int count = Math.max(0, num);
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        String launcher = getLauncherClassName(context);
        if (launcher != null) {
            intent.putExtra("badge_count_class_name", launcher);
        }
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            LogUtil.e(TAG, "setBadgeNum", e);
        }
    }

    /**
     * 把角标数写进将要发出的通知（通知栏角标方式）；系统不支持时不做任何事
     */
    public void setBadgeNum(int num, Notification notification) {
        if (notification == null) {
            return;
        }
        try {
            // getDeclaredField looks only at the notification's runtime class, so a missing field
            // throws and lands in the catch below, logged at debug level.
            Field field = notification.getClass().getDeclaredField("extraNotification");
            Object extra = field.get(notification);
            if (extra != null) {
                Method method = extra.getClass().getDeclaredMethod("setMessageCount", int.class);
                method.invoke(extra, Math.max(0, num));
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "notification badge not supported: " + e);
        }
    }

    static String getLauncherClassName(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(context.getPackageName());
        // No launch intent means the package has no launcher activity, so the broadcast goes out
        // without a class name.
        if (launch == null) {
            return null;
        }
        ComponentName component = launch.getComponent();
        return component == null ? null : component.getClassName();
    }
}

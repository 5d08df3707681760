// Stand-in for com.xiaomi.mipush.sdk.MiPushClient, a phone maker's push SDK. There is no push
// service here: registering is remembered and no token ever arrives.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public abstract class MiPushClient {
    private static String registeredAppId;
    private static int localNotificationType = -1;

    public static void registerPush(Context context, String appId, String appKey) {
        registeredAppId = appId;
    }

    public static void unregisterPush(Context context) {
        registeredAppId = null;
    }

    public static void setLocalNotificationType(Context context, int notifyType) {
        localNotificationType = notifyType;
    }

    public static void clearNotification(Context context) {
    }
}

/*
 * Operations each push manager implements: start and stop push for a context, and set or clear
 * notifications.
 */
package com.baidu.hi.net;

import android.content.Context;

interface  PushChannel {
    void init(Context context);

    void deinit(Context context, String deviceToken);

    void setNotificationType(Context context, int type);

    void clearNotifications(Context context);
}

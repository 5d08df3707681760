/*
 * On API 26 and above, the first setChannelId call creates the aps_channel notification channel
 * with low importance and private lock-screen visibility, then sets the given id on the builder;
 * below 26 neither step runs.
 */
package com.baidu.megapp.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationChannelUtils {
    private static boolean channelCreated = false;

    private static void initChannel(Context context) {
        if (!channelCreated && Build.VERSION.SDK_INT >= 26) {
            createChannel(context);
            channelCreated = true;
        }
    }

    public static void setChannelId(Context context, Notification.Builder builder, String channelId) {
        initChannel(context);
        if (Build.VERSION.SDK_INT >= 26) {
            // The id given here is used as is; it need not be aps_channel, the only channel this
            // class creates.
            builder.setChannelId(channelId);
        }
    }

    @TargetApi(26)
    private static void createChannel(Context context) {
        NotificationChannel channel = new NotificationChannel("aps_channel", "插件中心", NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager)context. getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }
}

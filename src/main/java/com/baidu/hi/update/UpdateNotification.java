/*
 * Shows and updates one download-progress notification for the update APK, always under the fixed
 * id 191905625, so each notify replaces the previous one and cancel removes it. The constructor
 * stores the NotificationManager in a static field and creates the download channel.
 * buildUpdateNotification must run before updateProgress or notifyDownloadError, which do nothing
 * while no notification has been built. Buttons and taps send package-restricted broadcasts for
 * stop, cancel and retry.
 */
package com.baidu.hi.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.MessageBox;

/**
 * 更新通知类
 *
 */
public class UpdateNotification {
    private static final String TAG = UpdateNotification.class.getSimpleName();
    private final String mChannelId;
    /**
     * Context is taken from the application once, when the instance is created.
     */
    private final Context mContext = HiApplication.context;
    /**
     * Static so the static cancelUpdateNotification can reach it, and shared by all instances.
     */
    private static NotificationManager mNotifManager;
    private Notification mNotification;
    /**
     * Last percent drawn; starts at 0.
     */
    private int progress;

    UpdateNotification() {
        // Each construction replaces the shared manager.
        mNotifManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mChannelId = mContext.getString(R.string.hi_download_channel_id);
        MessageBox.createNotificationChannel(mContext, mChannelId,
                R.string.hi_download_channel_name, R.string.hi_download_channel_desc);
    }

    void cancelAll() {
        // Cancels every notification this app has posted, not just the download one.
        mNotifManager.cancelAll();
    }

    /**
     * 创建更新Notification
     */
    void buildUpdateNotification() {
        LogUtil.d(TAG, "AppUpdate::buildUpdateNotification ");

        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(mContext, mChannelId)
                .setWhen(System.currentTimeMillis());
        MessageBox.applySmallIcon(notifBuilder);

        // 设置通知的内容
        RemoteViews contentView = new RemoteViews(this.mContext.getPackageName(), R.layout.app_download_notification);
        contentView.setTextViewText(R.id.download_progress_content,
                this.mContext.getString(R.string.connect_hint_connecting));
        contentView.setTextColor(R.id.download_progress_content,
                this.mContext.getResources().getColor(R.color.notification_download_info));
        // Maximum 100 matches the 0–100 percent that updateProgress receives.
        contentView.setProgressBar(R.id.download_progress, 100, 0, false);
        
        Intent stopIntent = new Intent("com.baidu.hi.notification.download.stop");
        stopIntent.setPackage(this.mContext.getPackageName());
        
        // Each broadcast uses its own request code (100 stop, 101 retry, 102 cancel) so the
        // PendingIntents stay distinct.
        PendingIntent stopPIntent = PendingIntent.getBroadcast(this.mContext, 100, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.download_cancel_containner, stopPIntent);

        notifBuilder.setTicker(mContext.getString(R.string.download_ticker_dl_text));
        notifBuilder.setCustomContentView(contentView);
        mNotification = notifBuilder.build();

        if (mNotifManager != null) {
            mNotifManager.notify(191905625, mNotification);
        }
    }

    /**
     * 更新Notification上的进度
     *
     * @param totalSize 要下载的文件总大小
     * @param downSize 已经下载的文件大小
     */
    void updateProgress(long totalSize, long downSize, int pro) {
        // Redraws only when the percent changes. Because progress starts at 0, a first report of 0
        // is skipped, and a repeated 25 is drawn once.
        if (mNotification == null || this.progress == pro) {
            return;
        }

        this.progress = pro;
        String totalSizeStr = FileUtil.formatFileSizeOneDecimal(totalSize);
        String downSizeStr = FileUtil.formatFileSizeOneDecimal(downSize);

        // Format arguments are the percent, the downloaded size and the total size, both sizes
        // formatted to one decimal.
        String progressStr = String.format(this.mContext.getString(R.string.download_progress_text), pro,
                downSizeStr, totalSizeStr);
        if (this.mNotification != null) {
            // Changes the views of the already built notification in place; the notify call below
            // reposts it so the change shows.
            this.mNotification.contentView.setTextViewText(R.id.download_progress_content, progressStr);
            mNotification.contentView.setProgressBar(R.id.download_progress, 100, pro, false);
        }

        if (mNotifManager != null) {
            mNotifManager.notify(191905625, mNotification);
        }
    }

    /**
     * 下载出错的信息
     *
     */
    void notifyDownloadError() {
        LogUtil.d(TAG, "AppUpdate::notificationDownloadError ");
        // Nothing happens if the notification was never built.
        if (mNotification != null) {
            mNotification.tickerText = this.mContext.getString(R.string.download_ticker_dl_error_text);
            this.mNotification.contentView.setTextViewText(R.id.download_progress_content,
                    this.mContext.getString(R.string.download_error_text));
            mNotification.contentView.setTextColor(R.id.download_progress_content,
                    this.mContext.getResources().getColor(R.color.c_8));
            mNotification.contentView.setProgressBar(R.id.download_progress, 100, 0, false);

            //用于取消广播
            Intent cancelNotificationIntent = new Intent("com.baidu.hi.notification.download.cancel");
            cancelNotificationIntent.setPackage(this.mContext.getPackageName());
            PendingIntent cancelNotificationPendingIntent = PendingIntent.getBroadcast(this.mContext, 102,
                    cancelNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The cancel area now sends the cancel broadcast instead of stop.
            mNotification.contentView.setOnClickPendingIntent(R.id.download_cancel_containner,
                    cancelNotificationPendingIntent);
            Intent clickNotificationIntent = new Intent("com.baidu.hi.notification.download.retry");
            clickNotificationIntent.setPackage(this.mContext.getPackageName());
            PendingIntent clickNotificationPendingIntent = PendingIntent.getBroadcast(this.mContext, 101,
                    clickNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Tapping the notification body now sends the retry broadcast.
            mNotification.contentIntent = clickNotificationPendingIntent;
            if (mNotifManager != null) {
                mNotifManager.notify(191905625, mNotification);
            }
        }
    }

    /**
     * 取消升级通知
     */
    public static void cancelUpdateNotification() {
        LogUtil.d(TAG, "AppUpdate::cancelUpdateNotification ");
        // Remains null, making this a no-op, until some UpdateNotification has been constructed.
        if (mNotifManager != null) {
            mNotifManager.cancel(191905625);
        }
    }
}

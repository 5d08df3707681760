/*
 * Posts app push notifications and routes their taps back into the app. show builds a broadcast
 * PendingIntent that carries the payload fields plus a per-process token, then posts it on the
 * group app channel using the user's sound and vibration settings.
 * NotificationClickBroadcastReceiver picks up that broadcast and sends it to beep push handling,
 * to a group app or enterprise app launch, or to the static WebPresenter when one has been set.
 * The receiver, its registration flag and the presenter are static, so every Notifier instance
 * shares one registration and the most recently supplied presenter.
 */
package com.baidu.hi.group.app.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.beep.logic.BeepLogic;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.group.app.push.AppNotifyPayload;
import com.baidu.hi.group.api.GroupAppLogic;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.webapp.core.webview.presenters.WebPresenter;
import com.baidu.hi.widget.MessageBox;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class Notifier {

    /**
     * A single shared instance, registered once per process and never unregistered.
     */
    static final NotificationClickBroadcastReceiver clickReceiver = new NotificationClickBroadcastReceiver();

    /**
     * Stops the shared receiver from being registered twice, across all instances.
     */
    private static boolean receiverRegistered;

    /**
     * Request codes for the click broadcasts; they start at 2001 and go up by one per intent, even
     * across threads.
     */
    private static final AtomicInteger requestCodes = new AtomicInteger(2001);

    private final Context mContext;
    private final NotificationManager mNotificationManager;

    /**
     * Set by the two-argument constructor and shared by all instances; while non-null, taps go to
     * its notifyListener instead of launching a group or enterprise app.
     */
    static WebPresenter presenter;


    /**
     * Both constructors keep the application context in mContext and use the passed context only
     * to look up the notification service; this one leaves the presenter as it is and leaves
     * receiver registration to buildClickIntent.
     */
    public Notifier(Context context) {
        mContext = HiApplication.context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public Notifier(Context context, WebPresenter inPresenter) {
        presenter = inPresenter;
        mContext = HiApplication.context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        registerClickReceiver();
    }

    private void registerClickReceiver() {
        if (!receiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(NOTIFICATION_CLICK);
            mContext.registerReceiver(clickReceiver, intentFilter);
            receiverRegistered = true;
        }
    }

    /**
     * Registers the receiver, if it is not registered yet, before building the intent.
     */
    private PendingIntent buildClickIntent(String url, String data, String args, long gid, long agentId) {
        registerClickReceiver();
        Intent notificationIntent = new Intent(NOTIFICATION_CLICK);
        notificationIntent.setPackage(mContext.getPackageName());

        notificationIntent.putExtra("token", CLICK_TOKEN);
        notificationIntent.putExtra("args", args);
        notificationIntent.putExtra("url", url);
        notificationIntent.putExtra("data", data);
        notificationIntent.putExtra("gid", gid);
        notificationIntent.putExtra("agent_id", agentId);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Each notification gets its own request code, so its pending intent keeps its own extras.
        return PendingIntent.getBroadcast(mContext, requestCodes.getAndIncrement(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds the click intent first, which also registers the receiver, and creates the channel
     * before the builder is given its id.
     */
    public void show(AppNotifyPayload payload) {

        PendingIntent intent = buildClickIntent(payload.url, payload.data, payload.args, payload.gid, payload.agentId);

        Context context = HiApplication.context;

        String channelId = context.getString(R.string.hi_group_app_channel_id);

        MessageBox.createNotificationChannel(context,
                channelId,
                R.string.hi_group_app_channel_name,
                R.string.hi_group_app_channel_desc);

        NotificationCompat.Builder compatBuilder = new NotificationCompat.Builder(context, channelId);
        compatBuilder.setContentTitle(payload.title)
                .setContentText(payload.content)
                .setTicker(payload.content)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(intent);

        MessageBox.applySmallIcon(compatBuilder);

        Notification notification;

        // Both settings on gives sound plus vibration, one gives just that default, and neither
        // sets no defaults at all.
        if (HiApplication.currentUser.shock && HiApplication.currentUser.sound) {
            compatBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        } else if (HiApplication.currentUser.shock) {
            // 只有振动
            compatBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        } else if (HiApplication.currentUser.sound) {
            // 只有声音
            compatBuilder.setDefaults(Notification.DEFAULT_SOUND);
        }

        // On devices this check accepts, a full-screen intent with the same extras is attached
        // under the fixed request code 2001.
        if (CommonUtils.isAndroidLollipopNotHuawei()) {
            Intent fullScreenIntent = new Intent(NOTIFICATION_CLICK);

            fullScreenIntent.putExtra("token", CLICK_TOKEN);
            fullScreenIntent.putExtra("args", payload.args);
            fullScreenIntent.putExtra("url", payload.url);
            fullScreenIntent.putExtra("data", payload.data);
            fullScreenIntent.putExtra("gid", payload.gid);
            fullScreenIntent.putExtra("agent_id", payload.agentId);
            fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(HiApplication.context, 2001, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification = compatBuilder.setFullScreenIntent(fullScreenPendingIntent, false).build();
        } else {
            notification = compatBuilder.build();
        }

        // Plain assignment replaces the builder's flags, so the ongoing flag set above is dropped
        // and only auto-cancel remains.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // A beep agent gets its own id, agentId + 2000 (agent 15 gives 2015); every other payload
        // shares id 2000, so each new one replaces the last.
        mNotificationManager.notify((int) ((BeepLogic.getInstance().isBeepId(payload.agentId) ? payload.agentId : 0L)
                + 2000L), notification);
    }


    /**
     * Removes only the notification under id 2000, the slot shared by non-beep payloads.
     */
    public static void cancelNotification() {

        final NotificationManager notificationManager = (NotificationManager) HiApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (null != notificationManager) {
            notificationManager.cancel(2000);
        }
    }

    private static final String NOTIFICATION_CLICK = "com.baidu.hi.group.app.notify.NOTIFICATION_CLICK";

    /**
     * New in each process, so a tap on a notification posted by an earlier process carries a
     * different token and the receiver ignores it.
     */
    private static final String CLICK_TOKEN = UUID.randomUUID().toString();

    //广播接受者
    public static class NotificationClickBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (null == action) {
                return ;
            }

            switch (action) {
                case NOTIFICATION_CLICK:
                    // Any broadcast of this action without the matching token is dropped before
                    // its extras are read.
                    if (!CLICK_TOKEN.equals(intent.getStringExtra("token"))) {
                        return;
                    }
                    LogUtil.I("Notifier", "Notifier:onReceive:" + intent.getLongExtra("agent_id", 0) + "|" + AccountUtil.getInstance().getNowUser().getBeepAgentId());
                    // A missing agent_id reads as 0; a match with the current user's beep agent
                    // hands the raw data to BeepLogic.
                    if (intent.getLongExtra("agent_id", 0) == AccountUtil.getInstance().getNowUser().getBeepAgentId()) {
                        BeepLogic.getInstance().handlePush(HiApplication.context, intent.getStringExtra("data"));
                    } else {
                        if (null == presenter) {
                            final long gid = intent.getLongExtra("gid", 0);
                            final long agentId = intent.getLongExtra("agent_id", 0);
                            final String data = intent.getStringExtra("data");
                            final String url = intent.getStringExtra("url");
                            LogUtil.d("Notifier", "onReceive: " + url);
                            // A positive gid means a group app; otherwise the agent id alone is
                            // started as an enterprise app.
                            if (gid > 0) {
                                if (CorpLogic.getInstance().isCurrentCorpAuthed()) {
                                    // The agent id is narrowed to int for the lookup; if no app is
                                    // found the tap does nothing.
                                    GroupApp app = GroupAppLogic.getInstance().getGroupApp(gid, (int) agentId);

                                    if (app != null) {
                                        // A non-empty url takes precedence, and data is passed
                                        // only when there is no url.
                                        if (!TextUtils.isEmpty(url)) {
                                            LogUtil.d("Notifier", "url open: " + url);
                                            GroupAppLogic.getInstance().startGroupAppByUrl(context, url, app);
                                        } else {
                                            LogUtil.d("Notifier", "data open");
                                            GroupAppLogic.getInstance().startGroupApp(context, app, data);
                                        }
                                    }
                                } else {
                                    Toast.makeText(context, R.string.group_app_notify, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // The same id fills both agent fields, since the payload carries
                                // only one.
                                EappEntity eappEntity = new EappEntity();
                                eappEntity.setAgentId(agentId);
                                eappEntity.setAppAgentId(agentId);
                                EappLogic.getInstance().startEapp(context, eappEntity);
                            }
                        } else {
                            // This path ignores gid, url and data; it brings the app to the front
                            // and then hands args to the presenter.
                            final String args = intent.getStringExtra("args");
                            LogUtil.i("Notifier", "onReceive:: HiAppWebEvent args: " + args);
                            launchApp(context);
                            presenter.notifyListener(args);
                        }
                    }
            }
        }

        /**
         * Starts this package's launcher activity; NEW_TASK is needed because a receiver's context
         * is not an Activity, and a null context or missing launch intent leaves it a no-op.
         */
        private void launchApp(Context context) {
            if (context != null) {
                PackageManager packageManager = context.getPackageManager();
                Intent intent = packageManager.getLaunchIntentForPackage(HiApplication.context.getPackageName());
                if (intent != null) {
                    intent.setPackage(null);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    context.startActivity(intent);
                }
            }
        }
    }
}

/*
 * Keeps one ongoing status-bar notification, id 1001, in step with a conference call's state.
 * onStateChange reacts only when the state differs from the last one seen, and it goes through
 * updateNotification. That method posts the notification only while the call is live and the
 * in-call UI is showing but not visible; in every other case it cancels the notification. The
 * content comes from ContactInfoCache: two-party or passive calls use the cached contact's name
 * and avatar, and other calls use the multi-conference entry's title and image. One builder and
 * one RemoteViews are reused across updates until clear() drops them.
 */
package com.baidu.hi.voice.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.utils.ApplicationInfoUtil;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceCall.CallState;
import com.baidu.hi.voice.presenter.CallListeners;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.voice.utils.ContactInfoCache;
import com.baidu.hi.voice.utils.ContactInfoCache.ContactCacheEntry;
import com.baidu.hi.voice.utils.ContactInfoCache.MultiConfCacheEntry;
import com.baidu.hi.widget.MessageBox;

/**
 * This class adds Notifications to the status bar for the in-call experience.
 */
public class StatusBarNotifier implements CallListeners.CallStateListener {

    private static final String TAG = "StatusBarNotifier";

    /**
     * The system notification service
     */
    private final NotificationManager mNotificationManager;
    /**
     * Source of the cached contact and multi-conference entries that supply the notification's
     * title and image.
     */
    private final ContactInfoCache callHelper;

    /**
     * Starts as null, so the first state callback always reaches updateNotification.
     */
    private CallState currentState = null;

    /**
     * Reused across updates, so a visibility set in one update stays in force for later ones until
     * clear() sets this to null.
     */
    private RemoteViews remoteViews;

    private final Context mContext;

    /**
     * Created lazily in buildAndSendNotification and kept until clear().
     */
    private NotificationCompat.Builder mBuilder;

    /**
     * The constructor cancels id 1001 at once, so no notification with that id stays posted when a
     * new notifier starts.
     */
    public StatusBarNotifier(Context context, ContactInfoCache callHelper) {
        mContext = context;
        this.callHelper = callHelper;
        mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(1001);
        }
    }

    @Override
    public void onStateChange(ConferenceCall call) {
        LogUtil.voip(TAG, "onStateChange: " + call.getState());
        CallState newState = call.getState();
        // A repeated callback with the same state is ignored. For example, ACTIVE followed by
        // ACTIVE does not rebuild the notification or restart its chronometer.
        if (newState != currentState) {
            currentState = newState;
            updateNotification(call);
        }

    }

    /**
     * This is public and skips the state check in onStateChange, so a caller can force a refresh.
     * A null call always leads to a cancel.
     */
    public void updateNotification(ConferenceCall callHash) {
        LogUtil.voip(TAG, "updateNotification");
        boolean showNotificationNow = false;

        if (callHash != null) {
            // All three conditions must hold. For example, a live call while the in-call screen is
            // visible gives false, and the notification is cancelled.
            showNotificationNow = ConferenceCall.CallState.isLive(callHash.getState())
                    && InCallPresenter.getInstance().isUiShowing()
                    && !InCallPresenter.getInstance().isInCallUiVisible();
            LogUtil.voip(TAG, "showNotificationNow: " + showNotificationNow);
        }

        if (showNotificationNow) {
            buildNotificationContent(callHash);
        } else {
            cancelInCallNotification();
        }

    }

    /**
     * Builds the notification contents for the in-call ongoing call state and sends the
     * notification to the notification manager.
     */
    private void buildNotificationContent(ConferenceCall call) {
        // Two-party or passive calls take the single cached contact. Other calls look up their
        // conference entry by call id.
        if (call.isDoubleOrPassive()) {
            ContactCacheEntry contactEntry = callHelper.getCachedContact();
            if (contactEntry != null) {
                final String name = contactEntry.displayName;
                String notificationText = getNotificationText(call);
                // The avatar drawable is cast to BitmapDrawable. In this branch a notification is
                // posted only when the avatar view has a drawable.
                BitmapDrawable drawable = (BitmapDrawable) contactEntry.imageView.getDrawable();
                Bitmap bitmap = null;
                if (drawable != null) {
                    bitmap = drawable.getBitmap();
                    buildAndSendNotification(call, bitmap, name, notificationText);
                }

            }
        } else {
            String title;
            MultiConfCacheEntry contactEntry = callHelper.findMultiConfByCid(call.getCid());
            if (contactEntry != null) {
                // An empty conference title falls back to a string resource.
                if (TextUtils.isEmpty(contactEntry.title)) {
                    title = HiApplication.context.getResources().getString(
                            R.string.void_record_dialog_item_double);
                } else {
                    title = contactEntry.title;
                }
                String notificationText = getNotificationText(call);

                Bitmap bitmap;
                Drawable drawable = contactEntry.imageView.getDrawable();
                // With no conference image, the app launcher icon's bitmap is used instead.
                if (drawable != null) {
                    bitmap = ((BitmapDrawable) drawable).getBitmap();
                } else {
                    drawable = HiApplication.context.getResources()
                            .getDrawable(R.drawable.ic_launcher);
                    bitmap = ((BitmapDrawable) drawable).getBitmap();
                }

                buildAndSendNotification(call, bitmap, title, notificationText);
            }
        }
    }

    private void buildAndSendNotification(ConferenceCall call, Bitmap bm,
                                          String title, String notificationText) {
        LogUtil.voip(TAG, "buildAndSendNotification");
        CallState state = call.getState();
        // The channel id comes from resources, and the channel is registered through MessageBox
        // before the builder uses it.
        String CHANNEL_ID = mContext.getString(R.string.hi_voip_channel_id);
        MessageBox.createNotificationChannel(mContext, CHANNEL_ID,
                R.string.hi_voip_channel_name, R.string.hi_voip_channel_desc);
        if (mBuilder == null) {
            mBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID);
        }

        if (remoteViews == null) {
            remoteViews = new RemoteViews(mContext.getPackageName(),
                    R.layout.voice_custom_notification);
        }
         
        // Each update overwrites the icon, title and text on the shared RemoteViews.
        remoteViews.setImageViewBitmap(R.id.custom_icon, bm);
        remoteViews.setTextViewText(R.id.custom_title, title);
        remoteViews.setTextViewText(R.id.custom_content, notificationText);
        remoteViews.setViewVisibility(R.id.custom_button, View.VISIBLE);

        // The hang-up button is made visible and wired to the hang-up PendingIntent on every
        // build.
        if (true) {
            LogUtil.voip(TAG, "add hangup btn broadcast");
            PendingIntent btIntent = createHangupIntent();
            remoteViews.setOnClickPendingIntent(R.id.custom_button, btIntent);
        }

        // The ticker text is a formatted string that contains the app name.
        String content = mContext.getResources().getString(R.string.voice_call_title,
                ApplicationInfoUtil.getAppName(mContext));
        // Tapping the notification opens InCallActivity. The timestamp is reset to now on each
        // build, and setOngoing keeps the notification from being swiped away.
        mBuilder = mBuilder.setContent(remoteViews)
                .setContentIntent(createContentIntent(PendingIntent.FLAG_UPDATE_CURRENT))
                .setWhen(System.currentTimeMillis())
                .setTicker(content)
                .setOngoing(true);

        MessageBox.applySmallIcon(mBuilder);
        // Under CommonUtils' Lollipop-not-Huawei check, a full-screen intent built from an empty
        // Intent (request code 1) is attached, with highPriority set to false.
        if (CommonUtils.isAndroidLollipopNotHuawei()) {
            Intent intent = new Intent();
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(mContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder = mBuilder.setFullScreenIntent(pendingIntent, false);
        }

        // INCOMING hides the chronometer. ACTIVE hides the text line and shows the chronometer
        // counting from getLastUpdateTime(). Because the views are reused, the text stays hidden
        // after ACTIVE until clear() runs.
        if (state == CallState.INCOMING) {
            remoteViews.setViewVisibility(R.id.custom_chronometer, View.INVISIBLE);
        } else if (state == CallState.ACTIVE) {
            remoteViews.setViewVisibility(R.id.custom_content, View.GONE);
            remoteViews.setViewVisibility(R.id.custom_chronometer, View.VISIBLE);
            remoteViews.setChronometer(R.id.custom_chronometer, call.getLastUpdateTime(),
                    null, true);
        }

        Notification notification = mBuilder.build();
        // Plain assignment replaces every flag the builder set with FLAG_ONGOING_EVENT alone.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        // This uses the same id 1001 that the cancel paths use, so each build replaces the
        // previous notification.
        mNotificationManager.notify(1001, notification);
    }



    /**
     * Only the cached builder and views are dropped, so the next build starts from a fresh layout.
     * A posted notification is not cancelled here.
     */
    public void clear() {
        remoteViews = null;
        mBuilder = null;
    }

    /**
     * Take down the in-call notification.
     * see {@link #cancelInCallNotification()}
     */
    public static void clearInCallNotification(Context context) {
        // Static, so code without a notifier instance can remove the same id-1001 notification.
        LogUtil.voip(TAG, "clearInCallNotification");
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.cancel(1001);
        }
    }

    /**
     * Request code 100 differs from the content intent's 0. Without it, the two PendingIntents for
     * InCallActivity would match and share one intent, because extras do not count when
     * PendingIntents are compared.
     */
    private PendingIntent createHangupIntent() {
        Intent intent = new Intent(mContext, InCallActivity.class);
        intent.putExtra("notification_hangup", true);

        return PendingIntent.getActivity(mContext, 100, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Cancels the in-call notification.
     */
    private void cancelInCallNotification() {
        // Tear down the in-call notification.
        LogUtil.voip(TAG, "cancelInCall()");
        mNotificationManager.cancel(1001);
    }

    /**
     * Returns the main string to use in the notification.
     *
     * @param call
     */
    private String getNotificationText(ConferenceCall call) {
        // The order of checks sets the text. Connecting or redirected gives the outgoing text. An
        // ACTIVE two-party call gives "", because the chronometer takes its place, while an ACTIVE
        // multi-party call gives the multi-call text. Any state not listed also gives "".
        if (ConferenceCall.CallState.isConnectingOrRedirected(call.getState())) {
            return mContext.getResources().getString(
                    R.string.notification_outgoing_call);
        } else if (ConferenceCall.CallState.INCOMING == call.getState()) {
            return mContext.getResources().getString(
                    R.string.notification_incoming);
        } else if (ConferenceCall.CallState.ACTIVE == call.getState()) {
            if (call.isDoubleOrPassive()) {
                return "";
            }
            return mContext.getResources().getString(
                    R.string.notification_multi_call);
        } else if (ConferenceCall.CallState.DISCONNECTED == call.getState()) {
            return mContext.getResources().getString(R.string.notification_action_end_call);
        }

        return "";
    }

    /**
     * Request code 0. The flags are passed in by the caller, which uses FLAG_UPDATE_CURRENT.
     */
    private PendingIntent createContentIntent(int intentFlags) {
        final Intent intent = new Intent(mContext, InCallActivity.class);
        return PendingIntent.getActivity(mContext, 0, intent, intentFlags);
    }

}

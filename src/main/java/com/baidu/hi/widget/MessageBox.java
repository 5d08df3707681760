/*
 * Builds and posts Android status-bar notifications for incoming chat messages and for system
 * notices, and cancels them later. One lazily created instance holds the NotificationManager,
 * which is fetched on first use, and a synchronized list of the ids it has posted so
 * cancelNotifications can remove them. buildMessageNotification works out the title, ticker, click
 * Intent and id from the message, its chat type and the device manufacturer. It then hands off to
 * postNotification, which makes sure the message channel exists, applies the user's sound and
 * vibration settings and posts. showSystemNotification posts under a fixed id, and its click
 * broadcast is turned into opening the system message screen by a receiver registered on first
 * use.
 */
package com.baidu.hi.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableStringBuilder;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.SystemMessage;
import com.baidu.hi.entity.ContentItem;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.logic.ChatNotifier;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.mdc.interpreter.utils.StringUtils;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.task.models.ToDoDialogEntry;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.AppBadgeHelper;
import com.baidu.hi.utils.ApplicationInfoUtil;
import com.baidu.hi.utils.ChatPatterns;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DeviceInfo;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MiuiUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.xpmsg.ToDoAppMsgEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

/**
 * 提示消息管理MessageBox
 */

public class MessageBox {
    private static final String TAG = "MessageBox";
    /**
     * volatile so the double-checked lock in getInstance hands other threads a fully constructed
     * object.
     */
    private static volatile MessageBox instance = null;
    private NotificationManager notificationManager;
    /**
     * Filled by postNotification and drained by cancelNotifications; each single add, contains or
     * clear call is synchronized by the wrapper.
     */
    private final List<Integer> notificationIds = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * Used as the request code of the chat click PendingIntent; randomizeNotificationId resets it
     * to 1000–2000 before every build, so 1001 holds only until the first build.
     */
    private int notificationId = 1001;
    /*默认头像*/
    private Bitmap defaultBitmap = null;
    /*系统通知点击接收器，只注册一次*/
    private NotificationClickBroadcastReceiver notificationClickBroadcast = null;

    /**
     * The default avatar is decoded once; if the application context is not set yet, defaultBitmap
     * stays null and a message without its own avatar gets no large icon.
     */
    private MessageBox() {
        if (HiApplication.context != null) {
            defaultBitmap = BitmapFactory.decodeResource(HiApplication.context.getResources(), R.drawable.default_headicon_online);
        }
    }

    /**
     * The first null check avoids taking the lock on every call; the second, inside the lock,
     * stops two racing threads from each creating an instance.
     */
    public static MessageBox getInstance() {
        if (instance == null) {
            synchronized (MessageBox.class) {
                if (instance == null) {
                    instance = new MessageBox();
                }
            }
        }
        return instance;
    }

    /**
     * Cancels only the ids recorded by postNotification, not every notification of the app, and
     * does nothing for the two manufacturers matched first.
     */
    public void cancelNotifications() {
        LogUtil.i(TAG, "Cancel notifications.");
        switch (DeviceInfo.Manufacturer.getManufacturer().toLowerCase()) {
            case "huawei":
            case "oppo":
                break;
            default:
                if (notificationManager == null && HiApplication.context != null) {
                    notificationManager = (NotificationManager) HiApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);
                }

                if (notificationManager != null) {
                    // Copy, then clear, so the loop runs over a snapshot; ids added while it runs
                    // stay in the list for a later call instead of disturbing the iteration.
                    List<Integer> tempIdList = new ArrayList<>(notificationIds);
                    notificationIds.clear();
                    for (Integer id : tempIdList) {
                        notificationManager.cancel(id);
                    }
                }
                break;

        }
    }

    /**
     * Clears every notification of the app, including the system notice under id 2002, but leaves
     * notificationIds as it is; cancelling an id that is no longer shown does nothing.
     */
    public void cancelAllNotifications() {
        LogUtil.i(TAG, "Cancel All notifications.");
        if (notificationManager == null && HiApplication.context != null) {
            notificationManager = (NotificationManager) HiApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * 特殊内容类型的消息不加冒号前缀，也不响铃振动
     */
    private static boolean isSpecialMessageType(int contentType) {
        // For these two content types the message text is not prefixed with ": ", and
        // postNotification adds no sound or vibration.
        return contentType == 43
                || contentType == 71;
    }

    /**
     * 随机生成通知id
     */
    private void randomizeNotificationId() {
        // Math.random() is in [0, 1), so the product is in [0, 1001) and the cast truncates it,
        // giving 1000..2000; for example 0.5 gives 1000 + 500 = 1500.
        notificationId = (int) (1000 + (Math.random() * 1001));
    }

    /**
     * Returns null without posting when the user has push turned off or there is no application
     * context. For chat types 2 and 6, msgImId is replaced by msgUnionId, so the avatar lookup and
     * the final id use the union id.
     */
    public Notification buildMessageNotification(
            boolean hasMentionMe
            , boolean isMentionAll
            , long msgImId
            , long msgUnionId
            , String from
            , String jid
            , int nums
            , boolean shouldCareMessage
            , MessageChat msg) {
        String text = ChatNotifier.getNotifyText(msg);
        int chatType = msg.getMsgType();
        boolean isSpecialMessageType = isSpecialMessageType(msg.getContentType());

        LogUtil.i(TAG, "show notification " + chatType + ":" + msgImId + ":" + msgUnionId);
        Notification notification = null;
        randomizeNotificationId();
        final Context context = HiApplication.context;
        if (HiApplication.currentUser.push && HiApplication.context != null) {
            Intent intent;
            CharSequence contentPrefix = "";
            CharSequence mMentionPrefix = ChatPatterns.getGroupAtPrefix(context);
            CharSequence mAtPrefix = ChatPatterns.getGroupAtPrefix(context);
            if (notificationManager == null && HiApplication.context != null) {
                notificationManager = (NotificationManager) HiApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            // Prefix order is the follow tip, then the mention-me prefix, then the mention-all
            // prefix; if none applies, contentPrefix stays "", which postNotification turns into
            // no content info.
            SpannableStringBuilder sb = new SpannableStringBuilder();
            if (shouldCareMessage) {
                sb.append(CommonUtils.getPromptSpannable(context, R.string.follow_conversation_tip));
            }
            if (hasMentionMe) {
                sb.append(mAtPrefix);
            }
            if (isMentionAll) {
                sb.append(mMentionPrefix);
            }

            if (sb.length() > 0) {
                contentPrefix = sb;
            }

            String countPrefix = "";
            // Only counts above one are shown; for example nums 3 gives "[3]", and a single
            // message gets no counter.
            if (nums > 1) {
                countPrefix = String.format(Locale.getDefault(), "[%1$d]", nums);
            }
            // Text "hi" becomes ": hi" for normal types, so the result reads like "Group: hi"; the
            // two special types get the bare text.
            String noStatusText = (isSpecialMessageType ? "" : ": ") + text;
            String notiTitle, title, ticker;
            // Each branch sets notiTitle, title, ticker and the click intent; any chat type not
            // listed opens the chat screen with intent type 1.
            switch (chatType) {
                case 2:
                    // On the first two manufacturers matched, the notification title is the app
                    // name and the sender moves into the text, for example "Group(Sender): hi";
                    // elsewhere the title is "Sender" and the text is "Group: hi".
                    switch (DeviceInfo.Manufacturer.getManufacturer().toLowerCase()) {
                        case "xiaomi":
                        case "huawei":
                            notiTitle = ApplicationInfoUtil.getAppName(context);
                            title = countPrefix + contentPrefix + jid + "(" + from + ")" + noStatusText;
                            break;
                        case "oppo":
                        default:
                            notiTitle = from;
                            title = countPrefix + contentPrefix + jid + noStatusText;
                            break;
                    }
                    ticker = contentPrefix + countPrefix + jid + "(" + from + ")" + noStatusText;

                    intent = new Intent(context, Chat.class);
                    intent.putExtra("chat_intent_type", 2);
                    intent.putExtra("chatUserImid", msgUnionId);
                    intent.putExtra("chat_unread_nums", nums);
                    // From here on msgImId holds the union id, so the avatar lookup and the id
                    // formula below key on the conversation, not on the sender.
                    msgImId = msgUnionId;

                    break;
                case 6:
                    switch (DeviceInfo.Manufacturer.getManufacturer().toLowerCase()) {
                        case "huawei":
                        case "xiaomi":
                            notiTitle = ApplicationInfoUtil.getAppName(context);
                            title = countPrefix + contentPrefix + jid + "(" + from + ")" + noStatusText;
                            break;
                        case "oppo":
                        default:
                            notiTitle = from;
                            title = countPrefix + contentPrefix + jid + noStatusText;
                            break;
                    }
                    ticker = contentPrefix + countPrefix + jid + "(" + from + ")" + noStatusText;

                    intent = new Intent(context, Chat.class);
                    intent.putExtra("chat_intent_type", 6);
                    intent.putExtra("chatUserImid", msgUnionId);
                    intent.putExtra("chat_unread_nums", nums);
                    msgImId = msgUnionId;
                    break;
                case 7:
                    switch (DeviceInfo.Manufacturer.getManufacturer().toLowerCase()) {
                        case "huawei":
                        case "xiaomi":
                            notiTitle = ApplicationInfoUtil.getAppName(context);
                            break;
                        case "oppo":
                        default:
                            notiTitle = jid;
                            break;
                    }
                    title = countPrefix + jid + noStatusText;
                    ticker = title;

                    // Content type 74 opens MainActivity with the cached to-do entries instead of
                    // a chat screen.
                    if (msg.getContentType() == 74) {
                        //待办状态下详情页
                        intent = new Intent(context, MainActivity.class);
                        //交互链解析
                        ToDoDialogEntry entry = parseToDoDialogEntry(msg);
                        // The entry is null when the body is empty or fails to parse; the intent
                        // is then sent without the to-do extra.
                        if (entry != null) {
                            LogUtil.i(TAG, "ToDoDialogEntry info:" + entry.toString());
                            OATaskLogic.DialogEntryCache.setLastEntry(entry);
                            intent.putParcelableArrayListExtra("todo_alert_message"
                                    , OATaskLogic.DialogEntryCache.getAllUnReadEntryInfo());
                        } else {
                            LogUtil.w(TAG, "ToDoDialogEntry null:" + msg.getMsgBody());
                        }
                    } else {
                        //公众号的详情页
                        PublicAccount account = PublicAccountLogic.getInstance().getCachedPublicAccount(msgImId);
                        intent = new Intent(context, Chat.class);
                        // Without a cached account, the group entity extra is still set, as an
                        // empty string, so the chat screen always finds the key.
                        if (account != null) {
                            intent.putExtra("chatUserImid", msgImId);
                            intent.putExtra("chat_intent_group_entity", account.getName());
                        } else {
                            intent.putExtra("chatUserImid", msgImId);
                            intent.putExtra("chat_intent_group_entity", "");
                        }
                        intent.putExtra("chat_intent_type", 7);
                        intent.putExtra("chat_unread_nums", nums);
                    }

                    break;
                default:
                    switch (DeviceInfo.Manufacturer.getManufacturer().toLowerCase()) {
                        case "huawei":
                        case "xiaomi":
                            notiTitle = ApplicationInfoUtil.getAppName(context);
                            break;
                        case "oppo":
                        default:
                            notiTitle = jid;
                            break;
                    }
                    title = countPrefix + jid + noStatusText;
                    ticker = title;

                    intent = new Intent(context, Chat.class);
                    intent.putExtra("chat_intent_type", 1);
                    intent.putExtra("chatUserImid", msgImId);
                    intent.putExtra("chat_unread_nums", nums);
                    break;
            }

            // The activity is started from a notification through the application context, not
            // from an activity, so it needs a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The randomized request code keeps PendingIntents from different builds apart; with
            // FLAG_UPDATE_CURRENT, two builds that draw the same code would share one
            // PendingIntent, and the later extras would replace the earlier ones.
            PendingIntent sender
                    = PendingIntent.getActivity(context, notificationId, intent
                    , PendingIntent.FLAG_UPDATE_CURRENT);

            // When there is no avatar the default bitmap is used; if that is null too, the
            // notification has no large icon.
            Bitmap bitmap = ImageLoader2.getInstance().decodeBitmap(msg.getSendTimeText(), chatType, msgImId,
                    jid);
            if (bitmap == null) {
                bitmap = defaultBitmap;
            }
            if (bitmap != null) {
                // The icon is scaled to 56dp square, for example 168 px at density 3.0. A corner
                // radius of half the size, 84 px, makes it a circle unless MiuiUtil reports true.
                int size = CommonUtils.dip2px(context, 56F);
                bitmap = ImageUtils.scaleBitmap(bitmap, size, size);
                if (!MiuiUtil.isMIUI()) {
                    bitmap = ImageUtils.toRoundedCorners(bitmap, size / 2);
                }
            }
            // 华为、OPPO使用随机通知ID，其余机型按会话类型和会话ID生成通知ID
            int newNotificationId = 0;
            // On the first two manufacturers matched, every message gets a random id from 0 to
            // 9999, so each one posts a new notification. Elsewhere the id comes from the
            // conversation, so a new message replaces the last one from the same chat. For
            // example, type 1 with id 123456 gives 456 + 1000 = 1456, and type 2 with union id
            // 9001 gives 1 + 4000 = 4001. Types not listed keep id 0.
            switch (DeviceInfo.Manufacturer.getManufacturer().toLowerCase()) {
                case "huawei":
                case "oppo":
                    newNotificationId = new Random().nextInt(10000);
                    break;
                case "xiaomi":
                default:
                    switch (chatType) {
                        case 1:
                        case 4:
                            newNotificationId = (int) (msgImId % 3000) + 1000;
                            break;
                        case 2:
                        case 6:
                            newNotificationId = (int) (msgImId % 3000) + 4000;
                            break;
                        case 7:
                            newNotificationId = (int) (msgImId % 3000) + 7000;
                            break;
                        default:
                    }
                    break;
            }
            // postNotification cancels this id before posting, so a conversation-derived id
            // replaces the previous notification for the same chat.
            notification = postNotification(newNotificationId, ticker, notiTitle
                    , title, sender, contentPrefix, bitmap, nums, isSpecialMessageType);
        }
        return notification;
    }

    /**
     * 设置通知小图标，华为和小米使用应用图标
     *
     * @param notificationBuilder
     */
    public static void applySmallIcon(@NonNull NotificationCompat.Builder notificationBuilder) {
        // The notification logo is used from API 21 onward except on the two named manufacturers;
        // everything else gets the launcher icon.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
                && !DeviceInfo.Manufacturer.getManufacturer().equalsIgnoreCase("huawei")
                && !DeviceInfo.Manufacturer.getManufacturer().equalsIgnoreCase("xiaomi")) {
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_logo);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        }
    }

    /**
     * 该API是安卓8.0目前才使用的新特性
     */
    public static void createNotificationChannel(@NonNull Context context, @NonNull String id, int channelName, int channelDescription) {
        // Notification channels exist only from API 26; on older versions this does nothing, and
        // the builders ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            // A channel is created only if none with this id exists yet, so later calls from each
            // post cost one lookup and leave the existing channel's settings alone.
            if (notificationManager != null
                    && notificationManager.getNotificationChannel(id) == null) {
                String name = context.getString(channelName);
                String description = context.getString(channelDescription);

                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                // The ids "download" and "voip2" get low importance, which makes no sound; every
                // other id gets default importance with lights and vibration below.
                switch (id) {
                    //低优先级的服务：下载安装，音视频控制
                    case "download":
                    case "voip2":
                        importance = NotificationManager.IMPORTANCE_LOW;
                        break;
                    default:
                        break;
                }

                NotificationChannel channel = new NotificationChannel(id, name, importance);
                channel.setDescription(description);

                switch (id) {
                    case "download":
                    case "voip2":
                        break;
                    default:
                        // Configure the notification channel.
                        channel.enableLights(true);
                        channel.setLightColor(Color.BLUE);
                        channel.enableVibration(true);
                        // 1 is Notification.VISIBILITY_PUBLIC, so the full content shows on the
                        // lock screen.
                        channel.setLockscreenVisibility(1);
                        channel.setBypassDnd(false);
                        break;
                }

                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * 发送通知
     */
    private Notification postNotification(int id,
                                          CharSequence ticker,
                                          CharSequence title,
                                          CharSequence display,
                                          PendingIntent contentIntent,
                                          CharSequence infoIntent,
                                          Bitmap icon,
                                          int num,
                                          boolean isSpecialMessageType) {
        // Assumes the application context is set; there is no null check here, unlike the callers'
        // manager lookup.
        Context context = HiApplication.context;
        String channelHigh = context.getString(R.string.hi_msg_channel_id);
        createNotificationChannel(context, channelHigh, R.string.hi_msg_channel_name, R.string.hi_msg_channel_desc);

        LogUtil.d(TAG, "ShowDetail::notify" + " --- > showDetail: " + HiApplication.currentUser.showDetail);
        Notification notify;
        // With showDetail off, the notification shows only the app name and a generic count text,
        // such as the plural string filled with num, and sets no ticker, so no message content is
        // shown.
        if (HiApplication.currentUser.showDetail) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelHigh)
                    .setLargeIcon(icon)
                    .setTicker(ticker)
                    .setContentInfo("".contentEquals(infoIntent) ? null : infoIntent)
                    .setContentTitle(title)
                    .setContentText(display)
                    .setAutoCancel(true)
                    .setNumber(num)
                    .setLights(Color.BLUE, 1000, 2000)
                    .setOngoing(true)
                    .setContentIntent(contentIntent);
            applySmallIcon(builder);

            // Special content types and active do-not-disturb get no defaults at all; otherwise
            // vibrate and sound follow the two user switches, and with both off nothing is added.
            if (!isSpecialMessageType && !SettingLogic.getInstance().isDndActive()) {
                if (HiApplication.currentUser.shock && HiApplication.currentUser.sound) {
                    builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                } else if (HiApplication.currentUser.shock) {
                    builder.setDefaults(Notification.DEFAULT_VIBRATE);
                } else if (HiApplication.currentUser.sound) {
                    builder.setDefaults(Notification.DEFAULT_SOUND);
                }
            }

            if (CommonUtils.isAndroidLollipopNotHuawei()) {
                notify = builder.setFullScreenIntent(PendingIntent.getActivity(context, 1, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT), false).build();
            } else {
                notify = builder.build();
            }
        } else {
            // num 1 picks the singular string; any other count fills the plural string with num.
            String message = (num == 1) ? context.getString(R.string.message_status_bar_notification_info)
                    : context.getString(R.string.message_status_bar_notification_infos, num);
            String mTitle = ApplicationInfoUtil.getAppName(context);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelHigh)
                    .setLargeIcon(icon)
                    .setContentInfo("".contentEquals(infoIntent) ? null : infoIntent)
                    .setContentTitle(mTitle)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setNumber(num)
                    .setLights(Color.BLUE, 1000, 2000)
                    .setOngoing(true)
                    .setContentIntent(contentIntent);
            applySmallIcon(builder);

            if (!isSpecialMessageType && !SettingLogic.getInstance().isDndActive()) {
                if (HiApplication.currentUser.shock && HiApplication.currentUser.sound) {
                    builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                } else if (HiApplication.currentUser.shock) {
                    builder.setDefaults(Notification.DEFAULT_VIBRATE);
                } else if (HiApplication.currentUser.sound) {
                    builder.setDefaults(Notification.DEFAULT_SOUND);
                }
            }

            if (CommonUtils.isAndroidLollipopNotHuawei()) {
                notify = builder.setFullScreenIntent(PendingIntent.getActivity(context, 1, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT), false).build();
            } else {
                notify = builder.build();
            }
        }
        // Assigning flags discards the flags the builder set, including the ongoing flag from
        // setOngoing(true); only show-lights and then auto-cancel remain, so a tap or swipe
        // removes the notification.
        if ("xiaomi".equalsIgnoreCase(DeviceInfo.Manufacturer.getManufacturer())) {
            notify.flags = Notification.FLAG_SHOW_LIGHTS;
        } else {
            notify.flags = Notification.FLAG_SHOW_LIGHTS;
        }
        notify.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.cancel(id);  // 先取消之前发出的通告，然后发送新的通告

        LogUtil.i("HiBadge", "setBadgeNumForXiaomi from MessageBox");
        AppBadgeHelper.getInstance().setBadgeNum(num, notify);

        notificationManager.notify(id, notify);
        if (!"huawei".equalsIgnoreCase(DeviceInfo.Manufacturer.getManufacturer()) ||
                !"oppo".equalsIgnoreCase(DeviceInfo.Manufacturer.getManufacturer())) {
            // The contains check keeps each id once, since conversation-derived ids repeat for
            // every message in the same chat.
            if (!notificationIds.contains(id)) {
                notificationIds.add(id);
            }
        }

        return notify;
    }

    /**
     * 判断是否当前会话正在聊天
     *
     * @param pair            会话的标识id
     * @param globalChatType 会话类型
     * @return 判断结果
     */
    public boolean isViewingChat(long pair, int globalChatType) {
        // Returns true only when the app is in the foreground, the screen is unlocked, the open
        // chat's id equals pair and the types match. Types 1, 4 and 5 count as the same, so pair
        // 42 with type 4 matches an open chat 42 of type 1.
        final Context context = HiApplication.context;
        if (null == context
                || CommonUtils.isRunningOnBackground(context)
                || CommonUtils.isKeyguardLocked(context)) {
            // 当前不在HiChat页面
            return false;
        }

        long chattingChatUserImid = MessageLogic.getInstance().getChattingImid();
        if (chattingChatUserImid != pair) {
            // 当前聊天不是pair
            return false;
        }

        switch (globalChatType) {
            case 1:
            case 4:
            case 5:
                return MessageLogic.getInstance().getChattingType() == 1
                        || MessageLogic.getInstance().getChattingType() == 4
                        || MessageLogic.getInstance().getChattingType() == 5;
            default:
                return MessageLogic.getInstance().getChattingType() == globalChatType;
        }
    }

    /**
     * 从传递的数据模型中解析出卡片实体类
     * @param chat
     * @return ToDoDialogEntry实体类型
     */
    @Nullable
    public static ToDoDialogEntry parseToDoDialogEntry(@Nullable MessageChat chat) {
        // The body is parsed twice: into Description with fastjson, and with org.json only to test
        // whether the key count_normal is present. A missing key is stored as -1, so it can be
        // told apart from a value that was sent.
        ToDoDialogEntry entry = null;
        if (chat == null || StringUtils.isEmpty(chat.getMsgBody())) {
            return entry;
        }

        try {
            ToDoAppMsgEngine.Description description
                    = JSON.parseObject(chat.getMsgBody(), ToDoAppMsgEngine.Description.class);
            JSONObject message = new JSONObject(chat.getMsgBody());
            if (!message.has("count_normal")) {
                description.setCount_normal(-1);
            }
            // The time shown is the local task's remind time if it is positive, else edit_time,
            // which is in seconds, times 1000 (1234 becomes 1234000 ms), else the current time.
            OATask task = OATaskLogic.getInstance().getTaskByLocalId(description.getTdid());
            String format;
            if (task != null && task.remindTime > 0) {
                format = OATaskLogic.getInstance().formatTaskTime(task.remindTime);
            } else if (description.getEdit_time() > 0) {
                long editTimeStampMsec = description.getEdit_time() * 1000L;
                format = OATaskLogic.getInstance().formatTaskTime(editTimeStampMsec);
            } else {
                format = OATaskLogic.getInstance().formatTaskTime(System.currentTimeMillis());
            }
            entry = new ToDoDialogEntry(description.getTdid(), description.getTitle()
                    , format, description.getCount_normal(), description.getType());
        } catch (Exception e) {
            // Any parse or lookup failure is logged with the raw body, and null is returned, as it
            // is for an empty body.
            LogUtil.w(TAG, "decodeDialogMessage:" + chat.getMsgBody());
        }
        return entry;
    }

    /**
     * 展示系统通知
     * @param item 通知体的item
     */
    public void showSystemNotification(ContentItem item) {
        // Every system notice is posted under id 2002, so a new one replaces the one before it.
        // item and the application context must not be null.
        if (notificationManager == null && HiApplication.context != null) {
            notificationManager = (NotificationManager) HiApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // The first call registers the click receiver that turns this broadcast into opening the
        // system message screen.
        PendingIntent pendingIntent = createClickPendingIntent(item.updateTime);

        final Context context = HiApplication.context;
        String msgChannelName = context.getString(R.string.hi_sys_msg_channel_id);
        createNotificationChannel(context, msgChannelName
                , R.string.hi_sys_msg_channel_name, R.string.hi_sys_msg_channel_desc);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, msgChannelName);
        // PRIORITY_HIGH affects only versions before API 26; from API 26 on, the channel's
        // importance applies.
        notificationBuilder
                .setContentTitle(item.title)
                .setContentText(item.content)
                .setTicker(item.content)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(pendingIntent);
        applySmallIcon(notificationBuilder);
        // Unlike chat messages, there is no content-type exemption here; only do-not-disturb
        // suppresses sound and vibration.
        if (!SettingLogic.getInstance().isDndActive()) {
            if (HiApplication.currentUser.shock && HiApplication.currentUser.sound) {
                notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            } else if (HiApplication.currentUser.shock) {
                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            } else if (HiApplication.currentUser.sound) {
                notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
            }
        }

        Notification notification;
        if (CommonUtils.isAndroidLollipopNotHuawei()) {
            // The full-screen PendingIntent is an activity intent with the same action and vid as
            // the broadcast click intent, and the same request code 1002.
            Intent intent = new Intent("com.baidu.hi.sysmessage.notify.NOTIFICATION_CLICK");
            intent.putExtra("vid", item.updateTime);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent sender = PendingIntent.getActivity(HiApplication.context
                    , 1002, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification = notificationBuilder.setFullScreenIntent(sender, false).build();
        } else {
            notification = notificationBuilder.build();
        }

        // The assignment keeps only auto-cancel, dropping the ongoing flag the builder set, so the
        // notice can be dismissed.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        if (notificationManager != null) {
            notificationManager.notify(2002, notification);
        }
    }

    /**
     * @return pendingIntent
     */
    private PendingIntent createClickPendingIntent(long vid) {
        // Locking on the instance makes sure two concurrent calls register the receiver only once;
        // it stays registered on the application context, as nothing here unregisters it.
        synchronized (this) {
            if (notificationClickBroadcast == null) {
                notificationClickBroadcast = new NotificationClickBroadcastReceiver();
                IntentFilter notificationClickFilter = new IntentFilter();
                notificationClickFilter.addAction("com.baidu.hi.sysmessage.notify.NOTIFICATION_CLICK");
                HiApplication.context.registerReceiver(notificationClickBroadcast, notificationClickFilter);
            }
        }

        Intent clickIntent = new Intent("com.baidu.hi.sysmessage.notify.NOTIFICATION_CLICK");
        clickIntent.putExtra("vid", vid);
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With the fixed request code 1002 and FLAG_UPDATE_CURRENT there is one shared
        // PendingIntent, and each call replaces its vid extra; the receiver opens the screen
        // without reading vid.
        return PendingIntent.getBroadcast(HiApplication.context
                , 1002, clickIntent
                , PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * 监听系统通知栏点击
     */
    public static class NotificationClickBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions that StringUtil.isNull rejects are ignored; of the rest, only the click
            // action starts an activity.
            String action = intent.getAction();
            if (StringUtil.isNull(action)) {
                return;
            }
            switch (action) {
                case "com.baidu.hi.sysmessage.notify.NOTIFICATION_CLICK":
                    LogUtil.d(TAG, "com.baidu.hi.sysmessage.notify.NOTIFICATION_CLICK");
                    Intent activityIntent = new Intent(context, SystemMessage.class);
                    // A receiver's context is not an activity, so starting an activity from it
                    // needs a new task.
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(activityIntent);
                    break;
                default:
                    break;
            }
        }
    }
}

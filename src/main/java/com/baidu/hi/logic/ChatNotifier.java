/*
 * Turns incoming chat messages into system notifications on a dedicated background thread.
 * postNotify schedules a batch 500 ms later on the handler thread. notifyMessages keeps only
 * messages that ask for a notification. showNotification works out the title names, the @, receipt
 * and follow flags and the unread count, then sendNotification builds the notification and sets
 * the app badge. The device manufacturer string decides whether some flagged messages are dropped
 * and whether the flags come from the message itself or from the stored conversation row;
 * getNotifyText separately turns a message's display text into plain notification body text.
 */
package com.baidu.hi.logic;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Html;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.command.UserSetDeviceCommand;
import com.baidu.hi.common.PeerInfoManager;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.conversation.builder.ConversationDbUtil;
import com.baidu.hi.email.models.EmailMsgNotify;
import com.baidu.hi.entity.ChatMessageEntity;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.PeerInfo;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.ShareInfo;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.utils.AppBadgeHelper;
import com.baidu.hi.utils.DeviceInfo;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.MessageBox;

import java.util.List;

/**
 * 消息通知发送器
 */
public class ChatNotifier {

    /**
     * Bound to the looper of the thread started in the constructor, so every posted batch runs
     * serially on that thread rather than on the caller's thread.
     */
    private final Handler notifyHandler;

    /**
     * Package-private. Each instance starts its own HandlerThread and binds notifyHandler to its
     * looper before returning, so postNotify can be called as soon as construction ends.
     */
    ChatNotifier() {
        HandlerThread thread = new HandlerThread("NotificationThread");
        thread.start();
        notifyHandler = new Handler(thread.getLooper());
    }


    /**
     * The list is captured by reference, not copied, so any change the caller makes to it during
     * the 500 ms delay is seen when the batch runs.
     */
    public void postNotify(final List<MessageChat> messages) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                notifyMessages(messages);
            }
        };

        // Waits 500 ms before the batch runs on the notification thread; batches are not merged,
        // so two calls give two independent runs.
        notifyHandler.postDelayed(run, 500);
    }


    /**
     * 组装通知参数
     *
     * @param messages 消息列表
     */
    void notifyMessages(List<MessageChat> messages) {
        // Null or empty input does nothing. Each eligible message is handled on its own, so a
        // batch with three messages that need notification leads to three separate
        // showNotification calls.
        if (messages != null && messages.size() > 0) {
            for (MessageChat message : messages) {
                if (message.isNeedNotification()) {
                    // 组装通知参数
                    showNotification(message);
                }
            }
        }
    }

    /**
     * 组装消息通知参数
     *
     * @param message 消息
     */
    private void showNotification(MessageChat message) {
        //这些厂商不通知带扩展标记的消息
        switch (DeviceInfo.Manufacturer.getManufacturer().toLowerCase()) {
            // For the manufacturers in this case list, a message with extra flag B or C is dropped
            // before any lookup; otherwise control falls through to default and carries on.
            case "huawei":
            case "xiaomi":
            case "oppo":
                if (message != null && (message.isExtraFlagC() || message.isExtraFlagB())) {
                    return;
                }
            default:
                break;
        }
        Context context = HiApplication.context;
        // Without an application context no resources or names can be loaded, so the message is
        // skipped without a notification.
        if (context == null || message == null) {
            return;
        }

        // peerUid and groupId keep the raw ids for the conversation-row lookup further down; the
        // temp copies are the ids handed to sendNotification.
        long peerUid, groupId;
        String userNameTemp = "", groupName = "";
        long tempPeerUid;
        long tempGroupId;

        groupId = message.getGroupId();
        tempPeerUid = message.getOppositeUid();
        peerUid = tempPeerUid;
        tempGroupId = groupId;
        int msgType = message.getMsgType();

        // msgType selects how names are resolved: 2 uses the group table and the sender's in-group
        // name, 6 the topic table, 7 a cached public account, and any other value a friend entry.
        // Each branch first returns if the user is already viewing that chat, keyed by group id
        // for 2 and 6 and by peer uid otherwise.
        switch (msgType) {
            case 2:
                if (MessageBox.getInstance().isViewingChat(tempGroupId, msgType)) {
                    return;
                }
                Group group = GroupLogic.getInstance().
                        getGroup(tempGroupId);
                if (group != null) {
                    // A known group notifies only when its scheme is 1 or the message @-mentions
                    // the user. An unknown group falls back to the generic group label and always
                    // goes on.
                    if (group.scheme != 1 && !message.isGroupAt()) {
                        return;
                    }
                    groupName = group.getDisplayName();
                    message.setHeadFileName(group.getHeadFileName());
                } else {
                    groupName = context.getResources().getString(R.string.group);
                }
                // The in-group name is looked up only when both ids are positive; otherwise, or
                // when no friend record exists, the name carried by the message is used.
                if (tempGroupId > 0 && tempPeerUid > 0) {
                    Friend frd = ContactManager.getInstance().getFriendInGroup(message.getOppositeUid(), message.getGroupId());
                    if (frd != null) {
                        userNameTemp = frd.getGroupShowName();
                    } else {
                        userNameTemp = message.getDisplayName();
                    }
                } else {
                    userNameTemp = message.getDisplayName();
                }
                break;

            case 6:
                if (MessageBox.getInstance().isViewingChat(tempGroupId, msgType)) {
                    return;
                }
                Topic topic = TopicLogic.getInstance().getTopicFromDb(tempGroupId);
                if (topic != null) {
                    // Same rule as for groups: a topic found in the database needs scheme 1 or an
                    // @-mention; an unknown topic uses the generic topic label.
                    if (topic.scheme != 1 && !message.isGroupAt()) {
                        return;
                    }
                    groupName = topic.getDisplayName();
                } else {
                    groupName = context.getResources().getString(R.string.tab_topic);
                }
                if (tempPeerUid > 0) {
                    Friend frd = ContactManager.getInstance().getFriend(tempPeerUid);
                    if (frd != null) {
                        userNameTemp = frd.getShowName();
                    } else {
                        userNameTemp = message.getDisplayName();
                    }
                } else {
                    userNameTemp = message.getDisplayName();
                }
                break;

            case 7:
                if (MessageBox.getInstance().isViewingChat(tempPeerUid, msgType)) {
                    return;
                }
                if (tempPeerUid > 0) {
                    // For a public account the subtitle becomes the user name and the status text
                    // overwrites the message's head file name; with no cached account the
                    // message's own display name is kept.
                    PublicAccount account = PublicAccountLogic.getInstance().getCachedPublicAccount(tempPeerUid);
                    if (account != null) {
                        userNameTemp = account.getSubtitle();
                        message.setHeadFileName(account.getStatusText());
                    } else {
                        userNameTemp = message.getDisplayName();
                    }
                } else {
                    userNameTemp = message.getDisplayName();
                }
                break;

            default:
                if (MessageBox.getInstance().isViewingChat(tempPeerUid, msgType)) {
                    return;
                }
                if (tempPeerUid > 0) {
                    Friend frd = ContactManager.getInstance().getFriend(tempPeerUid);
                    if (frd != null) {
                        userNameTemp = frd.getShowName();
                        // Overwrites the message's head file name with the friend's title.
                        message.setHeadFileName(frd.getTitle());
                    } else {
                        userNameTemp = message.getDisplayName();
                    }
                } else {
                    userNameTemp = message.getDisplayName();
                }
                break;
        }
        // Lookups may return null names; both are turned into empty strings before they are passed
        // on.
        userNameTemp = userNameTemp == null ? "" : userNameTemp;
        groupName = groupName == null ? "" : groupName;

        // count starts at 1 and the three flags at false. The branch for the manufacturers named
        // below leaves count at 1.
        int count = 1;
        boolean isGroupAt = false;
        boolean isUnread = false;
        boolean isFollowMe = false;
        // On the manufacturers named here, the @ and receipt flags come from the message itself.
        // Every other manufacturer reads them, together with the follow flag and the unread count,
        // from the stored conversation row.
        switch (DeviceInfo.Manufacturer.getManufacturer().toLowerCase()) {
            case "huawei":
            case "oppo":
                if (msgType == 2 ||
                        msgType == 6) {
                    isGroupAt = message.isGroupAt();
                    isUnread = message.isReceiptRequired();
                } else if (msgType == 7) {
                    // 公众号消息不带@和回执标记
                } else {
                    // Messages other than group, topic and public-account types carry only the
                    // receipt flag.
                    isUnread = message.isReceiptRequired();
                }
                isFollowMe = FollowLogic.getInstance().shouldShowFollowStar(message);
                break;
            default:
                // The builder wraps a fresh Conversation. If the database helper is null or the
                // read throws, the values below come from that fresh object and not from a stored
                // row.
                ConversationDbUtil conversation = new ConversationDbUtil(new Conversation());
                ConversationDBUtil conDBUtil = ConversationDBUtil.getInstance();
                if (conDBUtil != null) {
                    switch (msgType) {
                        case 2:
                        case 6:
                            try {
                                // Group and topic rows are keyed by group id and also read the
                                // @-unread column; other types are keyed by peer uid and skip that
                                // column.
                                conDBUtil.fillBuilderValue(groupId, msgType, new String[]{"msg_groupat_unread",
                                        "msg_receipt_unread", "is_follow_me", "unread_count"}, conversation);
                            } catch (Exception e) {
                                LogUtil.e("MessageChatNotifier", "showNotification:getConversation Exception. " + groupId + "|" + msgType, e);
                            }
                            isGroupAt = conversation.getValue().getGroupAtUnread() > 0;
                            isUnread = conversation.getValue().getReceiptUnread() > 0;
                            isFollowMe = conversation.getValue().isFollowMe();
                            break;
                        default:
                            try {
                                conDBUtil.fillBuilderValue(peerUid, msgType, new String[]{"msg_receipt_unread",
                                        "is_follow_me", "unread_count"}, conversation);
                            } catch (Exception e) {
                                LogUtil.e("MessageChatNotifier", "showNotification:getConversation Exception. " + peerUid + "|" + msgType, e);
                            }
                            isUnread = conversation.getValue().getReceiptUnread() > 0;
                            isFollowMe = conversation.getValue().isFollowMe();
                            break;
                    }
                }
                // Unread count from the row, with a floor of 1: a stored 5 gives count 5, while a
                // stored 0 or a negative value gives 1.
                count = conversation.getValue().getUnreadCount() > 0 ? conversation.getValue().getUnreadCount() : 1;
        }
        sendNotification(count, isUnread, isGroupAt, tempPeerUid,
                tempGroupId, groupName, userNameTemp, message, isFollowMe);
    }

    /**
     * Expects a non-null message and a set application context. A display text equal to one of
     * four short labels is replaced by the matching full sentence. Otherwise content type 49,
     * share cards and content type 47 get their own text, and anything else keeps the display
     * text. The chosen string is then run through Html.fromHtml.
     */
    public static String getNotifyText(MessageChat message) {
        // A null or empty display text gives an empty string, and no other branch is tried.
        if (TextUtils.isEmpty(message.getDisplayMsg())) {
            LogUtil.e("MessageChatNotifier", "display msg is empty when showNotification.");
            return "";
        }
        String str = message.getDisplayMsg();
        String cloudFileLabel = HiApplication.context.getResources().getString(R.string.cloudfile_label);
        String pictureLabel = HiApplication.context.getResources().getString(R.string.picture_label);
        String audioLabel = HiApplication.context.getResources().getString(R.string.audio_label);
        String forwardAudioLabel = HiApplication.context.getResources().getString(R.string.forward_audio_label);

        // The label checks run before the content-type checks, so a message whose display text
        // equals a label gets the label sentence whatever its content type.
        if (message.getDisplayMsg().equals(cloudFileLabel)) {
            str = HiApplication.context.getResources().getString(R.string.send_to_u_a_cloud_file);
        } else if (message.getDisplayMsg().equals(pictureLabel)) {
            str = HiApplication.context.getResources().getString(R.string.send_to_u_a_picture);
        } else if (message.getDisplayMsg().equals(audioLabel)) {
            str = HiApplication.context.getResources().getString(R.string.send_to_u_a_voice);
        } else if (message.getDisplayMsg().equals(forwardAudioLabel)) {
            str = HiApplication.context.getResources().getString(R.string.forward_hd_voice_apns);
        } else if (message.getContentType() == 49) {
            ChatMessageEntity entry = null;
            if (!TextUtils.isEmpty(message.getMsgBody())) {
                entry = ChatMessageEntity.parse(message.getMsgBody());
            }
            if (entry != null) {
                if (entry.isLikeLuckyMoney()) {
                    str = HiApplication.context.getResources().getString(R.string.like_lucky_money_conv) + entry.message;
                } else {
                    str = HiApplication.context.getResources().getString(R.string.lucky_money_conv) + entry.message;
                }
            } else {
                str = HiApplication.context.getResources().getString(R.string.lucky_money_conv);
            }
        } else if (message.isShareType()) {     //名片类型的通知显示
            ShareInfo shareInfo = ShareInfo.
                    parse(message.getMsgBody());
            // Only contact cards change the text; other share types keep the display text.
            if (shareInfo != null && shareInfo.isContactCard()) {
                str = HiApplication.context.
                        getResources().
                        getString(R.string.vcard_share_in_1);
            }
        } else if (message.getContentType() == 47) {
            // Content type 47 uses the email summary when one is returned and keeps the display
            // text when the summary is null.
            String summary = EmailMsgNotify.summaryFromJson(message.getMsgBody(), true);
            if (summary != null) {
                str = summary;
            }
        }
        String notifyText = str;
        // The text is stripped of HTML, so "a&amp;b" is shown as "a&b" and tags are dropped.
        notifyText = Html.fromHtml(notifyText).toString();
        return notifyText;
    }

    /**
     * 组装消息通知参数
     *
     * @param count       消息数
     * @param isUnread    是否有Unread标记
     * @param isGroupAt   是否有@标记
     * @param peerUid     Peer的Id
     * @param groupId     群ID
     * @param groupName   群名
     * @param userName    用户名
     * @param message     消息
     * @param isFollowMe  是否有关注标记
     */
    private void sendNotification(int count, boolean isUnread, boolean isGroupAt,
                                  long peerUid, long groupId, String groupName, String userName,
                                  MessageChat message, boolean isFollowMe) {

        // Notifies only while online, and then only if the online-push switch is open, or no PC
        // peer info is found, or that peer's status is 3. Otherwise nothing is shown and the badge
        // is left as it is.
        PeerInfo peerInfo = PeerInfoManager.getInstance().findPcPeerInfo();
        if (HiApplication.isOnline() && (SettingLogic.getInstance().getOnlinePushSwitch() == UserSetDeviceCommand.ONLINE_PUSH_SWITCH.ONLINE_PUSH_OPEN) ||
                (HiApplication.isOnline() && (peerInfo == null || peerInfo.status == 3))) {
            LogUtil.d("MessageChatNotifier", "MultiPeer::not multipeer, show notification and sound");
            LogUtil.d("MessageChatNotifier", "contact num <=1");
            MessageBox.getInstance().buildMessageNotification(isUnread, isGroupAt, peerUid,
                    groupId, groupName, userName, count, isFollowMe, message);
            LogUtil.i("HiBadge", "setBadgeNum from NotificationLogic");
            // On the manufacturer matched here, the badge shows this message's conversation count.
            // Other manufacturers get the total unread badge number from the recent-conversation
            // list.
            int badgeCount = "xiaomi".equalsIgnoreCase(DeviceInfo.Manufacturer.getManufacturer()) ?
                    count : RecentConversationLogic.getInstance().getUnreadBadgeNum();
            AppBadgeHelper.getInstance().setBadgeNum(HiApplication.context, badgeCount);
        }
    }
}

package com.baidu.hi.entity;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.response.MsgReceiptAckNotifyResponse;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.group.api.GroupCardManager;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.MessageOperationLogic;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.luckymoney.channel.LuckyMoneyOpenNotify;
import com.baidu.hi.luckymoney.channel.model.FinishNotify;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.receipt.MsgReceiptReadNotify;
import com.baidu.hi.receipt.ReceiptLogger;
import com.baidu.hi.utils.ChatPatterns;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ReceiptHintUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.voice.presenter.VoiceCallLogger;

import java.util.Locale;

/**
 * 会话实体
 */
public class Conversation implements Cloneable {
    private long id;

    private int groupAssistantStatus;

    private String msgBody;

    private Spanned msgBodySpan;

    //未读数
    private int unreadCount;

    private long oppositeUid;// 对方UID

    private int status;
    public int sendState;

    private boolean effective = true;

    private int sendOrReceiveStatus;

    // 消息类型
    private int msgType;

    private String oppositeDisplayName;

    private String headMd5;

    private long gid;

    private String groupName;

    private int type;

    private long msgKeyOne;

    private long sMsgId2;

    private String topicSystemMsgBody;

    // 群组@消息未读数
    private int msgGroupAtUnreadCount;

    // 消息回执未读数
    private int msgReceiptUnreadCount;

    public void setTopicSystemMsgBody(String topicSystemMsgBody) {
        this.topicSystemMsgBody = topicSystemMsgBody;
    }

    private String getTopicSystemMsgBody() {
        return topicSystemMsgBody;
    }

    private AbstractUserItem baseChater = null;

    private Locale currentLocale;

    private int displayMsgType = -1;

    // 是都置顶
    private int top;

    // 置顶时间
    private long topTimestamp;

    public String sessionTitle;
    public String sessionSubtitle;

    public int loadState;
    public int promptCount;
    public int pendingCount;
    public int sysMsgKind;
    public int errorCode;
    public int retryCount;

    //设置的备注名
    private String remarkName;
    //设置的昵称
    private String nickname;
    //设置的心情签名
    private String signature;

    private boolean isSelected;

    private boolean following;

    private int extraFlag;

    private int conversationMode  = 2;

    private int groupAppUnreadCount;

    private boolean receiptInEdit;

    private long receiptTimestamp;

    private String receiptMsgBody;

    private int receiptCount;


    public int getSendOrReceiveStatus() {
        return sendOrReceiveStatus;
    }

    /**
     * Starts with a single-space body and "--" as the name, so these getters return non-null
     * before any setter runs. conversationMode keeps its default of 2.
     */
    public Conversation() {
        msgBody = " ";
        oppositeDisplayName = "--";
    }

    public int getDisplayMsgType() {
        return displayMsgType;
    }

    public void setDisplayMsgType(int displayMsgType) {
        this.displayMsgType = displayMsgType;
    }

    public boolean isEffective() {
        return effective;
    }

    public void setEffective(boolean effective) {
        this.effective = effective;
    }

    /**
     * Same defaults as the no-argument constructor, but with an explicit mode.
     */
    public Conversation(int conversationMode) {
        this.conversationMode = conversationMode;
        msgBody = " ";
        oppositeDisplayName = "--";
    }

    public int getConversationMode() {
        return this.conversationMode;
    }

    public int getGroupAppUnreadCount() {
        return this.groupAppUnreadCount;
    }

    public void setGroupAppUnreadCount(int groupAppUnreadCount) {
        this.groupAppUnreadCount = groupAppUnreadCount;
    }

    public int getExtraFlag() {
        return extraFlag;
    }

    public void setExtraFlag(int extraFlag) {
        this.extraFlag = extraFlag;
    }


    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public long getTopTimestamp() {
        return topTimestamp;
    }

    public void setTopTimestamp(long topTimestamp) {
        this.topTimestamp = topTimestamp;
    }

    public long getsMsgId2() {
        return sMsgId2;
    }

    public void setSMsgId2(long sMsgId2) {
        this.sMsgId2 = sMsgId2;
    }

    public long getMsgKeyOne() {
        return msgKeyOne;
    }

    public int getGroupAssistantStatus() {
        return groupAssistantStatus;
    }

    public void setGroupAssistantStatus(int groupAssistantStatus) {
        this.groupAssistantStatus = groupAssistantStatus;
    }

    // infocode 为 5 时群助手状态置 1，否则置 0
    public void updateGroupAssistantStatus(int infocode) {
        if (infocode == 5) {
            this.setGroupAssistantStatus(1);
        } else {
            this.setGroupAssistantStatus(0);
        }
    }

    public void setMsgKeyOne(long msgKeyOne) {
        this.msgKeyOne = msgKeyOne;
    }

    public String getRemarkName() {
        // An empty value or the literal text "null" reads as "". The setter stores the raw value,
        // unlike setNickname and setSignature, which normalise on write.
        return !TextUtils.isEmpty(remarkName) && !"null".equals(remarkName) ? remarkName : "";
    }

    public void setRemarkName(String remarkName) {
        this.remarkName = remarkName;
    }
    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * Builds the display text for a topic system message. For msgType 2, 3 and 4, gidName holds
     * sections separated by a blank line ("\r\n\r\n"), each with names on separate lines; gidName
     * must be non-null for these. oppositeUid is compared with the logged-in imid to choose the
     * "myself" wording. The result is null for an unlisted msgType, for a section count outside
     * the accepted range, and in case 2 when another user acted without the self flag.
     */
    public static String formatSystemMsg(int msgType, String gidName, String oppositeUserName, long oppositeUid,
                                         boolean isForChatHistroy) {
        String systemMsg = null;
        switch (msgType) {
            case 5:
                if (oppositeUid == AccountUtil.getInstance()
                        .getImid()) {
                    systemMsg = HiApplication.context.getString(R.string.topic_sys_message_set_info_notify_myself, gidName);
                } else {
                    systemMsg = HiApplication.context.getString(R.string.topic_sys_message_set_info_notify_others,
                                  oppositeUserName,
                                  gidName);
                }
                break;
            case 2: {
                // One to three sections are accepted: topic names, a second list of names, and an
                // integer self flag. With more sections the switch breaks and null is returned. A
                // blank flag keeps -1.
                String[] gidNames = gidName.split("\r\n\r\n");
                String newTopicMsgBody = null;
                String addMemberInweikeMsgBody = null;
                int noticeMyselfFlag = -1;
                if (gidNames.length == 1) {
                    newTopicMsgBody = gidNames[0];
                } else if (gidNames.length == 2) {
                    newTopicMsgBody = gidNames[0];
                    addMemberInweikeMsgBody = gidNames[1];
                } else if (gidNames.length == 3) {
                    newTopicMsgBody = gidNames[0];
                    addMemberInweikeMsgBody = gidNames[1];
                    String noticeMyself = gidNames[2];
                    if (StringUtil.isNotBlank(noticeMyself)) {
                        // The third section must parse as an integer when it is not blank.
                        noticeMyselfFlag = Integer.parseInt(noticeMyself);
                    }
                } else {
                    break;
                }

                if (isForChatHistroy) {
                    // Entries for history cut a section longer than 40 characters to 39:
                    // substring(0, 39) keeps indices 0 to 38, so a 41-character section becomes
                    // 39. The cut happens before the lines are split, so the last name can be cut
                    // in the middle.
                    int spanLength = 40;
                    if (newTopicMsgBody.length() > spanLength) {
                        newTopicMsgBody = newTopicMsgBody.substring(0, spanLength - 1);
                    }
                }
                StringBuilder sysBuilder = new StringBuilder();
                if (oppositeUid == AccountUtil.getInstance().getImid()) {
                    String[] strings = newTopicMsgBody.split("\r\n");
                    StringBuilder temp = new StringBuilder();
                    for (String s : strings) {
                        int length = temp.length();
                        // A comma goes before each non-blank line once something has been written.
                        // "a\r\nb" gives "a", comma, "b". A blank line adds only its empty text.
                        if (length > 0 && StringUtil.isNotBlank(s)) {
                            temp.append(HiApplication.context.getString(R.string.topic_name_comma));
                        }
                        temp.append(s);
                    }
                    newTopicMsgBody = temp.toString();
                    sysBuilder.append(HiApplication.context.getString(R.string.topic_sys_message_info_notify_myself, newTopicMsgBody));
                } else {
                    // Returns null at once rather than partial text.
                    if (noticeMyselfFlag == -1) {
                        return null;
                    }

                    String[] strings = newTopicMsgBody.split("\r\n");
                    StringBuilder temp = new StringBuilder();
                    // Because temp starts with the "myself" word, the first non-blank name already
                    // gets a comma before it.
                    temp.append(HiApplication.context.getString(R.string.topic_sys_message_myself));
                    for (String s : strings) {
                        int length = temp.length();
                        if (length > 0 && StringUtil.isNotBlank(s)) {
                            temp.append(HiApplication.context.getString(R.string.topic_name_comma));
                        }
                        temp.append(s);
                    }
                    newTopicMsgBody = temp.toString();
                    sysBuilder.append(HiApplication.context.getString(R.string.topic_sys_message_info_notify_others,
                                oppositeUserName,
                                newTopicMsgBody));
                }

                // Names in the second section are joined the same way and added with their own
                // template after the main sentence.
                if (StringUtil.isNotBlank(addMemberInweikeMsgBody)) {
                    String[] strings = addMemberInweikeMsgBody.split("\r\n");
                    StringBuilder temp = new StringBuilder();
                    for (String s : strings) {
                        int length = temp.length();
                        if (length > 0 && StringUtil.isNotBlank(s)) {
                            temp.append(HiApplication.context.getString(R.string.topic_name_comma));
                        }
                        temp.append(s);
                    }
                    addMemberInweikeMsgBody = temp.toString();
                    sysBuilder.append(HiApplication.context.getString(R.string.topic_sys_message_add_member_disablity,
                            addMemberInweikeMsgBody));
                }

                systemMsg = sysBuilder.toString();
            }
            break;
            case 3: {
                String[] gidNames = gidName.split("\r\n\r\n");
                String newTopicMsgBody = null;
                String addMemberInweikeMsgBody = null;
                int noticeMyselfFlag = -1;
                if (gidNames.length == 1) {
                    newTopicMsgBody = gidNames[0];
                } else if (gidNames.length == 2) {
                    newTopicMsgBody = gidNames[0];
                    addMemberInweikeMsgBody = gidNames[1];
                } else if (gidNames.length == 3) {
                    newTopicMsgBody = gidNames[0];
                    addMemberInweikeMsgBody = gidNames[1];
                    String noticeMyself = gidNames[2];
                    if (StringUtil.isNotBlank(noticeMyself)) {
                        noticeMyselfFlag = Integer.parseInt(noticeMyself);
                    }
                } else {
                    break;
                }

                if (isForChatHistroy) {
                    int spanLength = 40;
                    if (newTopicMsgBody.length() > spanLength) {
                        newTopicMsgBody = newTopicMsgBody.substring(0, spanLength - 1);
                    }
                }
                StringBuilder sysBuilder = new StringBuilder();
                if (oppositeUid == AccountUtil.getInstance().getImid()) {
                    String[] strings = newTopicMsgBody.split("\r\n");
                    StringBuilder temp = new StringBuilder();
                    for (String s : strings) {
                        int length = temp.length();
                        if (length > 0 && StringUtil.isNotBlank(s)) {
                            temp.append(HiApplication.context.getString(R.string.topic_name_comma));
                        }
                        temp.append(s);
                    }
                    newTopicMsgBody = temp.toString();
                    sysBuilder.append(HiApplication.context.getString(R.string.topic_sys_message_add_member_notify_myself, newTopicMsgBody));
                } else {
                    String[] strings = newTopicMsgBody.split("\r\n");
                    StringBuilder temp = new StringBuilder();
                    // Without the self flag every line, blank or not, is joined with commas. With
                    // the flag, blank lines are skipped after the "myself" word.
                    if (noticeMyselfFlag == -1) {
                        for (String s : strings) {
                            int length = temp.length();
                            if (length > 0) {
                                temp.append(HiApplication.context.getString(R.string.topic_name_comma));
                            }
                            temp.append(s);
                        }
                    } else {
                        temp.append(HiApplication.context.getString(R.string.topic_sys_message_myself));
                        for (String s : strings) {
                            int length = temp.length();
                            if (length > 0 && StringUtil.isNotBlank(s)) {
                                temp.append(HiApplication.context.getString(R.string.topic_name_comma));
                            }
                            temp.append(s);
                        }
                    }
                    newTopicMsgBody = temp.toString();
                    sysBuilder.append(HiApplication.context.getString(R.string.topic_sys_message_add_member_notify_others,
                                oppositeUserName,
                                newTopicMsgBody));
                }

                if (StringUtil.isNotBlank(addMemberInweikeMsgBody)) {
                    String[] strings = addMemberInweikeMsgBody.split("\r\n");
                    StringBuilder temp = new StringBuilder();
                    for (String s : strings) {
                        int length = temp.length();
                        if (length > 0 && StringUtil.isNotBlank(s)) {
                            temp.append(HiApplication.context.getString(R.string.topic_name_comma));
                        }
                        temp.append(s);
                    }
                    addMemberInweikeMsgBody = temp.toString();
                    sysBuilder.append(HiApplication.context.getString(R.string.topic_sys_message_add_member_disablity,
                            addMemberInweikeMsgBody));
                }

                systemMsg = sysBuilder.toString();
            }
            break;
            case 4: {
                String[] gidNames = gidName.split("\r\n\r\n");
                String memberNames = null;
                int noticeMyselfFlag = -1;
                // Case 4 accepts one or two sections: member names and an optional self flag.
                if (gidNames.length == 1) {
                    memberNames = gidNames[0];
                } else if (gidNames.length == 2) {
                    memberNames = gidNames[0];
                    String noticeMyself = gidNames[1];
                    if (StringUtil.isNotBlank(noticeMyself)) {
                        noticeMyselfFlag = Integer.parseInt(noticeMyself);
                    }
                } else {
                    break;
                }

                if (isForChatHistroy) {
                    int spanLength = 40;
                    if (memberNames.length() > spanLength) {
                        memberNames = memberNames.substring(0, spanLength - 1);
                    }
                }
                StringBuilder sysBuilder = new StringBuilder();
                if (oppositeUid == AccountUtil.getInstance().getImid()) {
                    String[] strings = memberNames.split("\r\n");
                    StringBuilder temp = new StringBuilder();
                    for (String s : strings) {
                        int length = temp.length();
                        if (length > 0 && StringUtil.isNotBlank(s)) {
                            temp.append(HiApplication.context.getString(R.string.topic_name_comma));
                        }
                        temp.append(s);
                    }
                    memberNames = temp.toString();
                    sysBuilder.append(HiApplication.context.getString(R.string.topic_sys_message_delete_member_notify_myself, memberNames));
                } else {
                    if (noticeMyselfFlag == -1) {
                        // Without the flag the names are inserted raw, still separated by "\r\n"
                        // rather than joined.
                        sysBuilder.append(HiApplication.context.getString(R.string.topic_sys_message_delete_member_notify_others,
                                          oppositeUserName,
                                          memberNames));
                    } else {
                        String[] strings = memberNames.split("\r\n");
                        // A single name with flag 0 uses the "removed by" wording, which names
                        // only the actor.
                        if (strings.length == 1 && noticeMyselfFlag == 0) {
                            sysBuilder.append(HiApplication.context.getString(R.string.topic_sys_message_delete_member_notify_by_others,
                                    oppositeUserName));
                        } else {
                            StringBuilder temp = new StringBuilder();
                            temp.append(HiApplication.context.getString(R.string.topic_sys_message_myself));
                            for (String s : strings) {
                                int length = temp.length();
                                if (length > 0 && StringUtil.isNotBlank(s)) {
                                    temp.append(HiApplication.context.getString(R.string.topic_name_comma));
                                }
                                temp.append(s);
                            }
                            memberNames = temp.toString();
                            sysBuilder.append(HiApplication.context.getString(R.string.topic_sys_message_delete_member_notify_others,
                                    oppositeUserName,
                                    memberNames));
                        }
                    }
                }

                systemMsg = sysBuilder.toString();
            }
            break;
            case 6:
                if (oppositeUid == AccountUtil.getInstance().getImid()) {
                    systemMsg = HiApplication.context.getString(R.string.topic_sys_message_quit_notify_myself);
                } else {
                    systemMsg = HiApplication.context.getString(R.string.topic_sys_message_quit_notify_others, oppositeUserName);
                }
                break;
            case 19:
                systemMsg = HiApplication.context.getString(R.string.topis_sys_message_transfer, oppositeUserName);
                break;
            case 20:
            // These types carry their final text in gidName and pass it through unchanged.
            case 23:
            case 24:
            case 25:
            case 29:
                systemMsg = gidName;
                break;
            case 15:
                systemMsg = HiApplication.context.getString(R.string.group_assistant_topic_add);
                break;
            case 31:
            case 32:
                systemMsg = HiApplication.getInstance().getString(R.string.conversation_system_msg);
                break;

            default:
                break;
        }
        return systemMsg;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMsgBody() {
        return msgBody;
    }

    public void setMsgBody(String msgBody) {
        this.msgBody = msgBody;
        // Clearing the cached span makes getMsgBodySpan rebuild from the new body. The other
        // setters of fields read by buildMsgBodySpan do not clear it; invalidateMsgBodySpan exists
        // for that.
        msgBodySpan = null;
    }

    /**
     * Builds the list preview in two stages. First the body text str is derived from msgType, type
     * and sendOrReceiveStatus; for status -2 a ready span is built instead. Then prefixes for
     * status, self, follow, receipt and @ hints go into the result, and the body is appended last.
     * This method can overwrite msgBody with the body of a stored message.
     */
    private Spanned buildMsgBodySpan() {
        String str = msgBody;
        SpannableStringBuilder span = null;

        if (getMsgType() == 7
                || getMsgType() == 8) {
            // The limit of 2 keeps any further '-' in the tail: "30-a-b" splits into "30" and
            // "a-b". The part before the first '-' must parse as an integer.
            String[] splits = str.split("-", 2);
            if (splits.length > 1 && 30 == Integer.valueOf(splits[0])) {
                String prefix = HiApplication.context.getResources().getString(R.string.voice_call_conversation_prefix);
                str = prefix + VoiceCallLogger.describeVoipLog(splits[1]);
            }
        }
        boolean isConvertLuckyMsg = isLuckyMoney();
        if (isConvertLuckyMsg) {
            Context ctx = HiApplication.getInstance().getApplicationContext();
            String likeStrVar = ctx.getString(R.string.lucky_money_type_like);
            if (!TextUtils.isEmpty(msgBody)
                    && !"null".equals(msgBody)) {
                if (isLuckyMoneyLike()) {
                    StringBuilder likeBuilder = new StringBuilder();
                    FinishNotify finishNotify = FinishNotify.fromXml(msgBody);
                    // With a zero total, the stored message is looked up by msgKeyOne, type and
                    // gid. If one is found, msgBody itself is replaced by its body and parsed
                    // again; if none is found, the zero amount stays.
                    if (finishNotify.getTotalMoney() == 0) {
                        MessageChat messageChat =
                                MessageOperationLogic.getInstance().findMessage(getMsgKeyOne(),
                                        getType(), getGid());
                        if (messageChat != null) {
                            msgBody = messageChat.getMsgBody();
                            finishNotify = FinishNotify.fromXml(msgBody);
                        }
                    }
                    String opener = "";
                    if (getType() == 2) {
                        // In a group (type 2) the opener stays empty when the member is found in
                        // contacts. It is resolved from the notify's extra info only when the
                        // member is unknown.
                        Friend groupUser = ContactManager.getInstance().getGroupMember(getOppositeUid(), getGid());
                        if (groupUser == null) {
                            opener = LuckyMoneyLogic.getInstance().getFinishDisplayName(finishNotify.getExtraInfo(),
                                    finishNotify.getSenderUid());
                        }
                    } else {
                        opener = LuckyMoneyLogic.getInstance().getFinishDisplayName(finishNotify.getExtraInfo(),
                                finishNotify.getSenderUid());
                    }
                    // totalMoney is counted in hundredths, so 1234 formats as "12.34". The default
                    // locale decides the decimal separator.
                    String openedInfo = String.format(Locale.getDefault(), "%.2f", finishNotify.getTotalMoney() / 100.0f);
                    if (finishNotify.getSenderUid() == AccountUtil.getInstance().getImid()) {
                        String word = opener;
                        likeBuilder.append(word);
                    } else {
                        String word = String.format(ctx.getString(R.string.like_lucky_money_finish_notify_msg_1), opener);
                        likeBuilder.append(word);
                    }
                    String word1 = likeStrVar;
                    likeBuilder.append(word1);

                    String word2 = String.format(ctx.getString(R.string.like_lucky_money_finish_notify_msg_2), openedInfo);
                    likeBuilder.append(word2);

                    str = likeBuilder.toString();
                } else {
                    LuckyMoneyOpenNotify openNotify = LuckyMoneyOpenNotify.parse(msgBody);
                    // A notify whose type is 0 is parsed again from the stored message. The lookup
                    // uses getTargetId, which is gid for types 2 and 6 and oppositeUid otherwise.
                    // msgBody is replaced when a message is found.
                    if (openNotify.getType() == 0) {

                        MessageChat messageChat = MessageOperationLogic.getInstance().findMessage(getMsgKeyOne(),
                                getType(), getTargetId());
                        if (messageChat != null) {
                            msgBody = messageChat.getMsgBody();
                            openNotify = LuckyMoneyOpenNotify.parse(msgBody);
                        }
                    }
                    // Only the "zh" tag uses the combined sentence templates. Every other language
                    // builds the text from separate pieces, whose order depends on whether the
                    // current user opened or sent it.
                    String lang = PreferenceUtil.getLanguageTag();

                    // result[0] and result[1] are both read below, so getNotifyTexts must return
                    // at least two entries.
                    String[] result = LuckyMoneyLogic.getInstance().getNotifyTexts(openNotify);
                    boolean isOpener = AccountUtil.getInstance().getImid() == openNotify.getOpenerUid();
                    boolean isSender = AccountUtil.getInstance().getImid() == openNotify.getSenderUid();
                    StringBuilder receiveWord;
                    if ("zh".equals(lang)) {
                        if (openNotify.isLike()) {
                            receiveWord = new StringBuilder();
                            String word = String.format(ctx.getString(R.string.like_someone_lucky_money_again), result[1]);
                            receiveWord.append(word);

                            String word2 = likeStrVar;
                            receiveWord.append(word2);

                            String word3 = ctx.getString(R.string.like_thumbs_up_1);
                            receiveWord.append(word3);
                        } else {
                            String word = String.format(ctx.getString(R.string.lucky_money_system_msg),
                                    result[0], result[1]);
                            receiveWord = new StringBuilder(word);
                            String word2 = ctx.getString(R.string.lucky_money);
                            receiveWord.append(word2);
                        }
                    } else {
                        if (openNotify.isLike()) {
                            receiveWord = new StringBuilder();
                            String word = ctx.getString(R.string.like_someone_lucky_money_again_1);
                            receiveWord.append(word);

                            if (isSender) {
                                String yourself = ctx.getString(R.string.lucky_money_system_msg_yourself);
                                receiveWord.append(yourself);
                            } else {
                                String word3 = String.format(ctx.getString(R.string.like_someone_lucky_money_again_2), result[1]);
                                receiveWord.append(word3);
                            }

                            String word4 = likeStrVar;
                            receiveWord.append(word4);
                        } else {
                            receiveWord = new StringBuilder();
                            String lucky = ctx.getString(R.string.lucky_money);
                            if (isOpener) {
                                receiveWord.append(ctx.getString(R.string.lucky_money_system_msg_you_are_opener_pre));
                                receiveWord.append(lucky);
                                String word = String.format(ctx.getString(R.string.lucky_money_system_msg_you_are_opener_post), result[1]);
                                receiveWord.append(word);
                            } else {
                                String word = String.format(ctx.getString(R.string.lucky_money_system_msg_you_are_sender), result[0]);
                                receiveWord.append(word);
                                receiveWord.append(lucky);
                            }
                        }
                    }
                    // The "last" suffix is added only when none remain, the current user is the
                    // sender, the notify is not a like, and type is 6 or 2.
                    if (openNotify.getRemainCount() == 0
                            && openNotify.getSenderUid() == AccountUtil.getInstance().getImid()
                            && !openNotify.isLike()
                            && (type == 6 || type == 2)
                            ) {
                        receiveWord.append(HiApplication.getInstance().getApplicationContext().getString(R.string.lucky_money_system_msg_last));
                    }
                    str = receiveWord.toString();
                }
            } else {
                // An empty or literal "null" body gives an empty preview, so neither notify parser
                // runs on it.
                str = "";
            }
        } else if (getMsgType() == 16) {
            String word;
            String word2;
            word = HiApplication.context.getString(R.string.system_msg);
            word2 = HiApplication.context.getString(R.string.group_assistant_group_add);
            str = word + ":" + word2;
        } else if (getMsgType() == 31
                || getMsgType() == 32) {
            str = HiApplication.context.getString(R.string.conversation_system_msg);
        } else if (getMsgType() == 17) {
            if (!TextUtils.isEmpty(msgBody)) {
                try {
                    ReceiptLogger.I("Conversation", "RECEIPT::createMsgBodySpan:: msgBody->" + msgBody);
                    MsgReceiptReadNotify readNotify =
                            MsgReceiptAckNotifyResponse.parseReadNotify(msgBody);
                    str = MessageOperationLogic.getInstance().getReceiptDisplayText(readNotify);
                } catch (Exception e) {
                    LogUtil.E("Conversation", "RECEIPT::createMsgBodySpan:: error->" + e.getMessage());
                    // A body that fails to parse still shows the fixed receipt label; the error is
                    // only logged.
                    str = "回执消息";
                }
            } else {
                LogUtil.E("Conversation", "RECEIPT::createMsgBodySpan:: error ");
                str = "回执消息";
            }
        } else {
            switch (getSendOrReceiveStatus()) {
                case -3:
                case -1: {

                    switch (getType()) {
                        case 1: {
                            // For type 1 only status -3 changes the text; with -1 the body is kept
                            // as it is.
                            if (-3 == getSendOrReceiveStatus()) {
                                boolean isOwner = ContactManager.getInstance().isSelf(getOppositeUid());
                                if (isOwner) {
                                    str = HiApplication.context.getResources().getString(R.string.display_name_prefix_you)
                                            + HiApplication.context.getResources().getString(R.string.recall_msg_body);
                                } else {
                                    Friend user = ContactManager.getInstance().getFriend(getOppositeUid());
                                    str = StringUtil.escapeXmlBasic(user != null ? user.getSubtitle() : "")
                                            + HiApplication.context.getResources().getString(R.string.recall_msg_body_other);
                                }
                            }

                            break;
                        }
                        case 2: {
                            Friend user = ContactManager.getInstance().getGroupMember(getOppositeUid(), getGid());

                            String displayName = null;
                            if (null != user) {
                                displayName = user.getGroupDisplayName();

                                // 群名片未初始化时标记并保存
                                if (null != user.getGroupCard() && !user.getGroupCard().initialized){
                                    // The flag is set before saving, so later rebuilds skip the
                                    // save for the same card object.
                                    user.getGroupCard().initialized = true;
                                    GroupCardManager.getInstance().saveCard(user.getGroupCard());
                                }

                            }

                            if (TextUtils.isEmpty(displayName)) {
                                displayName = this.getOppositeDisplayName();
                            }

                            if (!TextUtils.isEmpty(displayName)) {
                                // Names over 12 characters are cut: a 15-character name becomes
                                // its first 12 characters plus "...", 15 in all.
                                if (displayName.length() > 12) {
                                    displayName = displayName.substring(0, 12) + "...";
                                }
                                if (-3 == getSendOrReceiveStatus()) {
                                    // Names are XML-escaped because str is later passed through
                                    // Html.fromHtml, where an unescaped "<" would be read as
                                    // markup.
                                    str = StringUtil.escapeXmlBasic(displayName) + HiApplication.context.getResources().getString(R.string.recall_msg_body_other);
                                } else {
                                    str = StringUtil.escapeXmlBasic(displayName) + ": " + str;
                                }
                            } else {
                                str = HiApplication.context.getResources().getString(R.string.conversation_system_msg) + str;
                            }
                            break;
                        }
                        case 6: {
                            switch (getMsgType()) {
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 19:
                                case 23:
                                case 24:
                                case 25:
                                case 29: {
                                    // The topic system text is formatted once from the current
                                    // body, with the history cut at 40 characters, and then
                                    // cached. Only a null value triggers formatting, so later body
                                    // changes do not refresh it. A null result is formatted again
                                    // on the next rebuild, and in the meantime it renders as an
                                    // empty body.
                                    if (getTopicSystemMsgBody() == null) {
                                        setTopicSystemMsgBody(formatSystemMsg(getMsgType(), str,
                                                getOppositeDisplayName(), getOppositeUid(), true));
                                    }
                                    str = getTopicSystemMsgBody();
                                    break;
                                }
                                default:
                                    Friend user = ContactManager.getInstance().getFriend(getOppositeUid());
                                    String displayName = user == null ? null : user.getSubtitle();
                                    if (TextUtils.isEmpty(displayName)) {
                                        displayName = this.getOppositeDisplayName();
                                    }

                                    if (!TextUtils.isEmpty(displayName)) {
                                        if (displayName.length() > 12) {
                                            displayName = displayName.substring(0, 12) + "...";
                                        }
                                        if (-3 == getSendOrReceiveStatus()) {
                                            str = StringUtil.escapeXmlBasic(displayName)
                                                    + HiApplication.context.getResources().getString(R.string.recall_msg_body_other);
                                        } else {
                                            str = StringUtil.escapeXmlBasic(displayName) + ": " + str;
                                        }
                                    }
                                    break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                // This status builds a red span instead of using str. The span is appended without
                // Html.fromHtml, so markup in the body stays literal text.
                case -2: {
                    span = new SpannableStringBuilder();
                    // Without a context the text is kept without colour.
                    if (HiApplication.context != null) {
                        span.append(str);
                        span.setSpan(new ForegroundColorSpan(HiApplication.context.getResources().getColor(R.color.prompt_red)), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        span.append(str);
                    }
                    String nickName = null;
                    if (getType() == 2) {
                        Friend user = ContactManager.getInstance().getGroupMember(getOppositeUid(), getGid());
                        nickName = user == null ? null : user.getGroupDisplayName();
                    } else if (getType() == 6) {
                        Friend user = ContactManager.getInstance().getFriend(getOppositeUid());
                        nickName = user == null ? null : user.getSubtitle();
                    }
                    // A known name is put in front as "name: "; only the body after it is
                    // coloured.
                    if (!TextUtils.isEmpty(nickName)) {
                        SpannableStringBuilder label = new SpannableStringBuilder();
                        label.append(StringUtil.escapeXmlBasic(nickName))
                                .append(": ");
                        label.append(span);
                        span = label;
                    }
                    break;
                }
                case 1:
                    break;
                // For status 9 every type except 7 replaces the body with the self recall text.
                case 9: {
                    switch (getType()) {
                        case 7:
                            break;
                        default:
                            str = HiApplication.context.getResources().getString(R.string.display_name_prefix_you)
                                    + HiApplication.context.getResources().getString(R.string.recall_msg_body);
                            break;
                    }
                    break;
                }
                default: {
                    span = null;
                    break;
                }
            }
        }
        SpannableStringBuilder displayText = new SpannableStringBuilder();

        // Second stage, the prefixes in front of the body. They are written in this order: self
        // label, follow tip, receipt prefix, @ sign.
        switch (getSendOrReceiveStatus()) {
            case -5:
            case -4:
            case -3:
            case -2:
            case -1:
            case 1: {
                switch (getType()) {
                    case 2:
                    case 6: {
                        // The self label is not added for msgType 9 or 16.
                        if (AccountUtil.getInstance().getImid() == getOppositeUid()
                                && getMsgType() != 9
                                && getMsgType() != 16) {
                            displayText.append(HiApplication.context.getString(R.string.conversation_myself));
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Status 1 stops after the self label unless msgType is 16, so it gets no follow,
                // receipt or @ hints.
                if (getSendOrReceiveStatus() == 1
                        && getMsgType() != 16) {
                    break;
                }
                // The follow tip needs unread messages, or msgType 1001 regardless of the unread
                // count.
                if (isFollowing()
                        && (getUnreadCount() > 0 || getMsgType() == 1001)) {
                    displayText.append(CommonUtils.getPromptSpannable(HiApplication.context, R.string.follow_conversation_tip));
                }

                // The receipt prefix needs unread receipts together with either unread messages or
                // msgType 1001. It is written at most once.
                if (getUnreadCount() > 0 && getMsgReceiptUnreadCount() > 0) {
                    String receiptPrompt = ReceiptHintUtil.getReceiptPrefix(HiApplication.context).toString();
                    displayText.append(receiptPrompt);
                } else if (getMsgType() == 1001
                        && getMsgReceiptUnreadCount() > 0) {
                    String receiptPrompt = ReceiptHintUtil.getReceiptPrefix(HiApplication.context).toString();
                    displayText.append(receiptPrompt);
                }
                // With msgType 1001, any unread @ shows the sign; otherwise both counts must be at
                // least 1.
                if (getMsgType() == 1001
                        && getMsgGroupAtUnreadCount() > 0) {
                    String atSign = ChatPatterns.getGroupAtPrefix(HiApplication.context).toString();
                    displayText.append(atSign);
                } else {
                    if (getUnreadCount() >= 1
                            && getMsgGroupAtUnreadCount() >= 1) {
                        String atSign = ChatPatterns.getGroupAtPrefix(HiApplication.context).toString();
                        displayText.append(atSign);
                    }
                }
                break;
            }
            case 0:
            case 2:
            case 6: {
                // Statuses 0, 2 and 6 put the failure label and two spaces first, except for
                // msgType 7 and 8.
                if (getMsgType() != 7
                        && getMsgType() != 8) {
                    displayText.append(HiApplication.context.getResources().getString(R.string.conversation_list_send_fail));
                    displayText.append("  ");
                }
                switch (getType()) {
                    case 2:
                    case 6: {
                        if (AccountUtil.getInstance().getImid() == getOppositeUid()) {
                            displayText.append(HiApplication.context.getString(R.string.conversation_myself));
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 4:
            case 5: {
                // Statuses 4 and 5 always put the sending label and two spaces first, whatever the
                // msgType.
                displayText.append(HiApplication.context.getResources().getString(R.string.conversation_list_sending));
                displayText.append("  ");
                switch (getType()) {
                    case 2:
                    case 6: {
                        if (AccountUtil.getInstance().getImid() == getOppositeUid()) {
                            displayText.append(HiApplication.context.getString(R.string.conversation_myself));
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        // A span from status -2 is appended as is. Otherwise str goes through Html.fromHtml and
        // only its plain text is kept, so tags are stripped and entities decoded. A null str gives
        // an empty body.
        if (span != null) {
            displayText.append(span);
        } else {
            String mMsgBody = "";
            Spanned s = Html.fromHtml(str == null ? mMsgBody : str);
            displayText.append(s.toString());
        }
        return displayText;
    }

    /**
     * The span is rebuilt when it was cleared or when the app locale has changed since the last
     * build. The locale is recorded after building, so the next check compares against the locale
     * this span was built for.
     */
    public Spanned getMsgBodySpan() {
        if (msgBodySpan == null
            || HiApplication.isLocaleChanged(currentLocale)) {
            msgBodySpan = buildMsgBodySpan();
            currentLocale = HiApplication.getAppLocale();
        }
        return msgBodySpan;
    }

    public void invalidateMsgBodySpan() {
        msgBodySpan = null;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setSendOrReceiveStatus(int sendOrReceiveStatus) {
        this.sendOrReceiveStatus = sendOrReceiveStatus;
    }

    public long getOppositeUid() {
        return oppositeUid;
    }

    public void setOppositeUid(long oppositeUid) {
        this.oppositeUid = oppositeUid;
    }

    private String displayTime;

    public String formatDisplayTime(Context context, String today, String yesterday, String dayBeforeYesterday) {
        // The label is computed once and cached in displayTime. Later calls return it unchanged
        // even if today, yesterday or the context differ. Nothing in this class clears it, and
        // copy() carries the cached value into the clone.
        if (TextUtils.isEmpty(displayTime)) {
            // The bits of msgKeyOne above bit 20 are read as epoch milliseconds. For example,
            // msgKeyOne 1,048,576,000 shifted right by 20 gives 1,000. A zero result falls back to
            // the current time.
            long time = (msgKeyOne >> 20);
            if (0 == time) {
                time = System.currentTimeMillis();
            }
            String date = DateUtils.formatWithThreadLocalFormat(time, "yyyy-MM-dd");

            // today, yesterday and dayBeforeYesterday must use the same "yyyy-MM-dd" form for
            // these equals checks to match.
            if (date.equals(today)) {
                displayTime = DateUtils.formatTimeMillis(time, "HH:mm");
            } else if (date.equals(yesterday)) {
                // Without a context the relative word cannot be resolved, so the full date and
                // time is shown instead.
                displayTime = context != null ? context.getResources().getString(R.string.yestoday)
                        : DateUtils.formatTimeMillis(time, "yyyy-MM-dd HH:mm");
            } else if (date.equals(dayBeforeYesterday)) {
                displayTime = context != null ? context.getResources().getString(R.string.day_before_yestoday)
                        : DateUtils.formatTimeMillis(time, "yyyy-MM-dd HH:mm");
            } else {
                // Older dates drop the first two characters, so "yyyy-MM-dd" becomes "yy-MM-dd".
                displayTime = date.substring(2);
            }
        }
        return displayTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getOppositeDisplayName() {
        return oppositeDisplayName;
    }

    public void setOppositeDisplayName(String oppositeDisplayName) {
        this.oppositeDisplayName = oppositeDisplayName;
    }

    public String getHeadMd5() {
        return headMd5;
    }

    public void setHeadMd5(String headUrl) {
        this.headMd5 = headUrl;
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getMsgGroupAtUnreadCount() {
        return msgGroupAtUnreadCount;
    }

    public void setMsgGroupAtUnreadCount(int msgGroupAtUnreadCount) {
        this.msgGroupAtUnreadCount = msgGroupAtUnreadCount;
    }

    @Override
    public String toString() {
        return "Conversation{" +
                "id=" + id +
                ", group_assistant_status=" + groupAssistantStatus +
                ", msgBody='" + msgBody + '\'' +
                ", mMsgBodySpan=" + msgBodySpan +
                ", unreadCount=" + unreadCount +
                ", oppositeUid=" + oppositeUid +
                ", status=" + status +
                ", sendOrReceiveStatus=" + sendOrReceiveStatus +
                ", effective=" + effective +
                ", msgType=" + msgType +
                ", oppositeDisplayName='" + oppositeDisplayName + '\'' +
                ", headMd5='" + headMd5 + '\'' +
                ", gid=" + gid +
                ", groupName='" + groupName + '\'' +
                ", type=" + type +
                ", msgKeyOne=" + msgKeyOne +
                ", sMsgId2=" + sMsgId2 +
                ", topicSystemMsgBody='" + topicSystemMsgBody + '\'' +
                ", msgGroupAtUnreadCount=" + msgGroupAtUnreadCount +
                ", msgReceiptUnreadCount=" + msgReceiptUnreadCount +
                ", baseChater=" + baseChater +
                ", currentLocale=" + currentLocale +
                ", displayMsgType=" + displayMsgType +
                ", isTop=" + top +
                ", topTimestamp=" + topTimestamp +
                '}';
    }

    /**
     * Looked up lazily from type and oppositeUid. A null result is not cached, so each call
     * repeats the lookup until a chater is found.
     */
    public AbstractUserItem getBaseChater() {
        if (baseChater == null) {
            loadBaseChater();
        }
        return baseChater;
    }

    private void loadBaseChater() {
        switch (getType()) {
            case 2: {
                baseChater = ContactManager.getInstance().getGroupMember(getOppositeUid(), getGid());
                break;
            }
            case 7: {
                baseChater = PublicAccountLogic.getInstance().getStoredPublicAccount(getOppositeUid());
                break;
            }
            default: {
                baseChater = ContactManager.getInstance().getFriend(getOppositeUid());
                break;
            }
        }
    }

    public int getMsgReceiptUnreadCount() {
        return msgReceiptUnreadCount;
    }

    public void setMsgReceiptUnreadCount(int msgReceiptUnreadCount) {
        this.msgReceiptUnreadCount = msgReceiptUnreadCount;
    }

    public String getNickname() {
        return !TextUtils.isEmpty(nickname) && !"null".equals(nickname) ? nickname : "";
    }

    public void setNickname(String nickname) {
        this.nickname = TextUtils.isEmpty(nickname) || "null".equals(nickname) ? "" : nickname;
    }

    public String getSignature() {
        return !TextUtils.isEmpty(signature) && !"null".equals(signature) ? signature : "";
    }

    public void setSignature(String signature) {
        this.signature = TextUtils.isEmpty(signature) || "null".equals(signature) ? "" : signature;
    }

    private boolean isLuckyMoneyLike() {
        return displayMsgType == 57;
    }

    private boolean isLuckyMoney() {
        return msgType == 9;
    }

    /**
     * Types 6 and 2 are addressed by gid, all others by oppositeUid. setType must run before
     * setTargetId, or the id lands in the other field.
     */
    public long getTargetId() {
        if (getType() != 6 && getType() != 2) {
            return oppositeUid;
        }
        return gid;
    }

    public void setTargetId(long targetId) {
        if (getType() != 6 && getType() != 2) {
            this.oppositeUid = targetId;
        } else {
            this.gid = targetId;
        }
    }

    /**
     * Any positive status counts as sent, including 1, 2, 4, 5, 6 and 9.
     */
    public boolean isSent() {
        return sendOrReceiveStatus > 0;
    }

    public int getReceiptCount() {
        return this.receiptCount;
    }

    public void setReceiptCount(int receiptCount) {
        this.receiptCount = receiptCount;
    }


    /**
     * Joins the optional in-edit label and the receipt body. Either part may be empty, so the
     * result can be "".
     */
    public String getReceiptText() {
        String receiptText = "";

        String receiptPre =
                receiptInEdit ? HiApplication.context.getString(R.string.receipt_msg_in_edittext) : "";


        String receiptMsg = TextUtils.isEmpty(receiptMsgBody) ? "" : receiptMsgBody;


        receiptText = receiptPre + receiptMsg;

        return receiptText;
    }


    public String getReceiptMsgBody() {
        return receiptMsgBody;
    }

    public void setReceiptMsgBody(String receiptMsgBody) {
        this.receiptMsgBody = receiptMsgBody;
    }

    public boolean isReceiptInEdit() {
        return receiptInEdit;
    }

    public void setReceiptInEdit(boolean receiptInEdit) {
        this.receiptInEdit = receiptInEdit;
    }

    public long getReceiptTimestamp() {
        return receiptTimestamp;
    }

    public void setReceiptTimestamp(long receiptTimestamp) {
        this.receiptTimestamp = receiptTimestamp;
    }

    /**
     * Shallow copy: the cached span, display time, baseChater and strings are shared with the
     * original. Because this class implements Cloneable, Object.clone does not throw here.
     */
    public Conversation copy() {
        try {
            return (Conversation) super.clone();

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Delegates to copy(), which calls Object.clone. If copy() called clone() instead, the two
     * would recurse.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /* ---- conversation row state kept with the entity ---- */

    private String msgGroupatUnreadIds;

    private String msgReceiptUnreadIds;

    private int userUnreadCount;

    private String followMsgIds;

    private boolean followMe;

    private String draftContent;

    private long draftEditTime;

    private boolean draftReceipt;

    /**
     * The chat's id: the gid of a group (2) or topic (6), else the peer uid.
     */
    public long getChatId() {
        return getTargetId();
    }

    public void setChatId(long chatId) {
        setTargetId(chatId);
    }

    public long getConversationId() {
        return getTargetId();
    }

    public long getContactId() {
        return getTargetId();
    }

    public void setContactId(Long contactId) {
        setTargetId(contactId == null ? 0L : contactId);
    }

    public long getImid() {
        return getTargetId();
    }

    public long getImId() {
        return getTargetId();
    }

    public void setImid(long imid) {
        setTargetId(imid);
    }

    public long getTargetImid() {
        return getTargetId();
    }

    public void setTargetImid(long imid) {
        setTargetId(imid);
    }

    public long getUid() {
        return oppositeUid;
    }

    /**
     * The chat type of a chat that a clear-history request or answer names (1 single, 2 group, 6
     * topic): the msgType that MessageOperationLogic fills and reads for it.
     */
    public int getChatType() {
        return msgType;
    }

    public void setChatType(int chatType) {
        this.msgType = chatType;
    }

    /**
     * The row kind of a list that shows the conversation: its conversation mode.
     */
    public int getItemType() {
        return conversationMode;
    }

    public int getViewType() {
        return conversationMode;
    }

    /**
     * The entry kind: 1 the system messages (chat 1 of type 0, as RecentConversationLogic keeps
     * them), 1001 the group assistant (message type 1001), else 0 (a chat).
     */
    public int getSpecialType() {
        if (msgType == 1001) {
            return 1001;
        }
        return type == 0 && getTargetId() == 1L ? 1 : 0;
    }

    public int getSubType() {
        return msgType;
    }

    public String getName() {
        return oppositeDisplayName;
    }

    public void setName(String name) {
        this.oppositeDisplayName = name;
    }

    public String getHeadIcon() {
        return headMd5;
    }

    public String getHeadUrl() {
        return headMd5;
    }

    public void setHeadUrl(String headUrl) {
        this.headMd5 = headUrl;
    }

    public String getAvatar() {
        return headMd5;
    }

    public void setAvatar(String avatar) {
        this.headMd5 = avatar;
    }

    public AbstractUserItem getUserItem() {
        return getBaseChater();
    }

    public int getIsTop() {
        return top;
    }

    public void setIsTop(int isTop) {
        this.top = isTop;
    }

    public int getTopState() {
        return top;
    }

    public int getTopValue() {
        return top;
    }

    /**
     * The sent state of the last message (the sent_status column), which the summary shows.
     */
    public int getSentStatus() {
        return sendOrReceiveStatus;
    }

    public void setSentStatus(int sentStatus) {
        this.sendOrReceiveStatus = sentStatus;
    }

    /**
     * The state of the last message: -2 failed and not yet seen, -1 failed.
     */
    public int getMsgStatus() {
        return status;
    }

    public void setMsgStatus(int msgStatus) {
        this.status = msgStatus;
    }

    public int getLastMsgStatus() {
        return status;
    }

    public void setsMsgId2(long sMsgId2) {
        setSMsgId2(sMsgId2);
    }

    /**
     * 1 when the group is folded into the group assistant.
     */
    public int getSessionStatus() {
        return groupAssistantStatus;
    }

    public boolean isVisible() {
        return effective;
    }

    public int getMsgGroupatUnread() {
        return msgGroupAtUnreadCount;
    }

    public void setMsgGroupatUnread(int count) {
        this.msgGroupAtUnreadCount = count;
    }

    public int getGroupAtUnread() {
        return msgGroupAtUnreadCount;
    }

    public int getAtUnreadCount() {
        return msgGroupAtUnreadCount;
    }

    public String getMsgGroupatUnreadIds() {
        return msgGroupatUnreadIds;
    }

    public void setMsgGroupatUnreadIds(String ids) {
        this.msgGroupatUnreadIds = ids;
    }

    public String getAtUnreadIds() {
        return msgGroupatUnreadIds;
    }

    public int getMsgReceiptUnread() {
        return msgReceiptUnreadCount;
    }

    public void setMsgReceiptUnread(int count) {
        this.msgReceiptUnreadCount = count;
    }

    public int getReceiptUnreadCount() {
        return msgReceiptUnreadCount;
    }

    public String getMsgReceiptUnreadIds() {
        return msgReceiptUnreadIds;
    }

    public void setMsgReceiptUnreadIds(String ids) {
        this.msgReceiptUnreadIds = ids;
    }

    public String getReceiptUnreadIds() {
        return msgReceiptUnreadIds;
    }

    /**
     * Unread count the user set by marking the chat unread.
     */
    public int getUserUnreadCount() {
        return userUnreadCount;
    }

    public void setUserUnreadCount(int userUnreadCount) {
        this.userUnreadCount = userUnreadCount;
    }

    public int getMarkedUnreadCount() {
        return userUnreadCount;
    }

    /**
     * Unread count of the group's apps, shown with the chat's own count.
     */
    public int getExtraUnreadCount() {
        return getGroupAppUnreadCount();
    }

    public void setGroupContactUnreadCount(int count) {
        setGroupAppUnreadCount(count);
    }

    /**
     * 1 when the chat has unread messages, own or marked.
     */
    public int getReadState() {
        return getUnreadCount() + userUnreadCount > 0 ? 1 : 0;
    }

    /**
     * Bits: 1 unread messages, 2 unread @ messages, 4 unread receipts.
     */
    public int getUnreadFlags() {
        return (getUnreadCount() > 0 ? 1 : 0) | (msgGroupAtUnreadCount > 0 ? 2 : 0)
                | (msgReceiptUnreadCount > 0 ? 4 : 0);
    }

    public String getFollowMsgIds() {
        return followMsgIds;
    }

    public void setFollowMsgIds(String followMsgIds) {
        this.followMsgIds = followMsgIds;
    }

    public String getExtraIds() {
        return followMsgIds;
    }

    public boolean isFollowMe() {
        return followMe;
    }

    public void setFollowMe(boolean followMe) {
        this.followMe = followMe;
    }

    public String getDraftContent() {
        return draftContent;
    }

    public void setDraftContent(String draftContent) {
        this.draftContent = draftContent;
    }

    public String getDraft() {
        return draftContent;
    }

    public long getDraftEditTime() {
        return draftEditTime;
    }

    public void setDraftEditTime(long draftEditTime) {
        this.draftEditTime = draftEditTime;
    }

    public long getDraftTime() {
        return draftEditTime;
    }

    public boolean isDraftReceipt() {
        return draftReceipt;
    }

    public void setDraftReceipt(boolean draftReceipt) {
        this.draftReceipt = draftReceipt;
    }

    /**
     * The chat's newest message id as a clear-history request or answer names it: msgKeyOne.
     */
    public long getLatestBaseMsgId() {
        return msgKeyOne;
    }

    public void setLatestBaseMsgId(long latestBaseMsgId) {
        this.msgKeyOne = latestBaseMsgId;
    }

    public int getReceiptUnread() {
        return msgReceiptUnreadCount;
    }

    public void setGroupAtUnread(int count) {
        this.msgGroupAtUnreadCount = count;
    }

    /**
     * Id, chat and top state, for log lines.
     */
    public String getLogSummary() {
        return "Conversation{id=" + id + ", type=" + type + ", chatId=" + getTargetId() + ", top=" + top
                + ", topTimestamp=" + topTimestamp + "}";
    }
}

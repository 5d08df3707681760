/*
 * Represents one chat message as the app builds, stores and shows it, and provides static
 * factories that assemble outgoing messages of each kind. Each sending factory follows the same
 * path. It stamps the server time as msgSequence and, shifted left 20 bits, as msgKeyOne. It asks
 * MessageOperationLogic for a local MessageRecord and takes baseMessageId and messageId from it.
 * It formats a payload time, then fills the kind-specific body, display text and content type.
 * Text-like display text goes through buildDisplayText, which reads displayMsg, msgType and the
 * chat id, so those fields must be set before it runs. The setters at the end let senders and
 * converters fill the same fields under other names.
 */
package com.baidu.hi.entity;

import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.logic.MessageOperationLogic;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.luckymoney.channel.LuckyMoneyOpenNotify;
import com.baidu.hi.luckymoney.channel.model.FinishNotify;
import com.baidu.hi.message.MessageRecord;
import com.baidu.hi.message.engine.MsgEngine;
import com.baidu.hi.message.engine.MsgEngineParser;
import com.baidu.hi.receipt.MsgReceiptReadNotify;
import com.baidu.hi.receipt.ReceiptLogger;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.utils.ChatPatterns;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;

/**
 * Cloneable is declared so the public clone() below can copy a message. The string fields
 * initialised below to a single space, and groupId initialised to 1, hold those values until a
 * caller overwrites them, so a fresh instance returns them rather than null or zero.
 */
public class MessageChat extends BaseMessage implements Cloneable {

    /** display text of a picture message in the conversation list */
    public static final String IMAGE_DISPLAY_MSG = "[图片]";

    /** display text of a video message in the conversation list */
    public static final String VIDEO_DISPLAY_MSG = "[视频]";


    /**
     * Resolved from the app resources during class initialisation, so HiApplication.context must
     * already hold a context when MessageChat is first touched. Otherwise class loading fails.
     * Both video factories use it as the display text.
     */
    public static final String VIDEO_LABEL = HiApplication.context.getResources().getString(R.string.video_label);

    /**
     * Picture factories use this as both body and display text, and every factory that receives
     * contentType 3 uses it as the display text in place of the raw path.
     */
    public static final String PICTURE_LABEL = HiApplication.context.getResources().getString(R.string.picture_label);

    public static final String FACE_LABEL = HiApplication.context.getResources().getString(R.string.face_label);

    /**
     * Last segment of every key built by buildSessionKey, so two otherwise equal messages that
     * differ only in this count get distinct keys.
     */
    private int cutCount = 0;

    private long msgId;

    /**
     * Filled from MessageRecord.getMsgId() by every factory, or from setMsgKeyThree, and used as
     * the second segment of buildSessionKey.
     */
    private long baseMessageId;

    /**
     * Filled from MessageRecord.getMessageId() by every factory, or from setSeqId, and used as the
     * third segment of buildSessionKey.
     */
    private long messageId;

    /**
     * For locally created messages this is the server time shifted left 20 bits, so the upper bits
     * carry the time and the low 20 bits start at zero; createMessageWithIds reverses it with >>
     * 20.
     */
    private long msgKeyOne;

    /**
     * Kept as text; the long overload converts numbers with String.valueOf, and getMsgKey returns
     * this field.
     */
    private String msgKeyTwo;

    private int subId;

    /**
     * Exposed through getsMsgId2 and printed as sMsgId2 by toString, not under its own name.
     */
    private long secondaryMsgId;

    /**
     * The content carried with the message: plain text for text kinds, or the XML or JSON that the
     * factories get from the attached entity. getMessageExtra parses it lazily, and setAudioObject
     * overwrites it.
     */
    private String msgBody = " ";

    /**
     * Every factory sets this to true. It is the sixth segment of buildSessionKey for non-group
     * chats, and setSend and isSelfSent read and write it under other names.
     */
    private boolean inOut;

    private boolean readOrNot;

    private int sentStatus;

    private long oppositeUid;

    /**
     * Local file path of picture or file content. appendImageSize and parseImageSize pack and
     * unpack it as path;width;height, and getDisplayFileName returns it for non-share messages.
     */
    private String mediaPath = " ";

    /**
     * String form of the server time used for this message. Factories derive it; setTime
     * overwrites it from the server's time string.
     */
    private String msgSequence = " ";

    private int msgType;

    private int msgSubType;

    private String displayName = " ";

    private String sendTimeText = " ";

    /**
     * Starts at 1; each factory except createRichMessageForPeer and the non-group branches of the
     * lucky-money and receipt factories overwrites it. getSessionKey uses it for msgType 2 and 6.
     */
    private long groupId = 1;

    private String displayMsg = " ";

    /**
     * Numeric content kind. The is...Type predicates and isImageMessage test it against fixed
     * values, and getDisplayMsgType returns it unchanged.
     */
    private int contentType = 0;

    /**
     * Formatted time string stamped by the factories, either yyyy-MM-dd HH:mm:ss or, for the self
     * branches of the lucky-money and receipt factories, yyyy-MM-dd.
     */
    private String payload = " ";

    private boolean needNotification = true;

    private boolean hasUnreadCount = false;

    private int unreadCount;

    private boolean isGroupAt;

    private boolean isGroupAt2;

    /**
     * In reply messages this holds the quoted text that goes into the reply prefix.
     */
    private String extraText;

    /**
     * Reply factories reuse this field for the replied-to sender id (shareUid).
     */
    private String fileKey;

    /**
     * Reply factories reuse this field for the replied-to message key (mssKey).
     */
    private long fileSize;

    /**
     * Reply factories reuse this field for the replied-to message id (msgId).
     */
    private long fileOffset;

    private String extraData;

    private String followUid;

    private VideoEntity richContent;

    private ChatMessageEntity locationInfo;

    private String remark;

    private int extraFlag;

    private int uploadState = 0;

    private boolean flagged;

    private boolean extraFlagA;

    private boolean extraFlagB;

    private boolean extraFlagC;

    private String localPath;

    private long sequence;

    private int imageHeight;

    private int imageWidth;

    private int agree = 0;

    private int viewState = 0;

    private AudioObject audioObject;

    private ShareMessage shareMessage;

    private OATask oaTask;

    private FShareFile shareFile;

    /**
     * Parsed form of msgBody, filled on first call to getMessageExtra and reused afterwards;
     * setMessageExtra replaces it directly.
     */
    private MsgEngine messageExtra;
    private BoothCard attachment;

    private MsgReceiptReadNotify receiptNotify;

    public String fromType;
    public String extraInfo;
    public boolean fromSelf;

    /**
     * Copied from the factory argument only when isReceiptRequired() is true; otherwise it stays
     * 0.
     */
    public int receiptType;

    public long receiptMode; // 值为 2 时表示回执消息

    public int sendState;


    private String account;

    /**
     * Part of the buildSessionKey identity; changing it changes the key a message is looked up by.
     */
    public int getCutCount() {
        return cutCount;
    }

    public void setCutCount(int cutCount) {
        this.cutCount = cutCount;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public long getMsgKeyOne() {
        return msgKeyOne;
    }

    public void setMsgKeyOne(long msgKeyOne) {
        this.msgKeyOne = msgKeyOne;
    }

    public String getMsgKeyTwo() {
        return msgKeyTwo;
    }

    public void setMsgKeyTwo(String msgKeyTwo) {
        this.msgKeyTwo = msgKeyTwo;
    }

    /** The key as the chat information and server headers give it (a number); stored as text. */
    public void setMsgKeyTwo(long msgKeyTwo) {
        setMsgKeyTwo(String.valueOf(msgKeyTwo));
    }

    public String getMsgBody() {
        return msgBody;
    }

    public void setMsgBody(String msgBody) {
        this.msgBody = msgBody;
    }

    public String getExtraText() {
        return extraText;
    }

    private void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    public String getFileKey() {
        return fileKey;
    }

    private void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public long getFileSize() {
        return fileSize;
    }

    private void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getFileOffset() {
        return fileOffset;
    }

    private void setFileOffset(long fileOffset) {
        this.fileOffset = fileOffset;
    }

    /**
     * For content types 27, 28 and 29 whose share carries an image, the name is built from the
     * share's MD5 and time fields. All other messages return mediaPath as stored, including any
     * ;width;height suffix that appendImageSize added.
     */
    public String getDisplayFileName() {
        // 分享消息类型
        if (getContentType() == 27
                || getContentType() == 28
                || getContentType() == 29) {
            // 分享消息里面的图片消息
            if (shareMessage != null && ContentType.IMAGE.equals(shareMessage.getContentType())) {

                // A null MD5 becomes the empty prefix, so the name is then just the second part.
                String key = shareMessage.getContentMd5() == null ? "" : shareMessage.getContentMd5();

                // A missing or empty time falls back to the extension; for example MD5 "abc" with
                // no time gives "abc.jpg", and MD5 "abc" with time "t1" gives "abct1".
                String nameChunk = shareMessage.getContentTime() == null || shareMessage.getContentTime().length() == 0 ? ".jpg" : shareMessage
                        .getContentTime();

                return key + nameChunk;
            }
        }
        // Also reached for share types whose share is null or not an image.
        return mediaPath;
    }

    /** The file name that getDisplayFileName gives back for non-share messages. */
    public void setDisplayFileName(String displayFileName) {
        setMediaPath(displayFileName);
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public boolean isInOut() {
        return inOut;
    }

    public void setInOut(boolean inOut) {
        this.inOut = inOut;
    }

    @Override
    public boolean isReadOrNot() {
        return readOrNot;
    }

    @Override
    public void setReadOrNot(boolean readOrNot) {
        this.readOrNot = readOrNot;
    }

    public int getSentStatus() {
        return sentStatus;
    }

    public void setSentStatus(int sentStatus) {
        this.sentStatus = sentStatus;
    }

    @Override
    public long getOppositeUid() {
        return oppositeUid;
    }

    @Override
    public void setOppositeUid(long oppositeUid) {
        this.oppositeUid = oppositeUid;
    }

    public String getMsgSequence() {
        return msgSequence;
    }

    public void setMsgSequence(String msgSequence) {
        this.msgSequence = msgSequence;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public int getMsgSubType() {
        return msgSubType;
    }

    public void setMsgSubType(int msgSubType) {
        this.msgSubType = msgSubType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getSendTimeText() {
        return sendTimeText;
    }

    public void setSendTimeText(String sendTimeText) {
        this.sendTimeText = sendTimeText;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getDisplayMsg() {
        return displayMsg;
    }

    public void setDisplayMsg(String displayMsg) {
        this.displayMsg = displayMsg;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public int getUploadState() {
        return uploadState;
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
    }

    public int getAgree() {
        return agree;
    }

    public void setAgree(int agree) {
        this.agree = agree;
    }

    public int getViewState() {
        return viewState;
    }

    public void setViewState(int viewState) {
        this.viewState = viewState;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public int getExtraFlag() {
        return extraFlag;
    }

    public void setExtraFlag(int extraFlag) {
        this.extraFlag = extraFlag;
    }

    public long getBaseMessageId() {
        return baseMessageId;
    }

    public void setBaseMessageId(long baseMessageId) {
        this.baseMessageId = baseMessageId;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public int getSubId() {
        return subId;
    }

    public void setSubId(int subId) {
        this.subId = subId;
    }

    public void setNeedNotification(boolean needNotification) {
        this.needNotification = needNotification;
    }

    public boolean isNeedNotification() {
        return this.needNotification;
    }

    public boolean isHasUnreadCount() {
        return hasUnreadCount;
    }

    public void setHasUnreadCount(boolean hasUnreadCount) {
        this.hasUnreadCount = hasUnreadCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public boolean isGroupAt() {
        return isGroupAt;
    }

    public void setGroupAt(boolean isGroupAt) {
        this.isGroupAt = isGroupAt;
    }

    public boolean isGroupAt2() {
        return isGroupAt2;
    }

    public void setGroupAt2(boolean isGroupAt2) {
        this.isGroupAt2 = isGroupAt2;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public String getFollowUid() {
        return followUid;
    }

    public void setFollowUid(String followUid) {
        this.followUid = followUid;
    }

    public boolean isSpecialType() {
        return contentType == 58 ||
                contentType == 59 ||
                contentType == 60 ||
                contentType == 61 ||
                contentType == 69 ||
                contentType == 70 ||
                contentType == 73 ||
                contentType == 72;
    }

    /**
     * 设置消息体
     *
     * @param richContent 视频消息体
     */
    public void setRichContent(VideoEntity richContent) {
        // Only stores the reference; processSpecialType is the method that fills this from
        // msgBody.
        this.richContent = richContent;
    }

    /** A share message's rich content is the share itself. */
    public void setRichContent(ShareMessage richContent) {
        // Overloads are picked by the argument's static type, so passing a ShareMessage updates
        // shareMessage and leaves the video richContent untouched.
        setShareMessage(richContent);
    }

    public VideoEntity getRichContent() {
        return this.richContent;
    }

    public ChatMessageEntity getLocationInfo() {
        return locationInfo;
    }

    public void setLocationInfo(ChatMessageEntity locationInfo) {
        this.locationInfo = locationInfo;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public BoothCard getAttachment() {
        return attachment;
    }

    public void setAttachment(BoothCard attachment) {
        this.attachment = attachment;
    }

    /**
     * 图片消息
     */
    public static MessageChat createMessageWithLabel(long fromUid, long toUid, int sendState, int msgType,
                                                             int msgSubType, String localPath, int extraFlag) {
        // Builds a one-to-one picture message; the local path goes into mediaPath and the fixed
        // picture label serves as both body and display text.
        MessageChat msg = new MessageChat();
        msg.setOppositeUid(toUid);
        msg.setReadOrNot(true);
        msg.setMediaPath(localPath);
        msg.setInOut(true);
        msg.setMsgBody(PICTURE_LABEL);
        msg.setSubId(0);

        // Only the payload uses this local time; the keys and sequence below use the server time,
        // so the two can differ if the device clock is off.
        long now = DateUtils.getBeijingTimeMillis();
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        // Sequence and key come from one server-time read so they stay consistent; for example
        // serverTime 1000 gives msgSequence "1000".
        msg.setMsgSequence(String.valueOf(serverTime));
        // Shifting by 20 leaves the low 20 bits zero. For example 1000 << 20 = 1048576000, and >>
        // 20 gives 1000 back. Values at or above 2^43 lose their top bits in the shift.
        msg.setMsgKeyOne(serverTime << 20);
        // The same serverTime passed here ties the local record to this message; baseMessageId and
        // messageId are only known after this call.
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        // Fixed content type 3, which isImageMessage counts as a picture regardless of
        // shareMessage.
        msg.setContentType(3);
        msg.setExtraFlag(extraFlag);
        msg.setDisplayMsg(PICTURE_LABEL);
        // For one-to-one messages the group id is set to the peer id as well, so both chat-id
        // fields hold toUid.
        msg.setGroupId(toUid);
        return msg;
    }

    /**
     * 文本消息
     *
     * @param fromUid 发起人
     * @param toUid 对方id
     * @param text 消息文本
     * @param sendState 消息状态
     * @param msgType 消息类型
     * @param msgSubType 消息子类型
     * @param contentType 消息内容类型
     * @return 消息对象
     */
    public static MessageChat createSimpleTextMessage(long fromUid, long toUid, String text, int sendState,
                                                              int msgType, int msgSubType, int contentType, long receiptMode, int receiptType) {
        // Builds a one-to-one text message; the same text is stored as body, extraData and the
        // starting display text.
        MessageChat msg = new MessageChat();
        msg.setOppositeUid(toUid);
        msg.setReadOrNot(true);
        msg.setMsgBody(text);
        msg.setInOut(true);
        msg.setSubId(0);

        // Local time for the payload; the keys use the server time read next.
        long now = DateUtils.getBeijingTimeMillis();
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        msg.setMsgKeyOne(serverTime << 20);
        msg.setMsgSequence(String.valueOf(serverTime));
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        msg.setExtraData(text);
        msg.setGroupId(toUid);
        // The raw text must be stored first, because buildDisplayText reads getDisplayMsg(),
        // msgType and groupId, all set above, and its result replaces the text here.
        msg.setDisplayMsg(text);
        msg.setDisplayMsg(buildDisplayText(msg));
        // The content type is set after the display text, so buildDisplayText never sees it.
        msg.setContentType(contentType);
        // A receipt is only recorded when receiptMode is exactly 2 (isReceiptRequired); any other
        // mode leaves receiptType at 0.
        msg.receiptMode = receiptMode;
        if (msg.isReceiptRequired()) {
            ReceiptLogger.I("MessageChat", "receipt::makeSendMessage:: 是回执消息");
            msg.receiptType = receiptType;
        }
        return msg;
    }

    public static MessageChat createSimpleTextMessage(long fromUid, long toUid, String text, int sendState,
                                                              int msgType, int msgSubType, int contentType) {
        // Passes receiptMode 0, so the message never counts as receipt-required and receiptType
        // stays 0.
        return createSimpleTextMessage(fromUid, toUid, text, sendState,
                msgType, msgSubType, contentType,0L,0);
    }

    /**
     * 地图位置消息
     *
     * @param fromUid 发起人
     * @param toUid 对方Id
     * @param sendState 发送状态
     * @param msgType 消息类型
     * @param msgSubType 消息子类型
     * @param locationEntity 位置对象
     * @return 消息对象
     */
    public static MessageChat createLocationMessage(long fromUid, long toUid, int sendState, int msgType,
                                                            int msgSubType, LocationEntity locationEntity) {
        // Builds a one-to-one location message whose body and extraData are both the entity's
        // message XML and whose display text is the entity's own location text.
        MessageChat msg = new MessageChat();
        msg.setOppositeUid(toUid);
        msg.setReadOrNot(true);
        // toMessageXml is called twice, here and for extraData; both fields hold equal strings
        // only if the entity does not change between the calls.
        msg.setMsgBody(locationEntity.toMessageXml());
        msg.setInOut(true);
        msg.setSubId(0);

        long now = DateUtils.getBeijingTimeMillis();
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        msg.setMsgKeyOne(serverTime << 20);
        msg.setMsgSequence(String.valueOf(serverTime));
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        msg.setExtraData(locationEntity.toMessageXml());
        msg.setDisplayMsg(locationEntity.getLocationDisplayMsg());
        // Content type 72 is one of the values isSpecialType accepts.
        msg.setContentType(72);
        msg.setGroupId(toUid);
        return msg;
    }

    /**
     * 分享笔记消息
     *
     * @param fromUid 发起人Id
     * @param toUid 收信人Id
     * @param sendState 发送状态
     * @param msgType 消息类型
     * @param msgSubType 消息子类型
     * @param shareNoteEntity 笔记详情
     * @return 消息对象
     */
    public static MessageChat createShareNoteMessage(long fromUid, long toUid, int sendState, int msgType,
                                                             int msgSubType, ShareNoteEntity shareNoteEntity) {
        // Builds a one-to-one note share. The note XML goes into both body and extraData, and the
        // app name is the display text.
        MessageChat msg = new MessageChat();
        msg.setOppositeUid(toUid);
        msg.setReadOrNot(true);
        msg.setMsgBody(shareNoteEntity.buildMessageXml());
        msg.setInOut(true);
        msg.setSubId(0);

        long now = DateUtils.getBeijingTimeMillis();
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        msg.setMsgKeyOne(serverTime << 20);
        msg.setMsgSequence(String.valueOf(serverTime));
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        msg.setExtraData(shareNoteEntity.buildMessageXml());
        msg.setDisplayMsg(shareNoteEntity.getAppName());
        // Content type 70, also accepted by isSpecialType.
        msg.setContentType(70);
        msg.setGroupId(toUid);
        return msg;
    }

    /**
     * 分享待办消息
     */
    public static MessageChat createShareTodoMessage(long fromUid, long toUid, int sendState, int msgType,
                                                             int msgSubType, ShareTodoEntity shareTodoEntity) {
        MessageChat msg = new MessageChat();
        msg.setOppositeUid(toUid);
        msg.setReadOrNot(true);
        msg.setMsgBody(shareTodoEntity.buildMessageXml());
        msg.setInOut(true);
        msg.setSubId(0);

        long now = DateUtils.getBeijingTimeMillis();
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        msg.setMsgKeyOne(serverTime << 20);
        msg.setMsgSequence(String.valueOf(serverTime));
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        msg.setExtraData(shareTodoEntity.buildMessageXml());
        msg.setDisplayMsg(shareTodoEntity.getAppName());
        // Content type 61, also accepted by isSpecialType.
        msg.setContentType(61);
        msg.setGroupId(toUid);
        return msg;
    }

    /**
     * 创建消息；msgKeyOne 为 0 时按服务器时间生成
     *
     * @param fromUid 发起人Id
     * @param groupId 群号
     * @param oppositeUid 对方id
     * @param msgKeyOne 消息键
     * @param displayName 消息显示用用户名
     * @param displayMsg 展示内容
     * @param msgBody 消息内容
     * @param msgType 消息类型
     * @param msgSubType 消息子类型
     * @param contentType 消息内容类型
     * @param sendState 消息状态
     * @param inOut 消息方向
     * @return 消息对象
     */
    public static MessageChat createMessageWithIds(long fromUid, long groupId, long oppositeUid, long msgKeyOne,
                                                           String displayName, String displayMsg, String msgBody,
                                                           int msgType, int msgSubType, int contentType, int sendState, boolean inOut) {
        // Unlike the other factories, opposite uid and group id come from separate arguments, and
        // an existing key can be reused instead of a fresh server time.
        MessageChat msg = new MessageChat();
        msg.setOppositeUid(oppositeUid);
        // A null displayName leaves the single-space default.
        if (displayName != null) {
            msg.setDisplayName(displayName);
        }
        msg.setReadOrNot(true);
        msg.setMsgBody(msgBody);
        msg.setInOut(true);
        msg.setSubId(0);

        long now = DateUtils.getBeijingTimeMillis();
        long serverTime;
        long sequence;
        // A nonzero key is reused as is, and its time part is recovered by the inverse shift. For
        // example key 1048576005 gives serverTime 1048576005 >> 20 = 1000, with the low bits
        // dropped, so msgSequence becomes "1000".
        if (msgKeyOne != 0L) {
            serverTime = msgKeyOne >> 20;
            sequence = msgKeyOne;
        } else {
            // With no key given, the key is minted from the server time exactly as in the other
            // factories.
            serverTime = ServerTimeLogic.getInstance().getServerTime();
            sequence = serverTime << 20;
        }
        msg.setMsgSequence(String.valueOf(serverTime));
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        // The key is set after createLocalMessage, but either way the record is created from the
        // derived serverTime, not from the full key.
        msg.setMsgKeyOne(sequence);
        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        msg.setDisplayMsg(displayMsg);
        msg.setContentType(contentType);
        msg.setGroupId(groupId);
        return msg;
    }

    /**
     * 多人会话图片消息
     *
     * @param fromUid 发起人id
     * @param nChatGroupId 多人会话id
     * @param sendState 消息状态
     * @param msgType 消息类型
     * @param msgSubType 消息子类型
     * @param contentType 消息内容类型
     * @param extraFlag 消息的展示位
     * @return 消息实体
     */
    public static MessageChat createMessageWithLabel(long fromUid, long nChatGroupId, String msgBody,
                                                             int sendState, int msgType, int msgSubType, int contentType, int extraFlag, String path) {
        // Group picture message: both opposite uid and group id take nChatGroupId, and the local
        // path goes into mediaPath.
        MessageChat msg = new MessageChat();
        msg.setOppositeUid(nChatGroupId);
        msg.setReadOrNot(true);
        msg.setInOut(true);
        msg.setSubId(0);

        long now = DateUtils.getBeijingTimeMillis();
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        msg.setMsgSequence(String.valueOf(serverTime));
        msg.setMsgKeyOne(serverTime << 20);
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        // The msgBody argument becomes only the display text here; the body field itself keeps its
        // single-space default.
        msg.setDisplayMsg(msgBody);
        msg.setContentType(contentType);
        msg.setExtraFlag(extraFlag);
        msg.setMediaPath(path);
        msg.setGroupId(nChatGroupId);
        return msg;
    }

    /**
     * 多人会话文字消息
     *
     * @param fromUid 发起人id
     * @param nChatGroupId 多人会话id
     * @param msgBody 消息文本（图片消息时为图片路径）
     * @param sendState 消息状态
     * @param msgType 消息类型
     * @param msgSubType 消息子类型
     * @param contentType 消息内容类型
     * @param extraFlag 额外标志位
     * @param receiptMode 回执模式
     * @param receiptType 回执子类型
     * @return 消息实体
     */
    public static MessageChat createGroupTextMessage(long fromUid, long nChatGroupId, String msgBody,
                                                             int sendState, int msgType, int msgSubType, int contentType, int extraFlag,
                                                             long receiptMode, int receiptType) {
        MessageChat msg = new MessageChat();
        // Group text message: opposite uid is the sender (fromUid) and group id is the chat,
        // unlike the picture variant above.
        msg.setOppositeUid(fromUid);
        msg.setReadOrNot(true);
        msg.setMsgBody(msgBody);
        msg.setInOut(true);
        msg.setSubId(0);

        long now = DateUtils.getBeijingTimeMillis();
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        msg.setMsgSequence(String.valueOf(serverTime));
        msg.setMsgKeyOne(serverTime << 20);
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        // extraData keeps the raw text even when the display text is rewritten below.
        msg.setExtraData(msgBody);
        msg.setGroupId(nChatGroupId);
        msg.setDisplayMsg(msgBody);
        // For contentType 3 the body is a picture path, so the label is shown and the path is
        // copied to mediaPath; buildDisplayText is not run on a path.
        if (contentType == 3) {
            msg.setDisplayMsg(PICTURE_LABEL);
            msg.setMediaPath(msgBody);
        } else {
            // Text path: buildDisplayText reads the raw text set just above together with msgType
            // and the group id, which are already set.
            msg.setDisplayMsg(buildDisplayText(msg));
        }
        msg.setContentType(contentType);
        msg.setExtraFlag(extraFlag);
        msg.receiptMode = receiptMode;
        if (msg.isReceiptRequired()) {
            LogUtil.I("MessageChat", "makeSendGroupMessage:: 是回执消息");
            msg.receiptType = receiptType;
        }
        return msg;
    }

    public static MessageChat createGroupTextMessage(long fromUid, long nChatGroupId, String msgBody,
                                                             int sendState, int msgType, int msgSubType, int contentType, int extraFlag) {
        // Passes receiptMode 0, so no receipt is recorded.
        return createGroupTextMessage(fromUid, nChatGroupId, msgBody, sendState,
                msgType, msgSubType, contentType, extraFlag, 0L, 0);
    }

    /**
     * 多人会话中地图位置消息
     * @param fromUid 发起人id
     * @param nChatGroupId 多人会话id
     * @param sendState 发送状态
     * @param msgType 消息类型
     * @param msgSubType 消息子类型
     * @param locationEntity 位置对象
     * @return 消息对象
     */
    public static MessageChat createLocationMessageForPeer(long fromUid, long nChatGroupId,
                                                        int sendState, int msgType, int msgSubType, LocationEntity locationEntity) {
        MessageChat msg = new MessageChat();
        // Group location message: opposite uid is the sender and group id is the chat; otherwise
        // it is laid out like the one-to-one location message.
        msg.setOppositeUid(fromUid);
        msg.setReadOrNot(true);
        msg.setMsgBody(locationEntity.toMessageXml());
        msg.setInOut(true);
        msg.setSubId(0);

        long now = DateUtils.getBeijingTimeMillis();
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        msg.setMsgSequence(String.valueOf(serverTime));
        msg.setMsgKeyOne(serverTime << 20);
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        msg.setExtraData(locationEntity.toMessageXml());
        msg.setDisplayMsg(locationEntity.getLocationDisplayMsg());
        msg.setContentType(72);
        msg.setGroupId(nChatGroupId);
        return msg;
    }

    /**
     * 多人会话中笔记消息
     */
    public static MessageChat createShareNoteMessageForPeer(long fromUid, long nChatGroupId,
                                                               int sendState, int msgType, int msgSubType, ShareNoteEntity shareNoteEntity) {
        // Group note share; the same layout as createShareNoteMessage but with the sender as
        // opposite uid and the chat as group id.
        MessageChat msg = new MessageChat();
        msg.setOppositeUid(fromUid);
        msg.setReadOrNot(true);
        msg.setMsgBody(shareNoteEntity.buildMessageXml());
        msg.setInOut(true);
        msg.setSubId(0);

        long now = DateUtils.getBeijingTimeMillis();
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        msg.setMsgSequence(String.valueOf(serverTime));
        msg.setMsgKeyOne(serverTime << 20);
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        msg.setExtraData(shareNoteEntity.buildMessageXml());
        msg.setDisplayMsg(shareNoteEntity.getAppName());
        msg.setContentType(70);
        msg.setGroupId(nChatGroupId);
        return msg;
    }

    /**
     * 多人会话中分享待办消息
     */
    public static MessageChat createShareTodoMessageForPeer(long fromUid, long nChatGroupId,
                                                                int sendState, int msgType, int msgSubType, ShareTodoEntity shareTodoEntity) {
        MessageChat msg = new MessageChat();
        msg.setOppositeUid(fromUid);
        msg.setReadOrNot(true);
        msg.setMsgBody(shareTodoEntity.buildMessageXml());
        msg.setInOut(true);
        msg.setSubId(0);

        long now = DateUtils.getBeijingTimeMillis();
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        msg.setMsgSequence(String.valueOf(serverTime));
        msg.setMsgKeyOne(serverTime << 20);
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        msg.setExtraData(shareTodoEntity.buildMessageXml());
        msg.setDisplayMsg(shareTodoEntity.getAppName());
        msg.setContentType(61);
        msg.setGroupId(nChatGroupId);
        return msg;
    }

    /**
     * Builds the display form of a reply. For example shareUid "u1" and extraText "hi" give
     * {回复:"u1;hi"} then CRLF, followed by buildDisplayText(msg), which reads the message's current
     * displayMsg. Null arguments are appended as the text "null".
     */
    private static String buildReplyPrefix(String shareUid, String extraText, MessageChat msg) {
        StringBuilder builder = new StringBuilder();
        builder.append("{回复:\"");
        builder.append(shareUid);
        builder.append(";");
        builder.append(extraText);
        builder.append("\"}\r\n");
        builder.append(buildDisplayText(msg));
        return builder.toString();
    }

    /**
     * Builds the outgoing reply header carrying the quoted message's key and id. For example "u1",
     * "hi", key 5, id 7 and body "ok" give {回复:"u1;hi" 参数:"5:7"}, then CRLF, then ok. Unlike
     * buildReplyPrefix, the body is appended unchanged.
     */
    private static String buildReplyPrefixWithParams(String shareUid, String extraText, long mssKey, long msgId, String msgBody) {
        StringBuilder builder = new StringBuilder();
        builder.append("{回复:\"");
        builder.append(shareUid);
        builder.append(";");
        builder.append(extraText);
        builder.append("\" 参数:\"");
        builder.append(mssKey);
        builder.append(":");
        builder.append(msgId);
        builder.append("\"}\r\n");
        builder.append(msgBody);
        return builder.toString();
    }

    /**
     * 回复消息，对方id 与群号均取 nChatGroupId
     *
     * @param fromUid 发起人Id
     * @param nChatGroupId 群ID
     * @param msgBody 消息内容
     * @param sendState 消息状态
     * @param msgType 消息类型
     * @param msgSubType 消息子类型
     * @param contentType 消内容类型
     * @param extraFlag 额外的标志位
     * @param extraText 回复所带的消息文本
     * @param shareUid 回复消息的发送者Id
     * @param mssKey 回复消息的MsgKey
     * @param msgId 回复消息的Id
     * @param receiptMode 回执类型
     * @param receiptType 回执子类型
     * @return 消息实体
     */
    public static MessageChat createGroupMessageWithReply(long fromUid, long nChatGroupId, String msgBody,
                                                                  int sendState, int msgType, int msgSubType, int contentType, int extraFlag, String extraText,
                                                                  String shareUid, long mssKey, long msgId, long receiptMode, int receiptType) {
        // Group reply in which both opposite uid and group id take the chat id. The replied-to
        // sender, key and id are parked in fileKey, fileSize and fileOffset.
        MessageChat msg = new MessageChat();
        msg.setOppositeUid(nChatGroupId);
        msg.setReadOrNot(true);
        msg.setMsgBody(msgBody);
        msg.setExtraText(extraText);
        msg.setFileKey(shareUid);
        msg.setFileSize(mssKey);
        msg.setFileOffset(msgId);
        msg.setInOut(true);
        msg.setSubId(0);

        long now = DateUtils.getBeijingTimeMillis();
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        msg.setMsgKeyOne(serverTime << 20);
        msg.setMsgSequence(String.valueOf(serverTime));
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        // Default outgoing text is the body after a CRLF; the non-picture branch below replaces it
        // with the full reply header.
        msg.setExtraData("\r\n" + msgBody);
        msg.setDisplayMsg(msgBody);
        // A picture reply keeps only the label and path. The reply prefix and header are not
        // built, so the quoted text survives only in extraText and the file fields.
        if (contentType == 3) {
            msg.setDisplayMsg(PICTURE_LABEL);
            msg.setMediaPath(msgBody);
        } else {
            // buildReplyPrefix reads displayMsg, which was set to msgBody just above, so the two
            // lines must stay in this order.
            msg.setDisplayMsg(buildReplyPrefix(shareUid, extraText, msg));
            msg.setExtraData(buildReplyPrefixWithParams(shareUid, extraText, mssKey, msgId, msgBody));
        }
        msg.setContentType(contentType);
        msg.setExtraFlag(extraFlag);
        msg.setGroupId(nChatGroupId);
        msg.receiptMode = receiptMode;
        // When a receipt is required, any content type other than 56 is forced to 55, so a receipt
        // reply always ends as 55 or 56, the pair isSpecialTypeB tests.
        if (msg.isReceiptRequired()) {
            if (contentType != 56) {
                msg.setContentType(55);
            }
            LogUtil.I("MessageChat","makeSendGroupMessage:: 是回执消息");
            msg.receiptType = receiptType;
        }
        return msg;
    }

    /**
     * 多人会话回复聊天消息
     *
     * @param fromUid 发起人ID
     * @param nChatGroupId 多人会话ID
     * @param msgBody 消息内容
     * @param sendState 消息状态
     * @param msgType 消息类型
     * @param msgSubType 消息子类型
     * @param contentType 消息内容类型
     * @param extraFlag 额外的标志位
     * @param extraText 回复所带的消息文本
     * @param shareUid 回复消息的用户ID
     * @param mssKey 回复消息的消息键
     * @param msgId 回复消息的消息ID
     * @param receiptMode 回执的类型
     * @param receiptType 回执的子类型
     * @return 消息对象
     */
    public static MessageChat createReplyMessage(long fromUid, long nChatGroupId, String msgBody, int sendState,
                                                         int msgType, int msgSubType, int contentType, int extraFlag, String extraText, String shareUid, long mssKey, long msgId,
                                                         long receiptMode, int receiptType) {
        // Group reply with the sender as opposite uid and the chat as group id. It only adds the
        // reply prefix for content types 36 and 56.
        MessageChat msg = new MessageChat();
        msg.setOppositeUid(fromUid);
        msg.setReadOrNot(true);
        msg.setMsgBody(msgBody);
        msg.setExtraText(extraText);
        msg.setFileKey(shareUid);
        msg.setFileSize(mssKey);
        msg.setFileOffset(msgId);
        msg.setInOut(true);
        msg.setSubId(0);

        long now = DateUtils.getBeijingTimeMillis();
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        msg.setMsgSequence(String.valueOf(serverTime));
        msg.setMsgKeyOne(serverTime << 20);
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        msg.setExtraData("\r\n" + msgBody);
        msg.setGroupId(nChatGroupId);
        msg.setDisplayMsg(msgBody);
        // Three cases: type 3 shows the picture label and stores the path; any type except 36 and
        // 56 gets plain display text with the CRLF body left in extraData; types 36 and 56 get the
        // reply prefix and the full reply header.
        if (contentType == 3) {
            msg.setDisplayMsg(PICTURE_LABEL);
            msg.setMediaPath(msgBody);
        } else if (contentType != 36 && contentType != 56) {
            msg.setDisplayMsg(buildDisplayText(msg));
        } else {
            msg.setDisplayMsg(buildReplyPrefix(shareUid, extraText, msg));
            msg.setExtraData(buildReplyPrefixWithParams(shareUid, extraText, mssKey, msgId, msgBody));
        }
        msg.setContentType(contentType);
        msg.setExtraFlag(extraFlag);
        msg.receiptMode = receiptMode;
        // Same receipt rule as the group reply: content types other than 56 become 55 when
        // receiptMode is 2.
        if (msg.isReceiptRequired()) {
            if (contentType != 56) {
                msg.setContentType(55);
            }
            LogUtil.I("MessageChat","makeSendGroupMessage:: 是回执消息");
            msg.receiptType = receiptType;
        }
        return msg;
    }

    public static MessageChat createReplyMessageAlt(long fromUid, long nChatGroupId, String msgBody, int sendState,
                                                            int msgType, int msgSubType, int contentType, int extraFlag, String extraText, String shareUid, long mssKey, long msgId,
                                                            long receiptMode, int receiptType) {
        // Follows createReplyMessage step for step, including the three-way content-type choice
        // and the receipt rewrite to 55.
        MessageChat msg = new MessageChat();
        msg.setOppositeUid(fromUid);
        msg.setReadOrNot(true);
        msg.setMsgBody(msgBody);
        msg.setExtraText(extraText);
        msg.setFileKey(shareUid);
        msg.setFileSize(mssKey);
        msg.setFileOffset(msgId);
        msg.setInOut(true);
        msg.setSubId(0);

        long now = DateUtils.getBeijingTimeMillis();
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        msg.setMsgSequence(String.valueOf(serverTime));
        msg.setMsgKeyOne(serverTime << 20);
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        msg.setExtraData("\r\n" + msgBody);
        msg.setGroupId(nChatGroupId);
        msg.setDisplayMsg(msgBody);
        if (contentType == 3) {
            msg.setDisplayMsg(PICTURE_LABEL);
            msg.setMediaPath(msgBody);
        } else if (contentType != 36 && contentType != 56) {
            msg.setDisplayMsg(buildDisplayText(msg));
        } else {
            msg.setDisplayMsg(buildReplyPrefix(shareUid, extraText, msg));
            msg.setExtraData(buildReplyPrefixWithParams(shareUid, extraText, mssKey, msgId, msgBody));
        }
        msg.setContentType(contentType);
        msg.setExtraFlag(extraFlag);
        msg.receiptMode = receiptMode;
        if (msg.isReceiptRequired()) {
            if (contentType != 56) {
                msg.setContentType(55);
            }
            LogUtil.I("MessageChat","makeSendGroupMessage:: 是回执消息");
            msg.receiptType = receiptType;
        }
        return msg;
    }

    /**
     * 发送职场圈讨论消息
     *
     * @param fromUid 发起人id
     * @param nChatGroupId 职场Id
     * @param msgBody 消息文本（若是图片消息，则为图片路径）
     * @param sendState 消息状态
     * @param msgType 消息类型代码
     * @param msgSubType 消息子类型代码
     * @param contentType 内容类型代码
     * @param extraFlag 额外标志位
     * @param receiptMode 回执模式
     * @param receiptType 回执子类型
     * @return 消息对象
     */
    public static MessageChat createTopicMessage(long fromUid, long nChatGroupId, String msgBody,
                                                         int sendState, int msgType, int msgSubType, int contentType, int extraFlag,
                                                         long receiptMode, int receiptType) {
        // Topic text message with the sender as opposite uid and the topic id as group id; the
        // same picture and text split as createGroupTextMessage.
        MessageChat msg = new MessageChat();
        msg.setOppositeUid(fromUid);
        msg.setReadOrNot(true);
        msg.setMsgBody(msgBody);
        msg.setInOut(true);
        msg.setSubId(0);

        long now = DateUtils.getBeijingTimeMillis();
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        msg.setMsgSequence(String.valueOf(serverTime));
        msg.setMsgKeyOne(serverTime << 20);
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        msg.setExtraData(msgBody);
        msg.setGroupId(nChatGroupId);
        msg.setDisplayMsg(msgBody);
        if (contentType == 3) {
            msg.setDisplayMsg(PICTURE_LABEL);
            msg.setMediaPath(msgBody);
        } else {
            // buildDisplayText sees msgType, so a msgType of 6 makes it use the group id as the
            // chat id.
            msg.setDisplayMsg(buildDisplayText(msg));
        }
        msg.setContentType(contentType);
        msg.setExtraFlag(extraFlag);
        msg.receiptMode = receiptMode;
        // Unlike the reply factories, a receipt here does not change the content type.
        if (msg.isReceiptRequired()) {
            LogUtil.I("MessageChat","makeSendTopicMessage:: 是回执消息");
            msg.receiptType = receiptType;
        }
        return msg;
    }

    public static MessageChat createTopicMessage(long fromUid, long nChatGroupId, String msgBody,
                                                         int sendState, int msgType, int msgSubType, int contentType, int extraFlag) {
        // Passes receiptMode 0, so no receipt is recorded.
        return createTopicMessage(fromUid, nChatGroupId, msgBody, sendState, msgType,
                msgSubType, contentType, extraFlag, 0L, 0);
    }

    /**
     * 发送职场圈讨论图片消息
     *
     * @param fromUid 发起人id
     * @param nChatGroupId 职场Id
     * @param msgBody 消息内容
     * @param sendState 消息状态
     * @param msgType 消息类型代码
     * @param msgSubType 消息子类型代码
     * @param contentType 消息内容类型
     * @param extraFlag 额外的标志位
     * @param localPath 本地图片路径
     * @return 消息对象
     */
    public static MessageChat createTopicMessageWithLabel(long fromUid, long nChatGroupId, String msgBody,
                                                                  int sendState, int msgType, int msgSubType, int contentType, int extraFlag, String localPath) {
        // Topic picture message: the local file path goes to mediaPath and the msgBody argument is
        // used only as display text, leaving the body field at its default.
        MessageChat msg = new MessageChat();
        msg.setOppositeUid(fromUid);
        msg.setReadOrNot(true);
        msg.setInOut(true);
        msg.setSubId(0);

        long now = DateUtils.getBeijingTimeMillis();
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        msg.setMsgSequence(String.valueOf(serverTime));
        msg.setMsgKeyOne(serverTime << 20);
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        msg.setMediaPath(localPath);
        msg.setDisplayMsg(msgBody);
        msg.setContentType(contentType);
        msg.setExtraFlag(extraFlag);
        msg.setGroupId(nChatGroupId);
        return msg;
    }

    /**
     * 语音消息
     */
    public static MessageChat createAudioMessage(long fromUid, long nChatGroupId, AudioObject audio, int sendState,
                                                         int msgType, int msgSubType) {
        // Audio message with both chat ids taken from nChatGroupId. The body is the audio XML and
        // the display text is the audio's label.
        MessageChat msg = new MessageChat();
        msg.setOppositeUid(nChatGroupId);
        msg.setReadOrNot(true);
        msg.setMsgBody(audio.toXml());
        msg.setInOut(true);
        msg.setSubId(0);

        long now = DateUtils.getBeijingTimeMillis();
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        msg.setMsgSequence(String.valueOf(serverTime));
        msg.setMsgKeyOne(serverTime << 20);
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        msg.setDisplayMsg(audio.getLabel());
        // Fixed content type 8; createAudioMessageWithType is the variant that takes the type as
        // an argument.
        msg.setContentType(8);
        msg.setGroupId(nChatGroupId);
        // Assigned directly, not through setAudioObject, because the body already holds the XML.
        msg.audioObject = audio;
        return msg;
    }

    /**
     * 分享消息
     */
    public static MessageChat createShareMessage(long fromUid, long nChatGroupId, ShareMessage shareMessage,
                                                         int sendState, int msgType, int msgSubType, int contentType) {
        // Share message with both chat ids set to nChatGroupId. The body is the share XML, and the
        // share object is kept for getDisplayFileName and isImageMessage.
        MessageChat msg = new MessageChat();
        msg.setOppositeUid(nChatGroupId);
        msg.setReadOrNot(true);
        msg.setMsgBody(shareMessage.toShareXml());
        msg.setInOut(true);
        msg.setSubId(0);

        long now = DateUtils.getBeijingTimeMillis();
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        msg.setMsgSequence(String.valueOf(serverTime));
        msg.setMsgKeyOne(serverTime << 20);
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        msg.setDisplayMsg(shareMessage.getDisplayText());
        msg.setContentType(contentType);
        // A public name-card share gets a "share out" prefix before its title and is forced to
        // content type 28, whatever contentType was passed.
        if (shareMessage.contentType == ContentType.VCARDPUBLIC) {
            msg.setDisplayMsg(HiApplication.context.getResources().getString(R.string.share_out)
                    + shareMessage.title);
            msg.setContentType(28);
        }
        msg.setGroupId(nChatGroupId);
        msg.shareMessage = shareMessage;
        return msg;
    }

    /**
     * 分享消息，对方id 取 fromUid
     */
    public static MessageChat createShareMessageForPeer(long fromUid, long idFrom,
                                                                ShareMessage shareMessage, int sendState, int msgType, int msgSubType, int contentType) {
        // Share message with the sender as opposite uid and idFrom as group id.
        MessageChat msg = new MessageChat();
        msg.setOppositeUid(fromUid);
        msg.setReadOrNot(true);
        msg.setMsgBody(shareMessage.toShareXml());
        msg.setInOut(true);
        msg.setSubId(0);

        long now = DateUtils.getBeijingTimeMillis();
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        msg.setMsgSequence(String.valueOf(serverTime));
        msg.setMsgKeyOne(serverTime << 20);
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        msg.setDisplayMsg(shareMessage.getDisplayText());
        // Changes only the display text for a public name card; the content type passed in is
        // kept, unlike createShareMessage, which forces 28.
        if (shareMessage.contentType == ContentType.VCARDPUBLIC) {
            msg.setDisplayMsg(HiApplication.context.getResources().getString(R.string.share_out)
                    + shareMessage.title);
        }
        msg.setContentType(contentType);
        msg.setGroupId(idFrom);
        msg.shareMessage = shareMessage;
        return msg;
    }

    /**
     * 语音消息，可指定内容类型
     */
    public static MessageChat createAudioMessageWithType(long fromUid, long nChatGroupId,
                                                                 AudioObject audio, int sendState, int msgType, int msgSubType, int contentType) {
        // Like createAudioMessage, but the opposite uid is the sender, the group id is the chat,
        // and the caller chooses the content type.
        MessageChat msg = new MessageChat();
        msg.setOppositeUid(fromUid);
        msg.setReadOrNot(true);
        msg.setMsgBody(audio.toXml());
        msg.setInOut(true);
        msg.setSubId(0);

        long now = DateUtils.getBeijingTimeMillis();
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        msg.setMsgSequence(String.valueOf(serverTime));
        msg.setMsgKeyOne(serverTime << 20);
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        msg.setDisplayMsg(audio.getLabel());
        msg.setContentType(contentType);
        msg.setGroupId(nChatGroupId);
        msg.audioObject = audio;
        return msg;
    }

    /**
     * 任务消息，对方id 与群号均取 nChatGroupId
     *
     * @param fromUid 发起人id
     * @param nChatGroupId 会话Id
     * @param shareTask 任务详情
     * @param sendState 消息状态
     * @param msgType 消息类型代码
     * @param msgSubType 消息子类型代码
     * @param contentType 内容类型
     * @return 消息对象
     */
    public static MessageChat createTaskMessage(long fromUid, long nChatGroupId, OATask shareTask,
                                                         int sendState, int msgType, int msgSubType, int contentType) {
        // Task message with both chat ids set to nChatGroupId; the body is the task's full XML.
        MessageChat msg = new MessageChat();
        msg.setOppositeUid(nChatGroupId);
        msg.setReadOrNot(true);
        msg.setMsgBody(shareTask.toXmlFull());
        msg.setInOut(true);
        msg.setSubId(0);

        long now = DateUtils.getBeijingTimeMillis();
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        msg.setMsgSequence(String.valueOf(serverTime));
        msg.setMsgKeyOne(serverTime << 20);
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        // Display text is the task's conversation label, a colon, and its title.
        msg.setDisplayMsg(shareTask.getConversationLabel() + ":" + shareTask.title);
        msg.setContentType(contentType);
        msg.setGroupId(nChatGroupId);
        // The task is kept on the message so getTask can return it without parsing the body.
        msg.setTask(shareTask);
        return msg;
    }

    /**
     * 任务消息，对方id 取 fromUid
     *
     * @param fromUid 发起人id
     * @param idFrom 会话id
     * @param shareTask 任务对象
     * @param sendState 消息状态
     * @param msgType 消息类型代码
     * @param msgSubType 消息子类型代码
     * @param contentType 内容类型代码
     * @return 消息对象
     */
    public static MessageChat createTaskMessageForPeer(long fromUid, long idFrom, OATask shareTask, int sendState,
                                                               int msgType, int msgSubType, int contentType) {
        // Task message with the sender as opposite uid and idFrom as group id; otherwise the same
        // as createTaskMessage.
        MessageChat msg = new MessageChat();
        msg.setOppositeUid(fromUid);
        msg.setReadOrNot(true);
        msg.setMsgBody(shareTask.toXmlFull());
        msg.setInOut(true);
        msg.setSubId(0);

        long now = DateUtils.getBeijingTimeMillis();
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        msg.setMsgSequence(String.valueOf(serverTime));
        msg.setMsgKeyOne(serverTime << 20);
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        msg.setDisplayMsg(shareTask.getConversationLabel() + ":" + shareTask.title);
        msg.setContentType(contentType);
        msg.setGroupId(idFrom);
        msg.setTask(shareTask);
        return msg;
    }

    /**
     * 视频消息，对方id 取 fromUid
     */
    public static MessageChat createRichMessage(long fromUid, long idFrom, VideoEntity videoEntity,
                                                        int sendState, int msgType, int msgSubType) {
        // Video message with the sender as opposite uid and idFrom as group id; the body is the
        // video XML.
        MessageChat msg = new MessageChat();
        msg.setOppositeUid(fromUid);
        msg.setReadOrNot(true);
        msg.setInOut(true);
        msg.setSubId(0);
        msg.setMsgBody(videoEntity.toXmlString());

        long now = DateUtils.getBeijingTimeMillis();
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        msg.setMsgSequence(String.valueOf(serverTime));
        msg.setMsgKeyOne(serverTime << 20);
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        msg.setGroupId(idFrom);
        msg.setDisplayMsg(VIDEO_LABEL);
        // Content type 46 with extra flag 11 is fixed here and in createRichMessageForPeer.
        msg.setContentType(46);
        msg.setExtraFlag(11);
        // The argument is a VideoEntity, so this resolves to the overload that stores richContent,
        // not the ShareMessage one.
        msg.setRichContent(videoEntity);
        return msg;
    }

    /**
     * 视频消息，对方id 取 idFrom，不设置群号
     */
    public static MessageChat createRichMessageForPeer(long fromUid, long idFrom, VideoEntity videoEntity,
                                                               int sendState, int msgType, int msgSubType) {
        MessageChat msg = new MessageChat();
        // Opposite uid takes idFrom and groupId is never set, so it keeps its default of 1.
        msg.setOppositeUid(idFrom);
        msg.setReadOrNot(true);
        msg.setInOut(true);
        msg.setSubId(0);
        msg.setMsgBody(videoEntity.toXmlString());

        long now = DateUtils.getBeijingTimeMillis();
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        msg.setMsgSequence(String.valueOf(serverTime));
        msg.setMsgKeyOne(serverTime << 20);
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        msg.setDisplayMsg(VIDEO_LABEL);
        msg.setContentType(46);
        msg.setExtraFlag(11);
        msg.setRichContent(videoEntity);
        return msg;
    }

    /**
     * 文件消息，对方id 取 fromUid
     */
    public static MessageChat createAttachmentMessage(long fromUid, long nChatGroupId, BoothCard attachment,
                                                              int sendState, int msgType, int msgSubType, int contentType) {
        // File message with the sender as opposite uid and nChatGroupId as group id. The body is
        // the card XML.
        MessageChat msg = new MessageChat();
        msg.setOppositeUid(fromUid);
        msg.setReadOrNot(true);
        msg.setMsgBody(attachment.toXml());
        msg.setInOut(true);
        msg.setSubId(0);

        long now = DateUtils.getBeijingTimeMillis();
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        msg.setMsgSequence(String.valueOf(serverTime));
        msg.setMsgKeyOne(serverTime << 20);
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        // Display text is the card's label, file name, then its size in parentheses, as formatted
        // by FileUtil.formatFileSizeOneDecimal.
        msg.setDisplayMsg(attachment.getConversationLabel()+attachment.getFileName()+"("+FileUtil.formatFileSizeOneDecimal(attachment.getFileSize())+")");
        msg.setContentType(contentType);
        msg.setGroupId(nChatGroupId);
        msg.attachment = attachment;
        return msg;
    }

    /**
     * 共享文件消息，对方id 取 fromUid
     */
    public static MessageChat createShareFileMessage(long fromUid, long nChatGroupId, FShareFile shareFile, int sendState, int msgType, int msgSubType, int contentType){
        // Shared-file message with the sender as opposite uid; the body comes from toBosXml.
        MessageChat msg = new MessageChat();
        msg.setOppositeUid(fromUid);
        msg.setReadOrNot(true);
        msg.setMsgBody(shareFile.toBosXml());
        msg.setInOut(true);
        msg.setSubId(0);

        long now = DateUtils.getBeijingTimeMillis();
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        msg.setMsgSequence(String.valueOf(serverTime));
        msg.setMsgKeyOne(serverTime << 20);
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        // Display text is the file's title and name, then its readable length in parentheses.
        msg.setDisplayMsg(shareFile.getTitle() + shareFile.fileName+"("+shareFile.getReadableLength()+")");
        msg.setContentType(contentType);
        msg.setGroupId(nChatGroupId);
        msg.shareFile = shareFile;
        return msg;
    }

    /**
     * 文件消息，对方id 与群号均取 idFrom
     */
    public static MessageChat createAttachmentMessageForPeer(long fromUid, long idFrom, BoothCard attachment, int sendState,
                                                                     int msgType, int msgSubType, int contentType) {
        // File message with both chat ids set to idFrom; otherwise the same as
        // createAttachmentMessage.
        MessageChat msg = new MessageChat();
        msg.setOppositeUid(idFrom);
        msg.setReadOrNot(true);
        msg.setMsgBody(attachment.toXml());
        msg.setInOut(true);
        msg.setSubId(0);

        long now = DateUtils.getBeijingTimeMillis();
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        msg.setMsgSequence(String.valueOf(serverTime));
        msg.setMsgKeyOne(serverTime << 20);
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        msg.setDisplayMsg(attachment.getConversationLabel()+attachment.getFileName()+"("+FileUtil.formatFileSizeOneDecimal(attachment.getFileSize())+")");
        msg.setContentType(contentType);
        msg.setGroupId(idFrom);
        msg.attachment = attachment;
        return msg;
    }

    /**
     * 共享文件消息，对方id 与群号均取 idFrom
     */
    public static MessageChat createShareFileMessageForPeer(long fromUid, long idFrom, FShareFile shareFile, int sendState, int msgType, int msgSubType, int contentType) {
        // Shared-file message with both chat ids set to idFrom; otherwise the same as
        // createShareFileMessage.
        MessageChat msg = new MessageChat();
        msg.setOppositeUid(idFrom);
        msg.setReadOrNot(true);
        msg.setMsgBody(shareFile.toBosXml());
        msg.setInOut(true);
        msg.setSubId(0);

        long now = DateUtils.getBeijingTimeMillis();
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        msg.setMsgSequence(String.valueOf(serverTime));
        msg.setMsgKeyOne(serverTime << 20);
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        msg.setDisplayMsg(shareFile.getTitle() + shareFile.fileName+"("+shareFile.getReadableLength()+")");
        msg.setContentType(contentType);
        msg.setGroupId(idFrom);
        msg.shareFile = shareFile;
        return msg;
    }

    /**
     * 创建红包消息
     *
     * @param luckyMoneyOpenNotify 消息
     * @param msgType 写入的内容类型
     * @param isSelf 是否取通知中的时间
     * @return 红包消息
     */
    public static MessageChat createLuckyMoneyMessage(LuckyMoneyOpenNotify luckyMoneyOpenNotify, int msgType, boolean isSelf) {
        // Builds a lucky-money message from a notification rather than from user input. Chat ids,
        // key and sequence come from the notification, and sent status is fixed at 1.
        MessageChat message = new MessageChat();
        message.setMsgBody(luckyMoneyOpenNotify.getXml());
        message.setReadOrNot(true);
        message.setInOut(true);
        String payload;
        long msgSequence;
        long msgKey;
        int chatType = luckyMoneyOpenNotify.getChatType();
        // Chat types 2 and 6 are the group kinds isGroupMessage recognises. Only the group id is
        // set for them, and the opposite uid stays 0.
        if (chatType == 2 || chatType == 6) {
            message.setGroupId(luckyMoneyOpenNotify.getChatId());
        } else {
            // In a one-to-one chat the peer is the other party: the opener when the current
            // account sent the money, otherwise the sender.
            if (AccountUtil.getInstance().getImid() == luckyMoneyOpenNotify.getSenderUid()) {
                message.setOppositeUid(luckyMoneyOpenNotify.getOpenerUid());
            } else {
                message.setOppositeUid(luckyMoneyOpenNotify.getSenderUid());
            }
        }
        message.setMsgType(chatType);
        message.setContentType(msgType);
        message.setSubId(0);

        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        // The key is taken from getExpireTime unchanged, whichever branch runs below.
        long createTime = luckyMoneyOpenNotify.getExpireTime();
        msgSequence = serverTime;
        msgKey = createTime;
        // With isSelf the sequence is the key's upper bits, for example key 1048576000 gives
        // sequence 1000. Without isSelf it is the current server time.
        if (isSelf) {
            msgSequence = createTime >> 20;
        }
        message.setMsgSequence(String.valueOf(msgSequence));
        // The local record is created from the chosen sequence, so the self case ties it to the
        // notification's time rather than to now.
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(msgSequence);
        message.setBaseMessageId(messageRecord.getMsgId());
        message.setMessageId(messageRecord.getMessageId());

        message.setMsgSubType(9);
        message.setMsgKeyOne(msgKey);
        // The self branch formats the sequence as a date only; the other branch stamps the current
        // local time with hours, minutes and seconds.
        if (isSelf) {
            payload = DateUtils.formatWithThreadLocalFormat(msgSequence, "yyyy-MM-dd");
        } else {
            payload = DateUtils.formatTimeMillis(DateUtils.getBeijingTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        }
        message.setPayload(payload);
        message.setSentStatus(1);

        return message;
    }

    /**
     * 创建红包消息(本地生成红包模型)
     *
     * @param finishNotify 推送
     * @param msgType 写入的内容类型
     * @param isSelf 是否取通知中的时间
     * @return 消息记录
     */
    public static MessageChat createLuckyMoneyMessageFromModel(FinishNotify finishNotify, int msgType, boolean isSelf) {
        // Same construction as createLuckyMoneyMessage, but for non-group chats no opposite uid is
        // set, so it stays 0. The key comes from getBasementId.
        MessageChat message = new MessageChat();
        message.setMsgBody(finishNotify.getXml());
        message.setReadOrNot(true);
        message.setInOut(true);
        String payload;
        long msgSequence;
        long msgKey;
        int chatType = finishNotify.getChatType();
        if (chatType == 2 || chatType == 6) {
            message.setGroupId(finishNotify.getChatId());
        }
        message.setMsgType(chatType);
        message.setContentType(msgType);
        message.setSubId(0);

        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        // Used as the key as is, and shifted right 20 bits for the sequence when isSelf is set.
        long createTime = finishNotify.getBasementId();
        msgSequence = serverTime;
        msgKey = createTime;
        if (isSelf) {
            msgSequence = createTime >> 20;
        }
        message.setMsgSequence(String.valueOf(msgSequence));
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(msgSequence);
        message.setBaseMessageId(messageRecord.getMsgId());
        message.setMessageId(messageRecord.getMessageId());

        message.setMsgSubType(9);
        message.setMsgKeyOne(msgKey);
        if (isSelf) {
            payload = DateUtils.formatWithThreadLocalFormat(msgSequence, "yyyy-MM-dd");
        } else {
            payload = DateUtils.formatTimeMillis(DateUtils.getBeijingTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        }
        message.setPayload(payload);
        message.setSentStatus(1);

        return message;
    }


    /**
     * 创建回执已读消息
     *
     * @param readNotify 消息
     * @param isSelf 是否取通知中的时间
     * @return 回执消息
     */
    public static MessageChat createReceiptMessage(MsgReceiptReadNotify readNotify, boolean isSelf) {
        // Builds a read-receipt message. The notification's JSON is the body, the notification
        // object is kept, and content type 53 with subtype 17 marks it as a receipt.
        MessageChat message = new MessageChat();
        message.receiptNotify = readNotify;
        message.setMsgBody(readNotify.getJson());
        message.setReadOrNot(true);
        message.setInOut(true);
        String payload;
        long msgSequence;
        long msgKey;
        int chatType = readNotify.getChatType();
        if (chatType == 2 || chatType == 6) {
            message.setGroupId(readNotify.getChatId());
        } else {
            // In a one-to-one chat the peer is the reader when the current side sent the original
            // message, otherwise the sender.
            if (readNotify.isTheSender()) {
                message.setOppositeUid(readNotify.getReader());
            } else {
                message.setOppositeUid(readNotify.getSender());
            }
        }
        message.setMsgType(chatType);
        message.setSubId(0);

        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        // The sequence is always the current server time here, whatever isSelf says; only the
        // payload depends on it.
        msgSequence = serverTime;
        msgKey = readNotify.msgKeyOne;
        message.setMsgSequence(String.valueOf(msgSequence));
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(msgSequence);
        message.setBaseMessageId(messageRecord.getMsgId());
        message.setMessageId(messageRecord.getMessageId());

        // Content type 53 is the value isSpecialTypeC tests.
        message.setContentType(53);
        message.setMsgSubType(17);
        message.setMsgKeyOne(msgKey);
        // The self branch formats the notification's msgKeyOne directly as a date, without the
        // 20-bit shift used by the lucky-money factories.
        if (isSelf) {
            payload = DateUtils.formatWithThreadLocalFormat(readNotify.msgKeyOne, "yyyy-MM-dd");
        } else {
            payload = DateUtils.formatTimeMillis(DateUtils.getBeijingTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        }
        message.setPayload(payload);
        message.setSentStatus(1);

        return message;
    }

    // 显示内容依次取 content、标题、摘要、defaultContent 中第一个非空值
    public static MessageChat createMsgFromShare(long fromUid, long nChatGroupId, ShareInfo shareMessage,
                                                         int sendState, int msgType, int msgSubType, int contentType, String content, String defaultContent) {
        MessageChat msg = new MessageChat();
        // For msgType 1 or 7 the peer is the chat id; for every other type it is the sender.
        if (msgType != 1 && msgType != 7) {
            msg.setOppositeUid(fromUid);
        } else {
            msg.setOppositeUid(nChatGroupId);
        }
        msg.setReadOrNot(true);
        // The share's name-card XML becomes the body.
        msg.setMsgBody(shareMessage.toNameCardXml());
        msg.setInOut(true);
        msg.setSubId(0);

        long now = DateUtils.getBeijingTimeMillis();
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        msg.setMsgSequence(String.valueOf(serverTime));
        msg.setMsgKeyOne(serverTime << 20);
        MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());

        msg.setPayload(DateUtils.formatTimeMillis(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setSentStatus(sendState);
        msg.setMsgType(msgType);
        msg.setMsgSubType(msgSubType);
        msg.setDisplayMsg(content);
        // TextUtils.isEmpty is true for null and for "", so each step replaces only a missing
        // value; a single space counts as present and stops the chain.
        if(TextUtils.isEmpty(msg.getDisplayMsg())){
            msg.setDisplayMsg(shareMessage.title);
        }
        if (TextUtils.isEmpty(msg.getDisplayMsg())) {
            msg.setDisplayMsg(shareMessage.digest);
        }
        if (TextUtils.isEmpty(msg.getDisplayMsg())) {
            msg.setDisplayMsg(defaultContent);
        }

        // Content type is always 28; the contentType argument is not used.
        msg.setContentType(28);
        msg.setGroupId(nChatGroupId);
        // A ShareInfo can be stored in the ShareMessage field, so ShareInfo is a ShareMessage
        // type; getShareMessage returns it.
        msg.shareMessage = shareMessage;
        return msg;
    }

    public void setAudioObject(AudioObject audioObject) {
        this.audioObject = audioObject;
        // A non-null audio object also rewrites msgBody to its XML so body and object agree.
        // Passing null clears the object but leaves the old body in place.
        if (audioObject != null) {
        	msgBody = audioObject.toXml();
		}
    }

    public AudioObject getAudioObject() {
        return audioObject;
    }

    public ShareMessage getShareMessage() {
        return shareMessage;
    }

    public void setShareMessage(ShareMessage shareMessage) {
        this.shareMessage = shareMessage;
    }

    public void setTask(OATask task) {
        this.oaTask = task;
    }

    public OATask getTask() {
        return this.oaTask;
    }

    public FShareFile getShareFile() {
        return shareFile;
    }

    public void setShareFile(FShareFile shareFile) {
        this.shareFile = shareFile;
    }

    public long getsMsgId2() {
        // The field is secondaryMsgId; only the getter keeps the sMsgId2 form that toString also
        // prints.
        return secondaryMsgId;
    }

    public void setSecondaryMsgId(long secondaryMsgId) {
        this.secondaryMsgId = secondaryMsgId;
    }

    @Override
    public String toString() {
        // Prints groupId under the label oppositeOwner and secondaryMsgId as sMsgId2, and includes
        // the full msgBody, so log lines may be long.
        return "MessageChat{" + "cutCount=" + cutCount + ", msgId=" + msgId + ", baseMessageId=" + baseMessageId
                + ", messageId=" + messageId + ", msgKeyOne=" + msgKeyOne + ", subId=" + subId + ", sMsgId2="
                + secondaryMsgId + ", msgBody='" + msgBody + '\'' + ", inOut=" + inOut + ", readOrNot=" + readOrNot
                + ", sentStatus=" + sentStatus + ", oppositeUid=" + oppositeUid + ", msgType=" + msgType
                + ", oppositeOwner=" + groupId + ", needNotification=" + needNotification + ", hasUnreadCount="
                + hasUnreadCount + ", unreadCount=" + unreadCount + ", isGroupAt=" + isGroupAt + ", isGroupAt2="
                + isGroupAt2 + ", followUid='" + followUid + "'} " + super.toString();
    }

    /**
     * Content types 1, 3 and 5 always count as pictures. Types 27 to 29 count only when the
     * attached share's content type is IMAGE, and every other type returns false.
     */
    public boolean isImageMessage() {
        boolean isImage = false;
        int contentType = getContentType();
        if (contentType == 1
                || contentType == 3
                || contentType == 5) {
            isImage = true;
        } else if (contentType == 27
                || contentType == 28
                || contentType == 29) {
            if (shareMessage != null
                    && ContentType.IMAGE.equals(shareMessage.getContentType())) {
                isImage = true;
            }
        }
        return isImage;
    }

    /**
     * Builds a per-message identity key from the record ids, sub id, peer, sequence and cut count.
     * For example a group message with base 4, id 5, sub 0, peer 9, sequence "1000", group 7 and
     * cut count 0 gives group@4@5@0@9@1000@7@0.
     */
    public String buildSessionKey() {
        StringBuilder builder = new StringBuilder();
        switch(msgType) {
            case 2:
                builder.append("group@")
                        .append(baseMessageId)
                        .append("@")
                        .append(messageId)
                        .append("@")
                        .append(subId)
                        .append("@")
                        .append(oppositeUid)
                        .append("@")
                        .append(msgSequence)
                        .append("@")
                        .append(groupId)
                        .append("@")
                        .append(cutCount);
                break;
            // Topic messages use the same fields as group ones, with the prefix topic.
            case 6:
                builder.append("topic@")
                        .append(baseMessageId)
                        .append("@")
                        .append(messageId)
                        .append("@")
                        .append(subId)
                        .append("@")
                        .append(oppositeUid)
                        .append("@")
                        .append(msgSequence)
                        .append("@")
                        .append(groupId)
                        .append("@")
                        .append(cutCount);
                break;
            // Every other msgType puts inOut (true or false) where the group id goes, so a sent
            // and a received copy with equal ids get different keys.
            default:
                builder.append("normal@")
                        .append(baseMessageId)
                        .append("@")
                        .append(messageId)
                        .append("@")
                        .append(subId)
                        .append("@")
                        .append(oppositeUid)
                        .append("@")
                        .append(msgSequence)
                        .append("@")
                        .append(inOut)
                        .append("@")
                        .append(cutCount);
                break;
        }
        return builder.toString();
    }

    /**
     * Keys the conversation rather than the message: group 7 gives group@7, topic 7 gives topic@7,
     * and any other type uses the peer, for example normal@9.
     */
    public String getSessionKey() {
        String key;
        switch (msgType) {
            case 2:
                key = "group@" + groupId;
                break;
            case 6:
                key = "topic@" + groupId;
                break;
            default:
                key = "normal@" + oppositeUid;
                break;
        }

        return key;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    /**
     * 获取图片高度
     */
    public int getImageHeight() {
        return imageHeight;
    }

    /**
     * 设置图片高度
     */
    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    /**
     * 获取图片宽度
     */
    public int getImageWidth() {
        return imageWidth;
    }

    /**
     * 设置图片宽度
     */
    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    /**
     * 
     * 在 mediaPath 后追加图片的宽度和高度
     * 
     */
    public void appendImageSize() {
        // Only packs when a path exists and both sizes are positive. For example path p, width 640
        // and height 480 give p;640;480. Calling it twice appends again, and parseImageSize then
        // sees five parts and leaves the path as it is.
        if (!TextUtils.isEmpty(mediaPath) && imageWidth > 0 && imageHeight > 0) {
            mediaPath = mediaPath + ";" + imageWidth + ";" + imageHeight;
        }
    }

    /**
     * 
     * 解析mediaPath里面的路径和图片的宽度和高度,格式为 路径;宽;高
     * 
     */
    public void parseImageSize() {
        if (!TextUtils.isEmpty(mediaPath)) {
            // String.split drops trailing empty parts, so p;; yields one part and is left
            // unchanged.
            String[] chunk = mediaPath.split(";");
            // Only the exact three-part form path;width;height is unpacked; a path that itself
            // contains ';' gives more parts and nothing is changed.
            if (chunk.length == 3) {
                mediaPath = chunk[0];
                if (!TextUtils.isEmpty(chunk[1])) {

                    // mediaPath 没有后缀时从尺寸段补上
                    if (chunk[1].contains(".") && mediaPath != null && !mediaPath.contains(".")) {
                        mediaPath = mediaPath + chunk[1].substring(chunk[1].lastIndexOf("."));
                    }

                    // parseInt reads only the leading digits, so 640.jpg still yields 640.
                    imageWidth = parseInt(chunk[1]);
                }
                if (!TextUtils.isEmpty(chunk[2])) {

                    // mediaPath 没有后缀时从尺寸段补上
                    if (chunk[2].contains(".") && mediaPath != null && !mediaPath.contains(".")) {
                        // Same extension rule for the height part; it applies only if the width
                        // part did not already add a dot.
                        mediaPath = mediaPath + chunk[2].substring(chunk[2].lastIndexOf("."));
                    }

                    imageHeight = parseInt(chunk[2]);
                }
            }
        }
    }

    /**
     * 只取开头的数字部分转成整形，没有数字时返回 0
     * 
     * @param str
     * @return
     */
    private int parseInt(String str) {
        // Parses only the leading digits. For example "480" gives 480, "640.jpg" gives 640, and
        // "x12", "" or null give 0.
        int value = 0;
        if (!TextUtils.isEmpty(str)) {
            String chunk = "";
            // Stops at the first non-digit, so digits later in the string are ignored.
            for (int i = 0; i < str.length(); i++) {
                if (Character.isDigit(str.charAt(i))) {
                    chunk = chunk + str.charAt(i);
                } else {
                    break;
                }
            }
            if (!TextUtils.isEmpty(chunk)) {
                // A digit run too large for an int, such as "99999999999", makes Integer.parseInt
                // throw NumberFormatException.
                value = Integer.parseInt(chunk);
            }
        }
        return value;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Overridden as public so code outside the package can call it; the copying itself is done
        // by the superclass clone.
        return super.clone();
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isExtraFlagA() {
        return extraFlagA;
    }

    public void setExtraFlagA(boolean extraFlagA) {
        this.extraFlagA = extraFlagA;
    }

    public boolean isExtraFlagB() {
        return extraFlagB;
    }

    public void setExtraFlagB(boolean extraFlagB) {
        this.extraFlagB = extraFlagB;
    }

    public boolean isExtraFlagC() {
        return extraFlagC;
    }

    public void setExtraFlagC(boolean extraFlagC) {
        this.extraFlagC = extraFlagC;
    }

    public boolean isShareType() {
        // Same three content types that getDisplayFileName and isImageMessage check for shared
        // content.
        return contentType == 27 || contentType == 29
                || contentType == 28;
    }

    /**
     * 是否是回执消息
     *
     * @return 是否是
     */
    public boolean isReceiptRequired() {
        // Only mode 2 counts. The factories use this to decide whether to copy receiptType and, in
        // the reply factories, to force content type 55.
        return receiptMode == 2L;
    }

    public boolean isSpecialTypeA() {
        return contentType == 54;
    }

    public boolean isSpecialTypeB() {
        // 55 and 56 are the two values a receipt-required reply ends with after the reply
        // factories rewrite the content type.
        return contentType == 55 || contentType == 56;
    }

    public boolean isSpecialTypeC() {
        // 53 is the content type createReceiptMessage sets.
        return contentType == 53;
    }

    public boolean isGroupMessage() {
        // msgType 2 and 6 are the types buildSessionKey and getSessionKey treat as group and
        // topic, and buildDisplayText then uses the group id instead of the peer.
        return msgType == 2 || msgType == 6;
    }

    public void setMessageExtra(MsgEngine messageExtra) {
        this.messageExtra = messageExtra;
    }

    public MsgEngine getMessageExtra() {
        // Parses msgBody at most once and caches the result. An empty body returns whatever is
        // cached, possibly null. The single-space default counts as non-empty, so it is parsed,
        // and a body changed after the first call is not parsed again.
        if (this.messageExtra == null && !TextUtils.isEmpty(msgBody)) {
            this.messageExtra = new MsgEngineParser().parseEngine(this.msgBody);
        }
        return this.messageExtra;
    }

    public boolean isSpecialTypeD() {
        return contentType == 43
                || contentType == 71;
    }
    public static String buildDisplayText(MessageChat msg) {
        // For group and topic messages the group id is passed as the chat id, otherwise the
        // opposite uid. The current displayMsg, msgType and application context are passed too,
        // and the result of ChatPatterns.buildAtText is returned as a String.
        CharSequence display = ChatPatterns.buildAtText(
                msg.getDisplayMsg(),
                msg.getMsgType(),
                msg.isGroupMessage() ? msg.getGroupId() : msg.getOppositeUid(),
                HiApplication.context,
                false);
        return display.toString();
    }


    /** the task id of the booth card attachment, matched by removeBoothCards */
    public String extra;

    /**
     * The display type stored as display_msg_type: the content type.
     */
    public int getDisplayMsgType() {
        return getContentType();
    }

    public void setShareInfo(ShareInfo shareInfo) {
        // Stored in the same field as setShareMessage, so getShareMessage returns this ShareInfo.
        setShareMessage(shareInfo);
    }

    /**
     * Special (video) messages carry their video entity in the body.
     */
    public void processSpecialType() {
        // Replaces richContent with whatever VideoEntity.parseFromXml makes of the current body,
        // so the body must already hold the video XML.
        setRichContent(VideoEntity.parseFromXml(getMsgBody()));
    }

    public void setIsGroupAt(boolean groupAt) {
        setGroupAt(groupAt);
    }

    public void setIsGroupAt2(boolean groupAt2) {
        setGroupAt2(groupAt2);
    }

    public int getChatType() {
        // Same field as msgType, so setChatType also changes the session keys and the group check.
        return getMsgType();
    }

    public void setChatType(int chatType) {
        setMsgType(chatType);
    }

    /* ---- factories and fields under the names the senders and converters use ---- */

    public int chatKind;

    private boolean atAll;
    private boolean atGroup;
    private boolean atMe;
    private boolean atSelf;
    private boolean needReadReceipt;
    private boolean sending;
    private boolean starred;
    private boolean marked;
    private boolean unreadHandled;
    private int srcFlag;
    private int srcType;
    private int appId;
    private long msgKeyThree;
    private long fromImid;
    private long originalImageSize;
    private String originalImageUrl;
    private String originalText;
    private String serverMsgId;
    private String headFileName;
    private String cfnXml;
    private String msgTime;
    private String time;

    public static MessageChat createGroupTextSimple(long fromUid, long groupId, String msgBody, int sendState,
            int msgType, int msgSubType, int contentType, int extraFlag) {
        // Forwards to the group text factory without receipt arguments, so receiptMode stays 0.
        return createGroupTextMessage(fromUid, groupId, msgBody, sendState, msgType, msgSubType, contentType, extraFlag);
    }

    public static MessageChat createTopicMessageSimple(long fromUid, long topicId, String msgBody, int sendState,
            int msgType, int msgSubType, int contentType, int extraFlag) {
        // Forwards to the topic text factory without receipt arguments, so receiptMode stays 0.
        return createTopicMessage(fromUid, topicId, msgBody, sendState, msgType, msgSubType, contentType, extraFlag);
    }

    public static MessageChat createMessageFromShare(long fromUid, long chatId, ShareInfo shareInfo, int sendState,
            int msgType, int msgSubType, int contentType, String content, String defaultContent) {
        // Same as createMsgFromShare, including its forced content type 28.
        return createMsgFromShare(fromUid, chatId, shareInfo, sendState, msgType, msgSubType, contentType, content,
                defaultContent);
    }

    public static MessageChat createTextMessage(long fromUid, long toUid, String text, int sendState, int msgType,
            int msgSubType, int contentType, long receiptMode, int receiptType) {
        // Same as the receipt-aware createSimpleTextMessage.
        return createSimpleTextMessage(fromUid, toUid, text, sendState, msgType, msgSubType, contentType, receiptMode,
                receiptType);
    }

    public static MessageChat createTopicReplyMessage(long fromUid, long topicId, String msgBody, int sendState,
            int msgType, int msgSubType, int contentType, int extraFlag, String extraText, String shareUid,
            long msgKey, long msgId, long receiptMode, int receiptType) {
        // Forwards to createReplyMessage, so the topic id becomes the group id and the sender the
        // opposite uid.
        return createReplyMessage(fromUid, topicId, msgBody, sendState, msgType, msgSubType, contentType, extraFlag,
                extraText, shareUid, msgKey, msgId, receiptMode, receiptType);
    }

    public static MessageChat createPictureMessage(long fromUid, long toUid, int sendState, int msgType,
            int msgSubType, String localPath, int extraFlag) {
        // Same as the one-to-one picture factory; the argument order is unchanged.
        return createMessageWithLabel(fromUid, toUid, sendState, msgType, msgSubType, localPath, extraFlag);
    }

    public void setRead(boolean read) {
        setReadOrNot(read);
    }

    /**
     * Whether this side sent the message.
     */
    public void setSend(boolean send) {
        // Writes inOut, so it also changes the non-group session key built by buildSessionKey.
        setInOut(send);
    }

    public boolean isSelfSent() {
        return isInOut();
    }

    public void setTimeText(String timeText) {
        setSendTimeText(timeText);
    }

    public void setAudio(AudioObject audio) {
        setAudioObject(audio);
    }

    public void setAudioMsgType(int audioMsgType) {
        // Audio type is stored as the message subtype.
        setMsgSubType(audioMsgType);
    }

    /** The message's id as the server notified it (msgid). */
    public void setSeqId(long seqId) {
        // Overwrites the messageId that a factory took from the local MessageRecord.
        setMessageId(seqId);
    }

    public void setState(int state) {
        // Writes viewState, not sentStatus; setSendFlag is the setter for sentStatus.
        setViewState(state);
    }

    public void setExtraInfo(String extraInfo) {
        // Writes extraData, not the public extraInfo field.
        setExtraData(extraInfo);
    }

    public String getMsgKey() {
        // Returns the text key msgKeyTwo, not the numeric msgKeyOne.
        return getMsgKeyTwo();
    }

    public boolean isAtAll() {
        return atAll;
    }

    public void setAtAll(boolean atAll) {
        this.atAll = atAll;
    }

    public void setAtGroup(boolean atGroup) {
        this.atGroup = atGroup;
    }

    public boolean isAtMe() {
        return atMe;
    }

    public void setAtMe(boolean atMe) {
        this.atMe = atMe;
    }

    public void setAtSelf(boolean atSelf) {
        this.atSelf = atSelf;
    }

    public void setNeedReadReceipt(boolean needReadReceipt) {
        this.needReadReceipt = needReadReceipt;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public void setUnreadHandled(boolean unreadHandled) {
        this.unreadHandled = unreadHandled;
    }

    /**
     * The message's direction as its sent state: 1 sent by the user, -1 received.
     */
    public void setSendFlag(int sendFlag) {
        this.sentStatus = sendFlag;
    }

    public void setSrcFlag(int srcFlag) {
        this.srcFlag = srcFlag;
    }

    public void setSrcType(int srcType) {
        this.srcType = srcType;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    /** The message's base id as the server notified it (basemsgid). */
    public void setMsgKeyThree(long msgKeyThree) {
        // Kept in its own field and also copied to baseMessageId, which buildSessionKey reads, so
        // the session key changes with it.
        this.msgKeyThree = msgKeyThree;
        setBaseMessageId(msgKeyThree);
    }

    public void setFromImid(long fromImid) {
        this.fromImid = fromImid;
    }

    public void setOriginalImageSize(long originalImageSize) {
        this.originalImageSize = originalImageSize;
    }

    public void setOriginalImageUrl(String originalImageUrl) {
        this.originalImageUrl = originalImageUrl;
    }

    public void setOriginalText(String originalText) {
        this.originalText = originalText;
    }

    public void setServerMsgId(String serverMsgId) {
        this.serverMsgId = serverMsgId;
    }

    public void setHeadFileName(String headFileName) {
        this.headFileName = headFileName;
    }

    public void setCfnXml(String cfnXml) {
        this.cfnXml = cfnXml;
    }

    public void setMsgTime(String msgTime) {
        this.msgTime = msgTime;
    }

    /** The message's time as the server notified it, stored as its time (msg_ctime). */
    public void setTime(String time) {
        // Kept as its own field and also written into msgSequence, which both session keys and
        // buildSessionKey use.
        this.time = time;
        setMsgSequence(time);
    }
}

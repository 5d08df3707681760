/*
 * Carries the result of a request for a red packet's details to the screen that shows it. It holds
 * the chat identifiers, whether the current user sent the packet or already appears among those
 * who opened it, the totals and remaining count, the like state, the timing fields and a page of
 * LuckyMoneyDetailsItem rows. Besides getters and setters, it implements Parcelable, so the whole
 * event, including the inherited isSuccess and responseCode, can be written to a Parcel and
 * rebuilt from it. writeToParcel and readFromParcel must touch the same fields in the same order
 * with the same types. The rows are nested through LuckyMoneyDetailsItem's own parcel code, so
 * that class's layout is part of this one's.
 */
package com.baidu.hi.luckymoney.logic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 功能描述: 领取红包返回结果通知界面
 */

public class LuckyMoneyDetailsEvent extends LuckyMoneyEvent implements Parcelable {

    /**
     * chatType/chatId and the fromChatType/fromChatId pair below are stored and parcelled as
     * int/long pairs; this class puts no rule on their values and never checks that the two pairs
     * differ.
     */
    private int chatType;
    private long chatId;
    private int fromChatType;
    private long fromChatId;
    private boolean isSender;
    private boolean isGetterContainerMe;//返回的领取者列表中是否包含当前user(自己已领过)

    private long uid; // 领取红包者
    private String headerMd5; // 领取红包者头像
    private String displayName; // 领取红包者展示名称
    private String moneyId; // 红包id
    private String message; // 红包留言
    private int moneyType;//普通红包，碰运气红包
    private int sendTotalMoneyNum; // 发放红包总人数
    private String sendTotalMoney; // 红包总额:单位为分
    private int openedTotalMoneyNum; // 领取红包总人数
    private String openedTotalMoney; // 红包被领取总额,单位为分
    private String openedMoney; // 领取到的红包金额,单位为分
    private int remainNum; // 剩余可领取的红包个数
    private long overDuration; // 过期倒计时,单位为秒
    private int status; // 红包状态:1 有红包未拆 2 没有红包未拆 3 红包已过期 4 其它错误
    private int likeStatus; // 点赞信息 1:可点赞 2:不可点赞
    /**
     * The public constructor starts this as a two-element array of zeros, but neither the setter
     * nor the parcel read checks its length, so a caller may find any length here, or null.
     */
    private int likeMoneys[] ;// 点赞金额
    private boolean isLikeActive;// 是否点赞成功
    private boolean canLikeMore;// 能否继续点赞
    private int likeCount;// 点赞次数
    private long createTime; // 红包创建时间
    private long expireTime; // 红包过期时间
    private boolean existMoreItems;//是否还有更多领取者信息未返回
    /**
     * Null until set, which means no rows rather than an empty list; a null array survives a
     * parcel round trip as null, so readers must check for it.
     */
    private LuckyMoneyDetailsItem detailItems[]; // 红包领取列表
    private int openFrom;//打开红包的来源

    /**
     * Android finds this through the static field named CREATOR when it rebuilds the event from a
     * Parcel, for example when the event travels in an Intent or Bundle.
     */
    public static final Creator<LuckyMoneyDetailsEvent> CREATOR = new Creator<LuckyMoneyDetailsEvent>() {

        @Override
        public LuckyMoneyDetailsEvent createFromParcel(Parcel source) {
            // Delegates to the package-private Parcel constructor, which reads every field back in
            // write order.
            return new LuckyMoneyDetailsEvent(source);
        }

        @Override
        public LuckyMoneyDetailsEvent[] newArray(int size) {
            // The array's slots are all null; the framework fills them.
            return new LuckyMoneyDetailsEvent[size];
        }
    };

    /**
     * 构造函数
     */
    public LuckyMoneyDetailsEvent() {
        // Strings start as empty strings rather than null, so a caller can use a freshly built
        // event without null checks; this only holds until a setter or a parcel read stores null.
        chatType = 0;
        chatId = 0;
        fromChatType = 0;
        fromChatId = 0;
        isSender = false;
        isGetterContainerMe = false;

        uid = 0;
        headerMd5 = "";
        displayName = "";
        moneyId = "";
        message = "";
        moneyType = 0;
        sendTotalMoneyNum = 0;
        sendTotalMoney = "";
        openedTotalMoneyNum = 0;
        openedTotalMoney = "";
        openedMoney = "";
        remainNum = 0;
        overDuration = 0;
        // 4 is the "other error" state in the status legend, so an event that is never filled in
        // reads as a failure rather than as a packet still waiting to be opened.
        status = 4;
        // 1 is the "can like" value in the likeStatus legend.
        likeStatus = 1;
        likeMoneys = new int[2];
        isLikeActive = false;
        canLikeMore = false;
        likeCount = 0;
        createTime = 0;
        expireTime = 0;
        existMoreItems = false;
        detailItems = null;
        openFrom = 0;
    }

    @Override
    public int describeContents() {
        // 0 means the event holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire layout; any field added, removed or moved here must be changed at
        // the same spot in readFromParcel, or every later field is read from the wrong bytes.
        dest.writeInt(chatType);
        dest.writeLong(chatId);
        dest.writeInt(fromChatType);
        dest.writeLong(fromChatId);
        // Each boolean takes one byte, 1 for true and 0 for false, and readFromParcel turns any
        // non-zero byte back into true.
        dest.writeByte((byte)(isSender?1:0));
        // isSuccess and, below, responseCode come from LuckyMoneyEvent; they sit between this
        // class's own fields. They are the only inherited state written here.
        dest.writeByte((byte)(isSuccess?1:0));
        dest.writeByte((byte)(isGetterContainerMe?1:0));

        dest.writeInt(responseCode);
        dest.writeLong(uid);
        dest.writeString(headerMd5);
        dest.writeString(displayName);
        dest.writeString(moneyId);
        dest.writeString(message);
        dest.writeInt(moneyType);
        dest.writeInt(sendTotalMoneyNum);
        dest.writeString(sendTotalMoney);
        dest.writeInt(openedTotalMoneyNum);
        dest.writeString(openedTotalMoney);
        dest.writeString(openedMoney);
        dest.writeInt(remainNum);
        dest.writeLong(overDuration);
        dest.writeInt(status);
        dest.writeInt(likeStatus);
        // writeIntArray writes the length first, then the values; a null array is written as a
        // length of -1.
        dest.writeIntArray(likeMoneys);
        dest.writeByte((byte)(isLikeActive?1:0));
        dest.writeByte((byte)(canLikeMore?1:0));
        dest.writeInt(likeCount);
        dest.writeLong(createTime);
        dest.writeLong(expireTime);
        dest.writeByte((byte)(existMoreItems?1:0));
        // writeTypedArray writes the array length and then each element through
        // LuckyMoneyDetailsItem.writeToParcel with the same flags; a null array is written as a
        // length of -1.
        dest.writeTypedArray(detailItems, flags);
        dest.writeInt(openFrom);
    }

    /**
     * Used only by CREATOR. It does not call the public constructor, so those defaults never
     * apply; the implicit super() runs first and then readFromParcel overwrites every field.
     */
    LuckyMoneyDetailsEvent(Parcel src) {
        readFromParcel(src);
    }

    /**
     * Mirrors writeToParcel step for step. For example, chatType is read as an int before chatId
     * is read as a long, because they were written in that order.
     */
    private void readFromParcel(Parcel src) {
        chatType = src.readInt();
        chatId = src.readLong();
        fromChatType = src.readInt();
        fromChatId = src.readLong();
        isSender = src.readByte() != 0;
        isSuccess = src.readByte() != 0;
        isGetterContainerMe = src.readByte() != 0;

        responseCode = src.readInt();
        uid = src.readLong();
        headerMd5 = src.readString();
        displayName = src.readString();
        moneyId = src.readString();
        message = src.readString();
        moneyType = src.readInt();
        sendTotalMoneyNum = src.readInt();
        sendTotalMoney = src.readString();
        openedTotalMoneyNum = src.readInt();
        openedTotalMoney = src.readString();
        openedMoney = src.readString();
        remainNum = src.readInt();
        overDuration = src.readLong();
        status = src.readInt();
        likeStatus = src.readInt();
        // createIntArray returns a new array of the written length, or null if null was written;
        // any earlier array is not reused.
        likeMoneys = src.createIntArray();
        isLikeActive = src.readByte() != 0;
        canLikeMore = src.readByte() != 0;
        likeCount = src.readInt();
        createTime = src.readLong();
        expireTime = src.readLong();
        existMoreItems = src.readByte() != 0;
        // Elements are rebuilt with LuckyMoneyDetailsItem.CREATOR, so a change to that class's
        // parcel layout changes this event's layout as well.
        detailItems = src.createTypedArray(LuckyMoneyDetailsItem.CREATOR);
        openFrom = src.readInt();
    }

    /**
     * 获取对话类型
     * @return 对话类型
     */
    public int getChatType() {
        return chatType;
    }

    /**
     * 设置对话类型
     * @param chatType 类型
     */
    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    /**
     * 获取对话id
     * @return    对话id
     */
    public long getChatId() {
        return chatId;
    }

    /**
     * 设置对话id
     * @param chatId    对话id
     */
    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    /**
     * 获取来源对话类型
     * @return 对话类型
     */
    public int getFromChatType() {
        return fromChatType;
    }

    /**
     * 设置来源对话类型
     * @param fromChatType 类型
     */
    public void setFromChatType(int fromChatType) {
        this.fromChatType = fromChatType;
    }

    /**
     * @return 来源对话Id
     */
    public long getFromChatId() {
        return fromChatId;
    }

    /**
     * @param fromChatId 来源对话Id
     */
    public void setFromChatId(long fromChatId) {
        this.fromChatId = fromChatId;
    }

    /**
     * 是否是发送者
     * @return true or false
     */
    public boolean isSender() {
        return isSender;
    }

    /**
     * 设置是否发送者
     * @param sender boolean
     */
    public void setSender(boolean sender) {
        isSender = sender;
    }

    /**
     * 领取列表中是否包含自己
     * @return boolean
     */
    public boolean isGetterContainerMe() {
        return isGetterContainerMe;
    }

    /**
     * 设置领取列表是否包含我的信息
     * @param getterContainerMe boolean
     */
    public void setGetterContainerMe(boolean getterContainerMe) {
        isGetterContainerMe = getterContainerMe;
    }

    /**
     * 获取红包的uid
     * @return long
     */
    public long getUid() {
        return uid;
    }

    /**
     * 设置红包的uid
     * @param uid uid
     */
    public void setUid(long uid) {
        this.uid = uid;
    }

    /**
     * 获取用户的头像
     * @return    用户头像
     */
    public String getHeaderMd5() {
        return headerMd5;
    }

    /**
     * 设置用户的头像
     * @param headerMd5    用户头像
     */
    public void setHeaderMd5(String headerMd5) {
        this.headerMd5 = headerMd5;
    }

    /**
     * 获取用户名称
     * @return  用户名称
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * 设置用户名称
     * @param displayName 用户名
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * 获取红包id
     * @return  红包id
     */
    public String getMoneyId() {
        return moneyId;
    }

    /**
     * 设置红包id
     * @param moneyId    红包id
     */
    public void setMoneyId(String moneyId) {
        this.moneyId = moneyId;
    }

    /**
     * 获取红包留言
     * @return    红包留言
     */
    public String getMessage() {
        return message;
    }

    /**
     * 设置红包留言
     * @param message    红包留言
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * 获取红包类型:0-普通红包,1-手气红包
     * @return    红包类型[普通红包，碰运气红包]
     */
    public int getMoneyType() {
        return moneyType;
    }

    /**
     * 设置红包类型
     * @param moneyType    类型
     */
    void setMoneyType(int moneyType) {
        // Package-private, so code outside this package can read the type but cannot change it.
        this.moneyType = moneyType;
    }

    /**
     * 获取发红包总数
     * @return    红包总数
     */
    public int getSendTotalMoneyNum() {
        return sendTotalMoneyNum;
    }

    /**
     * 设置发红包总数
     * @param sendTotalMoneyNum    红包总数
     */
    public void setSendTotalMoneyNum(int sendTotalMoneyNum) {
        this.sendTotalMoneyNum = sendTotalMoneyNum;
    }

    /**
     * 获取发红包总额度
     * @return    发红包总额度
     */
    public String getSendTotalMoney() {
        return sendTotalMoney;
    }

    /**
     * 设置发红包总额度
     * @param sendTotalMoney    发红包总额度
     */
    public void setSendTotalMoney(String sendTotalMoney) {
        this.sendTotalMoney = sendTotalMoney;
    }

    /**
     * 获取领取到的总数
     * @return    领取到的总数
     */
    public int getOpenedTotalMoneyNum() {
        return openedTotalMoneyNum;
    }

    /**
     * 设置领取到的总数
     * @param openedTotalMoneyNum    领取到的总数
     */
    public void setOpenedTotalMoneyNum(int openedTotalMoneyNum) {
        this.openedTotalMoneyNum = openedTotalMoneyNum;
    }

    /**
     * 获取领取到的总额度
     * @return    领取到的总额度
     */
    public String getOpenedTotalMoney() {
        return openedTotalMoney;
    }

    /**
     * 设置领取到的总额度
     * @param openedTotalMoney    领取到的总额度
     */
    public void setOpenedTotalMoney(String openedTotalMoney) {
        this.openedTotalMoney = openedTotalMoney;
    }

    /**
     * 获取领取到的额度
     * @return    领取到的额度
     */
    public String getOpenedMoney() {
        return openedMoney;
    }

    /**
     * 设置领取到的额度
     * @param openedMoney    领取到的额度
     */
    public void setOpenedMoney(String openedMoney) {
        this.openedMoney = openedMoney;
    }

    /**
     * 获取剩余个数
     * @return    剩余个数
     */
    public int getRemainNum() {
        return remainNum;
    }

    /**
     * 设置剩余个数
     * @param remainNum    剩余个数
     */
    public void setRemainNum(int remainNum) {
        this.remainNum = remainNum;
    }

    /**
     * 获取过期倒计时
     * @return    过期倒计时
     */
    public long getOverDuration() {
        return overDuration;
    }

    /**
     * 设置过期倒计时
     * @param overDuration    过期倒计时
     */
    public void setOverDuration(long overDuration) {
        this.overDuration = overDuration;
    }

    /**
     * 获取红包状态
     * @return    红包状态
     */
    public int getStatus() {
        return status;
    }

    /**
     * 设置红包状态
     * @param status    红包状态
     */
    public void setStatus(int status) {
        this.status = status;
    }


    /**
     * 获取点赞状态
     * @return    点赞状态
     */
    public int getLikeStatus() {
        return likeStatus;
    }

    /**
     * 设置点赞状态
     * @param likeStatus    状态
     */
    public void setLikeStatus(int likeStatus) {
        this.likeStatus = likeStatus;
    }

    /**
     * Returns the event's own array rather than a copy; changing an element changes this event and
     * what a later writeToParcel sends.
     */
    public int[] getLikeMoneys() {
        return likeMoneys;
    }

    /**
     * Package-private; it stores the given reference as is, with no copy and no length check, and
     * null is accepted.
     */
    void setLikeMoneys(int[] likeMoneys) {
        this.likeMoneys = likeMoneys;
    }

    public boolean isLikeActive() {
        return isLikeActive;
    }

    public void setLikeActive(boolean likeActive) {
        isLikeActive = likeActive;
    }

    public boolean isCanLikeMore() {
        return canLikeMore;
    }

    public void setCanLikeMore(boolean canLikeMore) {
        this.canLikeMore = canLikeMore;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    /**
     * 获取发红包的时间
     * @return    创建时间
     */
    public long getCreateTime() {
        return createTime;
    }

    /**
     * 设置红包创建时间
     * @param createTime    创建时间
     */
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * 获取红包过期时间
     * @return    过期时间
     */
    public long getExpireTime() {
        return expireTime;
    }

    /**
     * 设置红包过期时间
     * @param expireTime    过期时间
     */
    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    /**
     * 是否还有更多的领取者
     * @return boolean
     */
    public boolean isExistMoreItems() {
        return existMoreItems;
    }

    /**
     * 设置是否还有更多的领取者
     * @param existMoreItems boolean
     */
    public void setExistMoreItems(boolean existMoreItems) {
        this.existMoreItems = existMoreItems;
    }

    /**
     * 获取领取红包列表
     * @return    领取红包列表
     */
    public LuckyMoneyDetailsItem[] getDetailItems() {
        // Returns the stored array itself, which may be null when no rows were set or parcelled.
        return detailItems;
    }

    /**
     * 设置领取红包列表
     * @param detailItems    领取红包列表
     */
    public void setDetailItems(LuckyMoneyDetailsItem[] detailItems) {
        // Stores the reference without copying; later changes to the caller's array show up in
        // this event and in what writeToParcel writes.
        this.detailItems = detailItems;
    }

    /**
     * 获得打开红包的来源
     * @return int
     */
    public int getOpenFrom() {
        return openFrom;
    }

    /**
     * 设置打开红包的来源
     * @param openFrom 来源
     */
    public void setOpenFrom(int openFrom) {
        this.openFrom = openFrom;
    }
}

/*
 * Holds the state of one lucky money: the sender's header and name, the chat it belongs to, the
 * greeting word, the amount received, the counts and totals sent and opened, the remaining count,
 * the expiry duration, a status, the detail rows and two service identifiers. It extends
 * LuckyMoneyEvent and writes both the inherited transactionID, isSuccess and responseCode and its
 * own fields into an Android Parcel, so CREATOR can rebuild an equal instance. A Parcel is read
 * back by position, so writeToParcel and readFromParcel must handle the same fields in the same
 * order and with the same types.
 */
package com.baidu.hi.luckymoney.logic;

import android.os.Parcel;
import android.os.Parcelable;

public class LuckyMoneyOpenEvent extends LuckyMoneyEvent implements Parcelable {

    private String headerMd5;
    private String displayName;
    private int chatType;

    private long chatId;
    private long senderUid;
    private boolean isSender;//true.自己发的，false.别人发的

    private String word;
    private String moneyId;
    /**
     * Holds the amount the current user received as text, like sendTotalMoney and
     * openedTotalMoney, so no numeric conversion or rounding happens in this class.
     */
    private String getMoney;
    private String errorMsg;//领取错误时候的报问错误。

    private int sendTotalMoneyNum;
    private String sendTotalMoney;

    private int openedTotalMoneyNum;
    private String openedTotalMoney;
    private int remainNum;//剩余红包个数
    private long overDuration;//过期时间
    /**
     * Starts at 4 in the no-arg constructor rather than 0. The class gives the number no meaning
     * of its own and only stores and parcels it.
     */
    private int status;
    /**
     * Stays null until it is set. writeTypedArray writes -1 for a null array and createTypedArray
     * turns that back into null, so readers of getDetailItems must check for null even after a
     * round trip.
     */
    private LuckyMoneyDetailsItem[] detailItems;

    private String serviceType;
    private String spNo;
    /**
     * Gives every string except serviceType and spNo an empty value, so those getters return ""
     * rather than null before the fields are filled. serviceType and spNo stay null until their
     * setters run, and the inherited fields keep whatever LuckyMoneyEvent gives them.
     */
    public LuckyMoneyOpenEvent() {
        headerMd5 = "";
        displayName = "";
        chatType = 0;
        chatId = 0;
        senderUid = 0;
        isSender = false;

        word = "";
        moneyId = "";
        getMoney = "";
        errorMsg = "";

        sendTotalMoneyNum = 0;
        sendTotalMoney = "";
        openedTotalMoneyNum = 0;
        openedTotalMoney = "";
        remainNum = 0;
        overDuration = 0;
        status = 4;
        detailItems = null;
    }

    /**
     * Called by CREATOR.createFromParcel. All state comes from the Parcel, not from the defaults
     * of the no-arg constructor.
     */
    LuckyMoneyOpenEvent(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The inherited fields go first, then the own fields in declaration order, except that
        // serviceType and spNo follow status and the detail array comes last. readFromParcel
        // repeats exactly this sequence.
        dest.writeInt(transactionID);
        // Each boolean is written as one byte, 1 for true and 0 for false. readFromParcel treats
        // any non-zero byte as true.
        dest.writeByte((byte) (isSuccess ? 1 : 0));
        dest.writeInt(responseCode);
        dest.writeString(headerMd5);
        dest.writeString(displayName);
        dest.writeInt(chatType);

        dest.writeLong(chatId);
        dest.writeLong(senderUid);
        dest.writeByte((byte) (isSender ? 1 : 0));

        dest.writeString(word);
        dest.writeString(moneyId);

        dest.writeString(getMoney);
        dest.writeString(errorMsg);

        dest.writeInt(sendTotalMoneyNum);
        dest.writeString(sendTotalMoney);
        dest.writeInt(openedTotalMoneyNum);
        dest.writeString(openedTotalMoney);
        dest.writeInt(remainNum);
        dest.writeLong(overDuration);
        dest.writeInt(status);
        dest.writeString(serviceType);
        dest.writeString(spNo);

        // Writes the element count and then each item through its own writeToParcel, passing flags
        // on unchanged.
        dest.writeTypedArray(detailItems, flags);
    }

    private void readFromParcel(Parcel in) {
        transactionID = in.readInt();
        isSuccess = in.readByte() != 0;
        responseCode = in.readInt();
        headerMd5 = in.readString();
        displayName = in.readString();
        chatType = in.readInt();

        chatId = in.readLong();
        senderUid = in.readLong();
        isSender = in.readByte() != 0;

        word = in.readString();
        moneyId = in.readString();

        getMoney = in.readString();
        errorMsg = in.readString();

        sendTotalMoneyNum = in.readInt();
        sendTotalMoney = in.readString();

        openedTotalMoneyNum = in.readInt();
        openedTotalMoney = in.readString();
        remainNum = in.readInt();
        overDuration = in.readLong();
        status = in.readInt();
        serviceType = in.readString();
        spNo = in.readString();

        // Rebuilds each element through LuckyMoneyDetailsItem.CREATOR. This must stay the last
        // read because it is the last write.
        detailItems  = in.createTypedArray(LuckyMoneyDetailsItem.CREATOR);
    }

    /**
     * Parcelable requires this static field, and the framework uses it to rebuild single instances
     * and arrays.
     */
    public static final Creator<LuckyMoneyOpenEvent> CREATOR = new Creator<LuckyMoneyOpenEvent>() {
        @Override
        public LuckyMoneyOpenEvent createFromParcel(Parcel in) {
            return new LuckyMoneyOpenEvent(in);
        }

        @Override
        public LuckyMoneyOpenEvent[] newArray(int size) {
            return new LuckyMoneyOpenEvent[size];
        }
    };

    public String getHeaderMd5() {
        return headerMd5;
    }

    public void setHeaderMd5(String headerMd5) {
        this.headerMd5 = headerMd5;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public long getChatId() {
        return chatId;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public long getSenderUid() {
        return senderUid;
    }

    public void setSenderUid(long senderUid) {
        this.senderUid = senderUid;
    }

    public boolean isSender() {
        return isSender;
    }

    public void setSender(boolean sender) {
        isSender = sender;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getMoneyId() {
        return moneyId;
    }

    public void setMoneyId(String moneyId) {
        this.moneyId = moneyId;
    }

    public String getGetMoney() {
        return getMoney;
    }

    public void setGetMoney(String getMoney) {
        this.getMoney = getMoney;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public int getSendTotalMoneyNum() {
        return sendTotalMoneyNum;
    }

    public void setSendTotalMoneyNum(int sendTotalMoneyNum) {
        this.sendTotalMoneyNum = sendTotalMoneyNum;
    }

    public String getSendTotalMoney() {
        return sendTotalMoney;
    }

    public void setSendTotalMoney(String sendTotalMoney) {
        this.sendTotalMoney = sendTotalMoney;
    }

    public int getOpenedTotalMoneyNum() {
        return openedTotalMoneyNum;
    }

    public void setOpenedTotalMoneyNum(int openedTotalMoneyNum) {
        this.openedTotalMoneyNum = openedTotalMoneyNum;
    }

    public String getOpenedTotalMoney() {
        return openedTotalMoney;
    }

    public void setOpenedTotalMoney(String openedTotalMoney) {
        this.openedTotalMoney = openedTotalMoney;
    }

    public int getRemainNum() {
        return remainNum;
    }

    public void setRemainNum(int remainNum) {
        this.remainNum = remainNum;
    }

    public long getOverDuration() {
        return overDuration;
    }

    public void setOverDuration(long overDuration) {
        this.overDuration = overDuration;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public LuckyMoneyDetailsItem[] getDetailItems() {
        return detailItems;
    }

    public void setDetailItems(LuckyMoneyDetailsItem[] detailItems) {
        this.detailItems = detailItems;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getSpNo() {
        return spNo;
    }

    public void setSpNo(String spNo) {
        this.spNo = spNo;
    }

}

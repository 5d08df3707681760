/*
 * Holds the result of a like or relay action on a lucky money: an error message, three flags
 * (liked, may like more, relay starts), a status, the account's like status, and a source and a
 * target type/id pair. Like the other events, it writes the inherited transactionID, isSuccess and
 * responseCode and then its own fields into a Parcel, and readFromParcel reads them back in the
 * identical order. The no-arg constructor and the setters for the three flags are package-private,
 * so only code in this package can create an instance directly or change those flags.
 */
package com.baidu.hi.luckymoney.logic;

import android.os.Parcel;
import android.os.Parcelable;

public class LuckyMoneyRelayEvent extends LuckyMoneyEvent implements Parcelable {
    /*
    * 错误提示
    * */
    private String errorMsg;
    /*
    * 红包是否给力
    * true: 给力
    * false: 不给力
    * */
    private boolean isLikeActive;
    /*
    * 红包是否还能点更多的赞
    * true: 可以点更多
    * false: 不可以点更多
    * */
    private boolean canLikeMore;
    /*
    * 是否开始续接
    * */
    private boolean startRelay;
    private int status;
    /**
    * 当前账户的点赞状态(红点)
    * */
    private int likeStatus;
    private int fromType;
    private long fromId;
    private int targetType;
    private long targetId;

    /**
     * Sets every own field to zero, false or "", so errorMsg parcels as an empty string rather
     * than null. The inherited fields are left to LuckyMoneyEvent.
     */
    LuckyMoneyRelayEvent() {
        errorMsg = "";
        isLikeActive = false;
        canLikeMore = false;
        startRelay = false;
        status = 0;
        likeStatus = 0;
        fromType = 0;
        fromId = 0;
        targetType = 0;
        targetId = 0;
    }

    LuckyMoneyRelayEvent(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the Parcel layout. A new field has to be added at the same position
        // in readFromParcel, or every later read shifts.
        dest.writeInt(transactionID);
        dest.writeByte((byte) (isSuccess ? 1 : 0));
        dest.writeInt(responseCode);
        dest.writeString(errorMsg);
        // The three flags each take one byte, 1 or 0, and are read back as true for any non-zero
        // value.
        dest.writeByte((byte) (isLikeActive ? 1 : 0));
        dest.writeByte((byte) (canLikeMore ? 1 : 0));
        dest.writeByte((byte) (startRelay ? 1 : 0));
        dest.writeInt(status);
        dest.writeInt(likeStatus);
        dest.writeInt(fromType);
        // fromId and targetId are written as longs and must be read with readLong. Reading either
        // with readInt would misalign every value after it.
        dest.writeLong(fromId);
        dest.writeInt(targetType);
        dest.writeLong(targetId);
    }

    private void readFromParcel(Parcel in) {
        transactionID = in.readInt();
        isSuccess = in.readByte() != 0;
        responseCode = in.readInt();
        errorMsg = in.readString();
        isLikeActive = in.readByte() != 0;
        canLikeMore = in.readByte() != 0;
        startRelay = in.readByte() != 0;
        status = in.readInt();
        likeStatus = in.readInt();
        fromType = in.readInt();
        fromId = in.readLong();
        targetType = in.readInt();
        targetId = in.readLong();
    }

    /**
     * Parcelable requires this static field. createFromParcel rebuilds an event through the Parcel
     * constructor, and newArray only allocates an array of nulls.
     */
    public static final Creator<LuckyMoneyRelayEvent> CREATOR = new Creator<LuckyMoneyRelayEvent>() {
        @Override
        public LuckyMoneyRelayEvent createFromParcel(Parcel in) {
            return new LuckyMoneyRelayEvent(in);
        }

        @Override
        public LuckyMoneyRelayEvent[] newArray(int size) {
            return new LuckyMoneyRelayEvent[size];
        }
    };

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public boolean isLikeActive() {
        return isLikeActive;
    }

    void setLikeActive(boolean likeActive) {
        isLikeActive = likeActive;
    }

    public boolean isCanLikeMore() {
        return canLikeMore;
    }

    void setCanLikeMore(boolean canLikeMore) {
        this.canLikeMore = canLikeMore;
    }

    public boolean isStartRelay() {
        return startRelay;
    }

    void setStartRelay(boolean startRelay) {
        this.startRelay = startRelay;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getLikeStatus() {
        return likeStatus;
    }

    public void setLikeStatus(int likeStatus) {
        this.likeStatus = likeStatus;
    }

    public int getFromType() {
        return fromType;
    }

    public void setFromType(int fromType) {
        this.fromType = fromType;
    }

    public long getFromId() {
        return fromId;
    }

    public void setFromId(long fromId) {
        this.fromId = fromId;
    }

    public int getTargetType() {
        return targetType;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public long getTargetId() {
        return targetId;
    }

    public void setTargetId(long targetId) {
        this.targetId = targetId;
    }
}

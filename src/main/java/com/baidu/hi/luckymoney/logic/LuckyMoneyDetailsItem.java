/*
 * Holds one row in a red packet's list of people who opened it: who they are, the amount in fen
 * plus a display string, whether they got the best luck, and expiry, type and status values. It is
 * Parcelable so that the event classes in this package can carry arrays of rows through
 * writeTypedArray and createTypedArray. writeToParcel and readFromParcel use one fixed field
 * order.
 */
package com.baidu.hi.luckymoney.logic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 功能描述: 红包领取者明细
 */

public class LuckyMoneyDetailsItem implements Parcelable {

    /**
     * 领取者的uid
     */
    private long uid;

    /**
     * 领取者的头像
     */
    private String headerMd5;

    /**
     * 领取者的展示名称
     */
    private String displayName;

    /**
     * 实际领取红包金额,单位为分
     */
    private long amount;

    /**
     * 页面显示领取红包的金额
     */
    private String getMoney;

    /**
     * 领取者是否最佳,0不是,1是
     */
    private boolean isBest;

    /**
     * 领取红包是否过期, 0 没过期 ,1 已过期
     */
    private boolean isExpired;

    /**
     * 领取红包类型
     */
    private int type;

    /**
     * 领取状态
     */
    private int status;

    /**
     * The event classes pass this creator to createTypedArray to rebuild their row arrays.
     */
    public static final Creator<LuckyMoneyDetailsItem> CREATOR = new Creator<LuckyMoneyDetailsItem>() {

        @Override
        public LuckyMoneyDetailsItem createFromParcel(Parcel source) {
            return new LuckyMoneyDetailsItem(source);
        }

        @Override
        public LuckyMoneyDetailsItem[] newArray(int size) {
            return new LuckyMoneyDetailsItem[size];
        }
    };

    /**
     * Package-private and empty, so a new row has null strings, zero numbers and false flags until
     * the setters fill it; writeString accepts null, so such a row still round-trips.
     */
    LuckyMoneyDetailsItem() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the row's wire layout inside both event parcels; changing it without
        // changing readFromParcel in the same way breaks every event that carries rows.
        dest.writeLong(uid);
        dest.writeString(headerMd5);
        dest.writeString(displayName);
        dest.writeLong(amount);
        dest.writeString(getMoney);
        // Booleans are written as one byte, 1 or 0, and read back as true for any non-zero byte.
        dest.writeByte((byte)(isBest?1:0));
        dest.writeByte((byte)(isExpired?1:0));
        dest.writeInt(type);
        dest.writeInt(status);
    }

    LuckyMoneyDetailsItem(Parcel src) {
        // Fields are read in the same order and with the same types as writeToParcel writes them.
        readFromParcel(src);
    }

    private void readFromParcel(Parcel src) {
        uid = src.readLong();
        headerMd5 = src.readString();
        displayName = src.readString();
        amount = src.readLong();
        getMoney = src.readString();
        isBest = src.readByte() != 0;
        isExpired = src.readByte() != 0;
        type = src.readInt();
        status = src.readInt();
    }

    /**
     * 获取领取者的uid
     * @return    领取者的uid
     */
    public long getUid() {
        return uid;
    }

    /**
     * 设置领取者的uid
     * @param uid    领取者的uid
     */
    public void setUid(long uid) {
        this.uid = uid;
    }

    /**
     * 获取领取者的头像
     * @return    头像
     */
    public String getHeaderMd5() {
        return headerMd5;
    }

    /**
     * 设置领取者的头像
     * @param headerMd5    领取者的头像
     */
    public void setHeaderMd5(String headerMd5) {
        this.headerMd5 = headerMd5;
    }

    /**
     * 获取领取者的展示名
     * @return    展示名
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * 设置领取者的展示名
     * @param displayName    展示名
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * 获取领取红包金额
     * @return    领取红包金额
     */
    public long getAmount() {
        return amount;
    }

    /**
     * 设置领取红包金额
     * @param amount    领取红包金额
     */
    void setAmount(long amount) {
        // Package-private; nothing keeps amount and the getMoney display string in step, so a
        // caller that changes one must set the other itself.
        this.amount = amount;
    }

    /**
     * 获取显示的领取红包金额
     * @return    显示的领取红包金额
     */
    public String getGetMoney() {
        return getMoney;
    }

    /**
     * 设置显示的领取红包金额
     * @param money    显示的领取红包金额
     */
    public void setGetMoney(String money) {
        getMoney = money;
    }

    /**
     * 获取领取红包的用户是否是手气最佳
     * @return    是否是手气最佳
     */
    public boolean isBest() {
        return isBest;
    }

    /**
     * 设置领取红包的用户是否是手气最佳
     * @param best    是否是手气最佳
     */
    public void setBest(boolean best) {
        isBest = best;
    }

    /**
     * 获取红包是否过期
     * @return    是否过期
     */
    public boolean isExpired() {
        return isExpired;
    }

    /**
     * 设置红包是否过期
     * @param expired    是否过期
     */
    public void setExpired(boolean expired) {
        isExpired = expired;
    }

    /**
     * 获取红包类型
     * @return    红包类型
     */
    public int getType() {
    	return type;
    }

    /**
     * 设置红包类型
     * @param type 红包类型
     */
    public void setType(int type) {
    	this.type = type;
    }

    /**
     * 获得红包的状态
     * @return 红包的状态
     */
    public int getStatus() {
        return status;
    }

    /**
     * 设置红包的状态
     * @param status 状态
     */
    public void setStatus(int status) {
        this.status = status;
    }
}

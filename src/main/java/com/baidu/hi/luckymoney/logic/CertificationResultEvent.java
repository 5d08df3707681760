/*
 * Event reporting a real-name certification result: a channel status code plus serviceType and
 * spNo strings. isUnAuth tells whether the code means certification did not pass. It also declares
 * itself Parcelable with the CREATOR field Android requires.
 */
package com.baidu.hi.luckymoney.logic;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;

public class CertificationResultEvent extends LuckyMoneyEvent implements Parcelable {
    /**
     * Android looks this field up by name to unparcel the class. createFromParcel goes through
     * createItem to the Parcel constructor.
     */
    public static final Creator<CertificationResultEvent> CREATOR = new Creator<CertificationResultEvent>() {
        @Override
        public CertificationResultEvent createFromParcel(Parcel source) {
            return createItem(source);
        }

        @Override
        public CertificationResultEvent[] newArray(int size) {
            return newItemArray(size);
        }

        public CertificationResultEvent createItem(Parcel data) {
            return new CertificationResultEvent(data);
        }

        public CertificationResultEvent[] newItemArray(int size) {
            return new CertificationResultEvent[size];
        }
    };
    /** 结果状态码 */
    private LM_CHANNEL_CODE code;
    private String serviceType;
    private String spNo;

    /** 判断实名认证是否未通过 */
    public boolean isUnAuth() {
        return code == LM_CHANNEL_CODE.RESULT_CLIENT_TRUE_NAME_AUTH_FAIL
                || code == LM_CHANNEL_CODE.RESULT_CLIENT_TRUE_NAME_AUTH_NOT_EXIST
                || code == LM_CHANNEL_CODE.RESULT_CLIENT_TRUE_NAME_AUTH_ERROR;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public void setCode(LM_CHANNEL_CODE code) {
        this.code = code;
    }

    public CertificationResultEvent() {
    }

    CertificationResultEvent(Parcel data) {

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

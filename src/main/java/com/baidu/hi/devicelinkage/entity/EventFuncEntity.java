/*
 * Holds one function a device offers (its id, name and localized name) and implements Parcelable
 * so it can be passed in Android Bundles and Intents.
 */
package com.baidu.hi.devicelinkage.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 事件功能项实体类。
 */
public class EventFuncEntity implements Parcelable {

    private int funcId;
    private String funcName;
    private String funcI18nName;


    public EventFuncEntity() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: one int, then two strings.
     * Changing either side alone misaligns every field.
     */
    EventFuncEntity(Parcel in) {
        funcId = in.readInt();
        funcName = in.readString();
        funcI18nName = in.readString();
    }

    public int getFuncId() {
        return funcId;
    }

    public void setFuncId(int funcId) {
        this.funcId = funcId;
    }

    public String getFuncName() {
        return funcName;
    }

    public void setFuncName(String funcName) {
        this.funcName = funcName;
    }

    public String getFuncI18nName() {
        return funcI18nName;
    }

    public void setFuncI18nName(String funcI18nName) {
        this.funcI18nName = funcI18nName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(funcId);
        dest.writeString(funcName);
        dest.writeString(funcI18nName);
    }

    /**
     * Android finds this static field by name to rebuild instances from a Parcel, so it must stay
     * public, static, final and named CREATOR.
     */
    public static final Parcelable.Creator<EventFuncEntity> CREATOR = new Parcelable.Creator<EventFuncEntity>() {
        public EventFuncEntity createFromParcel(Parcel in) {
            return new EventFuncEntity(in);
        }

        public EventFuncEntity[] newArray(int size) {
            return new EventFuncEntity[size];
        }
    };
}

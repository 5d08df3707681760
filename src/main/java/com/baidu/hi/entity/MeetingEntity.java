/*
 * Holds a meeting record's scalar fields and its devices, filled from JSON and passed between
 * Android components as a Parcel. The devices arrive as a JSON array string under the key
 * deviceinfo. setDeviceInfo parses that string into a list of the nested MeetingDeviceEntity type,
 * so the raw string and the parsed list are kept side by side. Each class writes and reads its
 * parcel fields in one fixed order, shared by its writer and its reading constructor.
 */
package com.baidu.hi.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.baidu.hi.BaseEntity;
import com.baidu.hi.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class MeetingEntity extends BaseEntity implements Parcelable {

    private long id;
    private String name;
    private int capacity;
    private int video;
    private String meetingTel;
    private String meetingEmail;
    private String model;
    private String serialNumber;
    private String location;
    /**
     * Maps the JSON key deviceinfo, which differs in case from the field name, onto this field.
     */
    @JSONField(name = "deviceinfo")
    private String deviceInfo;
    /**
     * Derived from deviceInfo by setDeviceInfo but also settable on its own, so the two hold
     * different data if setDeviceInfoList is called afterwards.
     */
    private List<MeetingDeviceEntity> deviceInfoList;
    private long imid;
    private long timestamp;

    public MeetingEntity() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public int getVideo() {
        return video;
    }

    public void setVideo(int video) {
        this.video = video;
    }

    public String getMeetingTel() {
        return meetingTel;
    }

    public void setMeetingTel(String meetingTel) {
        this.meetingTel = meetingTel;
    }

    public String getMeetingEmail() {
        return meetingEmail;
    }

    public void setMeetingEmail(String meetingEmail) {
        this.meetingEmail = meetingEmail;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Parses first, then stores the string. A null or blank value skips parsing and leaves any
     * earlier list in place. If parseArray throws on malformed JSON, the exception escapes before
     * deviceInfo is assigned. For example, [{"deviceType":"a","tel":"100","uid":7}] yields one
     * MeetingDeviceEntity with those three values.
     */
    public void setDeviceInfo(String deviceInfo) {
        if (StringUtil.isNotBlank(deviceInfo)) {
            deviceInfoList = JSON.parseArray(deviceInfo, MeetingDeviceEntity.class);
        }
        this.deviceInfo = deviceInfo;
    }

    public List<MeetingDeviceEntity> getDeviceInfoList() {
        return deviceInfoList;
    }

    public void setDeviceInfoList(List<MeetingDeviceEntity> deviceInfoList) {
        this.deviceInfoList = deviceInfoList;
    }

    public long getImid() {
        return imid;
    }

    public void setImid(long imid) {
        this.imid = imid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel format; the Parcel constructor reads in the same order, and any
        // mismatch shifts every later value.
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.capacity);
        dest.writeInt(this.video);
        dest.writeString(this.meetingTel);
        dest.writeString(this.meetingEmail);
        dest.writeString(this.model);
        dest.writeString(this.serialNumber);
        dest.writeString(this.location);
        dest.writeString(this.deviceInfo);
        // writeList records each element's class name, which readArrayList later uses to find
        // MeetingDeviceEntity.CREATOR; a null list is written as a null marker and read back as
        // null.
        dest.writeList(this.deviceInfoList);
        dest.writeLong(this.imid);
        dest.writeLong(this.timestamp);
    }

    MeetingEntity(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.capacity = in.readInt();
        this.video = in.readInt();
        this.meetingTel = in.readString();
        this.meetingEmail = in.readString();
        this.model = in.readString();
        this.serialNumber = in.readString();
        this.location = in.readString();
        // Assigned directly rather than through setDeviceInfo, so no JSON is parsed here; the list
        // is read from the parcel instead.
        this.deviceInfo = in.readString();
        this.deviceInfoList = new ArrayList<MeetingDeviceEntity>();
        // The class loader lets the parcel resolve the element class by the name stored with each
        // element.
        this.deviceInfoList = in.readArrayList(MeetingDeviceEntity.class.getClassLoader());
        this.imid = in.readLong();
        this.timestamp = in.readLong();
    }

    /**
     * Lets Android rebuild MeetingEntity objects and arrays from a parcel.
     */
    public static final Parcelable.Creator<MeetingEntity> CREATOR = new Parcelable.Creator<MeetingEntity>() {
        @Override
        public MeetingEntity createFromParcel(Parcel source){
            return new MeetingEntity(source);
        }

        @Override
        public MeetingEntity[] newArray(int size){
            return new MeetingEntity[size];
        }
    };

    /**
     * One device entry of the deviceinfo array, with a type, a tel and a uid, carrying its own
     * parcel format.
     */
    public static class MeetingDeviceEntity extends BaseEntity implements Parcelable {
        private String deviceType;
        private String tel;
        private long uid;

        /**
         * Leaves all fields at their defaults until the setters fill them.
         */
        MeetingDeviceEntity() {}

        public String getDeviceType() {
            return deviceType;
        }

        public void setDeviceType(String deviceType) {
            this.deviceType = deviceType;
        }

        public String getTel() {
            return tel;
        }

        public void setTel(String tel) {
            this.tel = tel;
        }

        public long getUid() {
            return uid;
        }

        public void setUid(long uid) {
            this.uid = uid;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Written as deviceType, tel, uid; the Parcel constructor below reads them back in
            // that same order.
            dest.writeString(this.deviceType);
            dest.writeString(this.tel);
            dest.writeLong(this.uid);
        }

        MeetingDeviceEntity(Parcel in) {
            this.deviceType = in.readString();
            this.tel = in.readString();
            this.uid = in.readLong();
        }

        /**
         * Required for readArrayList to rebuild the elements written by the outer writeList.
         */
        public static final Parcelable.Creator<MeetingDeviceEntity> CREATOR = new Parcelable.Creator<MeetingDeviceEntity>() {
            @Override
            public MeetingDeviceEntity createFromParcel(Parcel source){
                return new MeetingDeviceEntity(source);
            }

            @Override
            public MeetingDeviceEntity[] newArray(int size){
                return new MeetingDeviceEntity[size];
            }
        };
    }
}
